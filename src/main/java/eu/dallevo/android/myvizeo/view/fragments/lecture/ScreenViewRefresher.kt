package eu.dallevo.android.myvizeo.view.fragments.lecture

import eu.dallevo.android.myvizeo.view.widget.MyDallevoTVScreenView
import unnamed.ControlState
import unnamed.Logger
import unnamed.ScreenUpdater

/**
 * Refreshes the videoView of every screen view. Entries must be MyDallevoTVScreenView or null, and
 * null entries pass null.
 */
internal object ScreenViewRefresher : Runnable {
    override fun run() {
        for (screenView in ControlState.screenViews()!!) {
            ScreenUpdater.refresh((screenView as MyDallevoTVScreenView?)?.videoView)
        }
        Logger.debug("UPDATE VIEW !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!")
    }
}
