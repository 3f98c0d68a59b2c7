/*
 * Forwards every touch on a view to a GestureDetector and always reports the touch as consumed.
 */
package eu.dallevo.android.myvizeo.view.activities

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

internal class GestureTouchListener(private val detector: GestureDetector) : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        detector.onTouchEvent(event)
        return true
    }
}
