/*
 * Builds and maintains a Leanback browse home screen with up to three rows: quick access,
 * peripherals and settings. setupRows fills the rows from the group-0 peripheral count in the
 * database and from PtzGlobalState.peripherals. Two local broadcasts call refreshRows, which
 * patches the existing rows in place instead of rebuilding them. Clicks are routed by row id and
 * then by item type to other activities. Selections set the window background and record the row,
 * so onResume can restore that background. The receivers are registered in onActivityCreated and
 * unregistered in onDestroy, so both calls must stay paired.
 */
package eu.dallevo.android.myvizeo.view.fragments.home

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PixelFormat
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import eu.dallevo.android.myvizeo.R
import eu.dallevo.android.myvizeo.view.activities.AProposActivity
import eu.dallevo.android.myvizeo.view.activities.LectureActivity
import eu.dallevo.android.myvizeo.view.activities.MultiSelectionActivity
import eu.dallevo.android.myvizeo.view.activities.MyDallevoConnectActivity
import eu.dallevo.android.myvizeo.view.activities.PeripheriqueActivity
import eu.dallevo.android.myvizeo.view.activities.SelectionLectureActivity
import eu.dallevo.android.myvizeo.view.widget.MyDallevoTVScreenView

import androidx.core.content.ContextCompat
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
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import unnamed.AppUtils
import unnamed.DatabaseProvider
import unnamed.DeviceType2
import unnamed.Generation
import unnamed.MediaSource
import unnamed.PlaybackState
import unnamed.PtzGlobalState

class HomeFragment : BrowseSupportFragment(), OnItemViewClickedListener, OnItemViewSelectedListener {

    private lateinit var mRowsAdapter: ArrayObjectAdapter
    private var backgroundManager: BackgroundManager? = null
    private lateinit var mMetrics: DisplayMetrics
    /**
     * Id of the last selected row, written by onItemSelected; onResume reads it to restore the
     * matching background after returning from another activity.
     */
    private var lastRowId: Long? = null

    /**
     * These ids are set on each row's HeaderItem and compared against row.id in the click,
     * selection and refresh handlers, so they must stay distinct.
     */
    private var accesRapideRowId = 0L
    private val peripheriquesRowId = 1L
    private val parametresRowId = 2L

    /**
     * Number of peripherals when setupRows last ran; onResume rebuilds all rows only while this is
     * zero.
     */
    private var peripheralCount = 0

    private val logTag = "SIDBB"

