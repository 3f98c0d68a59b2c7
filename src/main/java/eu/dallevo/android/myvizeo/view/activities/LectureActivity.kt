/*
 * Hosts the lecture screen and routes remote, keyboard and mouse input to the selected video view.
 * On creation it sets the layout, runs AppStarter.start3 and sends a broadcast. When
 * PtzGlobalState.isDebug is set, arrow and P+/P- keys start a pan-tilt-zoom movement on key down
 * and stop it on key up, digit keys send a zoom value, and the mouse wheel zooms in or out. When
 * isDebug is not set, digit keys change the screen disposition instead. Back presses are first
 * offered to the fragment tagged "LectureFragment".
 */
package eu.dallevo.android.myvizeo.view.activities

import android.os.Bundle
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import androidx.fragment.app.FragmentActivity
import eu.dallevo.android.myvizeo.R
import eu.dallevo.android.myvizeo.view.widget.MyDallevoTVScreenView
import unnamed.AppStarter
import unnamed.AppUtils
import unnamed.BackInterceptable
import unnamed.CompassDirection
import unnamed.Direction
import unnamed.Disposition
import unnamed.PtzGlobalState
import unnamed.PtzMode
import unnamed.ScreenViewCache

/**
 * Holds no fields: every handler reads PtzGlobalState again on each event, so a change of
 * selectedChannel or mode elsewhere takes effect on the very next key or scroll.
 */
class LectureActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_lecture)
        // All three activities in this package call AppStarter.start3 the same way, right after
        // setContentView, with the application context and this window's window manager.
        AppStarter.start3(applicationContext, windowManager)

        // Sends the ACTION_RAFRAICHIR_LIST_PERIPH broadcast with both optional arguments left
        // null, once per creation of this activity.
        AppUtils.sendBroadcast(this, "ACTION_RAFRAICHIR_LIST_PERIPH", null, null)

    }


    /**
     * Acts only in debug mode and only when the selected view's mode is PTZ. It sets a direction
     * on threadPTZ and shows the matching arrow image, which stays visible until onKeyUp hides it.
     * If threadPTZ is null, the image still appears but nothing moves. It always ends by calling
     * super and returning its result, so the key is never consumed here.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // = appui
        val down = Direction.fromKeyCode(keyCode)
        when (down) {
            // Up does two jobs depending on modeSecondaire: with PTZ it pans north, and with
            // PTZ_ZOOM it zooms in. With any other secondary mode it does nothing.
            Direction.Haut -> {
                if (PtzGlobalState.isDebug) {
                    // The `!!` operators assume isDebug implies a non-null list and index;
                    // if not, or if the index is out of range, this throws. A view of another type
                    // casts to null and the key is ignored.
                    val selectedScreenView =
                        PtzGlobalState.channels!!.get(PtzGlobalState.selectedChannel!!) as? MyDallevoTVScreenView
                    if (selectedScreenView != null && selectedScreenView.mode == PtzMode.PTZ) {
                        if (selectedScreenView.modeSecondaire == PtzMode.PTZ) {
                            selectedScreenView.threadPTZ?.setDirection(CompassDirection.N)
                            selectedScreenView.img_ptz_N.visibility = View.VISIBLE
                        } else if (selectedScreenView.modeSecondaire == PtzMode.PTZ_ZOOM) {
                            selectedScreenView.threadPTZ?.setDirection(CompassDirection.Zplus)
                            selectedScreenView.img_ptz_plus.visibility = View.VISIBLE
                        }
                    }
                }
            }

            // Mirrors Up: with PTZ it pans south, and with PTZ_ZOOM it zooms out.
            Direction.Bas -> {
                if (PtzGlobalState.isDebug) {
                    val selectedScreenView =
                        PtzGlobalState.channels!!.get(PtzGlobalState.selectedChannel!!) as? MyDallevoTVScreenView
                    if (selectedScreenView != null && selectedScreenView.mode == PtzMode.PTZ) {
                        if (selectedScreenView.modeSecondaire == PtzMode.PTZ) {
                            selectedScreenView?.threadPTZ?.setDirection(CompassDirection.S)
                            selectedScreenView.img_ptz_S.visibility = View.VISIBLE
                        } else if (selectedScreenView.modeSecondaire == PtzMode.PTZ_ZOOM) {
                            selectedScreenView?.threadPTZ?.setDirection(CompassDirection.Zmoins)
                            selectedScreenView.img_ptz_moins.visibility = View.VISIBLE
                        }
                    }
                }
            }

            // Unlike Up and Down, Left needs modeSecondaire to be PTZ as well, so it does nothing
            // in PTZ_ZOOM mode.
            Direction.Gauche -> {
                if (PtzGlobalState.isDebug) {
                    val selectedScreenView =
                        PtzGlobalState.channels!!.get(PtzGlobalState.selectedChannel!!) as? MyDallevoTVScreenView
                    if (selectedScreenView != null && selectedScreenView.mode == PtzMode.PTZ && selectedScreenView.modeSecondaire == PtzMode.PTZ) {
                        selectedScreenView?.threadPTZ?.setDirection(CompassDirection.O)
                        selectedScreenView.img_ptz_O.visibility = View.VISIBLE
                    }
                }
            }

            // Same rule as Left: it pans east only when both mode and modeSecondaire are PTZ.
            Direction.Droite -> {
                if (PtzGlobalState.isDebug) {
                    val selectedScreenView =
                        PtzGlobalState.channels!!.get(PtzGlobalState.selectedChannel!!) as? MyDallevoTVScreenView
                    if (selectedScreenView != null && selectedScreenView.mode == PtzMode.PTZ && selectedScreenView.modeSecondaire == PtzMode.PTZ) {
                        selectedScreenView?.threadPTZ?.setDirection(CompassDirection.E)
                        selectedScreenView.img_ptz_E.visibility = View.VISIBLE
                    }
                }
            }

            // Ignores modeSecondaire, so in PTZ_ZOOM mode both P+ and Up zoom in and show the same
            // image.
            Direction.P_plus -> {
                if (PtzGlobalState.isDebug) {
                    val selectedScreenView =
                        PtzGlobalState.channels!!.get(PtzGlobalState.selectedChannel!!) as? MyDallevoTVScreenView
                    if (selectedScreenView != null && selectedScreenView.mode == PtzMode.PTZ) {
                        selectedScreenView?.threadPTZ?.setDirection(CompassDirection.Zplus)
                        selectedScreenView.img_ptz_plus.visibility = View.VISIBLE
                    }
                }
            }

            // Ignores modeSecondaire like P+, so in PTZ_ZOOM mode P- and Down both zoom out.
            Direction.P_moins -> {
                if (PtzGlobalState.isDebug) {
                    val selectedScreenView =
                        PtzGlobalState.channels!!.get(PtzGlobalState.selectedChannel!!) as? MyDallevoTVScreenView
                    if (selectedScreenView != null && selectedScreenView.mode == PtzMode.PTZ) {
                        selectedScreenView?.threadPTZ?.setDirection(CompassDirection.Zmoins)
                        selectedScreenView.img_ptz_moins.visibility = View.VISIBLE
                    }
                }
            }

            else -> {}
        }
        // Runs for every key, including those that matched no case above.
        AppUtils.logInfo("Key Down = $keyCode")
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Digit keys act on release rather than on press. Direction keys use the release to end the
     * movement that onKeyDown started. As with onKeyDown, the event is always passed on to super.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        val down = Direction.fromKeyCode(keyCode)
        when (down) {
            // Outside debug mode, digit N switches to Disposition.MODE_N. In debug mode it sends
            // zoom value N to the selected view's peripherique for its canal. The zoom is skipped
            // silently when the view is missing, is not in PTZ mode, has no canal, or has a null
            // peripherique.
            Direction.Num_1 -> {
                if (!PtzGlobalState.isDebug) {
                    AppStarter.changeDisposition(this, Disposition.MODE_1)
                } else {
                    val selectedScreenView =
                        PtzGlobalState.channels!!.get(PtzGlobalState.selectedChannel!!) as? MyDallevoTVScreenView
                    if (selectedScreenView != null && selectedScreenView.mode == PtzMode.PTZ && selectedScreenView.canal != null) {
                        selectedScreenView.peripherique?.setZoom(
                            this, selectedScreenView.canal!!, 1
                        )
                    }
                }
            }

            Direction.Num_2 -> {
                if (!PtzGlobalState.isDebug) {
                    AppStarter.changeDisposition(this, Disposition.MODE_2)
                } else {
                    val selectedScreenView =
                        PtzGlobalState.channels!!.get(PtzGlobalState.selectedChannel!!) as? MyDallevoTVScreenView
                    if (selectedScreenView != null && selectedScreenView.mode == PtzMode.PTZ && selectedScreenView.canal != null) {
                        selectedScreenView.peripherique?.setZoom(
                            this, selectedScreenView.canal!!, 2
                        )
                    }
                }
            }

            Direction.Num_3 -> {
                if (!PtzGlobalState.isDebug) {
                    AppStarter.changeDisposition(this, Disposition.MODE_3)
                } else {
                    val selectedScreenView =
                        PtzGlobalState.channels!!.get(PtzGlobalState.selectedChannel!!) as? MyDallevoTVScreenView
                    if (selectedScreenView != null && selectedScreenView.mode == PtzMode.PTZ && selectedScreenView.canal != null) {
                        selectedScreenView.peripherique?.setZoom(
                            this, selectedScreenView.canal!!, 3
                        )
                    }
                }
            }

            Direction.Num_4 -> {
                if (!PtzGlobalState.isDebug) {
                    AppStarter.changeDisposition(this, Disposition.MODE_4)
                } else {
                    val selectedScreenView =
                        PtzGlobalState.channels!!.get(PtzGlobalState.selectedChannel!!) as? MyDallevoTVScreenView
                    if (selectedScreenView != null && selectedScreenView.mode == PtzMode.PTZ && selectedScreenView.canal != null) {
                        selectedScreenView.peripherique?.setZoom(
                            this, selectedScreenView.canal!!, 4
                        )
                    }
                }
            }

            Direction.Num_5 -> {
                if (!PtzGlobalState.isDebug) {
                    AppStarter.changeDisposition(this, Disposition.MODE_5)
                } else {
                    val selectedScreenView =
                        PtzGlobalState.channels!!.get(PtzGlobalState.selectedChannel!!) as? MyDallevoTVScreenView
                    if (selectedScreenView != null && selectedScreenView.mode == PtzMode.PTZ && selectedScreenView.canal != null) {
                        selectedScreenView.peripherique?.setZoom(
                            this, selectedScreenView.canal!!, 5
                        )
                    }
                }
            }

            Direction.Num_6 -> {
                if (!PtzGlobalState.isDebug) {
                    AppStarter.changeDisposition(this, Disposition.MODE_6)
                } else {
                    val selectedScreenView =
                        PtzGlobalState.channels!!.get(PtzGlobalState.selectedChannel!!) as? MyDallevoTVScreenView
                    if (selectedScreenView != null && selectedScreenView.mode == PtzMode.PTZ && selectedScreenView.canal != null) {
                        selectedScreenView.peripherique?.setZoom(
                            this, selectedScreenView.canal!!, 6
                        )
                    }
                }
            }

            Direction.Num_7 -> {
                if (!PtzGlobalState.isDebug) {
                    AppStarter.changeDisposition(this, Disposition.MODE_7)
                } else {
                    val selectedScreenView =
                        PtzGlobalState.channels!!.get(PtzGlobalState.selectedChannel!!) as? MyDallevoTVScreenView
                    if (selectedScreenView != null && selectedScreenView.mode == PtzMode.PTZ && selectedScreenView.canal != null) {
                        selectedScreenView.peripherique?.setZoom(
                            this, selectedScreenView.canal!!, 7
                        )
                    }
                }
            }

            Direction.Num_8 -> {
                if (!PtzGlobalState.isDebug) {
                    AppStarter.changeDisposition(this, Disposition.MODE_8)
                } else {
                    val selectedScreenView =
                        PtzGlobalState.channels!!.get(PtzGlobalState.selectedChannel!!) as? MyDallevoTVScreenView
                    if (selectedScreenView != null && selectedScreenView.mode == PtzMode.PTZ && selectedScreenView.canal != null) {
                        selectedScreenView.peripherique?.setZoom(
                            this, selectedScreenView.canal!!, 8
                        )
                    }
                }
            }

            Direction.Num_9 -> {
                if (!PtzGlobalState.isDebug) {
                    AppStarter.changeDisposition(this, Disposition.MODE_9)
                } else {
                    val selectedScreenView =
                        PtzGlobalState.channels!!.get(PtzGlobalState.selectedChannel!!) as? MyDallevoTVScreenView
                    if (selectedScreenView != null && selectedScreenView.mode == PtzMode.PTZ && selectedScreenView.canal != null) {
                        selectedScreenView.peripherique?.setZoom(
                            this, selectedScreenView.canal!!, 9
                        )
                    }
                }
            }

            // Zero breaks the digit pattern: it selects Disposition.MODE_16 and, in debug mode,
            // sends zoom value 10 rather than 0.
            Direction.Num_0 -> {
                if (!PtzGlobalState.isDebug) {
                    AppStarter.changeDisposition(this, Disposition.MODE_16)
                } else {
                    val selectedScreenView =
                        PtzGlobalState.channels!!.get(PtzGlobalState.selectedChannel!!) as? MyDallevoTVScreenView
                    if (selectedScreenView != null && selectedScreenView.mode == PtzMode.PTZ && selectedScreenView.canal != null) {
                        selectedScreenView.peripherique?.setZoom(
                            this, selectedScreenView.canal!!, 10
                        )
                    }
                }
            }

            // All six direction keys share one stop path. It only needs mode to be PTZ, so
            // releasing Left in PTZ_ZOOM mode still sends a stop even though pressing it started
            // nothing.
            Direction.Haut,
            Direction.Bas,
            Direction.Gauche,
            Direction.Droite,
            Direction.P_plus,
            Direction.P_moins -> {
                if (PtzGlobalState.isDebug) {
                    val selectedScreenView =
                        PtzGlobalState.channels!!.get(PtzGlobalState.selectedChannel!!) as? MyDallevoTVScreenView
                    if (selectedScreenView != null && selectedScreenView.mode == PtzMode.PTZ) {
                        // Sets the flag returned by isStopping() rather than ending the thread
                        // directly. All six arrow images are then hidden, whichever one had been
                        // shown.
                        selectedScreenView?.threadPTZ?.isStopping()?.set(true)
                        selectedScreenView.img_ptz_N.visibility = View.GONE
                        selectedScreenView.img_ptz_S.visibility = View.GONE
                        selectedScreenView.img_ptz_O.visibility = View.GONE
                        selectedScreenView.img_ptz_E.visibility = View.GONE
                        selectedScreenView.img_ptz_moins.visibility = View.GONE
                        selectedScreenView.img_ptz_plus.visibility = View.GONE
                    }
                }
            }

            else -> {}
        }

        AppUtils.logInfo("Key Up = $keyCode")
        return super.onKeyUp(keyCode, event)
    }

    /**
     * Mouse wheel zooms the selected view. The view comes from ScreenViewCache for the selected
     * index, not from the channels array; the unchecked cast throws if it returns another type.
     */
    override fun onGenericMotionEvent(event: MotionEvent): Boolean {
        // Unlike the key handlers, this checks selectedChannel for null first. The view is fetched
        // before the source test, so in debug mode every generic motion event gets or creates a
        // view from ScreenViewCache.
        if (PtzGlobalState.isDebug && PtzGlobalState.selectedChannel != null) {
            val selectedScreenView = ScreenViewCache.getOrCreateScreenView(applicationContext, PtzGlobalState.selectedChannel!!) as MyDallevoTVScreenView

            val eventSource = event.source
            // Masks the source with SOURCE_CLASS_POINTER. Mouse and touch sources carry that class
            // bit and pass, while joystick or keyboard sources fall through to super.
            if (eventSource and InputDevice.SOURCE_CLASS_POINTER == InputDevice.SOURCE_CLASS_POINTER) {
                val actionGeneric = event.action
                AppUtils.logInfo("actionGeneric = $actionGeneric")
                when (actionGeneric) {
                    MotionEvent.ACTION_SCROLL -> {
                        // A negative vertical scroll zooms out. Zero or positive zooms in: for
                        // example, -1.0 calls zoomOut, while 1.0 and 0.0 both call zoomIn.
                        if (event.getAxisValue(MotionEvent.AXIS_VSCROLL) < 0.0f) {
                            AppUtils.logInfo("scroll out")
                            selectedScreenView.zoomOut()
                        } else {
                            AppUtils.logInfo("scroll in")
                            selectedScreenView.zoomIn()
                        }
                        // Consuming the scroll keeps super from also handling it. Other pointer
                        // actions fall through to super.
                        return true
                    }

                    else -> {

                    }
                }
            }
        }
        return super.onGenericMotionEvent(event)
    }

    /**
     * Finds the fragment by its "LectureFragment" tag. If it implements BackInterceptable and
     * interceptBackPress returns true, the press is consumed. If it returns false, or no fragment
     * with that tag implements the interface, the default back behaviour runs.
     */
    override fun onBackPressed() {

        AppUtils.logInfo("onBackPressed")

        val fragment =
            supportFragmentManager.findFragmentByTag("LectureFragment")

        if (fragment is BackInterceptable) {
            if (!fragment.interceptBackPress()) {
                super.onBackPressed()
            }
        } else {
            super.onBackPressed()
        }
    }

}
