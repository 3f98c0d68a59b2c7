/*
 * Stateless shared click listener that closes whichever dialog it is attached to, whatever button
 * was pressed.
 */
package eu.dallevo.android.myvizeo.view.fragments.peripheriques

import android.content.DialogInterface

object DismissDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
