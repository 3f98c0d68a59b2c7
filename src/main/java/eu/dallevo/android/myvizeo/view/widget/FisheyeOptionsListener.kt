/*
 * Passes an id picked in the popup to the owner's device only when that device is an
 * IpCameraPlayer, ignoring other devices, and dismisses the popup once its animations finish.
 */
package eu.dallevo.android.myvizeo.view.widget

import unnamed.IpCameraPlayer
import eu.dallevo.android.myvizeo.view.widget.MyDallevoScreenView.TouchGestureHandler
import kotlin.jvm.internal.Ref

internal class FisheyeOptionsListener(private val handler: TouchGestureHandler, private val popupRef: Ref.ObjectRef<PopupScreenViewOptionsPTZ_Fisheye>) : PopupScreenViewOptionsPTZ_Fisheye.PtzSelectionListener {

    override fun onPtzSelected(id: Int) {
        (handler.owner.peripherique as? IpCameraPlayer)?.setPtzId(id)
    }

    override fun onAnimationsFinished() {
        // popupRef is read at call time, so it may be filled after this listener is built; an
        // empty reference is skipped.
        popupRef.element?.dismissImmediately()
    }
}
