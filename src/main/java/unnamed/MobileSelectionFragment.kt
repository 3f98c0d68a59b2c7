/*
 * Shows the peripherals as an expandable list, each group being a peripheral row from a loader
 * cursor and each child a channel built from PtzGlobalState.peripherals, and lets the user gather
 * channels into the inherited selection set as keys of the form "peripheralId_channel".
 * PeripheralTreeAdapter builds the rows, reading group column 0 as the peripheral id and child
 * column 0 as the channel number, and routes row and checkbox clicks to onGroupClick,
 * updateSelection and onChildSelectionChanged. Each change to selection is followed by
 * updateSelectionCount, which refreshes buttons, the toolbar title and the empty panel, and then
 * by notifyDataSetChanged so checkboxes and backgrounds are redrawn. A click on a disconnected
 * peripheral starts a connection and reopens the group when the callback arrives, while
 * onLoadFinished expands the groups that already own keys in selectedKeys.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.CheckBox
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SimpleCursorTreeAdapter
import android.widget.Space
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.util.size
import androidx.loader.content.Loader
import com.airbnb.lottie.LottieAnimationView
import com.squareup.picasso.Picasso
import eu.dallevo.android.myvizeo.view.activities.SelectionCameraActivity.TypeSelection
import eu.dallevo.android.myvizeo.view.widget.PopupGererPeripherique
import java.io.File

/**
 * Fragment for the phone layout; selection, selectedKeys, selectionMode, relecture, resultCode and
 * the buttons come from SelectionFragment, and this class only reads and updates them.
 */
class MobileSelectionFragment : SelectionFragment() {
    /**
     * Either an 8dp Space or the inflated select-all header row, depending on selectionMode;
     * updateSelectionCount hides it in MULTIPLE mode when there are no peripherals, so it must be
     * set in onViewCreated before that call.
     */
    private lateinit var header_view: View
    private var listView: ExpandableListView? = null
    private lateinit var panelVide: View
    private lateinit var imageVide: LottieAnimationView
    private var adapter: PeripheralTreeAdapter? = null
    /**
     * Only set when the select-all header row is inflated, so it stays null in SIMPLE and
     * MULTIPLE_FAVORIS modes and every use goes through a safe call.
     */
    private var selectAllBox: CheckBox? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_selection_mobile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        AppUtils.logInfoTagged("DEBUG", javaClass.simpleName + " onViewCreated   trace 1")
        // The toolbar must be found before setSupportActionBar and the navigation listener below,
        // which both dereference it.
        toolbar = view.findViewById(R.id.toolbar)

        val tempActivity = activity
        if (tempActivity is AppCompatActivity) {
            tempActivity.setSupportActionBar(this!!.toolbar)
        }

