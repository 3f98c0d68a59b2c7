package unnamed

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives ACTION_SCREEN_VIEW_DRAG, sent when a tile's drag may start and when it ends; the live page
 * has nothing to change then (its TV twin only reads the flag too).
 */
class ScreenViewDragReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action.equals("ACTION_SCREEN_VIEW_DRAG")) {
            AppUtils.logInfoTagged("UI", "drag ${intent?.getBooleanExtra("drag", false)}")
        }
    }
}
