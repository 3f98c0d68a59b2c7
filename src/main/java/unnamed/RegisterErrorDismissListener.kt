/*
 * Click listener that closes its dialog and does nothing else.
 */
package unnamed

import android.content.DialogInterface

object RegisterErrorDismissListener : DialogInterface.OnClickListener {
  override fun onClick(di: DialogInterface?, which: Int) {
    di!!.dismiss()
  }
}
