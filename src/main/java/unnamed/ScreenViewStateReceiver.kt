package unnamed

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives ACTION_ACTUALISER_ETAT_SCREENVIEW, sent when a tile was stopped from its popup; the tile
 * already shows its new state, so the live page has nothing to redraw (as with its TV twin).
 */
class ScreenViewStateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action.equals("ACTION_ACTUALISER_ETAT_SCREENVIEW")) {
            AppUtils.logInfoTagged("UI", "etat des ecrans actualise")
        }
    }
}
