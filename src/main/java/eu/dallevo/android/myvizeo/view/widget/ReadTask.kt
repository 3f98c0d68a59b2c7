/*
 * Starts the stream for a ReadThread's view, using a ReadCallback as listener. Replay views call
 * startLive with the video model and stream; other views call startPlayback with the channel and
 * stream. Missing inputs are reported through the listener's onError. ReadThread runs this task
 * either on the UI handler or directly on its own thread.
 */
package eu.dallevo.android.myvizeo.view.widget

import unnamed.AppUtils
import unnamed.PlaybackState.ARRET_EN_COURS
import unnamed.TypedCallback

internal class ReadTask(val readThread: ReadThread): Runnable {

    override fun run() {

        val mListener: TypedCallback<Any> = ReadCallback(this)

        val view = readThread.view

        if (view.isRelecture) {
            if(view.model_video != null && view.flux != null) {
                // A stop requested before a replay starts skips startLive without reporting any
                // error.
                if(view.privateEtat != ARRET_EN_COURS) {
                    // A null peripherique skips the start silently, and the listener is then never
                    // called.
                    view.peripherique?.startLive(view.context.applicationContext, view.model_video, view.flux, view.videoView, mListener)
                }
                else {
                    AppUtils.logInfoTagged("screen_" + view.realIndex, " ARRET_EN_COURS je ne lance pas la relecture")
                }
            }
            else {
                mListener.onError("Model video null")
            }
        }
        else {
            if(view.canal != null && view.flux != null) {
                view.peripherique?.startPlayback(view.parentContext, view.canal!!, view.flux, view.videoView, mListener)
            }
            else {
                mListener.onError("canal null")
            }
        }
    }

}
