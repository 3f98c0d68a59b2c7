/*
 * Wraps a PeripheralFactory.updateView call on one view so it can be handed around and run later
 * as a Runnable.
 */
package eu.dallevo.android.myvizeo.view.widget

import android.view.View

import unnamed.PeripheralFactory

internal class ViewRefreshTask(private val view: View) : Runnable {

    override fun run() {
        PeripheralFactory.updateView(view)
    }
}