    /**
     * The isAdded guard stops refreshRows from running while the fragment is detached, because
     * refreshRows needs context!! and getString.
     */
    private val peripheralRefreshReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (!isAdded) return
            if (intent?.action == "ACTION_RAFRAICHIR_LIST_PERIPH") {
                refreshRows()
            }
        }
    }

    /**
     * Handles the user-change broadcast the same way as the peripheral broadcast: it runs an
     * in-place refreshRows.
     */
    private val userChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (!isAdded) return
            if (intent?.action == "ACTION_MODIF_UTILISATUER_MVC") {
                refreshRows()
            }
        }
    }

    /**
     * Disabling headers shows the rows without the side header panel. The receivers registered
     * here are unregistered only in onDestroy, so they keep firing across pause and resume while
     * the fragment is added.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        headersState = BrowseSupportFragment.HEADERS_DISABLED

        activity?.window?.setFormat(PixelFormat.RGBA_8888)

        LocalBroadcastManager.getInstance(context!!).registerReceiver(peripheralRefreshReceiver, IntentFilter("ACTION_RAFRAICHIR_LIST_PERIPH"))

        LocalBroadcastManager.getInstance(context!!).registerReceiver(userChangeReceiver, IntentFilter("ACTION_MODIF_UTILISATUER_MVC"))
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

    }

    /**
     * setupBackground needs the activity, and setupRows needs the context. Both are available in
     * onCreate because the fragment is already attached.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        Log.i(logTag, "onCreate")

        super.onCreate(savedInstanceState)

        setupBackground()
        setupTitle()
        setupRows()

        onItemViewClickedListener = this
        onItemViewSelectedListener = this


        // The premierLancement extra is removed before acting on it, so a later onCreate with the
        // same activity intent does not open playback again. Playback opens only if group 0 holds
        // at least one peripheral.
        activity?.let {
            if (it.intent?.getBooleanExtra("premierLancement", false) == true) {
                activity?.intent?.removeExtra("premierLancement")
                if (DatabaseProvider.getPeripheralDao(context!!).countByGroupId(0) > 0) {
                    startActivity(Intent(context, LectureActivity::class.java))
                }
            }
        }
    }

    /**
     * With zero peripherals at the last build, the rows are rebuilt from scratch. This lets a
     * device added elsewhere appear on return. The background rule matches onItemSelected: the
     * default drawable for quick access and peripherals, and none for settings.
     */
    override fun onResume() {
        super.onResume()

        if (peripheralCount == 0) {
            setupRows()
        }

        lastRowId?.let {
            val drawable = ContextCompat.getDrawable(context!!, R.drawable.default_background)
            if (it == accesRapideRowId) {
                backgroundManager?.setDrawable(drawable)
            } else if (it == peripheriquesRowId) {
                backgroundManager?.setDrawable(drawable)
            } else if (it == parametresRowId) {
                backgroundManager?.clearDrawable()
            }
        }
    }

    override fun onDestroyView() {
        AppUtils.logInfoTagged("UI", this.javaClass.simpleName + "  onDestroyView")
        super.onDestroyView()
    }

    /**
     * Unregistering happens after super.onDestroy but before detach, so context!! still resolves.
     */
    override fun onDestroy() {
        AppUtils.logInfoTagged("UI", this.javaClass.simpleName + "  onDestroy")
        super.onDestroy()

        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(peripheralRefreshReceiver)
        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(userChangeReceiver)
    }


    /**
     * Every call creates a new outer adapter and replaces the current one. Action rows hold string
     * resource ids (Int) that serve as both label and action key. Peripheral rows hold MediaSource
     * objects plus one trailing String card.
     */
    private fun setupRows() {

        val listRowAdapter = ArrayObjectAdapter(ListRowPresenter())

        // 1 le bloc acces rapide
        val header1 = HeaderItem(accesRapideRowId, getString(R.string.administrateur_profil_acces_rapide_titre))
        val listRowAdapter1 = ArrayObjectAdapter(ActionPresenter())

        // The quick-access row is added only if at least one entry qualifies. Example: group 0
        // count 3 with one peripheral gives a row holding only gestion_video.
        var ajouter = false
        val repository = DatabaseProvider.getPeripheralDao(context!!)
        if (repository.countByGroupId(0)>0) {
            listRowAdapter1.add(R.string.action_gestion_video)
            ajouter = true
        }


        // Multi-site playback is offered only when more than one peripheral exists.
        if (PtzGlobalState.peripherals.size() > 1) {
            listRowAdapter1.add(R.string.action_mes_videos)
            ajouter = true
        }

        // si acces rapide n'est pas vide je l'ajoute
        if (ajouter) listRowAdapter.add(ListRow(header1, listRowAdapter1))


        // 2 les peripheriques
        val header2 = HeaderItem(peripheriquesRowId, getString(R.string.administrateur_profil_peripherique_titre))
        val listRowAdapter2 = ArrayObjectAdapter(PeripheralPresenter())
        val peripherals = PtzGlobalState.peripherals
        // Peripherals are read by index with size() and valueAt(), so the cards follow the
        // container's index order.
        for (i in 0 until peripherals.size()) {
            listRowAdapter2.add(peripherals.valueAt(i))
        }
        peripheralCount = PtzGlobalState.peripherals.size()


        // This trailing String is the add-equipment card. The presenter and the click handler
        // recognise it by its type, and refreshRows relies on the row size being the peripheral
        // count plus one.
        listRowAdapter2.add(getString(R.string.action_ajouter_equipement_v2))

        listRowAdapter.add(ListRow(header2, listRowAdapter2))


        // 3 les parametres
        val header3 = HeaderItem(parametresRowId, getString(R.string.administrateur_profil_parametre_onglet_titre))
        val listRowAdapter3 = ArrayObjectAdapter(ActionPresenter())

        listRowAdapter3.add(R.string.action_peripherique)
        listRowAdapter3.add(R.string.action_acces_distant)
        listRowAdapter3.add(R.string.action_a_propos)

        listRowAdapter.add(ListRow(header3, listRowAdapter3))



        // The outer adapter is kept in mRowsAdapter so refreshRows can insert or remove the
        // quick-access row at index 0.
        mRowsAdapter = listRowAdapter
        adapter = mRowsAdapter
    }

    private fun setupBackground() {
        // The BackgroundManager is bound to the activity window. Every later setDrawable or
        // clearDrawable call changes the whole screen's background.
        backgroundManager = BackgroundManager.getInstance(activity!!)
        backgroundManager?.attach(activity!!.window)
        mMetrics = DisplayMetrics()
        activity!!.windowManager.defaultDisplay.getMetrics(mMetrics)
    }

    private fun setupTitle() {
        title = getString(eu.dallevo.android.g2018lib2.R.string.app_name)
    }

    /**
     * Dispatch works by row id first and by item type second. A null row gives a null rowId, which
     * matches no branch, so the click is ignored.
     */
    override fun onItemClicked(itemViewHolder: Presenter.ViewHolder?, item: Any?,
                               rowViewHolder: RowPresenter.ViewHolder?, row: Row?) {


        val rowId = row?.id

        if (rowId == accesRapideRowId) {
            if (item is Int) {
                if (item == R.string.action_gestion_video) {
                    startActivity(Intent(context, LectureActivity::class.java))
                } else if (item == R.string.action_mes_videos) {

                    // Collects a preselection key "dbId_canal_flux_realIndex" for each
                    // MyDallevoTVScreenView whose state is at least INITIALISE. For example, dbId
                    // 4, canal 2, flux 0 and realIndex 1 give "4_2_0_1". The check compares enum
                    // ordinals, so it depends on the declaration order of PlaybackState.
                    val canaux = ArrayList<String>()

                    // The !! makes this throw if PtzGlobalState.channels is null.
                    PtzGlobalState.channels!!.forEach {
                        if (it is MyDallevoTVScreenView) {

                            if (it.etat.ordinal >= PlaybackState.INITIALISE.ordinal) { // l'etat doit etre supérieur ou égal à INITIALISE

                                it.peripherique?.let { chaine ->
                                    canaux.add("${chaine.config.dbId}_${it.canal}_${it.flux}_${it.realIndex}")
                                    AppUtils.logInfo("je preselectionne ${chaine.config.dbId}_${it.canal}_${it.flux}_${it.realIndex}")
                                }
                            }

                        }

                    }

                    val intent = Intent(context, MultiSelectionActivity::class.java)
                    // The keys are passed as an ArrayList<String> extra named "selection".
                    intent.putExtra("selection", canaux)
                    startActivity(intent)
                }
            }

        } else if (rowId == peripheriquesRowId) {
            if (item is MediaSource) {
                val intent = Intent(context, SelectionLectureActivity::class.java)
                // The peripheral's database id is passed so the next screen can load that device.
                intent.putExtra("idPeriph", item.config.dbId)
                startActivity(intent)

            } else if (item is String) {
                val intent = Intent(context, PeripheriqueActivity::class.java)
                // The String card opens PeripheriqueActivity with nouveau=true, while the settings
                // entry opens the same activity without this extra.
                intent.putExtra("nouveau", true)

                startActivity(intent)
            }
        } else if (rowId == parametresRowId) {
            if (item is Int) {
                if (item == R.string.action_acces_distant) {
                    startActivity(Intent(context, MyDallevoConnectActivity::class.java))
                } else if (item == R.string.action_peripherique) {
                    startActivity(Intent(context, PeripheriqueActivity::class.java))
                } else if (item == R.string.action_a_propos) {
                    startActivity(Intent(context, AProposActivity::class.java))
                }
            }
        }

    }

    /**
     * Runs on every focus change: it sets the background for the focused row and records the row
     * id for onResume.
     */
    override fun onItemSelected(itemViewHolder: Presenter.ViewHolder?, item: Any?,
                                rowViewHolder: RowPresenter.ViewHolder?, row: Row?) {

        Log.i(logTag, "row = ${row?.headerItem?.name}")

        val drawable = ContextCompat.getDrawable(context!!, R.drawable.default_background)
        drawable?.setDither(true)


        val rowId = row?.id

        if (rowId == accesRapideRowId) {
            backgroundManager?.setDrawable(drawable)
        } else if (rowId == peripheriquesRowId) {
            backgroundManager?.setDrawable(drawable)
        } else if (rowId == parametresRowId) {
            backgroundManager?.clearDrawable()
        }

        lastRowId = row?.id
    }

    // met a jour les rangees existantes et ajoute ou retire la famille acces rapide
    private fun refreshRows() {
        // fav0Count decides whether gestion_video belongs in quick access, and a peripheral count
        // above one decides whether mes_videos does. supprimerAccesRapide starts true and is
        // cleared whenever the row keeps at least one entry. The loop casts every row to ListRow
        // with an ArrayObjectAdapter.
        val fav0Count = DatabaseProvider.getPeripheralDao(context!!).countByGroupId(0)
        val rowCount = adapter.size()
        var contientAccesRapide = false
        var supprimerAccesRapide = true

        for (i in 0 until rowCount) {
            val listRow = adapter.get(i) as ListRow
            val listRowAdapter = listRow.adapter as ArrayObjectAdapter

            if (listRow.id == accesRapideRowId) {
                AppUtils.logInfoTagged("refresh", "contienAccesRapide")
                AppUtils.logInfoTagged("refresh", "fav0Count=" + fav0Count + "     PtzGlobalState.peripherals.size()=" + PtzGlobalState.peripherals.size() + " ")

                // Example with only gestion_video present, fav0Count 0 and 3 peripherals:
                // gestion_video is removed, mes_videos is added and the row is kept. With
                // fav0Count 0 and 1 peripheral, nothing clears the flag, so the row is dropped
                // below.
                if (listRowAdapter.size() == 1) {
                    AppUtils.logInfoTagged("refresh", "Il y a 1 \u00e9l\u00e9ment")
                    if (listRowAdapter.get(0) == R.string.action_gestion_video) {
                        AppUtils.logInfoTagged("refresh", "Il y a continuer_lecture")
                        if (fav0Count == 0) {
                            AppUtils.logInfoTagged("refresh", "je retire continuer_lecture")
                            listRowAdapter.remove(R.string.action_gestion_video)
                        } else {
                            supprimerAccesRapide = false
                        }
                        if (PtzGlobalState.peripherals.size() > 1) {
                            AppUtils.logInfoTagged("refresh", "j'ajoute lecture_multisite")
                            listRowAdapter.add(R.string.action_mes_videos)
                            supprimerAccesRapide = false
                        }
                    } else if (listRowAdapter.get(0) == R.string.action_mes_videos) {
                        AppUtils.logInfoTagged("refresh", "Il y a lecture_multisite")
                        if (PtzGlobalState.peripherals.size() < 2) {
                            AppUtils.logInfoTagged("refresh", "je retire lecture_multisite")
                            listRowAdapter.remove(R.string.action_mes_videos)
                        } else {
                            supprimerAccesRapide = false
                        }
                        if (fav0Count > 0) {
                            AppUtils.logInfoTagged("refresh", "j'ajoute continuer_lecture")
                            // Inserting at index 0 keeps gestion_video before mes_videos, the same
                            // order setupRows uses.
                            listRowAdapter.add(0, R.string.action_gestion_video)
                            supprimerAccesRapide = false
                        }
                    }
                } else if (listRowAdapter.size() == 2) {
                    AppUtils.logInfoTagged("refresh", "Il y a 2 \u00e9l\u00e9ments")
                    var multisiteRetire = false
                    if (PtzGlobalState.peripherals.size() < 2) {
                        AppUtils.logInfoTagged("refresh", "je retire lecture_multisite")
                        listRowAdapter.remove(R.string.action_mes_videos)
                        multisiteRetire = true
                    }
                    if (fav0Count == 0) {
                        AppUtils.logInfoTagged("refresh", "je retire continuer_lecture")
                        listRowAdapter.remove(R.string.action_gestion_video)
                        if (!multisiteRetire) {
                            supprimerAccesRapide = false
                        }
                    } else {
                        supprimerAccesRapide = false
                    }
                }
                // Marks the row as found, even when it is emptied, so it is not built again below.
                contientAccesRapide = true
            } else if (listRow.id == peripheriquesRowId) {
                AppUtils.logInfo("listRowAdapter.size() - 1  = " + (listRowAdapter.size() - 1) + "    PtzGlobalState.peripherals.size() = "
                        + PtzGlobalState.peripherals.size() + " ")
                // The trailing add card is excluded from the comparison. Example: 3 items (2
                // peripherals plus the add card) against a global count of 3 triggers a full
                // refill to 4 items. When the counts match, the cards are only rebound, which
                // updates names and connection tints.
                if (listRowAdapter.size() - 1 != PtzGlobalState.peripherals.size()) {
                    AppUtils.logInfo("listRowAdapter clear and add")
                    listRowAdapter.clear()
                    val peripherals = PtzGlobalState.peripherals
                    for (j in 0 until peripherals.size()) {
                        listRowAdapter.add(peripherals.valueAt(j))
                    }
                    listRowAdapter.add(getString(R.string.action_ajouter_equipement_v2))
                } else if (listRowAdapter.size() > 0) {
                    AppUtils.logInfo("notify change")
                    listRowAdapter.notifyArrayItemRangeChanged(0, listRowAdapter.size())
                }
            } else if (listRow.id == parametresRowId && listRowAdapter.size() > 0) {
                // Rebinding the settings row updates the remote-access tint, which follows
                // PtzGlobalState.currentDevice.
                listRowAdapter.notifyArrayItemRangeChanged(0, listRowAdapter.size())
            }
        }

        // With no quick-access row present, one is built with the same rules as setupRows. It is
        // inserted at index 0 only if it has at least one entry.
        if (!contientAccesRapide) {
            AppUtils.logInfoTagged("refresh", "ne contien pas AccesRapide")
            val header1 = HeaderItem(accesRapideRowId, getString(R.string.administrateur_profil_acces_rapide_titre))
            val listRowAdapter1 = ArrayObjectAdapter(ActionPresenter())

            var ajouter = false
            if (fav0Count > 0) {
                listRowAdapter1.add(R.string.action_gestion_video)
                AppUtils.logInfoTagged("refresh", "j'ajoute continuer_lecture")
                ajouter = true
            }
            if (PtzGlobalState.peripherals.size() > 1) {
                listRowAdapter1.add(R.string.action_mes_videos)
                AppUtils.logInfoTagged("refresh", "j'ajoute lecture_multisite")
                ajouter = true
            }
            if (ajouter) {
                mRowsAdapter.add(0, ListRow(header1, listRowAdapter1))
            }
        } else if (supprimerAccesRapide) {
            AppUtils.logInfoTagged("refresh", "je supprime la famille Acces rapide")
            // Removes index 0, which relies on the quick-access row always being first. setupRows
            // and the insert above keep it there.
            mRowsAdapter.removeItems(0, 1)
        }
    }


    /**
     * Binds two kinds of items on the same card layout: a MediaSource shows its name, a
     * connection-state tint and a logo, and a String shows the add-equipment card.
     */
    inner class PeripheralPresenter : Presenter() {

        override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {

            val cardView = LayoutInflater.from(context).inflate(R.layout.card_view_parc, parent, false)

            return CardViewHolder(cardView)
        }

        override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
            if (item is String) {
                (viewHolder as CardViewHolder).titleView.text = item
                (viewHolder as CardViewHolder).imageView.setImageResource(R.drawable.add_background)
            } else if (item is MediaSource) {


                (viewHolder as CardViewHolder).titleView.text = item.config.name

                // Connected cards are tinted green. Disconnected cards are tinted violet.
                // Connecting cards are tinted violet and their name is replaced by a connecting
                // label. Any other state leaves the tint that the view already had.
                when (item.connectionState) {
                    MediaSource.ConnectionState.CONNECTE -> viewHolder.imageView.imageTintList = ContextCompat.getColorStateList(context!!, R.color.vert)
                    MediaSource.ConnectionState.DECONNECTE -> viewHolder.imageView.imageTintList = ContextCompat.getColorStateList(context!!, R.color.violet)
                    MediaSource.ConnectionState.CONNEXION_EN_COURS -> {
                        viewHolder.imageView.imageTintList = ContextCompat.getColorStateList(context!!, R.color.violet)
                        viewHolder.titleView.setText(R.string.info_connexion_en_cours)
                    }
                    else -> {
                    }
                }

                // NVR and DVR use the generic logo whatever their brand. Otherwise ONVIF and
                // GENERIQUE use the ONVIF logo, and every other brand uses the Dallevo logo.
                viewHolder.imageView.setImageResource(
                        when (item.config.technology) {

                            DeviceType2.NVR,
                            DeviceType2.DVR -> R.drawable.ic_periph_gen_logo_300dp_blanc

                            else -> when (item.config.peripheralType) {

                                Generation.ONVIF,
                                Generation.GENERIQUE -> R.drawable.ic_periph_onvif_logo_300dp_blanc

                                else -> R.drawable.ic_periph_dallevo_logo_300dp_blanc
                            }

                        }
                )


            }
        }

        override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        }


    }
    /**
     * Items are string resource ids: the label comes from getString(item), and the icon and tint
     * are chosen by comparing the id with each known action. Ids that match no branch get a label
     * only.
     */
    inner class ActionPresenter : Presenter() {

        override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {

            val cardView = LayoutInflater.from(context).inflate(R.layout.card_view_parc, parent, false)

            return CardViewHolder(cardView)
        }

        override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
            if (item is Int) {
                (viewHolder as CardViewHolder).titleView.text = getString(item)
                if (item == R.string.action_peripherique) {
                    (viewHolder as CardViewHolder).imageView.setImageResource(R.drawable.ic_periph_dallevo_logo_300dp_blanc)
                    viewHolder.imageView.imageTintList = ContextCompat.getColorStateList(context!!, R.color.vert)
                } else if (item == R.string.action_a_propos) {
                    (viewHolder as CardViewHolder).imageView.setImageResource(R.drawable.ic_apropos_300dp)
                    viewHolder.imageView.imageTintList = ContextCompat.getColorStateList(context!!, R.color.vert)
                } else if (item == R.string.action_acces_distant) {
                    (viewHolder as CardViewHolder).imageView.setImageResource(R.drawable.ic_myvizeo_connect_300dp)

                    // The remote-access card is tinted violet when PtzGlobalState.currentDevice is
                    // null and green otherwise. refreshRows rebinds it so the tint stays current.
                    val optKiosque = PtzGlobalState.currentDevice
                    if (optKiosque == null) {
                        viewHolder.imageView.imageTintList = ContextCompat.getColorStateList(context!!, R.color.violet)
                    } else {
                        viewHolder.imageView.imageTintList = ContextCompat.getColorStateList(context!!, R.color.vert)
                    }
                } else if (item == R.string.action_gestion_video) {
                    (viewHolder as CardViewHolder).imageView.setImageResource(R.drawable.moviecamera)
                    viewHolder.imageView.imageTintList = ContextCompat.getColorStateList(context!!, R.color.vert)
                } else if (item == R.string.action_mes_videos) {
                    (viewHolder as CardViewHolder).imageView.setImageResource(R.drawable.use_movie)
                    viewHolder.imageView.imageTintList = ContextCompat.getColorStateList(context!!, R.color.vert)
                }
            }
        }




        override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        }


    }

    /**
     * Looks up the title and image views once per inflated card, so each bind reuses them instead
     * of searching the layout again.
     */
    inner class CardViewHolder(view: View) : Presenter.ViewHolder(view) {

        val titleView: TextView = view.findViewById(R.id.layout_card_periph_text)
        val imageView: ImageView = view.findViewById(R.id.layout_card_periph_img)

    }
}
