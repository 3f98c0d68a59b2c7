package unnamed

import eu.dallevo.android.myvizeo.view.widget.MyDallevoScreenView

/**
 * Refreshes the video view of every screen tile, as the TV page's ScreenViewRefresher does for its
 * tiles; the live page posts it once after each resume.
 */
internal object ViewUpdater : Runnable {
    override fun run() {
        for (screenView in PtzGlobalState.channels ?: return) {
            PeripheralFactory.updateView((screenView as MyDallevoScreenView?)?.videoView)
        }
    }
}
