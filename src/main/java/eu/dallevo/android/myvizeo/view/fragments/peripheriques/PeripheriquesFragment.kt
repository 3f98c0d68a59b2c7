/*
 * Shows the peripherals in PtzGlobalState.peripherals as a list and lets the user add, select,
 * connect, delete or reset them, and sync them with the server. The inner adapter reads that
 * collection by index on every bind, so each change is followed by a notify call or by the
 * ACTION_RAFRAICHIR_LIST_PERIPH broadcast, which this fragment also listens for. The selection is
 * held in idPeriphSelectionne and kept across recreation through onSaveInstanceState. On
 * non-smartphone layouts it drives both the row highlight and the detail child fragment, through
 * actualiserFragmentDetails. Local broadcast receivers follow the view's lifetime: they are
 * registered in onCreateView and removed in onDestroyView, under the same device-type test.
 */
package eu.dallevo.android.myvizeo.view.fragments.peripheriques

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import eu.dallevo.android.myvizeo.R
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.util.containsKey
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import eu.dallevo.android.myvizeo.view.widget.MyExtendedFab
import unnamed.AideDialogFragment
import unnamed.AnalyticsEvents
import unnamed.AppStarter
import unnamed.AppUtils
import unnamed.BaseCallback
import unnamed.BaseToolbarFragment
import unnamed.DemoStockerUpdateTask
import unnamed.DevicePreset
import unnamed.DeviceType
import unnamed.DeviceType2
import unnamed.FragmentEventListener
import unnamed.FragmentSwitcher
import unnamed.Generation
import unnamed.LottieTouchListener
import unnamed.MediaSource
import unnamed.MediaSource.ConnectionState
import unnamed.NotificationHelper
import unnamed.Orientation
import unnamed.PeripheralController
import unnamed.PeripheriqueItemViewHolder
import unnamed.PtzGlobalState
import unnamed.SpacingDecoration
import unnamed.TabletNouveauPeripheriqueFragment
import unnamed.TypeReferenceDialogFragment
import unnamed.TypeReferenceListFragment
import unnamed.ViewStateListener

/**
 * Lists the peripherals from PtzGlobalState.peripherals. On anything but a smartphone, the
 * selected peripheral's details are also shown in a child fragment in
 * R.id.container_detail_peripherique. Swipe-to-refresh synchronizes the list, but only when
 * PtzGlobalState.currentDevice is set.
 */
class PeripheriquesFragment : BaseToolbarFragment(), SwipeRefreshLayout.OnRefreshListener {

    private lateinit var recyclerView: RecyclerView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var fab: MyExtendedFab
    /**
     * Nullable because it is only created in onViewCreated; code outside the adapter goes through
     * the safe-call operator.
     */
    private var adapter: PeripheriquesAdapter? = null
    /**
     * Shown with imageVide only while the list is empty; see showHideFeatureImage.
     */
    private lateinit var panelVide: View
    private lateinit var imageVide: LottieAnimationView

    /**
     * Read once in onCreate from PREF_DEV_MVC_SYNCHRO_AUTO, with a default of true. Reset and
     * delete only sync with the server afterwards when this is true and currentDevice is set.
     */
    private var synchroMVC: Boolean = true
    /**
     * Key of the selected peripheral in PtzGlobalState.peripherals (set from keyAt, never an
     * index). Null means nothing is selected. It is saved as -1 because a Bundle cannot hold a
     * null Int.
     */
    private var idPeriphSelectionne: Int? = null

    // Looked up on each access: the button only exists in some layouts
    private val videosButton: MaterialButton?
        get() = view?.findViewById(R.id.fab_ajouter_temp)


