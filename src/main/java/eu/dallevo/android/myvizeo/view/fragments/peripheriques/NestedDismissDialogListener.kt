/*
 * Stateless shared click listener that dismisses its dialog on any button, ignoring which.
 */
package eu.dallevo.android.myvizeo.view.fragments.peripheriques

import android.content.DialogInterface

object NestedDismissDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
