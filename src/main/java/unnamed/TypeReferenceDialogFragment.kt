/*
 * Shows a full-screen dialog with three tabs of device presets and turns a choice into a callback
 * to listener, an analytics event and a dismissal. The ViewPager's pages are
 * TypeReferenceListFragment instances built by the inner TypePagerAdapter, whose single
 * pageListener routes each page's tap into applyType. A toolbar menu item instead launches
 * BarcodeCaptureActivity. onActivityResult sends the scanned value to a server, parses the JSON
 * reply and, when it maps to a DevicePreset, goes through the same applyType path. A null listener
 * drops both callbacks without error.
 */
package unnamed

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.android.volley.Response
import com.android.volley.VolleyError
import com.google.android.material.tabs.TabLayout
import eu.dallevo.android.myvizeo.view.activities.BarcodeCaptureActivity
import org.json.JSONException
import org.json.JSONObject

class TypeReferenceDialogFragment : DialogFragment() {

    protected lateinit var toolBar: Toolbar
    /**
     * Receives onTypeSelected from applyType and onDismissed from onDismiss. It is not stored in
     * arguments, so a caller sets it after newInstance, and it is null again after the fragment is
     * recreated.
     */
    var listener: TypeReferenceListFragment.OnTypeSelectedListener? = null

    companion object {
        private var TAG = "TypeReferenceDialogFragment"
        fun newInstance(): TypeReferenceDialogFragment {
            val frag = TypeReferenceDialogFragment()
            // The Bundle stays empty; nothing in this class reads from it.
            frag.arguments = Bundle()
            return frag
        }
        val tag: String get() = TAG
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle only takes effect before the dialog is created, so it must be called here
        // rather than after onCreateView.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialogStyle)
    }

