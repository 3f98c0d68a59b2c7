/*
 * Shows the cameras about to be saved as a favourite group, one per line, next to a name field.
 * When an existing group is edited, the name field starts with the group's stored name. The
 * arguments carry the camera key list, the group id (0 for a new group) and the disposition. On
 * save, the name is validated, the old group's rows are removed, and then one favourite row is
 * written for each key. The page closes only when the save succeeds.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.util.ArrayList

/**
 * Names and saves a favourite group: the cameras of `list` ("periph_canal[_flux[_ecran]]" keys),
 * in the group `groupId` (a new group when null) and the disposition it opens in (the current one
 * when null). Saving an existing group replaces its rows, so a rename or a new camera list holds.
 */
class ClientFavorisFragment : BaseToolbarFragment() {

    /**
     * Bound in onViewCreated; save reads it, so save can only run once the view exists.
     */
    private lateinit var nameEdit: EditText

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_client_favoris, container, false)
    }

    override fun onNavigationClick() {
        activity?.onBackPressed()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar?.setTitle(R.string.client_favoris_titre)

        val list = arguments?.getStringArrayList(ARG_LIST) ?: ArrayList()
        val groupId = arguments?.getInt(ARG_GROUP, 0) ?: 0

        nameEdit = view.findViewById(R.id.client_favoris_nom)
        // Filled only on first creation, so after a rotation the text the user typed is kept.
        // Every row of a group carries the same name, so the first row is enough.
        if (savedInstanceState == null && groupId != 0) {
            val rows = DatabaseProvider.getPeripheralDao(context).selectByGroup(groupId)
            if (rows.isNotEmpty()) {
                nameEdit.setText(rows[0].name)
            }
        }

        // One line a camera: its device name, then its channel name.
        val names = list.map { key ->
            val split = key.split("_")
            // Each key must start with two numeric parts joined by '_', or toInt throws. An
            // unknown device falls back to its raw id and an unknown channel to its number: key
            // "12_3" for an unknown device 12 shows "12 - 3".
            val peripheral = PtzGlobalState.peripherals.get(split[0].toInt())
            val canal = split[1].toInt()
            "${peripheral?.config?.name ?: split[0]} - ${peripheral?.channelNames?.get(canal) ?: canal}"
        }
        view.findViewById<TextView>(R.id.client_favoris_cameras).text = names.joinToString("\n")

        view.findViewById<View>(R.id.client_favoris_enregistrer).setOnClickListener {
            if (save(list, groupId)) {
                activity?.onBackPressed()
            }
        }
    }

    private fun save(list: ArrayList<String>, groupId: Int): Boolean {
        val name = nameEdit.text.toString().trim()
        if (name.isEmpty()) {
            nameEdit.error = getString(R.string.champ_obligatoire)
            return false
        }
        val context = requireContext()
        // An edited group keeps its id; a new group takes the value selectMaxGroupeId returns.
        val id = if (groupId != 0) groupId else DatabaseProvider.getPeripheralDao(context).selectMaxGroupeId()
        // The old rows are removed before writing, so a camera dropped from the list disappears
        // and renamed rows don't sit beside the old ones.
        if (groupId != 0) {
            PeripheralController.removeFavoriteGroup(context, groupId)
        }
        // A null disposition argument falls back to the cached current one; if that is null too,
        // every row gets a null ordinal.
        val disposition = (arguments?.getSerializable(ARG_DISPOSITION) as Disposition?) ?: ScreenViewCache.config
        for ((index, key) in list.withIndex()) {
            val split = key.split("_")
            // A third key part gives the stream tier by enum name (valueOf throws on an unknown
            // name); shorter keys use SECONDAIRE. A fourth part sets the screen slot, otherwise
            // the list position: ["5_0", "5_1"] gives slots 0 and 1, while "5_1_<tier>_7" goes to
            // slot 7.
            val flux = if (split.size >= 3) StreamTier.valueOf(split[2]) else StreamTier.SECONDAIRE
            val screenId = if (split.size >= 4) split[3].toInt() else index
            // The disposition's ordinal goes in the row's optional id, which opening the group reads.
            PeripheralController.saveFavorite(context, name, id, split[0].toInt(), screenId, split[1].toInt(), flux, disposition?.ordinal)
        }
        return true
    }

    companion object {
        private var TAG = "ClientFavorisFragment"
        private const val ARG_LIST = "list"
        private const val ARG_GROUP = "id_groupe_favoris"
        private const val ARG_DISPOSITION = "disposition"

        /**
         * A null groupId is stored as 0, the value onViewCreated and save read as a new group.
         */
        fun newInstance(list: ArrayList<String>, groupId: Int?, disposition: Disposition?): ClientFavorisFragment =
            ClientFavorisFragment().apply {
                arguments = Bundle().apply {
                    putStringArrayList(ARG_LIST, list)
                    putInt(ARG_GROUP, groupId ?: 0)
                    putSerializable(ARG_DISPOSITION, disposition)
                }
            }

        val tag: String get() = TAG
    }
}