        toolbar!!.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                activity?.finish()
                AnalyticsEvents.logEvent(context, AnalyticsEvents.CAM_SELECT_FERMER)
            }
        })

        setHasOptionsMenu(true)

        panelVide = view.findViewById(R.id.empty_panel)
        imageVide = view.findViewById<LottieAnimationView>(R.id.no_camera_image_view)
        imageVide.setOnTouchListener(LottieTouchListener())

        // The button on the empty panel runs DemoStockerUpdateTask; on success it broadcasts
        // ACTION_RAFRAICHIR_LIST_PERIPH and posts updateSelectionCount so the empty panel is
        // recomputed on a later pass of the handler's looper, and on error it only shows a toast.
        val forceUpdate = view.findViewById<View>(R.id.empty_image_button)!!
        forceUpdate.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                DemoStockerUpdateTask(context, null, object : BaseCallback<Void>() {
                    override fun onData(aVoid: Void?) {
                        AppUtils.sendBroadcast(context, "ACTION_RAFRAICHIR_LIST_PERIPH", null, null)
                        Handler().post(object : Runnable {
                            override fun run() {
                                updateSelectionCount()
                            }
                        })
                    }

                    override fun onError(message: String?) {
                        Toast.makeText(context, R.string.ui_peripheriques_MAJ_fail1, Toast.LENGTH_SHORT).show()
                    }
                })
            }
        })


        listView = view.findViewById(R.id.list_view)
        adapter = PeripheralTreeAdapter()
        listView?.setAdapter(adapter)

        // SIMPLE and MULTIPLE_FAVORIS get a plain 8dp spacer with no header divider, while every
        // other mode gets the 44dp select-all row whose separator is made invisible.
        if (selectionMode == TypeSelection.SIMPLE || selectionMode == TypeSelection.MULTIPLE_FAVORIS) {
            header_view = Space(context)
            header_view.setLayoutParams(AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(context, 8)))
            listView?.setHeaderDividersEnabled(false)
            listView?.addHeaderView(header_view)
        } else {
            val li = context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            header_view = li.inflate(R.layout.list_header_row, listView, false)

            selectAllBox = header_view.findViewById(R.id.list_header_select_all_check_box)
            selectAllBox?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // Checked means setStopped(true), which adds every channel of every group to
                    // selection, and unchecked clears selection; the adapter is then redrawn so
                    // the per-row checkboxes follow.
                    setStopped(selectAllBox!!.isChecked())
                    adapter?.notifyDataSetChanged()
                    AnalyticsEvents.logState(context, AnalyticsEvents.CAM_SELECT_CB_TOUT, selectAllBox?.isChecked.toString())
                }
            })
            header_view.findViewById<View>(R.id.list_header_separator_view).setVisibility(View.INVISIBLE)
            header_view.setPadding(0, AppUtils.dpToPx(context, 8), 0, 0)
            header_view.setLayoutParams(AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(context, 44)))
            listView?.addHeaderView(header_view)
        }
        // A 136dp empty footer with no divider leaves room below the last row so it can scroll
        // clear of the buttons.
        val footerSpace = Space(context)
        footerSpace.setLayoutParams(AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(context, 136)))
        listView?.addFooterView(footerSpace)
        listView?.setFooterDividersEnabled(false)

        bindViews(view)

        // The list is reloaded before the first count refresh; rows then arrive through
        // onLoadFinished, and updateSelectionCount already reflects the current selection and
        // peripherals.
        reloadPeripheralList()
        updateSelectionCount()
        AppUtils.logInfoTagged("DEBUG", javaClass.simpleName + " onViewCreated   trace 2")
    }

    /**
     * Closes the group cursor held by the adapter when the view goes away; the adapter itself is
     * kept in its field.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        if (adapter != null) {
            val cursor = adapter!!.cursor
            cursor?.close()
        }
    }

    /**
     * With isStop true it walks every group and child: channel 0 keys are removed and all other
     * channels added, so for groups with channels 1 and 2 under peripheral 3 the set gains "3_1"
     * and "3_2". If resultCode is already 128 or more, the first non-zero channel of the first
     * group is added and both loops stop at once.
     */
    override fun setStopped(isStop: Boolean) {
        if (isStop) {

            val groupCount = adapter!!.groupCount
            for (i in 0 until groupCount) {
                val gc = adapter!!.getGroup(i)
                val childCount = adapter!!.getChildrenCount(i)
                for (j in 0 until childCount) {
                    val cc = adapter!!.getChild(i, j)

                    // The group cursor's column 0 is the peripheral id and the child cursor's
                    // column 0 is the channel number, which together form the "id_channel" key.
                    val idPeriphSelected = gc.getInt(0)
                    val idCam = cc.getInt(0)
                    if (idCam == 0) {
                        selection!!.remove(String.format("%s_%s", idPeriphSelected, idCam))
                    } else {
                        selection!!.add(String.format("%s_%s", idPeriphSelected, idCam))
                        if (resultCode>=128) {
                            break
                        }
                    }
                }
                if (resultCode>=128) {
                    break
                }
            }
        } else {
            // The false branch also unticks the header box, because this path is reached both from
            // that box and from other callers.
            selectAllBox?.isChecked = false
            selection!!.clear()
        }
        updateSelectionCount()
        adapter?.notifyDataSetChanged()
    }

    /**
     * Returns early when the fragment is not attached, since callbacks and posted runnables can
     * call it after the views have been detached.
     */
    fun updateSelectionCount() {
        if (!isAdded) {
            return
        }

        // In MULTIPLE mode the play and stop-all buttons are enabled and shown only while
        // selection holds at least one key; playButton and stopAllButton are force-unwrapped here,
        // so they must have been bound by bindViews beforehand.
        if (selectionMode == TypeSelection.MULTIPLE) {
            confirmButton?.isEnabled = selection!!.isEmpty()

            // en mode multiple, on ne montre le bouton Valider seulement si l'appli a 1 seul périphérique
            if (PtzGlobalState.peripherals.size == 1) {
                confirmButton?.setVisibility(View.VISIBLE)
            } else {
                confirmButton?.setVisibility(View.INVISIBLE)
            }

            if (resultCode<128) {
                selectAllBox?.setEnabled(true)
            } else {
                selectAllBox?.setEnabled(true)
            }

            playButton!!.isEnabled = !selection!!.isEmpty()
            playButton!!.setVisibility(if (selection!!.isEmpty()) View.INVISIBLE else View.VISIBLE)

            stopAllButton!!.isEnabled = !selection!!.isEmpty()
            stopAllButton!!.setVisibility(if (selection!!.isEmpty()) View.GONE else View.VISIBLE)

            header_view.setVisibility(if (PtzGlobalState.peripherals.size == 0) View.GONE else View.VISIBLE)
        }
        // The title uses the plural resource with the count passed both as the quantity and as the
        // format argument, so 3 selected keys picks the plural form and shows 3; 0 falls back to
        // the title without a count.
        if (selectionMode == TypeSelection.MULTIPLE_FAVORIS || selectionMode == TypeSelection.MULTIPLE) {
            val counts = selection!!.size
            if (counts == 0) {
                toolbar?.setTitle(R.string.system_tool_bar_title_select_camera_without_count)
            } else {
                toolbar?.setTitle(context!!.resources.getQuantityString(R.plurals.system_tool_bar_title_select_camera, counts, counts))
            }
        }

        // Raffraichi affichage de la zone vide
        if (PtzGlobalState.peripherals.size == 0) {
            imageVide.setVisibility(View.VISIBLE)
            panelVide.setVisibility(View.VISIBLE)
            imageVide.playAnimation()
        } else {
            imageVide.cancelAnimation()
            imageVide.setVisibility(View.INVISIBLE)
            panelVide.setVisibility(View.INVISIBLE)
        }
    }

    /**
     * When the cursor has exactly one row, that peripheral is expanded directly; otherwise the
     * open groups are chosen from selectedKeys as traced below.
     */
    override fun onLoadFinished(loader: Loader<Cursor>?, data: Cursor) {
        if (data.count == 1) {
            // 1 seul périphérique de la liste, il s'ouvre automatiquement
            adapter?.setGroupCursor(data)
            listView?.expandGroup(0)
        } else {
            // Ouvrir uniquement ceux appartenant à la liste des ids_periph des caméras sélectionnées
            val openNodesPeriphPosition: MutableSet<Int> = HashSet<Int>()
            if (data.moveToFirst()) {
                do {
                    if (selectedKeys != null) {
                        for (tmp in selectedKeys!!) {
                            val split = tmp.split("_")
                            val id_periph = split[0].toInt()
                            if (id_periph == data.getInt(0)) {
                                openNodesPeriphPosition.add(data.getPosition())
                            }
                        }
                    }
                } while (data.moveToNext())
            }

            // Mise à jour de la liste des périphériques
            data.moveToFirst()
            // The cursor is rewound and handed to the adapter before the expansions, because
            // expandGroup needs the groups to exist in the adapter.
            adapter?.setGroupCursor(data)

            // Ouvrir uniquement ceux appartenant à selectedKeys
            for (countPeriph in openNodesPeriphPosition) {
                listView?.expandGroup(countPeriph)
            }
        }
    }


    /**
     * View lookups for a group row, cached in the row's tag so that recycled views skip
     * findViewById.
     */
    inner class GroupHolder {
        var titleView: TextView? = null
        var checkBox: CheckBox? = null
        var progressBar: ProgressBar? = null
        var separatorView: View? = null
        var rowView: View? = null // pour le changement de fond
        var statusView: View? = null
    }

    /**
     * View lookups for a channel row, cached in the row's tag the same way as GroupHolder.
     */
    inner class ChildHolder {
        var checkBox: CheckBox? = null

        var thumbnail: ImageView? = null
        var rowView // pour le changement de fond
                : View? = null
    }

    /**
     * Called from the group row's click listener rather than through the list's own group-click
     * callback, so the returned Boolean is not used by that caller. It returns true only when the
     * peripheral is connected at the end of the method.
     */
    fun onGroupClick(expandableListView: ExpandableListView?, holder: GroupHolder?, groupPosition: Int, id: Long): Boolean {
        val groupCursor = adapter!!.getGroup(groupPosition)
        val idPeriphSelected = groupCursor.getInt(0)
        // The peripheral is looked up by the id in group column 0 and cast to MediaSource; a
        // missing or different entry throws here, unlike getGroupView, which catches that case.
        val peripherique = PtzGlobalState.peripherals[idPeriphSelected] as MediaSource
        AppUtils.logInfo("onGroupClick  position = $groupPosition    etat connexion=${peripherique.connectionState}  ")
        // In playback mode, unless the mode is SIMPLE and the device has playback control, the
        // group is refused with a dialog; getChildrenCursor applies the same condition and returns
        // no channels for such groups.
        if (this!!.relecture==true && (this.selectionMode != TypeSelection.SIMPLE || peripherique.hasPlaybackControl()==false)) {
            AlertDialog.Builder(context!!)
                    .setTitle(R.string.ui_commun_attention)
                    .setMessage(R.string.ui_pblivestreaming_chkdevices3)
                    .setPositiveButton(R.string.ui_commun_bouton_valider, DismissListener)
                    .setCancelable(true)
                    .create()
                    .show()
            return false
        }

        when(peripherique.connectionState) {
            MediaSource.ConnectionState.CONNECTE -> {
                if (!expandableListView!!.isGroupExpanded(groupPosition)) {
                    AppUtils.logInfo("expandGroup")
                    // on ouvre le nouveau périphérique
                    expandableListView!!.expandGroup(groupPosition)
                    // on fait scroller à la position du groupe après l'expansion ;
                    // la position à plat compte les enfants des groupes ouverts jusqu'à celui-ci
                    var scrollPosition = groupPosition
                    // The flat list position is the group index plus the children of every
                    // expanded group from 0 up to and including this one. With group 0 open with 4
                    // channels and group 2 just opened with 3, the scroll target is 2 + 4 + 3 = 9.
                    if (groupPosition >= 0) {
                        scrollPosition = groupPosition
                        var i = 0
                        while (true) {
                            if (expandableListView!!.isGroupExpanded(i)) {
                                scrollPosition += adapter!!.getChildrenCount(i)
                            }
                            if (i == groupPosition) {
                                break
                            }
                            i++
                        }
                    }
                    expandableListView!!.smoothScrollToPosition(scrollPosition)
                } else {
                    AppUtils.logInfo("collapseGroup")
                    expandableListView!!.collapseGroup(groupPosition)
                }
            }
            MediaSource.ConnectionState.DECONNECTE -> {
                AppUtils.logInfo("connexion")
                // The connection result comes back through callbacks that may run off the main
                // thread, so the view work is posted to the main looper, and isAdded is checked
                // both before posting and inside the runnable because the fragment can be detached
                // in between.
                PeripheralController.connectPeripheral(context, peripherique, object : ResultCallback4<Any?>() {
                    public override fun onResult(v: Any?, port: Int) {
                        if (!isAdded) {
                            return
                        }
                        Handler(Looper.getMainLooper()).post(Runnable {
                            if (!isAdded) {
                                return@Runnable
                            }
                            // A non-null result collapses and re-expands the group so its channel
                            // rows are fetched again now that the peripheral is connected, then
                            // scrolls to the group index.
                            if (v != null) {
                                expandableListView?.collapseGroup(groupPosition)
                                expandableListView?.expandGroup(groupPosition)
                                AppUtils.logInfo("expandGroup after connexion")

                                // on fait scroller à la position du groupe après l'expansion
                                expandableListView?.smoothScrollToPosition(groupPosition)
                            }
                        })
                    }

                    public override fun onError(v: String?) {
                        if (!isAdded) {
                            return
                        }
                        Handler(Looper.getMainLooper()).post(Runnable {
                            if (!isAdded) {
                                return@Runnable
                            }
                            expandableListView?.collapseGroup(groupPosition)
                            AppUtils.logInfo("collapseGroup after onFaillure connexion")
                        })

                    }
                })

                // Right after the connection request the holder is updated from the peripheral's
                // current state, showing the progress bar if it is already CONNEXION_EN_COURS and
                // hiding the checkbox until it is CONNECTE.
                if (holder != null) {
                    holder.checkBox?.setVisibility(if (this@MobileSelectionFragment.selectionMode == TypeSelection.SIMPLE || peripherique.connectionState != MediaSource.ConnectionState.CONNECTE) View.INVISIBLE else View.VISIBLE)
                }
                if (holder != null) {
                    holder.progressBar?.setVisibility(if (peripherique.connectionState == MediaSource.ConnectionState.CONNEXION_EN_COURS) View.VISIBLE else View.GONE)
                }

            }
            else -> {
                AppUtils.logInfo("rien")
            }
        }
        return peripherique.connectionState == MediaSource.ConnectionState.CONNECTE
    }

    /**
     * Group rows bind SiteDao.nomSiteColumn into the title and child rows bind "nom_camera";
     * children come from getChildrenCursor rather than from a query, and both view methods add the
     * holder, background and click handling on top of the base binding.
     */
    private inner class PeripheralTreeAdapter : SimpleCursorTreeAdapter(activity, null, R.layout.list_header_row, R.layout.list_header_row, arrayOf(SiteDao.nomSiteColumn), intArrayOf(R.id.list_header_title_text_view), R.layout.list_item_row, arrayOf("nom_camera"), intArrayOf(R.id.list_item_title_text_view)) {
        /**
         * Child cursor columns: "num_canal" is read back as column 0 by getChildId and the click
         * handlers, and "nom_camera" feeds the child title.
         */
        private val cursorColumns = arrayOf("num_canal", "nom_camera")

        /**
         * Uses the channel number as the child id, read through the fragment's adapter field,
         * which refers to this same adapter instance.
         */
        override fun getChildId(groupPosition: Int, childPosition: Int): Long {
            val childCursor = adapter!!.getChild(groupPosition, childPosition)
            return childCursor!!.getInt(0).toLong()
        }

        /**
         * Builds the channel rows for one peripheral in memory. It returns an empty cursor while
         * the peripheral is connecting, and in playback mode unless the mode is SIMPLE and the
         * peripheral has playback control.
         */
        override fun getChildrenCursor(groupCursor: Cursor): Cursor {
            var cursor: MatrixCursor? = null
            val idPeripSelected = groupCursor.getInt(0)
            AppUtils.logInfo("getChildrenCursor id_periph_selected = $idPeripSelected")


            val periphSelected = PtzGlobalState.peripherals[idPeripSelected] as MediaSource
            if (periphSelected.connectionState == MediaSource.ConnectionState.CONNEXION_EN_COURS) {
                return MatrixCursor(cursorColumns, 0)
            }

            AppUtils.logInfo("periph = ${periphSelected.config.name} ")
            AppUtils.logInfo("    test1 = ${this@MobileSelectionFragment.relecture ==null} ")
            AppUtils.logInfo("    test2 = ${!this@MobileSelectionFragment.relecture!!} ")
            AppUtils.logInfo("    test3 = ${this@MobileSelectionFragment.relecture!! && this@MobileSelectionFragment.selectionMode == TypeSelection.SIMPLE && periphSelected.hasPlaybackControl()} ")

            if (this@MobileSelectionFragment.relecture==true && (this@MobileSelectionFragment.selectionMode != TypeSelection.SIMPLE || periphSelected.hasPlaybackControl()==false)) {
                return MatrixCursor(cursorColumns, 0)
            }

            // The sum is only the initial row capacity handed to MatrixCursor; the rows actually
            // added come from channelNames.
            val portNumer = periphSelected.portNumber + periphSelected.channelCount

            val cam_names = periphSelected.channelNames
            cursor = MatrixCursor(cursorColumns, portNumer)
            val taille = cam_names.size()

            // Rows follow the key order of channelNames, whose keys are the channel numbers; in
            // playback mode channel 0 is added only when the peripheral reports audio as
            // available, while live mode keeps every channel.
            for (i in 0 until taille) {
                val numCanal = cam_names.keyAt(i)
                val tempo = cam_names.valueAt(i)

                    if (relecture == true) {
                        // Le canal audio ne doit pas apparaitre en relecture si non disponible
                        if (numCanal != 0 || periphSelected.isAudioAvailable) {
                            cursor!!.addRow(arrayOf(numCanal, tempo))
                        }
                    }
                    else {
                        cursor!!.addRow(arrayOf(numCanal, tempo))
                    }
            }
            return cursor
        }

        /**
         * Lets the base class bind the title, then reuses or creates the GroupHolder and reapplies
         * the background, colours, checkbox state and listeners on each call, since a recycled
         * view may carry another group's state.
         */
        override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
            val view = super.getGroupView(groupPosition, isExpanded, convertView, parent)

            val holder: GroupHolder
            // réutiliser le holder
            if (view.getTag() == null) {
                holder = GroupHolder()
                holder.titleView = view.findViewById(R.id.list_header_title_text_view)
                holder.checkBox = view.findViewById(R.id.list_header_select_all_check_box)
                holder.progressBar = view.findViewById(R.id.progressBar)
                holder.separatorView = view.findViewById(R.id.list_header_separator_view)
                holder.statusView = view.findViewById(R.id.status_dot_view)
                holder.rowView = view

                view.setTag(holder)
            } else {
                holder = view.getTag() as GroupHolder
            }

            // The group cursor is moved to this row before column 0 is read; rows whose position
            // cannot be reached keep only the base binding.
            if (getCursor().moveToPosition(groupPosition)) {
                val groupCursor = getCursor()
                val idPeriphSelected = groupCursor.getInt(0)

                // Background control
                val attrs = intArrayOf(android.R.attr.selectableItemBackground)

                // The theme's selectableItemBackground ripple is fetched fresh for each row, and
                // the TypedArray is recycled once the drawable has been taken out of it.
                val typedArray = context!!.obtainStyledAttributes(attrs)
                val rippleDrawable = typedArray.getDrawable(0)
                typedArray.recycle()

                val selectedBgDrawable = ContextCompat.getDrawable(context!!, R.color.jaune)
                val layers = arrayOfNulls<Drawable>(2)
                layers[0] = selectedBgDrawable
                layers[1] = rippleDrawable

                // The yellow layer sits under the ripple, so a highlighted row keeps its touch
                // feedback.
                val layerDrawable = LayerDrawable(layers)

                // A row is highlighted when any selectedKeys entry starts with "id_". The
                // underscore keeps peripheral 3 from matching "13_1", while "3_1" matches.
                val contains = selectedKeys != null && containsPrefix(idPeriphSelected.toString() + "_", selectedKeys!!)

                holder.rowView?.background = if (!contains) rippleDrawable else layerDrawable

                // Listeners are set again on every bind so they capture this call's groupPosition
                // and holder rather than those of the view's previous group.
                holder.rowView?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        this@MobileSelectionFragment.onGroupClick(listView, holder, groupPosition, 0)
                    }
                })

                try {
                    val peripherique = PtzGlobalState.peripherals[idPeriphSelected] as MediaSource

                    // Title
                    holder.titleView?.text = peripherique.config.name

                    // In playback mode, a peripheral that cannot be used (any mode other than
                    // SIMPLE, or no playback control) shows the status dot and a neutral title;
                    // otherwise the title is green only when connected.
                    if (this@MobileSelectionFragment.relecture==true && ! (this@MobileSelectionFragment.selectionMode == TypeSelection.SIMPLE && peripherique.hasPlaybackControl())) {
                        holder.statusView?.visibility = View.VISIBLE
                        holder.titleView?.setTextColor(ContextCompat.getColor(context!!, R.color.contours_med))
                    } else {
                        holder.statusView?.visibility = View.GONE
                        holder.titleView?.setTextColor(when (peripherique.connectionState) {
                            MediaSource.ConnectionState.CONNECTE -> ContextCompat.getColor(context!!, R.color.vert)
                            else -> ContextCompat.getColor(context!!, R.color.contours_med)
                        })
                    }

                    // CheckBox
                    holder.checkBox?.isChecked = hasSelectionFor(idPeriphSelected)
                    holder.checkBox?.setVisibility(if (this@MobileSelectionFragment.selectionMode == TypeSelection.SIMPLE || peripherique.connectionState != MediaSource.ConnectionState.CONNECTE) View.INVISIBLE else View.VISIBLE)

                    // Once resultCode is 128 or more, only boxes that are already checked stay
                    // enabled, so they can be unticked but no new group can be ticked; below that
                    // threshold every box is enabled.
                    if (holder.checkBox != null) {
                        if (resultCode>=128) {
                            if (holder.checkBox!!.isChecked) {
                                holder.checkBox?.setEnabled(true)
                            } else {
                                holder.checkBox?.setEnabled(false)
                            }
                        } else {
                            holder.checkBox?.setEnabled(true)
                        }
                    }


                    // Progress bar
                    holder.progressBar?.visibility = if (peripherique.connectionState == MediaSource.ConnectionState.CONNEXION_EN_COURS) View.VISIBLE else View.GONE

                    // A tap on the group checkbox selects or clears all channels of that
                    // peripheral through onChildSelectionChanged.
                    holder.checkBox?.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            onChildSelectionChanged(view, holder.checkBox?.isChecked ?: false, groupPosition, peripherique)
                        }
                    })

                    // A long press opens the manage popup only when isAdvancedGestion is true;
                    // choosing an item finishes the activity with RESULT_CANCELED, copying the
                    // launching intent's extras and adding "id_periph_selected".
                    holder.rowView?.setOnLongClickListener(object : View.OnLongClickListener {
                        override fun onLongClick(view: View): Boolean {
                            if (isAdvancedGestion) {
                                val popup = PopupGererPeripherique(context, object : PopupGererPeripherique.GererPeripheriqueListener{
                                    override fun onItemSelected() {
                                        val result = Intent()
                                        if(activity?.intent?.extras != null)
                                            result.putExtras(activity?.intent!!.extras!!)
                                        result.putExtra("id_periph_selected", idPeriphSelected)
                                        activity?.setResult(Activity.RESULT_CANCELED, result)
                                        activity?.finish()
                                    }
                                })

                                popup.showAsDropDown(holder.rowView)
                                return true
                            }
                            return false
                        }
                    })
                } catch (e: Exception) {
                    holder.titleView?.text = "..."
                    holder.titleView?.setTextColor(ContextCompat.getColor(context!!, R.color.contours_med))

                    holder.checkBox?.isChecked = false
                    holder.checkBox?.setVisibility(View.INVISIBLE)
                    holder.progressBar?.setVisibility(View.VISIBLE)
                    holder.statusView?.setVisibility(View.GONE)
                    holder.titleView?.setTextColor(ContextCompat.getColor(context!!, R.color.contours_med))
                }
                // The separator is hidden above the first group except in MULTIPLE mode, where the
                // select-all header sits above it.
                holder.separatorView?.visibility = if (groupPosition == 0 && this@MobileSelectionFragment.selectionMode != TypeSelection.MULTIPLE) View.INVISIBLE else View.VISIBLE

            }

            return view
        }

        override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
            return true
        }

        /**
         * Binds one channel row: its checkbox mirrors whether the "id_channel" key is in
         * selection, and its background is highlighted when that exact key is in selectedKeys.
         */
        override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View {
            val view = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent)

            val holder: ChildHolder
            if (view.getTag() == null) {
                holder = ChildHolder()
                holder.checkBox = view.findViewById(R.id.list_item_check_box)
                holder.thumbnail = view.findViewById(R.id.list_item_thumbnail)
                holder.rowView = view
                view.setTag(holder)
            } else {
                holder = view.getTag() as ChildHolder
            }
            val groupCursor = getGroup(groupPosition)
            val childCursor = getChild(groupPosition, childPosition)

            val idPeriphSelected = groupCursor.getInt(0)
            val idCam = childCursor.getInt(0)

            val key = String.format("%s_%s", idPeriphSelected, idCam)
            // containsPeripheral compares the full key, so this flag is true only for this exact
            // channel, not for any channel of the same peripheral.
            val isOtherPeripheralSelected = selectedKeys != null && MobileSelectionFragment.containsPeripheral(key, selectedKeys!!)
            val childSelected = selection!!.contains(key)

            holder.checkBox?.isChecked = childSelected
            holder.checkBox?.setVisibility(if (this@MobileSelectionFragment.selectionMode == TypeSelection.SIMPLE) View.INVISIBLE else View.VISIBLE)
            // The same 128 threshold as for groups: once it is reached, unchecked channel boxes
            // are disabled while checked ones can still be cleared.
            if (holder.checkBox != null) {
                if (resultCode>=128) {
                    if (holder.checkBox!!.isChecked) {
                        holder.checkBox?.setEnabled(true)
                    } else {
                        holder.checkBox?.setEnabled(false)
                    }
                } else {
                    holder.checkBox?.setEnabled(true)
                }
            }

            holder.checkBox?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    val group = getGroup(groupPosition)
                    val child = getChild(groupPosition, childPosition)
                    updateSelection(holder.checkBox?.isChecked ?: false, group.getInt(0), child.getInt(0))
                }
            })

            // In SIMPLE mode a channel already in selectedKeys is disabled and ignores taps; any
            // other tap in SIMPLE mode replaces the whole selection with this one key and
            // validates at once.
            holder.rowView?.isEnabled = this@MobileSelectionFragment.selectionMode != TypeSelection.SIMPLE || !isOtherPeripheralSelected
            holder.rowView?.setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View) {
                    if (selectionMode == TypeSelection.SIMPLE) {
                        if (!isOtherPeripheralSelected) {
                            selection!!.clear()
                            selection!!.add(key)
                            validateSelection()
                        }
                    } else {
                        val group = getGroup(groupPosition)
                        val child = getChild(groupPosition, childPosition)

                        // In the multi-select modes a tap on the row flips the checkbox first, and
                        // updateSelection then reads its new state.
                        if (holder.checkBox != null) {
                            holder.checkBox!!.isChecked = !holder.checkBox!!.isChecked
                        }
                        updateSelection(holder.checkBox?.isChecked ?: false, group.getInt(0), child.getInt(0))

                    }
                }
            })


            // Background control
            val attrs = intArrayOf(android.R.attr.selectableItemBackground)

            val typedArray = context!!.obtainStyledAttributes(attrs)
            val rippleDrawable = typedArray.getDrawable(0)
            typedArray.recycle()

            val selectedBgDrawable = ContextCompat.getDrawable(context!!, R.color.jaune)
            val layers = arrayOfNulls<Drawable>(2)
            layers[0] = selectedBgDrawable
            layers[1] = rippleDrawable

            val layerDrawable = LayerDrawable(layers)

            holder.rowView?.background = if (!isOtherPeripheralSelected) rippleDrawable else layerDrawable

            // Vignette
            val folder = FileUtils.getAppFilesDir(context, false)
            val webcamFolder = FileUtils.getSubDir(context, folder, "vignettes/$idPeriphSelected", false)
            val previewFile = File(webcamFolder, "$idCam.jpg")

            if (previewFile.exists()) {
                val imgLoader = Picasso.get()
                imgLoader.load(Uri.fromFile(previewFile))
                        .placeholder(R.drawable.video)
                        .resize(AppUtils.dpToPx(context, 40), AppUtils.dpToPx(context, 40))
                        .centerCrop()
                        .into(holder.thumbnail)

            } else {
                holder.thumbnail?.setImageResource(R.drawable.video)
            }

            return view
        }
    }

    /**
     * Adds or removes a single "id_channel" key, then refreshes the counters and redraws the list
     * so the group checkbox and highlights follow.
     */
    private fun updateSelection(isChecked: Boolean, idPeriphSelected: Int, idCam: Int) {
        val key = String.format("%s_%s", idPeriphSelected, idCam)
        if (isChecked) {
            selection!!.add(key)
        } else {
            selection!!.remove(key)
        }
        updateSelectionCount()
        adapter?.notifyDataSetChanged()
    }

    /**
     * Handles the group checkbox. It does nothing for a disconnected peripheral or before the
     * adapter exists, and it expands the group first so that its children can be read from the
     * adapter.
     */
    fun onChildSelectionChanged(view: View, isChecked: Boolean, groupPosition: Int, peripherique: MediaSource) {
        if (peripherique.connectionState == MediaSource.ConnectionState.DECONNECTE) {
            return
        }
        if (adapter == null) {
            return
        }
        listView?.expandGroup(groupPosition)

        if (isChecked) {
            // The group cursor is positioned once and then read on each pass, since getInt(0)
            // reads whichever row the cursor currently points at.
            adapter!!.getCursor().moveToPosition(groupPosition)

            val childCount = adapter!!.getChildrenCount(groupPosition)
            for (j in 0 until childCount) {
                val idPeriph = adapter!!.getCursor().getInt(0)
                val cc = adapter!!.getChild(groupPosition, j)

                val idCam = cc.getInt(0)
                // Bulk selection skips channel 0 and removes it if present, and adding stops after
                // the first key added while resultCode is 128 or more.
                if (idCam == 0) {
                    selection!!.remove(String.format("%s_%s", idPeriph, idCam))
                } else {
                    selection!!.add(String.format("%s_%s", idPeriph, idCam))
                    if (resultCode>=128) {
                        break
                    }
                }
            }
        } else {
            // Unticking removes every channel key of this peripheral, channel 0 included.
            adapter!!.getCursor().moveToPosition(groupPosition)

            val childCount = adapter!!.getChildrenCount(groupPosition)
            for (j in 0 until childCount) {
                val idPeriph = adapter!!.getCursor().getInt(0)
                val cc = adapter!!.getChild(groupPosition, j)
                selection!!.remove(String.format("%s_%s", idPeriph, cc.getInt(0)))
            }
        }
        updateSelectionCount()
        adapter!!.notifyDataSetChanged()
    }

    companion object {
        private var TAG = "MobileSelectionFragment"
        /**
         * Returns the first entry whose two underscore-separated parts, parsed as ints and
         * formatted again, equal key, so "03_2" matches "3_2". Each entry must hold two integer
         * parts or parsing throws.
         */
        fun findSelectionKey(key: String, list: Collection<String>): String? {
            for (entry in list) {
                val split = entry.split("_")
                val id_periph = split[0].toInt()
                val id_cam = split[1].toInt()
                if (key == String.format("%s_%s", id_periph, id_cam)) {
                    return entry
                }
            }
            return null
        }

        /**
         * Same parsing and matching as findSelectionKey but reports only whether a match exists;
         * it compares whole keys, not just the peripheral part.
         */
        fun containsPeripheral(key: String, list: Collection<String>): Boolean {
            for (entry in list) {
                val split = entry.split("_")
                val id_periph = split[0].toInt()
                val id_cam = split[1].toInt()
                if (key == String.format("%s_%s", id_periph, id_cam)) {
                    return true
                }
            }
            return false
        }

        /**
         * Plain startsWith test with no parsing; callers pass "id_" so the underscore separates
         * peripheral 1 from peripheral 10.
         */
        fun containsPrefix(key: String, list: Collection<String>): Boolean {
            for (entry in list) {
                if (entry.startsWith(key)) {
                    return true
                }
            }
            return false
        }

        /**
         * Packs the selection mode, the starting key list (which may be null) and the playback
         * flag into the arguments under the keys "typeSelection", "selection" and "isRelecture".
         */
        fun newInstance(typeSelection: TypeSelection, arrayList: ArrayList<String>?, isRelecture: Boolean): MobileSelectionFragment {
            val bundle = Bundle()
            bundle.putSerializable("typeSelection", typeSelection)
            bundle.putStringArrayList("selection", arrayList)
            bundle.putBoolean("isRelecture", isRelecture)

            val fragment = MobileSelectionFragment()
            fragment.setArguments(bundle)
            return fragment
        }

        fun getTag(): String {
            return TAG
        }
    }
}