    override fun onStart() {
        super.onStart()
        dialog?.let {
            // Stretches the dialog window to match the screen in both directions, after
            // super.onStart has shown it. The !! throws if the dialog has no window.
            it.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.dialog_type_reference, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolBar = view.findViewById(R.id.toolbar)!!
        (activity as? AppCompatActivity)?.setSupportActionBar(toolBar)
        toolBar.setNavigationOnClickListener { dismiss() }
        // Without this, onCreateOptionsMenu is never called and the barcode item never appears.
        this.setHasOptionsMenu(true)
        view.findViewById<ViewPager>(R.id.view_pager).let {
            // childFragmentManager makes the page fragments belong to this dialog, so they go away
            // with it.
            it.adapter = TypePagerAdapter(childFragmentManager)
            view.findViewById<TabLayout>(R.id.tabs).setupWithViewPager(it)
        }

    }

    override fun onDismiss(dialogInterface: DialogInterface) {
        super.onDismiss(dialogInterface)
        // Runs on every dismissal, including the dismiss() at the end of applyType, so a selection
        // reports onTypeSelected first and then onDismissed.
        listener?.onDismissed()
    }

    inner class TypePagerAdapter(fm: FragmentManager): FragmentPagerAdapter(fm) {

        /**
         * One object is shared by all three pages. Taps go through applyType rather than straight
         * to the outer listener, so the analytics event and the dismissal also happen.
         */
        private val pageListener = object : TypeReferenceListFragment.OnTypeSelectedListener {
            override fun onDismissed() {
                this@TypeReferenceDialogFragment.listener?.onDismissed()
            }

            override fun onTypeSelected(type: DevicePreset, serieType: String?) {
                this@TypeReferenceDialogFragment.applyType(type, serieType)
            }
        }

        // Pages restored by the fragment manager skip getItem, so the listener is set here too.
        override fun instantiateItem(container: ViewGroup, position: Int): Any =
                super.instantiateItem(container, position).also {
                    (it as? TypeReferenceListFragment)?.listener = pageListener
                }

        override fun getItem(position: Int): Fragment {
            val type = when (position) {
                // The position order must match getPageTitle: 0 ENREGISTREUR, 1 CAMERA, 2 AUTRE.
                0 -> TypeReferenceListFragment.TypeCategory.ENREGISTREUR
                1 -> TypeReferenceListFragment.TypeCategory.CAMERA
                2 -> TypeReferenceListFragment.TypeCategory.AUTRE
                else -> null
            }
            // toString gives the enum name, which TypeReferenceListFragment turns back into a
            // TypeCategory with valueOf. getCount of 3 keeps position within 0..2, so the else
            // branch is not reached.
            return TypeReferenceListFragment.newInstance(type.toString()).also {
                it.listener = pageListener
            }
        }

        override fun getPageTitle(position: Int): CharSequence? =
                when (position) {
                    0 -> getString(R.string.enregistreur)
                    1 -> getString(R.string.camera_IP)
                    2 -> getString(R.string.autre)
                    else -> ""
                }

        /**
         * Must agree with the three branches of getItem and getPageTitle.
         */
        override fun getCount(): Int = 3
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Clearing first removes items the host activity added, leaving only the barcode item on
        // the toolbar.
        menu?.clear()
        inflater?.inflate(R.menu.menu_barcode, menu)

        menu?.findItem(R.id.menu_barcode)?.let {
            it.setOnMenuItemClickListener {
                AnalyticsEvents.logEvent(context, AnalyticsEvents.BAR_TYPE_PERIPH_SCAN_BARCODE)
                // Returns launchBarcodeScanner's true, which marks the click as handled.
                launchBarcodeScanner()
            }
        }
    }

    private fun applyType(type: DevicePreset, serieType: String?) {
        listener?.onTypeSelected(type, serieType)

        // Maps the preset to its analytics event; presets without a mapping log a null event.
        val analyticsType = when (type) {
            DevicePreset.HD5xx_HD7xx -> AnalyticsEvents.TYPE_PERIPH_SELECTION_G2018_NVR
            DevicePreset.HD4xx_HD6xx -> AnalyticsEvents.TYPE_PERIPH_SELECTION_G2016_NVR
            DevicePreset.HDxxx -> AnalyticsEvents.TYPE_PERIPH_SELECTION_G2013_NVR
            DevicePreset.SDxxx -> AnalyticsEvents.TYPE_PERIPH_SELECTION_G2013_DVR
            DevicePreset.EHxxx -> AnalyticsEvents.TYPE_PERIPH_SELECTION_G2008_DVR
            DevicePreset.Camera_IP_2018 -> AnalyticsEvents.TYPE_PERIPH_SELECTION_G2018_CAMERA_IP
            DevicePreset.Camera_IP_2016 -> AnalyticsEvents.TYPE_PERIPH_SELECTION_G2016_CAMERA_IP
            DevicePreset.Camera_IP_2013 -> AnalyticsEvents.TYPE_PERIPH_SELECTION_G2013_CAMERA_IP
            DevicePreset.RTSP_HLS -> AnalyticsEvents.TYPE_PERIPH_SELECTION_RTSP
            DevicePreset.ONVIF -> AnalyticsEvents.TYPE_PERIPH_SELECTION_ONVIF
            else -> null
        }

        AnalyticsEvents.logEvent(context, analyticsType)

        dismiss()
    }

    fun launchBarcodeScanner(): Boolean {
        val intent = Intent(context, BarcodeCaptureActivity::class.java)
        // Extras read by BarcodeCaptureActivity. Request code 2 is the one onActivityResult
        // matches.
        intent.putExtra("AutoFocus", true)
        intent.putExtra("type", 1)
        startActivityForResult(intent, 2)
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        AppUtils.logInfo(javaClass.simpleName + " onActivityResult requestCode = " + requestCode + "    resultCode = " + resultCode)
        // Only request 2 with RESULT_OK does anything; a cancelled scan or any other request code
        // is ignored.
        when (requestCode) {
            2 -> when (resultCode) {
                Activity.RESULT_OK -> {
                    // Looks up the scanned serial number to find the device type
                    val servlet = CryptoConfig.serverUrl("https://servlet.vendor.example/.svlgen?Task=NS_TEST&NS=" + data?.getStringExtra("value"))
                    NetworkManager.sendPlainTextRequest(context, servlet, 1, null, object : Response.Listener<String> {
                        override fun onResponse(response: String?) {
                            // The reply can arrive after the dialog is gone, so both callbacks
                            // check isAdded before touching context.
                            if (!isAdded) return
                            AnalyticsEvents.logEvent(context, AnalyticsEvents.SCAN_BARCODE_OK)
                            AppUtils.logInfo("reponse = $response")
                            // The body must be JSON with the four keys read below. A missing key
                            // or a body that is not JSON shows a toast and the dialog stays open.
                            try {
                                // A null response becomes an empty string, which JSONObject
                                // rejects with JSONException, so it ends in the toast below.
                                val object1 = JSONObject(response ?: "")
                                val idFab = object1.getInt("idFab")
                                val type = object1.getInt("type")
                                val isDallevo = object1.getBoolean("isDallevo")
                                val nomDallevo = object1.getString("NomDallevo")
                                // When this flag is false, nothing happens at all: no toast, no
                                // selection, and the dialog stays open.
                                if (isDallevo) {
                                    // A null from playerModelFor, such as for an unknown idFab and
                                    // type pair, shows the same toast as a malformed reply.
                                    PeripheralFactory.playerModelFor(idFab, type)?.let {
                                        // The name string from the reply is passed on as
                                        // serieType, unlike tab taps, which pass null.
                                        applyType(it, nomDallevo)
                                    } ?: run {
                                        Toast.makeText(context, R.string.error_Type_URL, Toast.LENGTH_SHORT).show()
                                    }
                                }
                            } catch (e: JSONException) {
                                Toast.makeText(context, R.string.error_Type_URL, Toast.LENGTH_SHORT).show()
                            }
                        }
                    }, object: Response.ErrorListener {
                        override fun onErrorResponse(error: VolleyError) {
                            if (isAdded) {
                                // A network failure shows the Volley error message in a plain
                                // alert, and the dialog stays open.
                                AlertDialog.Builder(context)
                                        .setTitle(R.string.error)
                                        .setMessage(error.message)
                                        .create()
                                        .show()
                            }
                        }
                    })
                }
                else -> { }
            }
            else -> { }
        }
    }
}
