/*
 * Shared dialog button listener that only dismisses its own dialog.
 */
package unnamed

import android.content.DialogInterface

object DismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
