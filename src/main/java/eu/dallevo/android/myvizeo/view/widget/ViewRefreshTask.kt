package eu.dallevo.android.myvizeo.view.widget

import android.view.View

import unnamed.PeripheralFactory
import unnamed.Ref

internal class ViewRefreshTask(private val viewRef: Ref.ObjectRef<Any>) : Runnable {

    override fun run() {
        // The referenced element must be a View, or the cast throws.
        PeripheralFactory.updateView(viewRef.element as View)
    }
}
