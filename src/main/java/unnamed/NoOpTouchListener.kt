package unnamed

import android.view.MotionEvent
import android.view.View

internal object NoOpTouchListener : View.OnTouchListener {

    /**
     * Transmet l'événement tactile à la vue d'écran partagée et renvoie le résultat de sa distribution
     */
    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        // Stays false when no screen view is cached, so the touch is then reported as not handled.
        var b0 = false
        ScreenViewCache.screenView?.apply {
            AppUtils.logInfoTagged("relecture", "view_touche_interceptor_portrait action = " + motionEvent.action)
            // The event goes to dispatchTouchEvent only; the dispatch result
            // b0 is returned, and b is only logged.
            b0 = ScreenViewCache.screenView?.dispatchTouchEvent(motionEvent) ?: false
            val b = b0

            AppUtils.logInfoTagged("relecture", "b0 = $b0     b = $b")
            AppUtils.logInfoTagged("relecture", "view_touche_interceptor_portrait return force" + " true")
        }
        return b0
    }
}
