/*
 * Click listener that only dismisses the dialog that was clicked.
 */
package unnamed

import android.content.DialogInterface

object ConfirmCancelListener : DialogInterface.OnClickListener {
  override fun onClick(di: DialogInterface?, which: Int) {
    di!!.dismiss()
  }
}
