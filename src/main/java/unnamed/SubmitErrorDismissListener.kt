/*
 * Dismisses the clicked dialog and takes no other action at all.
 */
package unnamed

import android.content.DialogInterface

object SubmitErrorDismissListener : DialogInterface.OnClickListener {
  override fun onClick(di: DialogInterface?, which: Int) {
    di!!.dismiss()
  }
}
