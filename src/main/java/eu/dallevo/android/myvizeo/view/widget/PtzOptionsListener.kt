/*
 * Passes a channel picked in the popup to the owner's device when that device is a
 * G2018VideoDevice, ignoring other device types. Once the popup's animations finish, it dismisses
 * the popup held in popupRef, if that reference is set.
 */
package eu.dallevo.android.myvizeo.view.widget

import unnamed.G2018VideoDevice
import eu.dallevo.android.myvizeo.view.widget.MyDallevoScreenView.TouchGestureHandler
import kotlin.jvm.internal.Ref

internal class PtzOptionsListener(private val handler: TouchGestureHandler, private val popupRef: Ref.ObjectRef<PopupScreenViewOptionsPTZ_Fisheye>) : PopupScreenViewOptionsPTZ_Fisheye.PtzSelectionListener {

    override fun onPtzSelected(channel: Int) {
        (handler.owner.peripherique as? G2018VideoDevice)?.setPtzChannel(channel)
    }

    override fun onAnimationsFinished() {
        popupRef.element?.dismissImmediately()
    }
}