    /**
     * Rebinds every row, because the adapter reads the shared collection directly. It then updates
     * the empty-state panel and rebuilds the options menu, whose group visibility depends on
     * peripherals.size().
     */
    private val ref = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // The nullable-receiver equals returns false for a null action, so a null intent never
            // gets past this test.
            if (intent?.action.equals("ACTION_RAFRAICHIR_LIST_PERIPH")) {
                recyclerView.adapter?.notifyDataSetChanged()
                showHideFeatureImage()
                activity?.invalidateOptionsMenu()
            }
        }
    }

    /**
     * The account state has changed, so swipe-to-refresh is enabled again only if currentDevice is
     * still set. The menu is rebuilt because the sync group's visibility also depends on
     * currentDevice.
     */
    private val modifReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent?.action.equals("ACTION_MODIF_UTILISATUER_MVC")) {
                swipeRefresh.isEnabled = PtzGlobalState.currentDevice != null
                activity?.invalidateOptionsMenu()
            }
        }
    }
    /**
     * Registered only on non-smartphone layouts, where a selection drives the detail pane.
     */
    private val LocalBroadcastReceiverSelectDevice = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent?.action.equals("ACTION_TABLET_SELECTIONNER_PERIPHERIQUE")) {


                // -1 is the default when the extra is missing, and it is treated as "no selection
                // requested".
                val idperiph = intent?.getIntExtra("id_periph", -1)
                AppUtils.logInfo(javaClass.simpleName + " br_ACTION_TABLET_SELECTIONNER_PERIPHERIQUE   idperiph=" + idperiph)
                // An empty branch: a missing or -1 id leaves the current selection as it is.
                if (idperiph != null && idperiph == -1) {
                } else {
                    // The key is not checked here. If it is absent from peripherals,
                    // actualiserFragmentDetails clears it back to null and removes the detail
                    // fragment.
                    idPeriphSelectionne = idperiph
                    actualiserFragmentDetails()
                    showHideFeatureImage()
                    adapter?.notifyDataSetChanged()
                }
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val mode = prefs.getBoolean("PREF_DEV_MVC_SYNCHRO_AUTO", true)
        // Reading the preference here means a change to it only takes effect when the fragment is
        // created again.
        synchroMVC = mode
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        AppUtils.logInfoTagged("UI", this@PeripheriquesFragment.javaClass.simpleName + "   onCreateView  ")
        // Registered before the view is inflated. The handlers use recyclerView and swipeRefresh,
        // which are only assigned in onViewCreated.
        LocalBroadcastManager.getInstance(context!!).registerReceiver(this@PeripheriquesFragment.ref, IntentFilter("ACTION_RAFRAICHIR_LIST_PERIPH"))
        LocalBroadcastManager.getInstance(context!!).registerReceiver(this@PeripheriquesFragment.modifReceiver, IntentFilter("ACTION_MODIF_UTILISATUER_MVC"))
        // This device-type test must match the one in onDestroyView, so that the receiver is
        // unregistered only when it was registered.
        if(PtzGlobalState.deviceConfig !=  DeviceType.SMARTPHONE) {
            LocalBroadcastManager.getInstance(context!!).registerReceiver(this@PeripheriquesFragment.LocalBroadcastReceiverSelectDevice, IntentFilter("ACTION_TABLET_SELECTIONNER_PERIPHERIQUE"))
        }
        return inflater.inflate(R.layout.fragment_peripheriques, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        panelVide = view.findViewById(R.id.panel_vide)
        imageVide = view.findViewById(R.id.image_vide)
        val v = view.findViewById<View>(R.id.button_reseter_demo)
        // The button is disabled until the task reports back, so a second tap cannot start a
        // second run while one is pending.
        v.setOnClickListener { v ->
            v.isEnabled = false
            DemoStockerUpdateTask(context, null, object : BaseCallback<Void>() {
                override fun onData(unused1: Void?) {
                    // The callback can arrive after the fragment has been detached. Touching
                    // context or views then would fail, so it returns early.
                    if (!this@PeripheriquesFragment.isAdded) {
                        return
                    }
                    v.isEnabled = true
                    // Sends the refresh broadcast instead of calling notify directly. The
                    // fragment's own ref receiver then rebinds the list, updates the empty panel
                    // and rebuilds the menu.
                    AppUtils.sendBroadcast(context, "ACTION_RAFRAICHIR_LIST_PERIPH", null, null)
                    // After demo data is added, the first entry is selected if nothing was
                    // selected. For keys 3, 7 and 12, keyAt(0) gives 3.
                    if (idPeriphSelectionne == null && PtzGlobalState.peripherals.size() > 0) {
                        idPeriphSelectionne = PtzGlobalState.peripherals.keyAt(0)
                        actualiserFragmentDetails()
                    }
                }

                override fun onError(msg: String) {
                    if (!this@PeripheriquesFragment.isAdded) {
                        return
                    }
                    v.isEnabled = true
                    val t = Toast.makeText(context, R.string.erreur, Toast.LENGTH_SHORT)
                    t.show()
                }

            })
            AnalyticsEvents.logEvent(context, AnalyticsEvents.PERIPH_ACTION_AJOUTER_DEMO)

        }

        imageVide.setOnTouchListener(LottieTouchListener())
        swipeRefresh = view.findViewById<SwipeRefreshLayout>(R.id.container_swipeRefresh)!!
        swipeRefresh.setColorSchemeColors(ContextCompat.getColor(context!!, R.color.rafraichir))
        swipeRefresh.setOnRefreshListener(this)
        recyclerView = view.findViewById<RecyclerView>(R.id.list_peripheriques)!!
        adapter = PeripheriquesAdapter(context!!)
        recyclerView.adapter = adapter
        // 88 dp is converted to pixels by AppUtils.dpToPx and handed to SpacingDecoration.
        val marginBottom = AppUtils.dpToPx(context, 88)
        recyclerView.addItemDecoration(SpacingDecoration(marginBottom))

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Holds the last state requested for fab by this listener, so collapse and extend are
            // not called again on every scroll event.
            private var isExtended = true

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // A downward scroll of more than 10 px in one event collapses the FAB. Smaller
                // steps (1 to 10 px) are ignored, so slight movements do not toggle it.
                if (dy > 0) {
                    if (isExtended && dy > 10) {
                        isExtended = false
                        fab.collapse()
                    }
                } else if (!isExtended && dy < 0 && !recyclerView.canScrollVertically(-1)) {
                    isExtended = true
                    fab.extend()
                } else if (isExtended && dy < -10  && (fab.etat == MyExtendedFab.State.EXTENDED || fab.etat == MyExtendedFab.State.EXTENDING)){
                    isExtended = false
                    fab.collapse()
                }
            }
        })

        // fab is assigned after the scroll listener is added. The listener only reads it inside
        // onScrolled.
        fab = view.findViewById(R.id.myFab)

        val normalAnimation = AnimationUtils.loadAnimation(context?.applicationContext, R.anim.fab_normal)
        normalAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {

            }

            // Restarts the same animation on the FAB when it ends, so once started it runs in a
            // loop.
            override fun onAnimationEnd(animation: Animation) {
                fab.startAnimation(animation)
            }

            override fun onAnimationRepeat(animation: Animation) {

            }
        })

        // The FAB and the optional videosButton both open the same type picker and log the same
        // event.
        fab.setOnClickListener( {
            onMenuAddClick()
            AnalyticsEvents.logEvent(context, AnalyticsEvents.PERIPH_ACTION_NOUVEAU)
        })

        videosButton?.setOnClickListener {
            onMenuAddClick()
            AnalyticsEvents.logEvent(context, AnalyticsEvents.PERIPH_ACTION_NOUVEAU)
        }


        AppUtils.logInfo(this@PeripheriquesFragment.javaClass.simpleName + "   onViewCreated   savedInstanceState null? " + (savedInstanceState == null) + "    id_periph_selectionne=" + idPeriphSelectionne)
        if (savedInstanceState != null) {
            AppUtils.logInfo(this@PeripheriquesFragment.javaClass.simpleName + "   savedInstanceState != null")
            // The saved -1 is turned back into null. actualiserFragmentDetails is not called on
            // this path, because the child FragmentManager restores the detail fragment by itself.
            idPeriphSelectionne = savedInstanceState.getInt("id_periph_selectionne").let{ if (it == -1) null else it }
        } else {
            // On a fresh start, the lowest key is selected by default, so the detail pane has
            // something to show on non-smartphone layouts.
            if (idPeriphSelectionne == null && PtzGlobalState.peripherals.size() > 0) {
                idPeriphSelectionne = PtzGlobalState.peripherals.keyAt(0)
            }
            actualiserFragmentDetails()
        }
        // Runs on both paths, because the empty panel, the FAB position and swipe enabling are not
        // part of the saved state.
        showHideFeatureImage()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // With the PREF_DEV_BOTTOMNAVIGATION preference on, the toolbar's navigation icon is
        // cleared each time visibility changes.
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PREF_DEV_BOTTOMNAVIGATION", false)) {
            val toolbar: Toolbar? = toolbar
            toolbar?.navigationIcon = null
        }
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        AppUtils.logInfoTagged("UI", this@PeripheriquesFragment.javaClass.simpleName + " onViewStateRestored")
        super.onViewStateRestored(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        val listener = activity as? ViewStateListener
        // Tells the host a boolean that is true only for a smartphone in landscape, as reported by
        // NotificationHelper.getOrientation.
        listener?.onVisibilityChanged(PtzGlobalState.deviceConfig == DeviceType.SMARTPHONE && NotificationHelper.getOrientation(context) == Orientation.PAYSAGE)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        AppUtils.logInfoTagged("UI", this@PeripheriquesFragment.javaClass.simpleName + " onSaveInstanceState")
        super.onSaveInstanceState(outState)
        // A Bundle cannot store a null Int, so -1 stands for "nothing selected". onViewCreated
        // turns it back into null.
        outState.putInt("id_periph_selectionne", idPeriphSelectionne ?: -1)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // The menu is cleared before inflating, so the entries are not added twice when the menu
        // is rebuilt.
        menu?.clear()
        inflater?.inflate(R.menu.menu_peripheriques, menu)
        // Group visibility is computed from the state at the time the menu is built. That is why
        // the receivers call invalidateOptionsMenu whenever the list or the account changes.
        menu?.setGroupVisible(R.id.menuHeaderSeparator, PtzGlobalState.currentDevice != null)
        menu?.setGroupVisible(R.id.menuHeaderSeparatorDebug, PtzGlobalState.peripherals.size() != 0)
        // This group is shown only while the list is empty. It is the opposite of the debug group.
        menu?.setGroupVisible(R.id.menuHeaderSeparatorAdd, PtzGlobalState.peripherals.size() == 0)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every branch below falls through to return true, so this fragment reports each item as
        // handled, including ids not listed here.
        val id = item?.itemId

        if (id == R.id.menu_peripheriques_mvc) {
            val activity: Activity? = activity
            if (activity is FragmentEventListener) {
                // Only reached when the activity implements FragmentEventListener, so the non-null
                // assertion after the cast holds.
                val host = activity as FragmentEventListener?
                host!!.onPagePaused()
            }
            AnalyticsEvents.logEvent(context, AnalyticsEvents.BAR_PERIPH_MVC)

        } else if (id == R.id.menu_peripheriques_sync) {
            // Calling onRefresh directly does not show the spinner, so isRefreshing is set first.
            // bindPeriph reads it to disable the rows during the sync.
            if (!swipeRefresh.isRefreshing) {
                swipeRefresh.isRefreshing = true
                onRefresh()
                AnalyticsEvents.logEvent(context, AnalyticsEvents.BAR_PERIPH_SYNCHRO_MVC)
            }

        } else if (id == R.id.menu_peripheriques_reset) {
            showResetAlertDialog()
            AnalyticsEvents.logEvent(context, AnalyticsEvents.BAR_PERIPH_TOUT_SUPPRIMER)
        }
        else if (id == R.id.menu_peripheriques_add_temp) {
            // Same flow as the demo button in onViewCreated, but there is no button to disable
            // while the task runs.
            DemoStockerUpdateTask(context, null, object : BaseCallback<Void>() {
                override fun onData(unused1: Void?) {
                    if (!this@PeripheriquesFragment.isAdded) {
                        return
                    }
                    AppUtils.sendBroadcast(context, "ACTION_RAFRAICHIR_LIST_PERIPH", null, null)
                    if (idPeriphSelectionne == null && PtzGlobalState.peripherals.size() > 0) {
                        idPeriphSelectionne = PtzGlobalState.peripherals.keyAt(0)
                        actualiserFragmentDetails()
                    }
                }

                override fun onError(msg: String) {
                    if (!this@PeripheriquesFragment.isAdded) {
                        return
                    }
                    val t = Toast.makeText(context, R.string.erreur, Toast.LENGTH_SHORT)
                    t.show()
                }

            })
            AnalyticsEvents.logEvent(context, AnalyticsEvents.BAR_PERIPH_AJOUTER_DEMO)


        }
        else if (id == R.id.menu_peripheriques_help) {
            val fragment = AideDialogFragment.newInstance(R.string.aide_peripheriques_titre, R.string.aide_peripheriques)
            fragment.show(requireFragmentManager(), AideDialogFragment.TAG)
            AnalyticsEvents.logEvent(context, AnalyticsEvents.BAR_PERIPH_AIDE)

        }else if (id == R.id.menu_peripheriques_faq) {
            NotificationHelper.openUrl(activity as Activity?, "https://www.manufacturer.example/faq.php")
            AnalyticsEvents.logEvent(context, AnalyticsEvents.AIDE_FAQ)
        }
        return true
    }

    private fun showResetAlertDialog() {
        val builder = AlertDialog.Builder(context!!)
        builder.setTitle(R.string.alerte_titre_avertissement)
        // A second line is added when an account device is set, since the deletion then also
        // reaches the account.
        var message = getString(R.string.msg_supprimer_tout)
        if (PtzGlobalState.currentDevice != null) {
            message += "\n" + getString(R.string.msg_supprimer_sur_compte)
        }
        builder.setMessage(message)
        builder.setPositiveButton(R.string.periph_oui, { dialog, which ->
            Thread (Runnable {
                PeripheralController.resetPeripherals(context)
                // With automatic sync on and an account device present, the reset is followed by a
                // server sync. Both of its outcomes refresh the UI in the same way.
                if (synchroMVC && PtzGlobalState.currentDevice != null) {
                    PeripheralController.syncPeripheralsWithServer(context, object : BaseCallback<Void>() {
                        override fun onData(unused: Void?) {
                            if (!this@PeripheriquesFragment.isAdded) {
                                return
                            }
                            // View updates are posted to the main looper, because this code may
                            // run on the reset thread.
                            Handler(Looper.getMainLooper()).post {
                                actualiserFragmentDetails()
                                showHideFeatureImage()
                            }
                        }

                        override fun onError(msg: String) {
                            if (!this@PeripheriquesFragment.isAdded) {
                                return
                            }
                            Handler(Looper.getMainLooper()).post {
                                actualiserFragmentDetails()
                                showHideFeatureImage()
                            }
                        }

                    })
                } else {
                    // Without a sync, the UI refresh is posted right after the reset, and only if
                    // the fragment is still attached.
                    if (this@PeripheriquesFragment.isAdded) {
                        Handler(Looper.getMainLooper()).post {
                            actualiserFragmentDetails()
                            showHideFeatureImage()
                        }
                    }
                }
            }).start()

            dialog.dismiss()
        })
        builder.setNegativeButton(R.string.periph_non) { dialog, _ -> dialog.dismiss() }
        val dialog = builder.create()
        dialog.show()
    }

    override fun onRefresh() {
        // Nothing happens without an account device, because the sync needs currentDevice.
        if (PtzGlobalState.currentDevice != null) {
            AnalyticsEvents.logEvent(context, AnalyticsEvents.PERIPH_ACTION_SYNCHRONISER)
            // Rebinding while refreshing is true makes bindPeriph disable each row's controls and
            // hide the connect icon until the sync ends.
            recyclerView.isEnabled = false
            recyclerView.adapter?.notifyDataSetChanged()
            fab.hide()
            PeripheralController.syncPeripheralsWithServer(context, object : BaseCallback<Void>() {
                override fun onData(unused: Void?) {
                    if (!this@PeripheriquesFragment.isAdded) {
                        return
                    }
                    // Success and failure restore the same state: rows rebound and enabled,
                    // spinner off, FAB shown, and swipe enabled again only if currentDevice is
                    // still set.
                    recyclerView.adapter?.notifyDataSetChanged()
                    swipeRefresh.isRefreshing = false
                    recyclerView.isEnabled = true
                    swipeRefresh.isEnabled = PtzGlobalState.currentDevice != null
                    fab.show()

                    Snackbar.make(recyclerView, R.string.periph_synchro_reussie, Snackbar.LENGTH_SHORT).show()
                }

                override fun onError(msg: String) {
                    if (!this@PeripheriquesFragment.isAdded) {
                        return
                    }
                    recyclerView.adapter?.notifyDataSetChanged()
                    swipeRefresh.isRefreshing = false
                    recyclerView.isEnabled = true
                    swipeRefresh.isEnabled = PtzGlobalState.currentDevice != null
                    fab.show()
                    Snackbar.make(recyclerView, R.string.periph_synchro_echec, Snackbar.LENGTH_SHORT).show()
                    // The raw error message is shown as a toast only when the PREF_DEV_DEBUG
                    // preference is on. Users otherwise see only the generic snackbar.
                    if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PREF_DEV_DEBUG", false)) {
                        val t = Toast.makeText(context, msg, Toast.LENGTH_SHORT)
                        t.show()
                    }
                }
            })
        }
    }

    override fun onDestroyView() {
        // Pairs with the registrations in onCreateView, so the receivers stop before the views
        // they touch are released.
        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(this@PeripheriquesFragment.ref)
        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(this@PeripheriquesFragment.modifReceiver)
        if(PtzGlobalState.deviceConfig !=  DeviceType.SMARTPHONE) {
            LocalBroadcastManager.getInstance(context!!).unregisterReceiver(this@PeripheriquesFragment.LocalBroadcastReceiverSelectDevice)
        }
        super.onDestroyView()
    }


    /**
     * Public so that other code can refresh the empty state, the FAB placement and swipe enabling
     * after a list change.
     */
    fun showHideFeatureImage() {
        swipeRefresh.isEnabled = (PtzGlobalState.currentDevice != null)
        // If the adapter is null, null == 0 is false, so the list is treated as non-empty and the
        // empty panel stays hidden.
        val visible = recyclerView.adapter?.itemCount == 0
        if (visible) {
            imageVide.visibility = View.VISIBLE
            panelVide.visibility = View.VISIBLE
            imageVide.playAnimation()
            // Non-smartphone layouts show videosButton as the add action on the empty screen.
            // Smartphones instead move the FAB to the bottom centre.
            if(PtzGlobalState.deviceConfig !=  DeviceType.SMARTPHONE) {
                videosButton?.visibility = View.VISIBLE
            }
            else {
                val params = fab.getLayoutParams() as CoordinatorLayout.LayoutParams
                params.gravity = (Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
                fab.setLayoutParams(params)
            }
        } else {
            imageVide.cancelAnimation()
            imageVide.visibility = View.INVISIBLE
            panelVide.visibility = View.INVISIBLE
            // Once rows exist, videosButton is removed from layout and the smartphone FAB goes
            // back to the bottom end corner.
            if(PtzGlobalState.deviceConfig !=  DeviceType.SMARTPHONE) {
                videosButton?.visibility = View.GONE
            }
            else {
                val params = fab.getLayoutParams() as CoordinatorLayout.LayoutParams
                params.gravity = (Gravity.BOTTOM or Gravity.END)
                fab.setLayoutParams(params)
            }
        }

    }

    /**
     * Does nothing on smartphones, where details open as a separate page through applySelectedId.
     */
    fun actualiserFragmentDetails() {
        if(PtzGlobalState.deviceConfig  != DeviceType.SMARTPHONE) {
            AppUtils.logInfo(this@PeripheriquesFragment.javaClass.simpleName + "    actualiserFragmentDetails")
            val showingDetails = idPeriphSelectionne != null
            if (showingDetails) {
                // A selected key that is no longer in peripherals, for example after a delete or
                // reset, is cleared rather than moved to another entry, and the detail pane is
                // emptied.
                if (!PtzGlobalState.peripherals.containsKey(idPeriphSelectionne!!)) {
                    idPeriphSelectionne = null
                    var newFragment = childFragmentManager.findFragmentById(R.id.container_detail_peripherique)
                    if (newFragment != null) {
                        AppUtils.logInfo(this@PeripheriquesFragment.javaClass.simpleName + "   fragment detail != null     id_periph_selectionne == null ")
                        childFragmentManager.beginTransaction().remove(newFragment).commit()
                    }
                } else {
                    // The cast assumes the detail container only ever holds
                    // EditerPeripheriqueFragment.
                    val newFragment = childFragmentManager.findFragmentById(R.id.container_detail_peripherique) as EditerPeripheriqueFragment?
                    if (newFragment == null) {
                        // The first selection creates the detail fragment. Later selections reuse
                        // it through selectPeripherique instead of replacing it.
                        FragmentSwitcher.showFragment(childFragmentManager, R.id.container_detail_peripherique,
                                EditerPeripheriqueFragment.newInstance(idPeriphSelectionne!!, null, null),
                                EditerPeripheriqueFragment.getTag(), false)
                    } else {
                        newFragment!!.selectPeripherique(idPeriphSelectionne!!)
                    }

                }
            } else {
                // With no selection, any detail fragment that is left over is removed, so the pane
                // never shows a stale peripheral.
                var newFragment = childFragmentManager.findFragmentById(R.id.container_detail_peripherique)
                if (newFragment != null) {
                    childFragmentManager.beginTransaction().remove(newFragment).commit()
                }
            }
        }
    }

    private fun onMenuAddClick() {
        // Opens the type picker. The chosen preset and brand string decide what the host shows
        // next.
        val listFrag = TypeReferenceDialogFragment.newInstance()
        listFrag.listener = object : TypeReferenceListFragment.OnTypeSelectedListener {
            override fun onTypeSelected(type: DevicePreset, typeMarque: String?) {
                // On smartphones the editor opens with a null id, meaning a new peripheral. Other
                // layouts open TabletNouveauPeripheriqueFragment instead.
                if(PtzGlobalState.deviceConfig  == DeviceType.SMARTPHONE) {

                    // The fragment's context is tested for FragmentEventListener. If it does not
                    // implement it, the selection is silently dropped.
                    val activity = context
                    if (activity is FragmentEventListener) {
                        val host = activity as FragmentEventListener?
                        val newFragment = EditerPeripheriqueFragment.newInstance(null, type, typeMarque)
                        host!!.onFragmentEvent(newFragment, EditerPeripheriqueFragment.getTag(), true)

                    }
                }else {

                    val activity = context
                    if (activity is FragmentEventListener) {
                        val host = activity as FragmentEventListener?
                        val newFragment = TabletNouveauPeripheriqueFragment.newInstance(type, typeMarque)
                        host!!.onFragmentEvent(newFragment, TabletNouveauPeripheriqueFragment.getFragmentTag(), true)

                    }
                }
            }

            override fun onDismissed() {
                onDialogDismissed()
            }
        }
        listFrag.show(requireFragmentManager(), TypeReferenceDialogFragment.tag)
    }

    /**
     * Row taps end here. Smartphones push a full-screen editor for the id, while other layouts
     * update the selection in place.
     */
    private fun applySelectedId(idPeriph: Int?) {
        if(PtzGlobalState.deviceConfig  == DeviceType.SMARTPHONE) {

            val activity = context
            if (activity is FragmentEventListener) {
                val host = activity as FragmentEventListener?
                val newFragment = EditerPeripheriqueFragment.newInstance(idPeriph, null, null)
                host!!.onFragmentEvent(newFragment, EditerPeripheriqueFragment.getTag(), true)

            }
        }else {
            idPeriphSelectionne = idPeriph
            if (adapter != null) {
                // The whole range is rebound, because both the old and the new selected rows must
                // change their highlight, and only the new id is known here.
                adapter!!.notifyItemRangeChanged(0, adapter!!.itemCount)
            }
            actualiserFragmentDetails()
        }
    }
    companion object {
        private var logTag = "PeripheriquesFragment"

        /**
         * Takes no parameters and attaches an empty argument Bundle.
         */
        fun newInstance(): PeripheriquesFragment {
            val fragment = PeripheriquesFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }

        fun getLogTag(): String {
            return logTag
        }
    }

    /**
     * Position maps to valueAt(position) and the count is size(), so rows follow the index order
     * of PtzGlobalState.peripherals. Any change there must be followed by a notify call.
     */
    internal inner class PeripheriquesAdapter(context: Context) : RecyclerView.Adapter<PeripheriqueItemViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PeripheriqueItemViewHolder {
            // Holders are created by createHolder below.
            return createHolder(parent, viewType)
        }

        override fun onBindViewHolder(holder: PeripheriqueItemViewHolder, position: Int) {
            bindPeriph(holder, position)
        }

        override fun getItemCount(): Int {
            // The count comes straight from the shared collection. Any change to it without a
            // notify call leaves the RecyclerView out of sync.
            return PtzGlobalState.peripherals.size()
        }

        fun createHolder(parent: ViewGroup, viewType: Int): PeripheriqueItemViewHolder {
            val inflater = this@PeripheriquesFragment.context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view: View
            // Smartphones and other layouts inflate different row layouts. bindPeriph accesses
            // actionsView with the safe-call operator throughout.
            if(PtzGlobalState.deviceConfig  == DeviceType.SMARTPHONE) {
                view = inflater.inflate(R.layout.item_peripherique, parent, false)
            }
            else {
                view = inflater.inflate(R.layout.item_peripherique_tablette, parent, false)

            }
            val holder = PeripheriqueItemViewHolder(view)

            return holder
        }

        fun bindPeriph(c: PeripheriqueItemViewHolder, position: Int) {
            // Looks up by index, not key, so position 0 is the entry with the smallest key.
            val pair = PtzGlobalState.peripherals.valueAt(position)
            if (pair != null) {
                val periph = pair!!
                c.nom.text = periph.config.name

                when (periph.connectionState) {
                    ConnectionState.DECONNECTE -> {
                        c.etat.setText(R.string.deconnecte)

                        // The icon is chosen by technology first: NVR or DVR get their own icon.
                        // Otherwise ONVIF and GENERIQUE types share one, and everything else gets
                        // the standard icon.
                        c.image.setImageResource(when ( periph.config.technology) {
                            DeviceType2.NVR, DeviceType2.DVR -> R.drawable.ic_modele_dvr_nvr
                            else ->  when( periph.config.peripheralType) {
                                Generation.ONVIF, Generation.GENERIQUE -> R.drawable.ic_modele_onvif
                                else -> R.drawable.ic_element_modele_standard
                            }
                        })
                        // Any animation left on a recycled view is cleared before the tint is
                        // applied, so the row shows the new state directly.
                        c.image.clearAnimation()
                        c.image.setImageTintList(ContextCompat.getColorStateList(this@PeripheriquesFragment.context!!, R.color.peripherique_deconnecte))
                        c.image.visibility = View.VISIBLE
                        c.loading.visibility = View.GONE
                        c.iconLecture.visibility = View.VISIBLE
                        c.iconLecture.setImageResource(R.drawable.ic_connecter)
                        c.supprimer.visibility = View.VISIBLE
                    }
                    // While connecting, the spinner replaces the icon and the delete and connect
                    // controls are hidden, so neither can be pressed mid-connection.
                    ConnectionState.CONNEXION_EN_COURS -> {
                        c.iconLecture.visibility = View.INVISIBLE
                        c.etat.setText(R.string.connexion_en_cours)
                        c.image.visibility = View.INVISIBLE
                        c.loading.visibility = View.VISIBLE
                        c.iconLecture.visibility = View.INVISIBLE
                        c.supprimer.visibility = View.INVISIBLE
                    }
                    ConnectionState.CONNECTE -> {
                        c.etat.setText(R.string.connecte)

                        // Same icon choice as in the disconnected case. Only the tint and the play
                        // icon differ.
                        c.image.setImageResource(when ( periph.config.technology) {
                            DeviceType2.NVR, DeviceType2.DVR -> R.drawable.ic_modele_dvr_nvr
                            else ->  when( periph.config.peripheralType) {
                                Generation.ONVIF, Generation.GENERIQUE -> R.drawable.ic_modele_onvif
                                else -> R.drawable.ic_element_modele_standard
                            }
                        })
                        c.image.clearAnimation()
                        c.image.setImageTintList(ContextCompat.getColorStateList(this@PeripheriquesFragment.context!!, R.color.peripherique_connecte))
                        c.image.visibility = View.VISIBLE
                        c.loading.visibility = View.GONE
                        c.iconLecture.visibility = View.VISIBLE
                        c.iconLecture.setImageResource(R.drawable.ic_lecture)
                        c.supprimer.visibility = View.VISIBLE
                    }
                }

                // This runs after the state switch, so during a sync it overrides the state-based
                // visibility of the connect icon and disables the row's controls.
                if (swipeRefresh.isRefreshing) {
                    c.iconLecture.visibility = View.INVISIBLE
                    c.container.isEnabled = false
                    c.modifier.isEnabled = false
                    c.supprimer.isEnabled = false
                } else {
                    c.container.isEnabled = true
                    c.modifier.isEnabled = true
                    c.supprimer.isEnabled = true
                }
                if(PtzGlobalState.deviceConfig != DeviceType.SMARTPHONE) {

                    // The theme's ripple is read for each bind, so each row gets its own drawable
                    // instance.
                    val ta = this@PeripheriquesFragment.context!!.obtainStyledAttributes(intArrayOf(android.R.attr.selectableItemBackground))
                    val selectableBackground = ta.getDrawable(0)
                    ta.recycle()
                    // The selection colour is layered under the ripple, so a selected row keeps
                    // its touch feedback.
                    val layers = arrayOfNulls<Drawable>(2)
                    layers[0] = ContextCompat.getDrawable(this@PeripheriquesFragment.context!!, R.color.peripherique_selectionne)
                    layers[1] = selectableBackground
                    val selectedBackground = LayerDrawable(layers)

                    val id = periph.config.dbId
                    // The highlight is matched on dbId, the same value used as the key in
                    // PtzGlobalState.peripherals.
                    if (idPeriphSelectionne != null && id == idPeriphSelectionne) {

                        c.actionsView?.visibility = View.VISIBLE
                        c.container.background = selectedBackground
                    } else {
                        c.actionsView?.visibility = View.INVISIBLE
                        c.container.background = selectableBackground
                    }
                }
            } else {
                // A null entry at this index shows an error label with no actions and a plain
                // background.
                c.etat.setText(R.string.erreur)
                c.iconLecture.visibility = View.INVISIBLE
                c.actionsView?.visibility = View.INVISIBLE
                val ta = this@PeripheriquesFragment.context!!.obtainStyledAttributes(intArrayOf(android.R.attr.selectableItemBackground))
                val selectableBackground = ta.getDrawable(0)
                ta.recycle()
                c.container.background = (selectableBackground)
            }


            // Non-smartphone layouts hide the edit button, since tapping the card already selects
            // the row for the detail pane.
            if(PtzGlobalState.deviceConfig !=  DeviceType.SMARTPHONE) {
                c.modifier.visibility = View.GONE
            }
            else {
                c.modifier.visibility = View.VISIBLE
            }


            // Listener sur l'icône
            c.image.setOnClickListener {
                AnalyticsEvents.logEvent(context, AnalyticsEvents.PERIPH_ACTION_CLIC_SUR_ICONE_GAUCHE)
            }

            // Listener sur la Card
            c.container.setOnClickListener {
                // Listeners capture the pair from this bind, and rebinding the holder replaces
                // them.
                if (pair != null) applySelectedId(pair.config.dbId)
                AnalyticsEvents.logEvent(context, AnalyticsEvents.PERIPH_ACTION_CARD_MODIFIER)
            }
            c.modifier.setOnClickListener {
                if (pair != null) applySelectedId(pair.config.dbId)
                AnalyticsEvents.logEvent(context, AnalyticsEvents.PERIPH_ACTION_BUT_MODIFIER)
            }
            c.supprimer.setOnClickListener {
                // The pair is passed along so the delete dialog can find its current index before
                // deletion.
                if (pair != null) showDeleteDeviceDialog(pair.config.dbId, pair)
                AnalyticsEvents.logEvent(context, AnalyticsEvents.PERIPH_ACTION_BUT_SUPPRIMER)
            }
            // Listener sur le bouton Connect
            c.iconLecture.setOnClickListener {
                run {
                    if (pair != null) {
                        when (pair.connectionState) {
                            ConnectionState.DECONNECTE -> {
                                // The row switches to its connecting look right away, without
                                // waiting for the state to change. On non-smartphone layouts a
                                // refresh broadcast then rebinds all rows.
                                PeripheralController.connectPeripheral(context, pair, null)
                                c.etat.setText(R.string.connexion_en_cours)
                                c.image.visibility = View.INVISIBLE
                                c.loading.visibility = View.VISIBLE
                                c.supprimer.visibility = View.INVISIBLE
                                c.iconLecture.visibility = View.INVISIBLE
                                AnalyticsEvents.logEvent(context, AnalyticsEvents.PERIPH_ACTION_SE_CONNECTER)

                                if(PtzGlobalState.deviceConfig !=  DeviceType.SMARTPHONE) {
                                    AppUtils.sendBroadcast(context!!, "ACTION_RAFRAICHIR_LIST_PERIPH", null, null)
                                }
                            }
                            ConnectionState.CONNECTE -> {
                                // A connected peripheral reloads its favourites. The host page is
                                // then opened on a later main-loop turn through Handler.post.
                                AppStarter.reloadConnectedFavorites(context, pair.config.dbId)
                                // The no-argument Handler binds to this thread's looper, which is
                                // the main thread inside a click listener.
                                Handler().post {
                                    val activity: Activity? = activity
                                    if (activity is FragmentEventListener) {
                                        val host = activity as FragmentEventListener?
                                        host!!.onPageOpened()
                                    }
                                }

                                AnalyticsEvents.logEvent(context, AnalyticsEvents.PERIPH_ACTION_LANCER_DIRECT)

                            }
                            ConnectionState.CONNEXION_EN_COURS -> {
                                // Ne rien faire : une connexion est déjà en cours
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Confirms and deletes one peripheral, then updates the list with ranged notifications instead
     * of a full rebind.
     */
    private fun showDeleteDeviceDialog( idPeriph: Int, pair: MediaSource) {
        AppUtils.logInfo("suppresion idPeriph $idPeriph    ")

        val builder = AlertDialog.Builder(context!!)
        builder.setTitle(R.string.alerte_titre_avertissement)
        var message = getString(R.string.msg_supprimer_peripherique)
        if (PtzGlobalState.currentDevice != null) {
            message += "\n" + getString(R.string.msg_supprimer_sur_compte)
        }
        builder.setMessage(message)
        builder.setPositiveButton(R.string.periph_oui) { dialog, whichButton ->
            val index = PtzGlobalState.peripherals.indexOfValue(pair)

            PeripheralController.deletePeripheral(context, idPeriph, null, object : BaseCallback<Void>() {
                override fun onData(unused: Void?) {
                    // With automatic sync and an account device, a toast announces the sync. The
                    // list is updated only after the sync reports back, whichever way it ends.
                    if (synchroMVC && PtzGlobalState.currentDevice != null) {
                        val t = Toast.makeText(context, R.string.synchronisation_en_cours, Toast.LENGTH_SHORT)
                        t.show()
                        PeripheralController.syncPeripheralsWithServer(context, object : BaseCallback<Void>() {
                            override fun onData(unuses: Void?) {
                                // The detail pane is updated first. If the deleted peripheral was
                                // selected, its key is no longer present, so the selection is
                                // cleared.
                                actualiserFragmentDetails()
                                adapter?.notifyItemRemoved(index)
                                // Deleting index 2 from 5 items notifies removal at 2, then
                                // rebinds from 2 to the end of the new count of 4.
                                adapter?.notifyItemRangeChanged(index, adapter!!.itemCount - index)
                                showHideFeatureImage()
                            }

                            override fun onError(msg: String) {
                                // A failed sync still updates the list the same way, since the
                                // local delete has already succeeded.
                                actualiserFragmentDetails()
                                adapter?.notifyItemRemoved(index)
                                adapter?.notifyItemRangeChanged(index, adapter!!.itemCount - index)
                                showHideFeatureImage()
                            }
                        })
                    } else {
                        // Without a sync, the list is updated as soon as the local delete reports
                        // success.
                        actualiserFragmentDetails()
                        adapter?.notifyItemRemoved(index)
                        adapter?.notifyItemRangeChanged(index, adapter!!.itemCount - index)
                        showHideFeatureImage()
                    }
                }

                override fun onError(msg: String) {
                    // If the delete fails, every row is rebound, so the list shows whatever the
                    // collection now holds.
                    adapter?.notifyDataSetChanged()
                }

            })
            dialog.dismiss()
        }
        builder.setNegativeButton(R.string.periph_non) { dialog, _ -> dialog.dismiss() }
        val dialog = builder.create()
        dialog.show()
    }
}
