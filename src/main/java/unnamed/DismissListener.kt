package unnamed

import android.content.DialogInterface

/**
 * Stateless shared listener that only dismisses the dialog; used for cancel buttons.
 */
internal object DismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
