/*
 * Looks up each view of a peripheral manager row once, when the holder is created, so an adapter
 * can set the status, name, icons, action labels and loading state on recycled rows without
 * searching the layout again.
 */
package unnamed

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class PeripheriqueItemViewHolder(private val mView: View) : RecyclerView.ViewHolder(mView) {
    val etat: TextView = mView.findViewById(R.id.peripheral_manager_item_status)
    val nom: TextView = mView.findViewById(R.id.peripheral_manager_item_nom)
    val image: ImageView = mView.findViewById(R.id.peripheral_manager_item_image)
    val iconLecture: ImageView = mView.findViewById(R.id.peripheral_manager_item_icon_playback)
    val modifier: TextView = mView.findViewById(R.id.peripheral_manager_item_modifier)
    val supprimer: TextView = mView.findViewById(R.id.peripheral_manager_item_supprimer)
    val container: View = mView.findViewById(R.id.peripheral_manager_item_view_parent)
    val loading: ProgressBar = mView.findViewById(R.id.peripheral_manager_item_loading)
    /**
     * The only field typed nullable, so callers must handle a row layout that has no actions view.
     */
    val actionsView: View? = mView.findViewById(R.id.peripheral_manager_item_actions)
}
