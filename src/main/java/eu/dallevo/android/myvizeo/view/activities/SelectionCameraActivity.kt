/*
 * Hosts one camera-selection fragment in R.id.CameraSelectionFragment, choosing
 * MobileSelectionFragment when the device is classed as SMARTPHONE and SelectionCameraFragment
 * otherwise. The selection type, camera id list and replay flag from the intent extras are passed
 * unchanged to whichever fragment is built. On recreation, the restored fragment is kept when it
 * matches the current device class and is swapped for the other kind when it does not.
 */
package eu.dallevo.android.myvizeo.view.activities

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import eu.dallevo.android.myvizeo.R

import unnamed.AppStarter
import unnamed.AppUtils
import unnamed.DeviceType
import unnamed.MobileSelectionFragment
import unnamed.PtzGlobalState
import unnamed.SelectionCameraFragment

class SelectionCameraActivity : AppCompatActivity() {
    /**
     * Selection modes, passed as the serializable "typeSelection" extra.
     */
    enum class TypeSelection {
        SIMPLE,
        MULTIPLE,
        MULTIPLE_FAVORIS
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        AppUtils.logInfoTagged("UI", javaClass.simpleName + "   onCreate   ")
        super.onCreate(savedInstanceState)

        AppStarter.start3(applicationContext, windowManager)

        setContentView(R.layout.activity_full_selection_camera)

        val intent = intent
        // The cast is non-null, so an intent without "typeSelection" throws here. The camera list
        // may be null, and isRelecture defaults to false.
        val typeSelection = intent?.extras?.getSerializable("typeSelection") as TypeSelection
        val cameraIdList = intent?.extras?.getStringArrayList("selection")
        val isRelecture = intent?.extras?.getBoolean("isRelecture") ?: false
        // Recomputed from the window manager on every onCreate, so after a configuration change
        // the class can differ from the one used when the fragment was first added.
        PtzGlobalState.deviceConfig = AppUtils.getDeviceType(windowManager)

        if (savedInstanceState == null) {
            if (PtzGlobalState.deviceConfig == DeviceType.SMARTPHONE) {
                supportFragmentManager
                        .beginTransaction()
                        .add(R.id.CameraSelectionFragment, MobileSelectionFragment.newInstance(typeSelection,cameraIdList,isRelecture),MobileSelectionFragment.getTag())
                        .commit()
            } else {
                val selectionCameraFragment = SelectionCameraFragment.newInstance(typeSelection,cameraIdList,isRelecture)
                supportFragmentManager
                        .beginTransaction()
                        .add(R.id.CameraSelectionFragment, selectionCameraFragment,MobileSelectionFragment.getTag())
                        .commit()
            }
        } else {
            // The FragmentManager has already restored the previous fragment into this container.
            // commitNow below finishes the swap before onCreate returns.
            val selectionCameraFragment  = supportFragmentManager.findFragmentById(R.id.CameraSelectionFragment)
            if (PtzGlobalState.deviceConfig == DeviceType.SMARTPHONE) {
                if (selectionCameraFragment is SelectionCameraFragment) {
                    supportFragmentManager
                            .beginTransaction()
                            .remove(selectionCameraFragment)
                            .add(R.id.CameraSelectionFragment, MobileSelectionFragment.newInstance(typeSelection, cameraIdList, isRelecture), MobileSelectionFragment.getTag())
                            .commitNow()
                }
            } else {
                if (selectionCameraFragment is MobileSelectionFragment) {
                    val newSelectionCameraFragment = SelectionCameraFragment.newInstance(typeSelection, cameraIdList, isRelecture)
                    supportFragmentManager
                            .beginTransaction()
                            .remove(selectionCameraFragment)
                            .add(R.id.CameraSelectionFragment, newSelectionCameraFragment, MobileSelectionFragment.getTag())
                            .commitNow()
                }
            }
        }
    }
}
