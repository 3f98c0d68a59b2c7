/*
 * Runnable that scrolls the given NestedScrollView to its bottom edge; when the view is null, run
 * does nothing.
 */
package eu.dallevo.android.myvizeo.view.fragments.peripheriques

import android.view.View
import androidx.core.widget.NestedScrollView

class ScrollDownRunnable(private val scrollView: NestedScrollView?) : Runnable {

    override fun run() {
        scrollView?.fullScroll(View.FOCUS_DOWN)
    }
}
