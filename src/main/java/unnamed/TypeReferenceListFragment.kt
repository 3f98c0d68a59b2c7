/*
 * Builds one tab page's RecyclerView of device presets. newInstance stores a category name in the
 * arguments. onViewCreated turns that name back into a TypeCategory and fills store by filtering
 * DevicePreset.values(). TypeAdapter then binds each entry to a row. A row's tint and click action
 * depend on PtzGlobalState.isMuted and the preset's level, and a permitted tap calls
 * listener.onTypeSelected with a null serieType.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import java.util.Arrays

/**
 * One tab page. It lists the DevicePreset entries for one TypeCategory and reports taps to
 * listener.
 */
class TypeReferenceListFragment : Fragment() {

    /**
     * Filled in onViewCreated before the adapter is attached; reading it earlier throws because it
     * is lateinit.
     */
    private lateinit var store: List<DevicePreset>
    /**
     * The pager adapter assigns this each time it instantiates the page, because the field is not
     * saved with the fragment.
     */
    var listener: OnTypeSelectedListener? = null
    enum class TypeCategory {
        ENREGISTREUR,
        CAMERA,
        AUTRE
    }

    companion object {
        fun newInstance(typeListPeripherique: String): TypeReferenceListFragment {
            val fragment = TypeReferenceListFragment()
            fragment.arguments = Bundle()
            // The type key must hold one of the three TypeCategory names, or valueOf in
            // onViewCreated throws.
            fragment.arguments?.putString("type", typeListPeripherique)
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_type_reference_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val typeName = arguments!!.getString("type")!!
        val type = TypeCategory.valueOf(typeName)
        store = when (type) {
            TypeCategory.ENREGISTREUR -> loadEnregistreurTypes()
            TypeCategory.CAMERA -> loadCameraTypes()
            TypeCategory.AUTRE -> loadAutreTypes()
        }
        (view as RecyclerView).adapter = TypeAdapter()
    }

    private fun loadEnregistreurTypes(): List<DevicePreset> {
        return mutableListOf<DevicePreset>().also { list ->
            DevicePreset.values().forEach {
                // Keeps DevicePreset declaration order and lists only enabled presets of type DVR,
                // NVR or HYBRIDE.
                if (it.enabled && (it.deviceType == DeviceType2.DVR || it.deviceType == DeviceType2.NVR || it.deviceType == DeviceType2.HYBRIDE)) {
                    list += it
                }
            }
        }
    }

    private fun loadCameraTypes(): List<DevicePreset> {
        return mutableListOf<DevicePreset>().also { list ->
            DevicePreset.values().forEach {
                // Leaves out enabled IP cameras of generation GENERIQUE or ONVIF; the ONVIF preset
                // is listed under AUTRE instead.
                if (it.enabled && it.deviceType == DeviceType2.IP_CAMERA && it.generation != Generation.GENERIQUE && it.generation != Generation.ONVIF)
                    list += it
            }
        }
    }

    private fun loadAutreTypes(): List<DevicePreset> {
        // A fixed pair, not filtered by enabled the way the other two lists are.
        return Arrays.asList(DevicePreset.RTSP_HLS, DevicePreset.ONVIF)
    }

    interface OnTypeSelectedListener {
        fun onDismissed()
        fun onTypeSelected(type: DevicePreset, serieType: String?)
    }

    inner class TypeAdapter : RecyclerView.Adapter<TypeAdapter.ViewHolder>() {


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return inflateItemView(parent, viewType)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            bindItem(holder, position)
        }

        fun inflateItemView(parent: ViewGroup, i: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.type_list_content, parent, false)
            return ViewHolder(view)
        }

        fun bindItem(holder: ViewHolder, position: Int) {
            holder.nameView.text = store[position].label
            holder.gammeView.text = store[position].generation.label
            when (store[position].deviceType) {
                // NVR and DVR get the controller icon. HYBRIDE falls through to the generation
                // check, so it gets the camera icon unless its generation is ONVIF or GENERIQUE.
                DeviceType2.NVR, DeviceType2.DVR -> holder.imageView.setImageResource(R.drawable.controller)
                else -> {
                    when (store[position].generation) {
                        Generation.ONVIF,  Generation.GENERIQUE -> {
                            holder.imageView.setImageResource(R.drawable.ip)
                        }
                        else -> {
                            holder.imageView.setImageResource(R.drawable.camera)
                        }
                    }
                }
            }
            // Rows are recycled, so every branch sets the text colour, tint and click listener.
            // That overwrites whatever an earlier bind left. When muted, a LEVEL_LOW preset gets
            // the wait_for_it tint and only toasts. Every other case gets grey_label and stays
            // selectable.
            if(PtzGlobalState.isMuted) {
                // Low-level types are shown greyed out and only answer with a notice
                if (store[position].level != DevicePreset.LEVEL_LOW || !PtzGlobalState.isMuted) {
                    holder.nameView.setTextColor(ContextCompat.getColor(context!!, R.color.grey_label))
                    holder.imageView.imageTintList = ContextCompat.getColorStateList(context!!, R.color.grey_label)
                    holder.mView.setOnClickListener {
                        // The click reads store at the position captured when this row was bound.
                        listener?.onTypeSelected(store[position], null)
                    }
                } else {
                    holder.nameView.setTextColor(ContextCompat.getColor(context!!, R.color.wait_for_it))
                    holder.imageView.imageTintList = ContextCompat.getColorStateList(context!!, R.color.wait_for_it)
                    holder.mView.setOnClickListener {
                        Toast.makeText(context, R.string.wait_for_it, Toast.LENGTH_SHORT).show()
                    }
                }
            } else {
                holder.nameView.setTextColor(ContextCompat.getColor(context!!, R.color.grey_label))
                holder.imageView.imageTintList = ContextCompat.getColorStateList(context!!, R.color.grey_label)
                holder.mView.setOnClickListener {
                    listener?.onTypeSelected(store[position], null)
                }
            }
        }

        override fun getItemCount(): Int {
            // An empty store gives an empty page with no rows.
            return store.size
        }

        inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
            val nameView: TextView = mView.findViewById(R.id.name)
            val gammeView: TextView = mView.findViewById(R.id.gamme)
            val imageView: ImageView = mView.findViewById(R.id.image)

            override fun toString(): String {
                return super.toString() + " '" + nameView.text + "'"
            }
        }
    }
}
