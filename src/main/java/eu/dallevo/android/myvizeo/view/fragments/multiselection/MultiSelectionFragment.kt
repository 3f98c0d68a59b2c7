/*
 * Shows every peripheral from PtzGlobalState as a leanback row and lets the user pick images from
 * connected peripherals to play together. A connected peripheral's row holds one string entry per
 * channel name, and any other peripheral's row holds the MediaSource itself as a placeholder.
 * Clicking an entry toggles a "peripheralId_imageIndex" key in maSelection, then re-binds every
 * row so PeripheralPresenter recomputes each checkbox. Focusing an entry loads its thumbnail into
 * the window background through the view model's bitmap cache. Two local broadcasts refresh or
 * rebuild the rows when peripheral states change. The bottom button calls launchLecture, which
 * turns the selection into padded, tier-tagged entries, picks a Disposition and starts
 * LectureActivity.
 */
package eu.dallevo.android.myvizeo.view.fragments.multiselection

import android.animation.AnimatorInflater
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.util.forEach

import eu.dallevo.android.myvizeo.R
import eu.dallevo.android.myvizeo.view.activities.LectureActivity

import java.io.File

import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.leanback.app.BackgroundManager
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.OnItemViewSelectedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.squareup.picasso.Picasso

import unnamed.AppStarter
import unnamed.AppUtils
import unnamed.BitmapViewModel
import unnamed.Disposition
import unnamed.FileUtils
import unnamed.MediaSource
import unnamed.ObservableStringSet
import unnamed.PtzGlobalState
import unnamed.StreamTier

/**
 * The fragment is its own click, focus and selection-size listener, so all row interaction is
 * routed back into the methods below.
 */
class MultiSelectionFragment : BrowseSupportFragment(), ObservableStringSet.SizeListener, OnItemViewClickedListener, OnItemViewSelectedListener {

    /**
     * Holds keys of the form "peripheralId_imageIndex" without leading zeros, for example "3_12".
     * It is created in onActivityCreated, toggled by onItemClicked, read on every entry bind and
     * read by launchLecture. It must exist before the first string entry is bound, because the
     * lateinit read would otherwise throw.
     */
    protected lateinit var maSelection: ObservableStringSet

    private val logTag = "SIDBB"

    /**
     * Obtained and attached to the activity window in setupWindow. Every later use is null-safe,
     * so a missing manager only skips the background change.
     */
    private var backgroundManager: BackgroundManager? = null

    private lateinit var mRowsAdapter: ArrayObjectAdapter

    private lateinit var mMetrics: DisplayMetrics

    /**
     * Number of peripherals seen by the last rebuildRows. onResume rebuilds only while it is 0, so
     * an empty list at creation gets another try each time the screen resumes.
     */
    private var peripheralCount = 0

    /**
     * Scoped to this fragment through ViewModelProvider. Its bitmapCache is keyed by
     * "peripheralId_imageIndex.jpg", which lets loadThumbnail skip the disk on a repeat focus.
     */
    private lateinit var mViewModel: BitmapViewModel

    /**
     * Sélection initiale transmise via l'Intent de l'activité
     */
    private var initialSelection: ArrayList<String>? = null

    /**
     * Index de l'image sélectionnée
     */
    private var selectedPosition: Int? = null

    /**
     * Clé correspondant à l'élément sélectionné
     */
    private var selectedKey: String? = null

    /**
     * Both helpers normalise each stored entry before comparing it. The entry is split on "_" and
     * its first two segments are parsed as Int, so "0003_0012" and "0003_0012" followed by a third
     * segment both match the key "3_12". The key must already be unpadded. An entry with fewer
     * than two segments, or with a non-numeric part, throws.
     */
    companion object SelectionHelper {
        /**
         * Indique si l'identifiant existe dans la sélection
         * @param key identifiant numérique sous la forme {peripheralId}_{imageIndex}
         */
        fun containsSelection(key: String, list: Collection<String>): Boolean {
            // Stops at the first match. An empty collection gives false.
            return list.any {
                val id = it.split("_")
                key == "${id[0].toInt()}_${id[1].toInt()}"
            }
        }

        /**
         * Récupère l'identifiant de l'image dans la sélection
         * @param key identifiant numérique sous la forme {peripheralId}_{imageIndex}
         */
        fun findSelection(key: String, list: Collection<String>): String? {
            // Returns the stored entry as it is, not the normalised form, so the caller can still
            // read a third segment. Returns null when nothing matches or the collection is empty.
            return list.firstOrNull {
                val id = it.split("_")
                key == "${id[0].toInt()}_${id[1].toInt()}"
            }
        }
    }

