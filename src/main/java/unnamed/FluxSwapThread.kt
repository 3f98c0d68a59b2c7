package unnamed

import eu.dallevo.android.myvizeo.view.widget.MyDallevoScreenView

/**
 * Puts the selected tile's stream back on its own tier in place, on a G2018 recorder of firmware 4.1
 * played by the S3 player, when the live page enters control mode; the SDK call may block, hence the
 * thread.
 */
class FluxSwapThread(private val screenView: MyDallevoScreenView) : Thread() {
    override fun run() {
        (screenView.peripherique as? G2018VideoDevice)?.changeStream(screenView.canal, screenView.flux)
    }
}
