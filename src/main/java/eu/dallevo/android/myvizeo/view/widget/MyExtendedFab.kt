/*
 * Shrinks and restores a MaterialButton by animating its layout width and height together over 200
 * ms. etat guards each direction so a second call during or after the same transition is ignored,
 * and only an animation's end moves it to the settled state. collapse() saves the starting width
 * in widthDefault the first time it runs, and extend() animates back to that saved width. hide()
 * and show() only toggle visibility and leave the size and state alone.
 */
package eu.dallevo.android.myvizeo.view.widget

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import com.google.android.material.button.MaterialButton
import unnamed.AppUtils

class MyExtendedFab : MaterialButton {

    /**
     * The -ING values mark an animation in flight; the end listeners turn them into EXTENDED or
     * COLLAPSED.
     */
    enum class State { EXTENDED, EXTENDING, COLLAPSED, COLLAPSING }

    /**
     * Starts as EXTENDED, so extend() returns at once until collapse() has run.
     */
    var etat = State.EXTENDED

    /**
     * Default width.
     */
    protected var widthDefault: Int? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Collapse the FAB.
     */
    fun collapse() {
        // Repeated calls neither restart nor stack animations.
        if (etat == State.COLLAPSED || etat == State.COLLAPSING) return

        etat = State.COLLAPSING

        val fabLayoutParams = layoutParams

        /*
         * Save default width.
         */
        if (widthDefault == null) {
            // Captured only once, so later collapses reuse the first width; with no layout params
            // yet, dpToPx(context, 150) is used.
            widthDefault = if (fabLayoutParams != null)
                fabLayoutParams.width
            else
                AppUtils.dpToPx(context, 150)

            // WRAP_CONTENT is the flag -2, not a size, so the measured pixel width replaces it.
            if (widthDefault == ViewGroup.LayoutParams.WRAP_CONTENT)
                widthDefault = measuredWidth
        }

        // For example, a saved width of 150 dp shrinks to 56 dp.
        val widthAnimator = ValueAnimator.ofInt(widthDefault!!, AppUtils.dpToPx(context, 56))
        widthAnimator.addUpdateListener { updatedAnimation ->
            val widthValue = updatedAnimation.animatedValue as Int
            val params = layoutParams

            params?.width = widthValue
            // Assigning layoutParams again makes the new width apply on each frame.
            layoutParams = params
        }

        // Height always starts from 44 dp, not from the current height.
        val animatorHeight = ValueAnimator.ofInt(AppUtils.dpToPx(context, 44), AppUtils.dpToPx(context, 56))
        animatorHeight.addUpdateListener { updatedAnimation ->
            val heightValue = updatedAnimation.animatedValue as Int
            val params = layoutParams

            params?.height = heightValue
            layoutParams = params
        }

        val animatorSet = AnimatorSet()
        // The duration set here applies to both child animators.
        animatorSet.duration = 200
        animatorSet.interpolator = AccelerateDecelerateInterpolator()
        animatorSet.playTogether(widthAnimator, animatorHeight)
        animatorSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {}

            override fun onAnimationEnd(animator: Animator) {
                etat = State.COLLAPSED
            }

            override fun onAnimationCancel(animator: Animator) {}

            override fun onAnimationRepeat(animator: Animator) {}
        })
        animatorSet.start()
    }

    fun extend() {
        if (etat == State.EXTENDED || etat == State.EXTENDING) return

        etat = State.EXTENDING

        val fabLayoutParams = layoutParams
        // Resumes from the current params width, or from 56 dp when there are no params.
        val widthCurrent = fabLayoutParams?.width ?: AppUtils.dpToPx(context, 56)
        val widthExpand = widthDefault

        // widthDefault is only set by collapse(), which gives the target width.
        if (widthExpand != null) {
            val widthAnimator = ValueAnimator.ofInt(widthCurrent, widthExpand)
            widthAnimator.addUpdateListener { updatedAnimation ->
                val widthValue = updatedAnimation.animatedValue as Int
                val params = layoutParams

                params?.width = widthValue
                layoutParams = params
            }

            // Mirror of the collapse height animation, 56 dp back down to 44 dp.
            val heightAnimator = ValueAnimator.ofInt(AppUtils.dpToPx(context, 56), AppUtils.dpToPx(context, 44))
            heightAnimator.addUpdateListener { updatedAnimation ->
                val heightValue = updatedAnimation.animatedValue as Int
                val params = layoutParams

                params?.height = heightValue
                layoutParams = params
            }

            val animatorSet = AnimatorSet()
            animatorSet.duration = 200
            animatorSet.interpolator = AccelerateDecelerateInterpolator()
            animatorSet.playTogether(widthAnimator, heightAnimator)
            animatorSet.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}

                override fun onAnimationEnd(animation: Animator) {
                    etat = State.EXTENDED
                }

                override fun onAnimationCancel(animation: Animator) {}

                override fun onAnimationRepeat(animation: Animator) {}
            })
            animatorSet.start()
        }
    }

    fun hide() {
        // INVISIBLE keeps the button's space in the layout, unlike GONE.
        visibility = View.INVISIBLE
    }

    fun show() {
        visibility = View.VISIBLE
    }
}
