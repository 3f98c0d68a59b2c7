package unnamed

import android.view.MotionEvent
import android.view.View
import com.airbnb.lottie.LottieAnimationView

/**
 * Touching an empty-state Lottie animation plays it again from its start.
 */
class LottieTouchListener : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN && v is LottieAnimationView) {
            v.playAnimation()
        }
        return true
    }
}