    /**
     * [BroadcastReceiver] pour mettre à jour la liste des périphériques
     */
    private val receiver = object : BroadcastReceiver() {
        // Walks the rows currently shown. Each row id is the peripheral key that rebuildRows gave
        // its HeaderItem, so PtzGlobalState.peripherals is looked up by that key.
        override fun onReceive(context: Context?, intent: Intent?) {
            // The receiver stays registered until onDestroyView, so a broadcast can arrive after
            // the fragment is detached. Touching the adapter or resources at that point would
            // fail.
            if (!isAdded) return

            if (intent?.action == "ACTION_RAFRAICHIR_LIST_PERIPH") {
                for (i in 0 until adapter.size()) {
                    val row = adapter[i] as ListRow
                    val objectAdapter = row.adapter as ArrayObjectAdapter

                    AppUtils.logInfo("${objectAdapter::class.java.simpleName}   i=$i    size = ${objectAdapter.size()}")
                    try {
                        // La récupération du périphérique peut échouer
                        val peripheral = PtzGlobalState.peripherals[row.id.toInt()]

                        if (peripheral.connectionState == MediaSource.ConnectionState.CONNECTE) {
                            // A connected peripheral whose row still holds only its Peripheral
                            // placeholder gets that placeholder replaced by one entry per
                            // mapping_nom pair. Otherwise the row is re-bound with the same call
                            // that onItemClicked uses to refresh the checkboxes.
                            if (objectAdapter.size() == 1) {
                                if (objectAdapter[0] is MediaSource) {
                                    objectAdapter.clear()
                                    peripheral.channelNames.also {
                                        for (i2 in 0 until it.size()) {
                                            // Entries use "-_-" as a separator, for example row 2
                                            // with channel key 5 named Hall gives "2-_-5-_-Hall".
                                            // onItemClicked, onRowSelected and the presenter later
                                            // split that string back into peripheral id, image
                                            // index and name.
                                            objectAdapter.add("${row.id}-_-${it.keyAt(i2)}-_-${it.valueAt(i2)}")
                                        }
                                    }
                                } else objectAdapter.notifyArrayItemRangeChanged(0, objectAdapter.size())
                            } else if (objectAdapter.size() > 0) {
                                objectAdapter.notifyArrayItemRangeChanged(0, objectAdapter.size())
                                AppUtils.logInfo("=> udpated")
                            }
                        } else if (objectAdapter.size() > 1) {
                            objectAdapter.clear()
                            objectAdapter.add(peripheral)
                            AppUtils.logInfo("=> deleted and added")
                        } else objectAdapter.replace(0, peripheral).also { AppUtils.logInfo("=> replaced") }
                    } catch (e : Exception) {
                        AppUtils.logException("Erreur", e)
                        // On any failure, including a missing peripheral or replace on an empty
                        // row, the row is re-bound instead of being left stale.
                        if (objectAdapter.size() > 0) objectAdapter.notifyArrayItemRangeChanged(0, objectAdapter.size())
                    }

                }
            }
        }
    }

    /**
     * [BroadcastReceiver] pour mettre à jour la liste des périphériques
     */
    private val receiverMVC = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (!isAdded) return

