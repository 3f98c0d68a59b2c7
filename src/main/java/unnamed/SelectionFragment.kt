/*
 * Base fragment for choosing cameras, where each selection key has the form "nvr_cam". onCreate
 * seeds the ObservableStringSet from the "selection" argument, or from saved state if there is
 * one. bindViews wires the buttons, and which buttons show depends on the TypeSelection mode.
 * validateSelection turns the set into padded, tier-tagged, indexed keys and returns them to the
 * activity with RESULT_OK. Subclasses supply onLoadFinished and setStopped. The peripheral list is
 * reloaded by a local broadcast or by direct calls, both of which pass a fresh cursor and a null
 * loader.
 */
package unnamed

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import androidx.core.util.size
import androidx.fragment.app.Fragment
import androidx.loader.app.LoaderManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import eu.dallevo.android.myvizeo.view.activities.SelectionCameraActivity.TypeSelection

abstract class SelectionFragment : Fragment(), ObservableStringSet.SizeListener {

    /**
     * Holds keys trimmed to their first two "_" parts. The listener set in onCreate sends size
     * changes to onSizeChanged.
     */
    protected lateinit var selection: ObservableStringSet
    var selectionMode: TypeSelection? = null
    /**
     * getBoolean returns false when the flag is absent, so this is null only when the fragment has
     * no arguments.
     */
    var relecture: Boolean? = null
    protected var toolbar: Toolbar? = null
    private var fab: FloatingActionButton? = null
    protected lateinit var playButton: Button
    protected lateinit var stopAllButton: Button
    protected var confirmButton: Button? = null
        private set
    protected var selectedKeys: ArrayList<String>? = null
    protected var isAdvancedGestion = false
        private set
    /**
     * Mirrors the current size of selection through onSizeChanged.
     */
    protected var resultCode = 0
        private set
    private var selectionCount = 0
    private val loaderId = 1000
    /**
     * Registered in onCreate and unregistered in onDestroy, so it stays active while the fragment
     * exists, even without a view.
     */
    private val refreshReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action.equals("ACTION_RAFRAICHIR_LIST_PERIPH")) {
                refreshPeripheralList()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppUtils.logInfoTagged("DEBUG", javaClass.simpleName + " onCreate   trace 1")

        // The non-null cast on the next line throws if the arguments lack "typeSelection", so
        // callers must always supply it.
        LocalBroadcastManager.getInstance(context!!).registerReceiver(refreshReceiver, IntentFilter("ACTION_RAFRAICHIR_LIST_PERIPH"))
        selectionMode = arguments?.getSerializable("typeSelection") as TypeSelection
        selectedKeys = arguments?.getStringArrayList("selection")
        relecture = arguments?.getBoolean("isRelecture")

        selection = ObservableStringSet()
        selection.setListener(this)
        if (selectedKeys != null) {
            // Each incoming key must contain at least one "_". Only its first two parts are kept,
            // so "3_12_X_0" becomes "3_12".
            for (key in selectedKeys!!) {
                val invKey = key.split("_")
                selection.add(invKey[0] + "_" + invKey[1])
            }
        }

        updateSelectionCount()
        // Saved state replaces the argument-based selection, so choices made before recreation
        // survive. The "!!" relies on onSaveInstanceState having stored the list.
        if (savedInstanceState != null) {
            selection.clear()
            val selected = savedInstanceState.getStringArrayList("arraylist_selection")
            selection.addAll(selected!!)
        }
        isAdvancedGestion = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PREF_DEV_PERIPH_GESTION_AVANCE", false)
        AppUtils.logInfoTagged("DEBUG", javaClass.simpleName + " onCreate   trace 2")
    }

    private fun updateSelectionCount() {
        selectionCount = PtzGlobalState.peripherals.size
    }

    override fun onSizeChanged(size: Int) {
        resultCode = size
    }

    /**
     * Must run before the lateinit buttons are used. Each findViewById "!!" throws if the layout
     * lacks that id. SIMPLE mode hides the three buttons but keeps the fab. MULTIPLE_FAVORIS also
     * hides the fab. Any other mode shows everything.
     */
    protected fun bindViews(v: View) {
        fab = v.findViewById(R.id.fab)
        fab?.setOnClickListener { validateSelection() }
        playButton = v.findViewById<Button>(R.id.button_playAll)!!
        playButton.setOnClickListener { validateSelection() }
        stopAllButton = v.findViewById<Button>(R.id.button_stopAll)!!
        stopAllButton.setOnClickListener { stopAllStreams() }
        confirmButton = v.findViewById<Button>(R.id.button_confirmSelection)!!
        confirmButton?.setOnClickListener {
            // Stopped is set to true before finishing, while the stop-all button passes false.
            setStopped(true)
            validateSelection()
            AnalyticsEvents.logEvent(context, AnalyticsEvents.CAM_SELECT_TOUT_LIRE)
        }
        if (selectionMode == TypeSelection.SIMPLE) {
            playButton.visibility = View.GONE
            stopAllButton.visibility = View.GONE
            confirmButton?.visibility = View.GONE
        } else if (selectionMode == TypeSelection.MULTIPLE_FAVORIS) {
            playButton.visibility = View.GONE
            stopAllButton.visibility = View.GONE
            confirmButton?.visibility = View.GONE
            fab?.hide()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putStringArrayList("arraylist_selection", ArrayList<String>(selection))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Removes the loader with the fixed id 1000 when the view goes, so a later view can start
        // it again.
        LoaderManager.getInstance(this).destroyLoader(loaderId)
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(refreshReceiver)
        super.onDestroy()
    }

    /**
     * The isAdded guard skips broadcasts that arrive while detached, when context may be null.
     */
    open fun refreshPeripheralList() {
        if (!isAdded) return
        onLoadFinished(null, DatabaseProvider.getPreferenceDao(context).selectAllCursor())
    }

    /**
     * Has no isAdded check, so it may only be called while the fragment is attached.
     */
    protected fun reloadPeripheralList() {
        onLoadFinished(null, DatabaseProvider.getPreferenceDao(context).selectAllCursor())
    }

    /**
     * Also called with a null loader by the two reload methods, so implementations must not rely
     * on loader.
     */
    abstract fun onLoadFinished(loader: androidx.loader.content.Loader<Cursor>?, data: Cursor)

    abstract fun setStopped(stopped: Boolean)

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Clearing first stops items from piling up when the menu is rebuilt. The add-camera group
        // shows only in MULTIPLE mode.
        menu?.clear()
        inflater?.inflate(R.menu.menu_source_choice, menu)
        menu?.setGroupVisible(R.id.group_add_camera, selectionMode == TypeSelection.MULTIPLE)
        menu?.findItem(R.id.action_add_peripheral)?.setOnMenuItemClickListener {
            AnalyticsEvents.logEvent(context, AnalyticsEvents.BAR_SELECT_AJOUTER)
            selectPeripheral()
        }
        menu?.findItem(R.id.action_info)?.setOnMenuItemClickListener {
            AnalyticsEvents.logEvent(context, AnalyticsEvents.BAR_SELECT_AIDE)
            showInfoDialog()
        }
    }

    /**
     * Returns true so the menu click counts as handled. On a chosen type it finishes the activity
     * with RESULT_CANCELED, carrying the original extras plus "type" and "nom".
     */
    protected fun selectPeripheral(): Boolean {
        val frag = TypeReferenceDialogFragment.newInstance()
        frag.listener = object : TypeReferenceListFragment.OnTypeSelectedListener {
            override fun onTypeSelected(type: DevicePreset, nom: String?) {
                val intent = Intent()
                activity?.intent?.extras?.let { intent.putExtras(it) }
                intent.putExtra("type", type)
                intent.putExtra("nom", nom)
                activity?.setResult(Activity.RESULT_CANCELED, intent)
                activity?.finish()
            }

            override fun onDismissed() {}
        }
        frag.show(parentFragmentManager, TypeReferenceDialogFragment.tag)
        return true
    }

    protected fun stopAllStreams() {
        setStopped(false)
        AppUtils.sendBroadcast(context, "ACTION_STOP_TOTAL", null, null)
        AnalyticsEvents.logEvent(context, AnalyticsEvents.CAM_SELECT_TOUT_ARRETER)
    }

    /**
     * Keys are padded so that distinct() merges forms such as "3_12" and "03_12", which both
     * become "0003_0012". Each surviving key is then turned back into a short key to find its tier
     * in selectedKeys. The result holds the original extras plus "result".
     */
    protected fun validateSelection() {
        AnalyticsEvents.logEvent(context, AnalyticsEvents.CAM_SELECT_LIRE)
        val selectedCams = ArrayList<String>(selection.size)
        var i = 0
        // both parts of each key are padded to four digits, at most 128 keys are kept
        for (s in selection) {
            val splitted = s.split("_")
            val nvrKey = splitted[0]
            val camKey = splitted[1]
            var nvrKeyP = nvrKey
            var camKeyP = camKey
            while (nvrKeyP.length < 4) {
                nvrKeyP = "0$nvrKeyP"
            }
            while (camKeyP.length < 4) {
                camKeyP = "0$camKeyP"
            }
            selectedCams.add("${nvrKeyP}_$camKeyP")
            i++
            if (i == 128) {
                break
            }
        }
        val result = ArrayList<String>(selection.size)
        var index = 0
        // For "0003_0012" with no matching entry in selectedKeys, this adds
        // "0003_0012_SECONDAIRE_0". index counts positions among the distinct keys only. toInt
        // throws on non-numeric parts, and valueOf throws if the third part is not a StreamTier
        // constant name.
        for (key in selectedCams.distinct()) {
            val splitted = key.split("_")
            val nvrIdx = splitted[0].toInt().toString()
            val camIdx = splitted[1].toInt().toString()
            val shortKey = nvrIdx + "_" + camIdx

            var flux = StreamTier.SECONDAIRE
            if (selectedKeys != null && MobileSelectionFragment.containsPeripheral(shortKey, selectedKeys!!)) {
                val foundKey = MobileSelectionFragment.findSelectionKey(shortKey, selectedKeys!!)
                val invalidKey = foundKey?.split("_")
                if ((invalidKey?.size ?: 0) >= 3) {
                    flux = StreamTier.valueOf(invalidKey!![2])
                }
            }
            result.add("${key}_${flux}_$index")
            index++
        }
        val intent = Intent()
        activity?.intent?.extras?.let { intent.putExtras(it) }
        intent.putStringArrayListExtra("result", result)
        activity?.setResult(Activity.RESULT_OK, intent)
        activity?.finish()
    }

    protected fun showInfoDialog(): Boolean {
        AideDialogFragment.newInstance(R.string.activite_title_choix_camera, R.string.activite_text_choix_camera)
            .show(parentFragmentManager, AideDialogFragment.TAG)
        return true
    }

    /**
     * The trailing "_" makes the match exact, so idx 1 matches "1_5" but not "12_5".
     */
    protected fun hasSelectionFor(idx: Int): Boolean {
        for (key in selection) {
            if (key.startsWith("$idx" + "_")) {
                return true
            }
        }
        return false
    }
}
