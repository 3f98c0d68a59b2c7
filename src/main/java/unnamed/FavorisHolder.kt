package unnamed

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * The views of one favourite group row (item_favoris): its name, camera count and icon, the area
 * that opens the group, and the buttons that modify and delete it.
 */
class FavorisHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val nameView: TextView = itemView.findViewById(R.id.item_favoris_nom)
    val countView: TextView = itemView.findViewById(R.id.item_favoris_nombre)
    val iconView: ImageView = itemView.findViewById(R.id.item_favoris_icone)
    val actionView: View = itemView.findViewById(R.id.item_favoris_ouvrir)
    val showButton: Button = itemView.findViewById(R.id.item_favoris_modifier)
    val deleteButton: Button = itemView.findViewById(R.id.item_favoris_supprimer)
}
