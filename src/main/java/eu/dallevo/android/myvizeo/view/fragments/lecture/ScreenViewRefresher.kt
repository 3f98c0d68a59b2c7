package eu.dallevo.android.myvizeo.view.fragments.lecture

import eu.dallevo.android.myvizeo.view.widget.MyDallevoTVScreenView
import unnamed.AppUtils
import unnamed.PeripheralFactory
import unnamed.PtzGlobalState

/**
 * Refreshes the videoView of every screen view. Entries must be MyDallevoTVScreenView or null, and
 * null entries pass null.
 */
internal object ScreenViewRefresher : Runnable {
    override fun run() {
        for (screenView in PtzGlobalState.channels!!) {
            PeripheralFactory.updateView((screenView as MyDallevoTVScreenView?)?.videoView)
        }
        AppUtils.logInfo("UPDATE VIEW !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!")
    }
}
