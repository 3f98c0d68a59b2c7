/*
 * Shows a RecyclerView of static image rows inside a toolbar fragment. Once the view exists, the
 * inner adapter inflates a row layout for each holder and reports a fixed count of 20 rows. As in
 * the other toolbar fragments, the hosting ViewStateListener gets true once the activity is
 * created and, when the view is destroyed, whether the device is a smartphone in PAYSAGE
 * orientation.
 */
package unnamed

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class SettingsFragment : BaseToolbarFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_diaporama, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val activity = this.activity as? ViewStateListener
        // Called on every device type, with no smartphone check.
        activity?.onVisibilityChanged(true)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val recyclerView : RecyclerView = view.findViewById(R.id.fragment_diaporama_item_recyclerview)
        // A new adapter is attached each time the view is created, so no adapter state outlives
        // the view.
        recyclerView.adapter = DiaporamaAdapter()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        val activity = this.activity as? ViewStateListener
        // True only for a smartphone in PAYSAGE orientation; any other device or orientation gives
        // false.
        activity?.onVisibilityChanged(PtzGlobalState.deviceConfig == DeviceType.SMARTPHONE && NotificationHelper.getOrientation(context) == Orientation.PAYSAGE)
    }

    /**
     * Declared inner so it can read the fragment's context when inflating rows.
     */
    inner class DiaporamaAdapter() : RecyclerView.Adapter<DiaporamaViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, i: Int): DiaporamaViewHolder {
            // The non-null assertion throws if the fragment is no longer attached when
            // RecyclerView asks for a new holder.
            val inflater = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view = inflater.inflate(R.layout.viewitem_diaporma_static_image, parent, false)
            return DiaporamaViewHolder(view)
        }

        override fun onBindViewHolder(diaporamaViewHolder: DiaporamaViewHolder, i: Int) {
        }

        override fun getItemCount(): Int {
            // The row count is fixed and does not depend on any data source.
            return 20
        }

    }

    /**
     * Looks up the image and time views of a row once, when the holder is created.
     */
    inner class DiaporamaViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val image: ImageView = view.findViewById(R.id.configuration_image)
        private val heure: TextView = view.findViewById(R.id.configuration_heure)
    }

    companion object {

        /**
         * The tag value is DiaporamaFragment, not the class name.
         */
        val TAG = "DiaporamaFragment"

        fun newInstance(): SettingsFragment {
            val settingsFragment = SettingsFragment()

            val args = Bundle()
            settingsFragment.arguments = args
            return settingsFragment
        }
    }
}
