/*
 * Holds the name text and image views of a peripheral selection row, looked up once when the
 * holder is built.
 */
package unnamed

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class PeriheriqueViewHolder(private val mView: View) : RecyclerView.ViewHolder(mView) {
    val nom: TextView = mView.findViewById(R.id.peripheral_selection_item_nom)
    val image: ImageView = mView.findViewById(R.id.peripheral_selection_item_image)
}
