package eu.dallevo.android.myvizeo.view.widget

import unnamed.ChannelOffsetBase
import eu.dallevo.android.myvizeo.view.widget.MyDallevoScreenView.TouchGestureHandler
import kotlin.jvm.internal.Ref

internal class SecondaryOptionsListener(private val handler: TouchGestureHandler, private val popupRef: Ref.ObjectRef<PopupScreenViewOptionsPTZ_Fisheye>) : PopupScreenViewOptionsPTZ_Fisheye.PtzSelectionListener {
    /**
     * The chosen position becomes the channel offset, applied only when the device is a
     * ChannelOffsetBase.
     */
    override fun onPtzSelected(position: Int) {
        (handler.owner.peripherique as? ChannelOffsetBase)?.setOffset(position)
    }

    override fun onAnimationsFinished() {
        popupRef.element?.dismissImmediately()
    }

}