            // Unlike the other receiver, this one discards the current rows and rebuilds them from
            // PtzGlobalState, so peripherals that were added or removed appear.
            if (intent?.action == "ACTION_MODIF_UTILISATUER_MVC") {

                // rebuildRows assigns a new mRowsAdapter, so this re-binding applies to the freshly
                // built rows, not to the previous ones.
                rebuildRows()
                mRowsAdapter.notifyArrayItemRangeChanged(0, mRowsAdapter.size())
            }
        }
    }

    override fun onItemSelected(itemViewHolder: Presenter.ViewHolder?, item: Any?, rowViewHolder: RowPresenter.ViewHolder?, row: Row?) {
        // Focus only updates the background thumbnail. Toggling the selection happens in
        // onItemClicked.
        onRowSelected(itemViewHolder, item, rowViewHolder, row)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        headersState = 1

        activity?.window?.setFormat(PixelFormat.RGBA_8888)

        mViewModel = ViewModelProvider(this)[BitmapViewModel::class.java]

        // The listener is this fragment, whose onSizeChanged does nothing, so size changes trigger
        // no UI work. The rows were already built in onCreate, but entries read maSelection only
        // when they are bound later.
        maSelection = ObservableStringSet()

        maSelection.setListener(this)

        // Entries from the launching intent may be zero-padded, as launchLecture produces them,
        // for example "0003_0012". The raw list is kept so launchLecture can recover each entry's
        // third segment.
        initialSelection = activity?.intent?.getStringArrayListExtra("selection")
        initialSelection?.forEach {
            val id = it.split("_")
            // Only the first two segments are kept, so a third segment such as a quadrant id is
            // dropped. Leading zeros are stripped here.
            maSelection.add("${id[0].toInt()}_${id[1].toInt()}")
        }

        // Both receivers are registered here and unregistered in onDestroyView. context!! throws
        // if the fragment is not attached.
        LocalBroadcastManager.getInstance(context!!).registerReceiver(receiver, IntentFilter("ACTION_RAFRAICHIR_LIST_PERIPH"))
        LocalBroadcastManager.getInstance(context!!).registerReceiver(receiverMVC, IntentFilter("ACTION_MODIF_UTILISATUER_MVC"))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)

        return view
    }

    /**
     * Adds the watch-selection button on top of the browse UI. The button is 200 by 44 dp, sits at
     * the bottom end with 32 dp margins, and is added only when the root view is a FrameLayout.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val button: Button = Button(context)

        button.setText(R.string.button_watchSelection)
        button.setTextColor(ContextCompat.getColor(context!!, R.color.white))
        button.setBackgroundResource(R.drawable.bouton_blanc)
        button.setWidth(AppUtils.dpToPx(context!!, 200))
        button.setHeight(AppUtils.dpToPx(context!!, 44))
        button.setGravity(Gravity.CENTER)

        val drawable = ContextCompat.getDrawable(context!!, R.drawable.bouton_fleche)!!

        DrawableCompat.setTintList(drawable, ContextCompat.getColorStateList(context!!, R.color.white))

        // setCompoundDrawables draws the drawable with its current bounds, so without these bounds
        // the arrow would have zero size.
        drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)

        button.setCompoundDrawables(null, null, drawable, null)
        button.setPadding(0, 0, AppUtils.dpToPx(context, 16), 0)
        button.setTypeface(null, Typeface.BOLD)
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f)
        button.elevation = AppUtils.dpToPx(context!!, 4).toFloat()
        button.isFocusable = true
        button.isAllCaps = true
        // Clicking the button is the only shown path that starts playback through launchLecture.
        button.stateListAnimator = AnimatorInflater.loadStateListAnimator(context, R.xml.lollipop_effect)
        button.setOnClickListener {
            launchLecture()
        }

        AppUtils.dpToPx(context, 56)
        val m = AppUtils.dpToPx(context, 32)
        val width = AppUtils.dpToPx(context!!, 200)
        val height = AppUtils.dpToPx(context!!, 44)

        val lp = FrameLayout.LayoutParams(width, height)

        lp.gravity = Gravity.BOTTOM or Gravity.END
        lp.setMargins(0, 0, m, m)

        if(view is FrameLayout)
            view.addView(button, lp)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and later, a context click such as a secondary mouse button behaves as
            // Back. Returning false reports the event as not consumed.
            view.setOnContextClickListener {
                activity?.onBackPressed()

                false
            }
        }
    }

    /**
     * Builds the rows before any view exists, so the adapter is ready when the browse fragment
     * creates its views. setupWindow needs the activity, so it must run while the fragment is
     * attached.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        Log.i(logTag, "onCreate")

        super.onCreate(savedInstanceState)

        setupWindow()
        setTitle()
        rebuildRows()

        onItemViewClickedListener = this
        onItemViewSelectedListener = this
    }

    override fun onResume() {
        super.onResume()

        // Covers the case where no peripherals were known when the fragment was created.
        if (peripheralCount == 0) {
            rebuildRows()
        }

        // Chargement en arrière-plan de la vignette de l'élément sélectionné
        object : AsyncTask<Unit, Unit, Bitmap?>() {

            override fun doInBackground(vararg params: Unit): Bitmap? {
                return loadBitmap(params)
            }

            override fun onPostExecute(result: Bitmap?) {
                onBitmapLoaded(result)
            }

            /**
             * Restores the background for the entry last focused before the pause, using
             * selectedKey. It reads the file 1.jpg from that peripheral's vignettes folder and
             * caches it under "peripheralId_1.jpg". Any exception, including a malformed key, is
             * logged and yields null.
             */
            private fun loadBitmap(params: Array<out Unit>): Bitmap? {
                var bitmap: Bitmap? = null

                try {
                    if (selectedKey != null) {
                        val segments = selectedKey!!.split(Regex("-_-"))
                        val peripheralId = segments[0].toInt()
                        val imageIndex = segments[1].toInt()
                        val name = segments[2]

                        val thumbnail = "${peripheralId}_1.jpg"
                        val thumbnailsDir = FileUtils.getSubDir(context, FileUtils.getAppFilesDir(context, false), "vignettes/$peripheralId", false)

                        val f = File(thumbnailsDir, "1.jpg")

                        if (f.exists()) {
                            bitmap = Picasso.get().load(f).get().let { AppUtils.scaleBitmap(it, it.width, null, true) }
                            mViewModel.bitmapCache?.put(thumbnail, bitmap)
                        }
                    }
                } catch (e: Exception) {
                    AppUtils.logError("Erreur dans le thread du bitmap")
                }

                return bitmap
            }

            private fun onBitmapLoaded(bitmap: Bitmap?) {
                super.onPostExecute(bitmap)

                // The task can finish after the fragment is detached, and then resources and
                // context would not be usable.
                if (!isAdded) {
                    return
                }

                // A null bitmap, whether from no selection, a missing file or an error, shows the
                // emplacement placeholder instead of keeping the previous background.
                if (bitmap == null) {
                    backgroundManager?.drawable = ContextCompat.getDrawable(context!!, R.drawable.emplacement)
                } else {
                    backgroundManager?.drawable = BitmapDrawable(resources, bitmap)
                }
            }
        }.execute()
    }

    /**
     * Calls reset on the view model each time the fragment stops.
     */
    override fun onStop() {
        super.onStop()

        mViewModel.reset()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(receiver)
        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(receiverMVC)
    }

    /**
     * Any returned result, including from LectureActivity with request code 10, broadcasts a
     * refresh. Connection changes made while away are then re-rendered through the receiver.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        AppUtils.logInfo(" onActivityResult  requestCode=$requestCode    resultCode $resultCode ")

        AppUtils.sendBroadcast(
            context,
            "ACTION_RAFRAICHIR_LIST_PERIPH",
            null,
            null
        )
    }

    /**
     * Reconstruit la liste des périphériques
     */
    private fun rebuildRows() {
        // A new adapter is created on each call, so every reference to the old rows is dropped
        // once adapter is reassigned below. Each row's header id is the peripheral key, and the
        // refresh receiver depends on that.
        mRowsAdapter = ArrayObjectAdapter(ListRowPresenter())

        PtzGlobalState.peripherals.forEach { index, peripheral ->
            val header = HeaderItem(index.toLong(), peripheral.config.name)
            val objectAdapter = ArrayObjectAdapter(PeripheralPresenter())

            // Only a connected peripheral lists its channel names. Every other state shows the
            // MediaSource itself, which the presenter renders as a status placeholder.
            if (peripheral.connectionState == MediaSource.ConnectionState.CONNECTE) {
                peripheral.channelNames.also {
                    for (i in 0 until it.size()) {
                        objectAdapter.add("$index-_-${it.keyAt(i)}-_-${it.valueAt(i)}")
                    }
                }
            } else {
                objectAdapter.add(peripheral)
            }

            mRowsAdapter.add(ListRow(header, objectAdapter))
        }

        // Recorded after the loop, so it is 0 when PtzGlobalState.peripherals is empty.
        peripheralCount = PtzGlobalState.peripherals.size()

        adapter = mRowsAdapter
    }

    /**
     * Préparation de la fenêtre graphique
     *
     */
    private fun setupWindow() {
        // Attaching binds the background manager to this activity's window. activity!! throws if
        // this is called before the fragment is attached.
        backgroundManager = BackgroundManager.getInstance(activity!!)

        backgroundManager?.attach(activity!!.window)

        // Récupération des dimensions de l'écran
        mMetrics = DisplayMetrics()

        activity!!.windowManager.defaultDisplay.getMetrics(mMetrics)
    }

    /**
     * Définit le titre de la fenêtre
     */
    private fun setTitle() {
        setTitle(getString(R.string.lecture_multi))
    }

    /**
     * On récupère la vignette correspondant à l'image sélectionnée
     */
    fun loadThumbnail(peripheralId: Int, imageIndex: Int) {
        // Checks the cache under "peripheralId_imageIndex.jpg" first. On a miss it reads
        // vignettes/peripheralId/imageIndex.jpg, scales it with AppUtils.scaleBitmap and caches
        // the result. A missing file or an exception leaves the bitmap null.
        object : AsyncTask<Int, Unit, Bitmap?>() {

            override fun doInBackground(vararg params: Int?): Bitmap? {
                return loadBitmap(params)
            }

            override fun onPostExecute(result: Bitmap?) {
                onBitmapLoaded(result)
            }

            private fun loadBitmap(params: Array<out Int?>): Bitmap? {
                var bitmap: Bitmap? = null

                try {
                    val peripheralId = params[0]!!
                    val imageIndex = params[1]!!

                    bitmap = mViewModel.bitmapCache?.get("${peripheralId}_$imageIndex.jpg")

                    if (bitmap != null) {
                        return bitmap
                    }

                    val thumbnailsDir = FileUtils.getSubDir(context, FileUtils.getAppFilesDir(context, false), "vignettes/$peripheralId", false)

                    val f = File(thumbnailsDir, "$imageIndex.jpg")

                    if (f.exists()) {
                        bitmap = Picasso.get().load(f).get().let { AppUtils.scaleBitmap(it, it.width, null, true) }
                        mViewModel.bitmapCache?.put("${peripheralId}_$imageIndex.jpg", bitmap)
                    }
                } catch (e: Exception) {
                    AppUtils.logException("Erreur dans le thread du bitmap", e)
                }

                return bitmap
            }

            private fun onBitmapLoaded(bitmap: Bitmap?) {
                super.onPostExecute(bitmap)

                if (!isAdded) {
                    return
                }

                if (bitmap == null) {
                    backgroundManager?.drawable = ContextCompat.getDrawable(context!!, R.drawable.emplacement)
                } else {
                    // Focus may have moved while the bitmap loaded. The bitmap is shown only if
                    // the focused entry still has the same image index, so fast scrolling does not
                    // leave a stale background.
                    if (selectedPosition != null && selectedPosition == imageIndex) {
                        backgroundManager?.drawable = BitmapDrawable(resources, bitmap)
                    }
                }
            }
        }.execute(peripheralId, imageIndex)
    }

    /**
     * Lance la lecture de la sélection
     */
    private fun launchLecture() {
        // Disposition par défaut
        AppStarter.changeDisposition(context, Disposition.MODE_9)

        // Each key is padded to four digits per part, for example "3_12" becomes "0003_0012". The
        // loop stops after 128 entries.
        val _selection = ArrayList<String>(maSelection.size)

        var i = 0

        for (s in maSelection) {
            val split = s.split("_")
            var peripheralIndex = split[0]
            var imageIndex = split[1]

            // On forme l'index du périphérique et l'index de l'image sur 4 caractères
            while (peripheralIndex.length < 4) {
                peripheralIndex = "0$peripheralIndex"
            }

            while (imageIndex.length < 4) {
                imageIndex = "0$imageIndex"
            }

            _selection.add("${peripheralIndex}_$imageIndex")

            if (++i == 128) break
        }

        // Each final entry is the padded key, a StreamTier and the entry's position in the
        // deduplicated list, for example "0003_0012_SECONDAIRE_0".
        val _selection2 = ArrayList<String>(maSelection.size)

        // distinct keeps the first occurrence and its order, so the index appended below runs from
        // 0 without gaps.
        _selection.distinct().forEachIndexed { index, s ->
            val pair = s.split("_")
            val peripheralId = pair[0].toInt()
            val imageIndex = pair[1].toInt()
            val element = "${peripheralId}_$imageIndex"
            var quadrantId = StreamTier.SECONDAIRE

            // Si une sélection a été transmise au lancement
            if (initialSelection != null) {
                // Si on a déjà enregistré dans un précédent affichage une image avec un id
                if (containsSelection(element, initialSelection!!)) {
                    findSelection(element, initialSelection!!)?.also {
                        val split = it.split("_")
                        if (split.size >= 3) {
                            // A third segment restores the tier the image had in the launching
                            // selection. valueOf throws if that segment is not a StreamTier name.
                            quadrantId = StreamTier.valueOf(split[2])
                        }
                    }
                }
            }

            // On enregistre l'id de l'image, son écran de présentation et son id d'enregistrement dans la sélection
            _selection2.add(s + "_" + quadrantId + "_" + index)
        }

        // The check comes after the default disposition was already applied above, so an empty
        // selection still changes the disposition to MODE_9 before the toast.
        if (_selection.isEmpty()) {
            Toast.makeText(context, R.string.toast_no_img, Toast.LENGTH_SHORT).show()

            return
        }

        // Récupération de la meilleure disposition pour afficher le diaporama
        val layout = Disposition.values().firstNotNullOfOrNull {
            if (it.screenCount >= _selection.size) {
                it
            } else {
                null
            }
        } ?: Disposition.MODE_16

        AppStarter.changeDisposition(context, layout)
        AppStarter.prepareFavorites(context, _selection2, false)

        // Changement de vue
        startActivityForResult(Intent(context, LectureActivity::class.java), 10)
    }

    /**
     * Action sur la sélection d'un item
     */
    override fun onItemClicked(itemViewHolder: Presenter.ViewHolder?, item: Any?, rowViewHolder: RowPresenter.ViewHolder?, row: Row?) {
        // String entries are images of a connected peripheral, and a click toggles their key.
        // MediaSource entries are placeholders, and a click asks to connect the peripheral.
        if (item is String) {
            val split = item.split(Regex("-_-"))

            val peripheralId = split[0].toInt()
            val imageIndex = split[1].toInt()
            val name = split[2]
            val element = "${peripheralId}_$imageIndex"

            if (!maSelection.contains(element)) {
                maSelection.add(element)
            } else {
                maSelection.remove(element)
            }

            // Force la mise à jour des checkboxes
            for (i in 0 until adapter.size()) {
                val row = adapter[i] as ListRow
                val objectAdapter = row.adapter as ArrayObjectAdapter

                if (objectAdapter.size() > 0) {
                    objectAdapter.notifyArrayItemRangeChanged(0, objectAdapter.size())
                }
            }
        } else if (item is MediaSource){
            // The refresh broadcast that follows re-binds the rows with whatever connection state
            // the peripheral now has.
            AppStarter.connectPeripheral(context, item, null)
            AppUtils.sendBroadcast(
                context,
                "ACTION_RAFRAICHIR_LIST_PERIPH",
                null,
                null
            )
        } else if (row != null) {
            if (row.id == -1L && item is Int) {
                launchLecture()
            }
        }
    }

    /**
     * Selection size changes need no UI work here. Checkboxes are refreshed by the re-binding in
     * onItemClicked instead.
     */
    override fun onSizeChanged(size: Int) { }

    /**
     * Action sur la sélection d'une ligne
     */
    fun onRowSelected(itemViewHolder: Presenter.ViewHolder?, item: Any?, rowViewHolder: RowPresenter.ViewHolder?, row: Row?) {
        val header = row?.headerItem?.name

        Log.i(logTag, "row = $header")

        if (item is String) {
            val segments = item.split(Regex("-_-"))
            val peripheralId = segments[0].toInt()
            val imageIndex = segments[1].toInt()
            val name = segments[2]

            selectedPosition = imageIndex
            selectedKey = item

            loadThumbnail(peripheralId, imageIndex)
        } else {
            backgroundManager?.drawable = ContextCompat.getDrawable(context!!, R.drawable.emplacement)
        }
    }

    /**
     * Adapter du périphérique ou de l'image
     */
    private inner class PeripheralPresenter : Presenter() {

        /**
         * Both kinds of entry, MediaSource placeholders and image strings, use the same checkbox
         * layout.
         */
        override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.list_row_checkbox, parent, false)

            return PeripheralViewHolder(view)
        }

        override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
            if (item is MediaSource) {
                // The connecting and disconnected states set their own text, grey icon and hidden
                // checkbox. Any other state only shows the checkbox and leaves the title and icon
                // as the view already has them.
                when (item.connectionState) {
                    MediaSource.ConnectionState.CONNEXION_EN_COURS -> {
                        val vh = viewHolder as PeripheralViewHolder

                        vh.titleView.setText(R.string.connection_en_cours)
                        vh.iconView.imageTintList = ContextCompat.getColorStateList(context!!, R.color.dark3)
                        vh.iconView.setImageResource(R.drawable.connexion)
                        vh.checkBox.visibility = View.INVISIBLE
                    }
                    MediaSource.ConnectionState.DECONNECTE -> {
                        val vh = viewHolder as PeripheralViewHolder

                        vh.titleView.setText(R.string.non_accessible)
                        vh.iconView.imageTintList = ContextCompat.getColorStateList(context!!, R.color.dark3)
                        vh.iconView.setImageResource(R.drawable.onglet)
                        vh.checkBox.visibility = View.INVISIBLE
                    }
                    else -> (viewHolder as PeripheralViewHolder).checkBox.visibility = View.VISIBLE
                }
            } else if (item is String) {
                // Image entries get an orange icon and a visible checkbox, and their title is the
                // name segment of the entry.
                val vh = viewHolder as PeripheralViewHolder

                vh.iconView.imageTintList = ContextCompat.getColorStateList(context!!, R.color.orange)
                vh.iconView.setImageResource(R.drawable.btn_enregistrer)
                vh.checkBox.visibility = View.VISIBLE

                val split = item.split(Regex("-_-"))

                val peripheralId = split[0].toInt()
                val imageIndex = split[1].toInt()
                val name = split[2]
                val element = "${peripheralId}_$imageIndex"

                vh.titleView.text = name

                // The check state is recomputed on every bind, which is why re-binding the rows
                // refreshes the checkboxes.
                vh.checkBox.isChecked = maSelection.contains(element)

                val thumbnailsDir = FileUtils.getSubDir(context, FileUtils.getAppFilesDir(context, false), "vignettes/$peripheralId", false)

                val f = File(thumbnailsDir, "${imageIndex}.jpg")

                // An existing thumbnail is cropped to 150 by 113 dp, showing the frame image while
                // it loads. Without a thumbnail the frame image is shown directly.
                if (f.exists()) {
                    Picasso.get()
                        .load(f)
                        .resize(AppUtils.dpToPx(context, 150), AppUtils.dpToPx(context, 113))
                        .placeholder(R.drawable.icome_frame)
                        .centerCrop()
                        .into(vh.imageView)
                } else {
                    vh.imageView.setImageResource(R.drawable.icome_frame)
                }
            }
        }

        override fun onUnbindViewHolder(viewHolder: ViewHolder) { }
    }

    /**
     * ViewHolder d'un périphérique ou d'une image de la liste
     */
    inner class PeripheralViewHolder(private val itemView2: View) : Presenter.ViewHolder(itemView2) {

        /**
         * The four views are looked up once, when the holder is created, and are then reused on
         * every bind.
         */
        val titleView: TextView = itemView2.findViewById(R.id.layout_camera_item_child_text)
        val checkBox: CheckBox = itemView2.findViewById(R.id.layout_camera_item_child_cb)
        val imageView: ImageView = itemView2.findViewById(R.id.layout_camera_item_child_img)
        val iconView: ImageView = itemView2.findViewById(R.id.layout_camera_item_child_icon)
    }
}
