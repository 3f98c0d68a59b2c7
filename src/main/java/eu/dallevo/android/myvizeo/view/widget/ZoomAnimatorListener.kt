/*
 * Listener for an Animator owned by the gesture handler. It logs each lifecycle event under the
 * ZOOM tag and clears the handler's isAnimating flag when the animation ends.
 */
package eu.dallevo.android.myvizeo.view.widget

import android.animation.Animator

import eu.dallevo.android.myvizeo.view.widget.MyDallevoScreenView.TouchGestureHandler
import unnamed.AppUtils

internal class ZoomAnimatorListener(private val handler: TouchGestureHandler) : Animator.AnimatorListener {

    override fun onAnimationRepeat(animation: Animator) {
        AppUtils.logInfoTagged("ZOOM", "onAnimationRepeat")
    }

    override fun onAnimationEnd(animation: Animator) {
        AppUtils.logInfoTagged("ZOOM", "onAnimationEnd")
        handler.isAnimating = false
    }

    override fun onAnimationCancel(animation: Animator) {
        // isAnimating is not reset here; Android's Animator calls onAnimationEnd after
        // onAnimationCancel, and that call clears it.
        AppUtils.logInfoTagged("ZOOM", "onAnimationCancel")
    }

    override fun onAnimationStart(animation: Animator) {
        AppUtils.logInfoTagged("ZOOM", "onAnimationStart")
    }

}
