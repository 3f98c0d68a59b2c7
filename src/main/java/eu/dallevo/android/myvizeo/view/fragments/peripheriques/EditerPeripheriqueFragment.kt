/*
 * Edits one video device record: it creates a new one when the id is -1, or otherwise modifies an
 * entry of PtzGlobalState.peripherals, and it can show a bottom sheet of advanced actions with
 * channel thumbnails. onViewCreated binds the views and registers two local broadcast receivers,
 * then takes one of three paths: restore saved state, seed the form from a preset, or load an
 * existing device through selectPeripherique. refreshUi is then the one place that sets every
 * control's enabled state and visibility, working from peripheriqueId, selectedPeripherique,
 * selectedType and isTestConnexionEnCour. A connection test starts in runConnectionTest and
 * finishes when a broadcast reaches onTestResult. Saving calls PeripheralController, then may sync
 * with the server, reconnect, and leave through quitPageIfCondition. URL pairs for generic devices
 * live as Couple_URLs views and are serialized into two strings joined by "_-_".
 */
package eu.dallevo.android.myvizeo.view.fragments.peripheriques

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.text.Editable
import android.text.TextWatcher
import android.util.SparseArray
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputLayout

import eu.dallevo.android.myvizeo.view.widget.Couple_URLs
import eu.dallevo.android.myvizeo.view.widget.MyExtendedFab

import java.io.File
import java.util.ArrayList
import java.util.Date

import androidx.appcompat.app.AlertDialog
import androidx.core.util.containsKey
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.squareup.picasso.Picasso

import unnamed.AideDialogFragment
import unnamed.AnalyticsEvents
import unnamed.AppStarter
import unnamed.AppUtils
import unnamed.BackInterceptable
import unnamed.BaseCallback
import unnamed.BaseToolbarFragment
import unnamed.ChannelOffsetBase
import unnamed.DeviceDefaults
import unnamed.DevicePreset
import unnamed.DeviceType
import unnamed.DeviceType2
import unnamed.Disposition
import unnamed.FileUtils
import unnamed.FragmentEventListener
import unnamed.G2018VideoDevice
import unnamed.Generation
import unnamed.MediaSource
import unnamed.NotificationHelper
import unnamed.Orientation
import unnamed.PeriheriqueViewHolder
import unnamed.PeripheralController
import unnamed.PeripheralFactory
import unnamed.PtzGlobalState
import unnamed.R
import unnamed.ResultCallback4
import unnamed.SiteConfig
import unnamed.TypeReferenceDialogFragment
import unnamed.TypeReferenceListFragment
import unnamed.ViewStateListener

/**
 * Implements BackInterceptable so that a back press first collapses an expanded bottom sheet and
 * only leaves the page when interceptBackPress returns false.
 */
class EditerPeripheriqueFragment : BaseToolbarFragment(), BackInterceptable {
    companion object {
        private var TAG: String = "EditerPeripheriqueFragment"
        fun getTag(): String = TAG

        /**
         * A null id is stored as -1, which means creation mode, and a null name is stored as "".
         * The type may be stored as null; onViewCreated then falls back to
         * DeviceDefaults.DEFAULT_MODEL.
         */
        fun newInstance(peripheriqueId: Int?, type: DevicePreset?, nom: String?): EditerPeripheriqueFragment {
            val fragment = EditerPeripheriqueFragment()
            val args = Bundle()
            args.putInt("id_periph_selected", peripheriqueId ?: -1)
            args.putString("nom", nom ?: "")
            args.putSerializable("type", type)
            fragment.arguments = args
            return fragment
        }
    }

    private lateinit var button_tester: Button
    private lateinit var test_loading: ProgressBar
    private lateinit var mPanelRefButton: View
    /**
     * The preset drives the port label, the model image, the switch between the generic URL layout
     * and the address layout, and whether a test is offered. It is saved with toString and
     * restored with DevicePreset.valueOf.
     */
    private var selectedType: DevicePreset? = null
    /**
     * Cached from PtzGlobalState.peripherals by id. It stays null in creation mode and after
     * selectPeripherique fails to find the id.
     */
    private var selectedPeripherique: MediaSource? = null
    /**
     * -1 selects creation mode everywhere (refreshUi, the FAB handler, restore).
     * selectPeripherique overwrites it and resets it to -1 when the device is absent from the map.
     */
    private var peripheriqueId: Int = -1
    /**
     * Set only by runConnectionTest and cleared in onTestResult or selectPeripherique. While true,
     * refreshUi disables editing, isTestAvailable returns false, and a second tap on the test
     * button is ignored.
     */
    private var isTestConnexionEnCour: Boolean = false
    /**
     * Holds the first-address outcome of the last accepted test and is carried across recreation
     * through onSaveInstanceState.
     */
    private var isTestReussie: Boolean = false
    /**
     * Read once in onCreate. When false the sheet starts hidden, its callbacks do nothing, and a
     * successful save leaves the page instead of staying on the device.
     */
    private var isGestionAvanceActive: Boolean = false
    /**
     * When true and a current device is logged in, both save paths run syncPeripheralsWithServer
     * before reconnecting; otherwise they reconnect directly.
     */
    private var isMvcSynchroAuto: Boolean = true
    private var sheetContent: ViewGroup? = null
    private var bottomSheetBehavior: BottomSheetBehavior<View>? = null
    private var bottomSheet: View? = null
    private lateinit var mTv_etat: TextView
    private lateinit var mTv_sn: TextView
    private lateinit var mTv_nbr_cam: TextView
    private lateinit var mTv_fw: TextView
    private lateinit var mTv_mac: TextView
    private lateinit var mTv_ref: TextView
    private lateinit var mText_identifiant: EditText
    private lateinit var mText_mdp: EditText
    private lateinit var labelNom: TextView
    private lateinit var mLabel_ip: TextView
    private lateinit var mLabel_ip2: TextView
    private lateinit var mLabel_port: TextView
    private lateinit var labelIdentifiant: TextView
    private lateinit var labelMdp: TextView
    private lateinit var mButtonAide_adresseIP: Button
    private lateinit var mButtonAide_port: Button
    private lateinit var mButtonAide_mdp: Button
    private lateinit var loading: ProgressBar
    private lateinit var inputNom: TextInputLayout
    private lateinit var mInputLayout_ip: TextInputLayout
    private lateinit var mInputLayout_ip2: TextInputLayout
    private lateinit var mInputLayout_port: TextInputLayout
    /**
     * Kept in the same order as the Couple_URLs views inserted above but_ajouter_url. That order
     * gives the visible titles 1..n and the segment order of the joined URL strings.
     */
    private lateinit var mesCouple_URLs: ArrayList<Couple_URLs>
    private lateinit var but_ajouter_url: Button
    private lateinit var mFab: MyExtendedFab
    private lateinit var mScrollView: NestedScrollView
    /**
     * Null until the first test. It is captured once so that every later shrink animation and
     * reset goes back to the button's natural width rather than a shrunken one.
     */
    private var testButtonWidth: Int? = null
    private lateinit var mText_reference: TextView
    private lateinit var mImg_etat: ImageView
    private lateinit var mImg_reference: ImageView
    private lateinit var mText_nom: EditText
    private lateinit var mText_ip: EditText
    private lateinit var mText_ip2: EditText
    private lateinit var mText_port: EditText

    /**
     * Any edit in the six text fields re-evaluates isTestAvailable. The test button therefore
     * disappears while the form equals the stored configuration and returns once something
     * differs.
     */
    private val fieldTextWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {}
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // button_tester is a lateinit field. Any setText on a watched field before
            // button_tester is bound would throw, so the binding order in onViewCreated matters.
            button_tester.visibility = if (isTestAvailable()) View.VISIBLE else View.GONE
        }
    }

    /**
     * Refresh broadcasts come both from this fragment's own save and connect callbacks and from
     * elsewhere; each one re-runs refreshUi.
     */
    private val refreshReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == "ACTION_RAFRAICHIR_LIST_PERIPH") {
                refreshUi()
            }
        }
    }

    /**
     * The broadcast echoes the inputs that were tested. onTestResult compares them with the
     * current fields so that a result for outdated input is not shown. A missing port extra reads
     * as -1.
     */
    private val testResultReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == "ACTION_FIN_TEST_CONNEXION") {
                val isOk = intent?.getBooleanExtra("isOK", false)!!
                val isOk2 = intent?.getBooleanExtra("isOK2", false)!!
                val nom = intent.getStringExtra("nom")!!
                val ip = intent.getStringExtra("ip")!!
                val ip2 = intent.getStringExtra("ip2")!!
                val port = intent.getIntExtra("port", -1)
                val id = intent.getStringExtra("identifiant")!!
                val mdp = intent.getStringExtra("mdp")!!
                onTestResult(nom, ip, ip2, port, id, mdp, isOk, isOk2)
            }
        }
    }

    /**
     * Pulls the mode and two preference flags before any view exists. Later preference changes
     * only take effect after the fragment is recreated.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // -1 means creation mode; any other value is a key into PtzGlobalState.peripherals.
        peripheriqueId = arguments?.getInt("id_periph_selected") ?: -1
        mesCouple_URLs = arrayListOf()
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        isGestionAvanceActive = prefs.getBoolean("PREF_DEV_PERIPH_GESTION_AVANCE", false)
        isMvcSynchroAuto = prefs.getBoolean("PREF_DEV_MVC_SYNCHRO_AUTO", true)
    }

    /**
     * Only smartphones get the base toolbar setup. On other configurations onViewCreated hides the
     * toolbar's parent instead.
     */
    override fun setupToolbar(isShowNavigationBack: Boolean) {
        if (PtzGlobalState.deviceConfig == DeviceType.SMARTPHONE) {
            super.setupToolbar(isShowNavigationBack)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.layout_editer_peripherique, container, false)
    }

    /**
     * On smartphones the host is told the page became visible; onDestroyView sends the matching
     * update when the view goes away.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (PtzGlobalState.deviceConfig == DeviceType.SMARTPHONE) {
            val activity = activity as? ViewStateListener
            activity?.onVisibilityChanged(true)
        }
    }

    override fun onNavigationClick() {
        getActivity()?.onBackPressed()
    }

    /**
     * Binds all views and listeners, sizes the bottom sheet, then fills the form from saved state,
     * from the creation arguments, or from the stored device.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both receivers live exactly as long as the view: they are registered here and
        // unregistered in onDestroyView. The two calls must stay paired.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(refreshReceiver, IntentFilter("ACTION_RAFRAICHIR_LIST_PERIPH"))
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(testResultReceiver, IntentFilter("ACTION_FIN_TEST_CONNEXION"))

        mScrollView = view.findViewById(R.id.editPeriphScrollView)!!
        labelNom = view.findViewById(R.id.fragment_editer_periph_label_nom)
        mLabel_ip = view.findViewById(R.id.fragment_editer_periph_label_ip1)
        mLabel_ip2 = view.findViewById(R.id.fragment_editer_periph_label_ip2)
        mLabel_port = view.findViewById(R.id.fragment_editer_periph_label_port)
        labelIdentifiant = view.findViewById(R.id.fragment_editer_periph_label_identifiant)
        labelMdp = view.findViewById(R.id.fragment_editer_periph_label_mdp)
        mButtonAide_adresseIP = view.findViewById(R.id.fragment_editer_periph_but_aide_adresseIP)
        // Each help button opens the same dialog type with its own title and text resources and
        // records a separate analytics event.
        mButtonAide_adresseIP.setOnClickListener {
            AideDialogFragment.newInstance(R.string.aide_adresse_ip_titre, R.string.aide_adresse_ip, "Kw4W1rCCNng")
                .show(requireFragmentManager(), AideDialogFragment.TAG)
            AnalyticsEvents.logEvent(requireContext(), AnalyticsEvents.EDIT_PERIPH_ACTION_AIDE_IP)
        }
        mButtonAide_port = view.findViewById(R.id.fragment_editer_periph_but_aide_port)
        mButtonAide_port.setOnClickListener {
            AideDialogFragment.newInstance(R.string.aide_port_titre, R.string.aide_port_2018, "Kw4W1rCCNng")
                .show(requireFragmentManager(), AideDialogFragment.TAG)
            AnalyticsEvents.logEvent(requireContext(), AnalyticsEvents.EDIT_PERIPH_ACTION_AIDE_PORT)
        }
        mButtonAide_mdp = view.findViewById(R.id.fragment_editer_periph_but_aide_mdp)
        mButtonAide_mdp.setOnClickListener {
            AideDialogFragment.newInstance(R.string.aide_mdp_titre, R.string.aide_mdp).show(requireFragmentManager(), AideDialogFragment.TAG)
            AnalyticsEvents.logEvent(requireContext(), AnalyticsEvents.EDIT_PERIPH_ACTION_AIDE_MDP)
        }
        mText_nom = view.findViewById(R.id.fragment_editer_periph_text_nom)
        mText_ip = view.findViewById(R.id.fragment_editer_periph_text_ip1)
        mText_ip2 = view.findViewById(R.id.fragment_editer_periph_text_ip2)
        mText_port = view.findViewById(R.id.fragment_editer_periph_text_port)
        mText_identifiant = view.findViewById(R.id.fragment_editer_periph_text_identifiant)
        mText_mdp = view.findViewById(R.id.fragment_editer_periph_text_mdp)

        mText_reference = view.findViewById(R.id.fragment_editer_periph_text_nom_reference)
        mImg_reference = view.findViewById(R.id.fragment_editer_periph_image_reference)

        // The watcher is attached before any programmatic setText below, so filling the form also
        // updates the test button; button_tester is bound further down but before the first
        // setText.
        mText_nom.addTextChangedListener(fieldTextWatcher)
        mText_ip.addTextChangedListener(fieldTextWatcher)
        mText_ip2.addTextChangedListener(fieldTextWatcher)
        mText_port.addTextChangedListener(fieldTextWatcher)
        mText_identifiant.addTextChangedListener(fieldTextWatcher)
        mText_mdp.addTextChangedListener(fieldTextWatcher)

        inputNom = view.findViewById(R.id.fragment_editer_periph_inputLayout_nom)
        mInputLayout_ip = view.findViewById(R.id.fragment_editer_periph_inputLayout_ip1)
        mInputLayout_ip2 = view.findViewById(R.id.fragment_editer_periph_inputLayout_ip2)
        mInputLayout_port = view.findViewById(R.id.fragment_editer_periph_inputLayout_port)
        but_ajouter_url = view.findViewById(R.id.fragment_editer_periph_but_ajouter_urls)
        // Adds an empty pair, then posts the scroll so it runs after the new row has been laid out
        // and the bottom includes it.
        but_ajouter_url.setOnClickListener {
            addUrlCouple(null, null)
            // Relies on the button's grandparent being the scroll view. Any other hierarchy makes
            // the cast null and skips the scroll.
            val scrollView = (but_ajouter_url.parent.parent) as? NestedScrollView
            // simulation scroll sur le bas
            scrollView?.post { scrollView.fullScroll(View.FOCUS_DOWN) }
        }
        mFab = view.findViewById(R.id.myFab)

        test_loading = view.findViewById(R.id.fragment_editer_periph_test_loading)
        button_tester = view.findViewById(R.id.fragment_editer_periph_but_test)
        // The test runs against whatever the fields hold at tap time; the result comes back later
        // as a broadcast.
        button_tester.setOnClickListener { runConnectionTest() }
        mPanelRefButton = view.findViewById(R.id.fragment_editer_periph_panel_reference)
        // Picking a new preset goes through setSelectedType and then refreshUi, so the layout
        // switches between generic and address modes right away.
        mPanelRefButton.setOnClickListener { showTypePicker() }

        mTv_etat = view.findViewById(R.id.fragment_editer_periph_text_etat)
        mTv_sn = view.findViewById(R.id.fragment_editer_periph_text_sn)
        mTv_nbr_cam = view.findViewById(R.id.fragment_editer_periph_text_nbr_camera)
        mTv_fw = view.findViewById(R.id.fragment_editer_periph_text_fw)
        mTv_mac = view.findViewById(R.id.fragment_editer_periph_text_mac)
        mTv_ref = view.findViewById(R.id.fragment_editer_periph_text_ref)

        mImg_etat = view.findViewById(R.id.fragment_editer_periph_icone_etat)
        loading = view.findViewById(R.id.fragment_editer_periph_icone_loading)

        bottomSheet = view.findViewById(R.id.bottom_sheet)
        // The sheet's first child is taken as its content container, so the layout must keep the
        // content group at index 0.
        sheetContent = (bottomSheet as ViewGroup).getChildAt(0) as ViewGroup

        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet as View)
        // Only reacts in advanced mode. Expanding the sheet hides the three action FABs and
        // shrinks the main FAB. Every other state, including hidden, shows them again.
        bottomSheetBehavior?.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                if (isGestionAvanceActive) {
                    when (newState) {
                        BottomSheetBehavior.STATE_DRAGGING, BottomSheetBehavior.STATE_SETTLING,
                        BottomSheetBehavior.STATE_COLLAPSED, BottomSheetBehavior.STATE_HIDDEN -> {
                            getView()?.findViewById<FloatingActionButton>(R.id.fab_redemarrer)?.show()
                            getView()?.findViewById<FloatingActionButton>(R.id.fab_deconnecter)?.show()
                            getView()?.findViewById<FloatingActionButton>(R.id.fab_lire)?.show()
                        }
                        BottomSheetBehavior.STATE_EXPANDED -> {
                            mFab.collapse()
                            getView()?.findViewById<FloatingActionButton>(R.id.fab_redemarrer)?.hide()
                            getView()?.findViewById<FloatingActionButton>(R.id.fab_deconnecter)?.hide()
                            getView()?.findViewById<FloatingActionButton>(R.id.fab_lire)?.hide()
                            // Mise a jour des images lorsque la gestion_avancee est affiche
                            if (selectedPeripherique != null) {
                                if (requireView().findViewById<RecyclerView>(R.id.fragment_editer_periph_recyclerview_image).adapter == null)
                                    requireView().findViewById<RecyclerView>(R.id.fragment_editer_periph_recyclerview_image).adapter = PeripheriqueImageAdapter()
                                else
                                    requireView().findViewById<RecyclerView>(R.id.fragment_editer_periph_recyclerview_image).adapter?.notifyDataSetChanged()
                            }
                        }
                    }
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
            }
        })


        // hauteur du bottom sheet
        var actionBarHeight = 0
        val tv = TypedValue()
        val theme = requireContext().theme
        if (theme.resolveAttribute(
                android.R.attr.actionBarSize,
                tv,
                true
            )
        ) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(
                tv.data, getResources().displayMetrics
            )
        }
        var notchVisible = false
        // Cutout insets exist only from API 28. On older systems notchVisible stays false, so
        // portrait always subtracts the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val cutout = activity?.window?.decorView?.rootWindowInsets?.displayCutout
            // Elvis binds tighter than the comparison, so a missing cutout reads as inset 0 and
            // gives false.
            notchVisible = cutout?.safeInsetTop?:0 > 0
        }
        AppUtils.logInfo("encoche  ? " + notchVisible)
        if (NotificationHelper.getOrientation(requireContext()) == Orientation.PORTRAIT && !notchVisible) {
            actionBarHeight += AppUtils.getStatusBarHeight(getResources())
        }
        // The cast requires the sheet to be a direct child of a CoordinatorLayout; in any other
        // parent it throws.
        var params = bottomSheet?.layoutParams as CoordinatorLayout.LayoutParams
        params.height = AppUtils.getScreenSize(activity as Activity).y - actionBarHeight
        bottomSheet?.layoutParams = params

        // Advanced mode starts with the sheet peeking. Otherwise it stays hidden for the
        // fragment's lifetime, because every later state change is guarded by
        // isGestionAvanceActive.
        if (isGestionAvanceActive) {
            bottomSheetBehavior?.setState(BottomSheetBehavior.STATE_COLLAPSED)
        } else {
            bottomSheetBehavior?.setState(BottomSheetBehavior.STATE_HIDDEN)
        }

        if (isGestionAvanceActive) {
            // Identifier focus clavier pour masquer le bottomSheet
            view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    val rect = Rect()
                    view.getWindowVisibleDisplayFrame(rect)
                    val screenHeight: Int = view.rootView.height
                    val keypadHeight = screenHeight - rect.bottom
                    if (keypadHeight > screenHeight * 0.15) { // si le clavier occupe 15% de l'espace
                        bottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
                    }
                }
            })
            // Disconnect releases the device's connection and refreshes. refreshUi then disables
            // the action FABs and clears the thumbnails because the state is no longer connected.
            requireView().findViewById<FloatingActionButton>(R.id.fab_deconnecter)
                .setOnClickListener {
                    if (selectedPeripherique != null) {
                        selectedPeripherique?.release()
                        refreshUi()
                    }
                }
            requireView().findViewById<FloatingActionButton>(R.id.fab_redemarrer)
                .setOnClickListener {
                    // Restart asks for confirmation first. The callback shows a first status text,
                    // then replaces it after 10000 ms. Both updates check isAdded because the
                    // fragment may be gone by then.
                    AlertDialog.Builder(requireContext())
                        .setMessage(R.string.ce_peripherique_va_rebouter)
                        .setPositiveButton(R.string.bouton_oui)
                        { _: DialogInterface?, _: Int ->
                            if (selectedPeripherique == null) return@setPositiveButton
                            selectedPeripherique?.reportUnavailable(requireContext(), object : BaseCallback<Void?>() {
                                override fun onData(v: Void?) {
                                    if (isAdded) {
                                        mTv_etat.text = "Redémarrage en cours..."
                                        mTv_etat.postDelayed({ if (isAdded) mTv_etat.text = "Merci de vous reconnecter" }, 10000)
                                    }
                                }

                                override fun onError(message: String?) {
                                    if (isAdded) Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
                                }
                            })
                            // Runs right after the request starts, not when the callback answers,
                            // so the UI reflects the state at request time.
                            refreshUi()
                        }
                        .setNegativeButton(R.string.bouton_annuler) { dialog: DialogInterface, _: Int -> dialog.dismiss() }
                        .create().show()
                }

            // Play only acts on a connected device. It reloads that device's favorites, optionally
            // empties the whole back stack when bottom navigation is on, and then tells the host a
            // page opened.
            requireView().findViewById<FloatingActionButton>(R.id.fab_lire)
                .setOnClickListener {
                    if (selectedPeripherique == null) return@setOnClickListener
                    if (selectedPeripherique!!.connectionState == MediaSource.ConnectionState.CONNECTE) {
                        AppStarter.reloadConnectedFavorites(requireContext(), selectedPeripherique!!.config.dbId)

                        if (PreferenceManager.getDefaultSharedPreferences(requireContext()).getBoolean("PREF_DEV_BOTTOMNAVIGATION", false)) {
                            fragmentManager?.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                        }

                        // Posted so that the host is notified after the back stack pop has been
                        // queued and this click handler has returned.
                        Handler().post { ((activity as? FragmentEventListener)?.onPageOpened()) }

                    }
                }
        }
        // In advanced mode, leaving the top or scrolling down by more than 20 px hides the sheet,
        // and returning to the top or scrolling up by more than 20 px peeks it again. Example:
        // scrollY 100 to 130 gives +30 and hides it; 130 to 105 gives -25 and collapses it. The
        // first two branches come first, so a jump from 0 is handled as "left the top".
        mScrollView.setOnScrollChangeListener { scrollView: NestedScrollView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int ->
            if (isGestionAvanceActive) {
                if (scrollY > 0 && oldScrollY == 0) {
                    bottomSheetBehavior?.setState(BottomSheetBehavior.STATE_HIDDEN)
                    mFab.collapse()
                } else if (scrollY == 0 && oldScrollY > 0) {
                    bottomSheetBehavior?.setState(BottomSheetBehavior.STATE_COLLAPSED)
                    mFab.extend()
                } else if ((scrollY - oldScrollY) > 20) { // Monter
                    bottomSheetBehavior?.setState(BottomSheetBehavior.STATE_HIDDEN)
                    mFab.collapse()
                } else if ((scrollY - oldScrollY) < -20) { // Descendre
                    bottomSheetBehavior?.setState(BottomSheetBehavior.STATE_COLLAPSED)
                }
            } else {
                // Without advanced mode only the FAB label reacts, and only on the transitions
                // away from and back to the very top.
                if (scrollY > 0 && oldScrollY == 0) {
                    mFab.collapse()
                } else if (scrollY == 0 && oldScrollY > 0) {
                    mFab.extend()
                }
            }
        }
        AppUtils.logInfo(javaClass.simpleName + "  onViewCreated  savedInstanceState null? " + (savedInstanceState == null) + " ")
        // Restore path. The type string must name a DevicePreset constant, and the FAB handler is
        // chosen again from the id because listeners are not saved.
        if (savedInstanceState != null) {
            setSelectedType(DevicePreset.valueOf(savedInstanceState.getString("type_reference")!!))
            isTestConnexionEnCour = savedInstanceState.getBoolean("isTestConnexionEnCour")
            isTestReussie = savedInstanceState.getBoolean("isTestReussie")
            if (peripheriqueId == -1) {
                mFab.setOnClickListener { createPeripherique() }
            } else {
                selectedPeripherique = PtzGlobalState.peripherals[peripheriqueId]
                mFab.setOnClickListener { updateSelectedPeripherique() }
            }
            // A test that was running still shows the spinner instead of the button, matching the
            // end state of the shrink animation.
            if (isTestConnexionEnCour) {
                test_loading.visibility = View.VISIBLE
                button_tester.visibility = View.GONE
            }
            // Deferred to a later message loop pass. loadUrlPairs rebuilds rows through
            // addUrlCouple, which needs the view attached. An empty saved list still produces one
            // empty pair, because splitting "" gives one element.
            Handler().post {
                loadUrlPairs(savedInstanceState.getString("url1"), savedInstanceState.getString("url2"))
                refreshUi()
            }
        } else {
            // No saved state. The arguments bundle decides between a new device and editing an
            // existing one.
            val type = arguments?.getSerializable("type") as DevicePreset?
            if (peripheriqueId == -1) {
                // Nouveau peripherique
                setSelectedType(type?:DeviceDefaults.DEFAULT_MODEL)
                mTv_etat.setText(R.string.editperipherique_etat_deconnecte)
                mImg_etat.setImageResource(R.drawable.ic_element_statut_inaccessible)
                mText_nom.setText(arguments?.getString("nom", ""), TextView.BufferType.EDITABLE)
                AppUtils.logInfo("type_Peripherique = " + type?.generation)
                // A null type also fails the GENERIQUE check. The form is then seeded with the
                // host, port, login and password of the default model chosen just above.
                if (type?.generation != Generation.GENERIQUE) {
                    mText_ip2.setText(selectedType!!.host, TextView.BufferType.EDITABLE)
                    mText_port.setText(selectedType!!.port.toString(), TextView.BufferType.EDITABLE)
                    mText_identifiant.setText(selectedType!!.username, TextView.BufferType.EDITABLE)
                    mText_mdp.setText(selectedType!!.password, TextView.BufferType.EDITABLE)
                } else {
                    mText_port.setText(0.toString(), TextView.BufferType.EDITABLE)
                    addUrlCouple(null, null)
                }
                // In creation mode the FAB creates; selectPeripherique later swaps it to update.
                mFab.setOnClickListener { createPeripherique() }
                refreshUi()
            } else {
                // Edition d'un  peripherique existant
                selectPeripherique(peripheriqueId)
            }
        }

        // ajustement de la toolbar
        if (PtzGlobalState.deviceConfig != DeviceType.SMARTPHONE) {
            val toolbar = getView()?.findViewById<Toolbar>(R.id.myToolbar)
            (toolbar?.parent as? View)?.visibility = View.GONE
        }
    }

    /**
     * Shows a one-time warning about the port change. Both buttons clear the preference, so the
     * dialog appears at most once per time the flag is set.
     */
    override fun onStart() {
        super.onStart()
        val prefs = PreferenceManager.getDefaultSharedPreferences(context?.applicationContext)
        if (prefs.getBoolean("PREF_PREVENIR_CHANGE_PORT_2018", false)) {
            AlertDialog.Builder(requireContext())
                .setMessage(R.string.editperipherique_changement_port_message)
                .setTitle(R.string.editperipherique_changement_port_titre)
                .setIcon(R.drawable.ic_action_notification_warning)
                .setCancelable(false)
                .setPositiveButton(R.string.bouton_oui)
                { dialog: DialogInterface, which: Int ->
                    val editor = prefs.edit()
                    editor.putBoolean("PREF_PREVENIR_CHANGE_PORT_2018", false)
                    editor.apply()
                    dialog.dismiss()
                    // Accepting leaves this page and resyncs every device; cancelling only records
                    // the choice.
                    fragmentManager?.popBackStack()
                    PeripheralController.syncAllDevices(context?.applicationContext)
                    AnalyticsEvents.logEvent(requireContext(), AnalyticsEvents.CHANGER_PORT_AUTO_OUI)
                }
                .setNegativeButton(R.string.bouton_annuler)
                { dialog: DialogInterface, which: Int ->
                    val editor = prefs.edit()
                    editor.putBoolean("PREF_PREVENIR_CHANGE_PORT_2018", false)
                    editor.apply()
                    dialog.dismiss()
                    AnalyticsEvents.logEvent(requireContext(), AnalyticsEvents.CHANGER_PORT_AUTO_NON)
                }
                .create().show()
        }
    }

    /**
     * Returns true when the press was consumed by collapsing an expanded sheet. Any other sheet
     * state lets the host handle back normally.
     */
    override fun interceptBackPress(): Boolean {
        if (bottomSheetBehavior != null && bottomSheetBehavior?.state == BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheetBehavior?.state = BottomSheetBehavior.STATE_COLLAPSED
            AppUtils.logInfoTagged("sync", "interceptBackPress  go to => STATE_COLLAPSED")
            return true
        }
        return false
    }

    /**
     * Recomputes aEditerPeripherique and applies it to every input and action. It also sets status
     * texts and icons, thumbnail availability, the generic or address layout, and pair titles. It
     * is safe to call repeatedly and returns early when detached.
     */
    fun refreshUi() {
        if (!isAdded) return
        val aEditerPeripherique: Boolean
        if (peripheriqueId == -1) { // nouveau périphérique
            // In creation mode there is no connection state, so only a running test blocks
            // editing.
            aEditerPeripherique = !isTestConnexionEnCour
        } else {
            // Re-fetches from the global map when the cache is empty. If the id is no longer
            // there, it shows a toast and navigates back.
            if (selectedPeripherique == null) selectedPeripherique = PtzGlobalState.peripherals[peripheriqueId]
            if (selectedPeripherique == null) {
                Toast.makeText(requireContext(), R.string.device_incorrect, Toast.LENGTH_SHORT)
                    .show()
                // Posted so that the back navigation runs after this call returns instead of
                // inside it.
                Handler().post { activity?.onBackPressed() }
                return
            }
            val selectedPeripherique = selectedPeripherique!!
            mTv_etat.setText(selectedPeripherique.connectionState.labelRes)
            if (selectedPeripherique.connectionState == MediaSource.ConnectionState.CONNECTE) {
                // The displayed count is "named/total". Example: portNumber 0 and channelCount 8,
                // with 9 channel names on a zero-channel ChannelOffsetBase, shows "8/8".
                // G2018VideoDevice subtracts one only for the S2 player type, and other types show
                // just the total.
                val nbrAvecMuet = selectedPeripherique.portNumber + selectedPeripherique.channelCount
                if (selectedPeripherique is ChannelOffsetBase) {
                    var nbrSansMuet = selectedPeripherique.channelNames.size()
                    if (selectedPeripherique.isZeroChannel()) nbrSansMuet-- // DVR/NVR
                    mTv_nbr_cam.text = "$nbrSansMuet/$nbrAvecMuet"
                } else if (selectedPeripherique is G2018VideoDevice) {
                    val nbrSansMuet = selectedPeripherique.channelNames.size() - (if (G2018VideoDevice.playerType === G2018VideoDevice.PlayerType.S2) 1 else 0)
                    mTv_nbr_cam.text = "$nbrSansMuet/$nbrAvecMuet"
                } else {
                    mTv_nbr_cam.text = nbrAvecMuet.toString()
                }
                mTv_sn.text = selectedPeripherique.getModelName(requireContext())
                mTv_fw.text = selectedPeripherique.getSerialNumber(requireContext())
                mTv_mac.text = selectedPeripherique.getFirmwareVersion(requireContext())
                mTv_ref.text = selectedPeripherique.getMacAddress(requireContext())
            } else {
                mTv_nbr_cam.text = null
                mTv_sn.text = null
                mTv_fw.text = null
                mTv_mac.text = null
                mTv_ref.text = null
            }
            // CONNECTE shows the reachable icon, CONNEXION_EN_COURS swaps the icon for a spinner,
            // DECONNECTE shows the unreachable icon, and any other state leaves both untouched.
            when (selectedPeripherique.connectionState) {
                MediaSource.ConnectionState.CONNECTE -> {
                    mImg_etat.setImageResource(R.drawable.ic_element_statut_accessible)
                    mImg_etat.visibility = View.VISIBLE
                    loading.visibility = View.GONE
                }
                MediaSource.ConnectionState.CONNEXION_EN_COURS -> {
                    mImg_etat.visibility = View.GONE
                    loading.visibility = View.VISIBLE
                }
                MediaSource.ConnectionState.DECONNECTE -> {
                    mImg_etat.setImageResource(R.drawable.ic_element_statut_inaccessible)
                    mImg_etat.visibility = View.VISIBLE
                    loading.visibility = View.GONE
                    // A disconnected device in advanced mode brings a hidden sheet back to peeking
                    // so its actions can be reached again.
                    if (isGestionAvanceActive) {
                        if (bottomSheetBehavior != null && bottomSheetBehavior?.state == BottomSheetBehavior.STATE_HIDDEN) {
                            bottomSheetBehavior?.state = BottomSheetBehavior.STATE_COLLAPSED
                        }
                    }
                }
                else -> {
                }
            }
            // Editing is blocked while the device is connecting or a test runs.
            aEditerPeripherique =
                selectedPeripherique.connectionState != MediaSource.ConnectionState.CONNEXION_EN_COURS && !isTestConnexionEnCour
        }
        mButtonAide_adresseIP.setEnabled(aEditerPeripherique)
        mButtonAide_port.setEnabled(aEditerPeripherique)
        mButtonAide_mdp.setEnabled(aEditerPeripherique)
        mText_nom.setEnabled(aEditerPeripherique)
        mText_ip.setEnabled(aEditerPeripherique)
        mText_ip2.setEnabled(aEditerPeripherique)
        mText_port.setEnabled(aEditerPeripherique)
        mText_identifiant.setEnabled(aEditerPeripherique)
        mText_mdp.setEnabled(aEditerPeripherique)
        for (couple in mesCouple_URLs) couple.setEnabled(aEditerPeripherique)
        mFab.setEnabled(aEditerPeripherique)
        // Ne pas activer les fab_redemarrer et fab_deconnecter si pas connecte
        if (selectedPeripherique != null && selectedPeripherique!!.connectionState != MediaSource.ConnectionState.CONNECTE) {
            view?.findViewById<FloatingActionButton>(R.id.fab_redemarrer)?.isEnabled = false
            view?.findViewById<FloatingActionButton>(R.id.fab_deconnecter)?.isEnabled = false
            view?.findViewById<FloatingActionButton>(R.id.fab_lire)?.isEnabled = false
            view?.findViewById<RecyclerView>(R.id.fragment_editer_periph_recyclerview_image)?.adapter = null
            view?.findViewById<RecyclerView>(R.id.fragment_editer_periph_recyclerview_image)?.removeAllViews()
        } else {
            view?.findViewById<FloatingActionButton>(R.id.fab_redemarrer)?.isEnabled = aEditerPeripherique
            view?.findViewById<FloatingActionButton>(R.id.fab_deconnecter)?.isEnabled = aEditerPeripherique
            view?.findViewById<FloatingActionButton>(R.id.fab_lire)?.isEnabled = aEditerPeripherique
        }
        button_tester.isEnabled = aEditerPeripherique
        mPanelRefButton.isEnabled = aEditerPeripherique

        // Si les boutons deviennent reactives et que les images on ete effacees alors mise a jours
        if (aEditerPeripherique && bottomSheetBehavior?.state == BottomSheetBehavior.STATE_EXPANDED && selectedPeripherique != null) {
            if (view?.findViewById<RecyclerView>(R.id.fragment_editer_periph_recyclerview_image)?.adapter == null) {
                (view?.findViewById<RecyclerView>(R.id.fragment_editer_periph_recyclerview_image)
                    ?.layoutManager as? GridLayoutManager)?.spanCount = 2
                view?.findViewById<RecyclerView>(R.id.fragment_editer_periph_recyclerview_image)?.adapter = PeripheriqueImageAdapter()
            }
        }

        // Afficher les parametres "manuels" si le peripherique est de type STANDARD non ONVIF
        if (selectedType?.generation == Generation.GENERIQUE) {
            but_ajouter_url.visibility = View.VISIBLE
            for (couple in mesCouple_URLs) couple.visibility = View.VISIBLE
            // masquer tout le reste
            mInputLayout_ip.visibility = View.GONE
            mInputLayout_ip2.visibility = View.GONE
            mInputLayout_port.visibility = View.GONE
            mLabel_ip.visibility = View.GONE
            mLabel_ip2.visibility = View.GONE
            mLabel_port.visibility = View.GONE
            button_tester.visibility = View.GONE
            mButtonAide_adresseIP.visibility = View.GONE
            // INVISIBLE rather than GONE keeps the port help button's space, so the row layout
            // does not shift.
            mButtonAide_port.visibility = View.INVISIBLE
            mButtonAide_mdp.visibility = View.VISIBLE
        } else {
            but_ajouter_url.visibility = View.GONE
            for (couple in mesCouple_URLs) couple.visibility = View.GONE
            // montrer tout le reste
            mInputLayout_ip.visibility = View.VISIBLE
            mInputLayout_ip2.visibility = View.VISIBLE
            mInputLayout_port.visibility = View.VISIBLE
            mLabel_ip.visibility = View.VISIBLE
            mLabel_ip2.visibility = View.VISIBLE
            mLabel_port.visibility = View.VISIBLE
            // The address layout shows the test button only when isTestAvailable agrees, the same
            // rule the text watcher applies.
            button_tester.visibility = if (isTestAvailable()) View.VISIBLE else View.GONE
            mButtonAide_adresseIP.visibility = View.VISIBLE
            mButtonAide_port.visibility = View.VISIBLE
            mButtonAide_mdp.visibility = View.VISIBLE
        }
        // Titles follow list order starting at 1, so removing or reordering rows renumbers them on
        // the next refresh.
        var i = 1
        for (couple in mesCouple_URLs) couple.setTitre(i++.toString() + "")
    }

    /**
     * Only non-view state is saved here. The URL pairs are flattened with the same join used for
     * saving and are rebuilt by loadUrlPairs.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("type_reference", selectedType.toString())
        outState.putBoolean("isTestConnexionEnCour", isTestConnexionEnCour)
        outState.putBoolean("isTestReussie", isTestReussie)
        outState.putString("url1", getUrl1Joined())
        outState.putString("url2", getUrl2Joined())
    }

    /**
     * Unregisters before the view is torn down so that neither receiver calls refreshUi or
     * onTestResult on released views.
     */
    override fun onDestroyView() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(refreshReceiver)
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(testResultReceiver)

        if (PtzGlobalState.deviceConfig == DeviceType.SMARTPHONE) {
            val activity = activity as? ViewStateListener
            // The outer check already requires a smartphone, so this passes true only when the
            // orientation is PAYSAGE.
            activity?.onVisibilityChanged(PtzGlobalState.deviceConfig == DeviceType.SMARTPHONE && NotificationHelper.getOrientation(requireContext()) == Orientation.PAYSAGE)
        }
        super.onDestroyView()
        AppUtils.hideKeyboard(getActivity())
    }

    /**
     * The picker reports through a listener. Choosing a preset updates the type and refreshes;
     * dismissing changes nothing.
     */
    private fun showTypePicker() {
        val dialog = TypeReferenceDialogFragment.newInstance()
        dialog.listener = object : TypeReferenceListFragment.OnTypeSelectedListener {
            override fun onTypeSelected(type: DevicePreset, name: String?) {
                setSelectedType(type)
                refreshUi()
            }

            override fun onDismissed() {}
        }
        dialog.show(requireFragmentManager(), null)
    }

    /**
     * selected must not be null: the deviceType access below throws on null.
     */
    private fun setSelectedType(selected: DevicePreset?) {
        selectedType = selected
        mText_reference.setText(selectedType?.label, TextView.BufferType.EDITABLE)

        //Changer image et port par defaut
        val img: Int
        // NVR and DVR always get their own image. Otherwise ONVIF and GENERIQUE share one image
        // and everything else gets the standard one.
        when(selected!!.deviceType) {
            DeviceType2.NVR, DeviceType2.DVR -> {
                img = R.drawable.ic_modele_dvr_nvr
            }
            else -> when(selected.generation) {
                Generation.ONVIF, Generation.GENERIQUE -> {
                    img = R.drawable.ic_modele_onvif
                }
                else -> {
                    img = R.drawable.ic_element_modele_standard
                }
            }
        }

        mImg_reference.setImageResource(img)

        // The label reflects the preset's default port: one group of presets shows 80, HD5xx_HD7xx
        // shows 8000, and every other preset shows 554.
        when (selected) {
            DevicePreset.HD4xx_HD6xx, DevicePreset.Camera_IP_2016, DevicePreset.ONVIF -> mLabel_port.setText(R.string.editperipherique_libelle_port_80)
            DevicePreset.HD5xx_HD7xx -> mLabel_port.setText(R.string.editperipherique_libelle_port_8000)
            else -> mLabel_port.setText(R.string.editperipherique_libelle_port_554)
        }
        // Changing the type can change test availability, so the button is re-evaluated here as
        // well as in refreshUi.
        button_tester.visibility = if (isTestAvailable()) View.VISIBLE else View.GONE
    }

    /**
     * Starts an asynchronous test with the current fields. A port that does not parse is sent as
     * 0, and URLs are always null. Re-entry is ignored while a test is pending.
     */
    private fun runConnectionTest() {
        if (isTestConnexionEnCour) return
        AnalyticsEvents.logEvent(requireContext(), AnalyticsEvents.EDIT_PERIPH_ACTION_TESTER)
        val nom = mText_nom.getText().toString()
        val ip = mText_ip.getText().toString()
        val ip2 = mText_ip2.getText().toString()
        val port = mText_port.getText().toString().toIntOrNull()
        val id = mText_identifiant.getText().toString()
        val mdp = mText_mdp.getText().toString()
        val url1: String? = null
        val url2: String? = null

        // The flag is set before refreshUi so that the inputs lock and the button is hidden from
        // isTestAvailable for the duration.
        isTestConnexionEnCour = true
        refreshUi()
        // Captured before the text is cleared and the first shrink runs. Capturing later would
        // store an already shrunken width.
        if (testButtonWidth == null) testButtonWidth = button_tester.getWidth() // Enregistrer une fois la largeur initiale du bouton

        // Shrinks the button from its natural width to 44 dp over 300 ms. Each frame is applied
        // only while the test is still pending, so a quick result stops the shrink.
        val animation = ValueAnimator.ofInt(testButtonWidth!!, AppUtils.dpToPx(requireContext(), 44))
        animation.addUpdateListener { valueAnimator: ValueAnimator ->
            if (isTestConnexionEnCour) {  // Assurer que l'animation continue que si le test n'est pas terminé
                val animatedValue = valueAnimator.getAnimatedValue() as Int
                val layoutParams = button_tester.getLayoutParams()
                layoutParams.width = animatedValue
                button_tester.setLayoutParams(layoutParams)
            }
        }
        val set = AnimatorSet()
        set.setDuration(300)
        set.playTogether(animation)
        set.addListener(object : AnimatorListenerAdapter() {
            // If the test is still running when the animation ends, the spinner replaces the
            // button. If it already finished, the width and label are restored.
            override fun onAnimationEnd(animation: Animator) {/*dans cette méthode on souhaite definir l'état de fin, c'est-à-dire La largeur = initial */
                AppUtils.logInfo("onAnimationEnd   isTestConnexionEnCour=" + isTestConnexionEnCour)
                if (isTestConnexionEnCour) {
                    test_loading.setVisibility(View.VISIBLE)
                    button_tester.setVisibility(View.GONE)
                } else {
                    val layoutParams = button_tester.getLayoutParams()
                    layoutParams.width = testButtonWidth!!
                    button_tester.setLayoutParams(layoutParams)
                    button_tester.setText(R.string.editperipherique_test_form_bouton)
                }
            }
        })
        // The label is cleared so the shrinking button does not show truncated text.
        button_tester.setText("")
        set.start() // Lancer l'animation
        // The result arrives through testResultReceiver, with the same inputs echoed back for
        // comparison in onTestResult.
        PeripheralController.testConnection(requireContext(), nom, ip, ip2, port ?: 0, id, mdp, selectedType, url1, url2, null)
    }

    /**
     * Ignores results when detached or when no test is pending, for example after
     * selectPeripherique reset the flag.
     */
    private fun onTestResult(nom: String, ip: String, ip2: String, port: Int, id: String, mdp: String, isOk: Boolean, isOk2: Boolean) {
        if (!isAdded || !isTestConnexionEnCour) return  // test annule ou termine
        val nom2 = mText_nom.getText().toString()
        val ip2_ = mText_ip.text.toString()
        val ip22_ = mText_ip2.text.toString()
        val port2_ = mText_port.getText().toString().toIntOrNull()
        val id2_ = mText_identifiant.getText().toString()
        val mdp2_ = mText_mdp.getText().toString()
        // On configurations other than smartphone, the pending flag is cleared for any result,
        // whether or not its inputs still match.
        if (PtzGlobalState.deviceConfig != DeviceType.SMARTPHONE) isTestConnexionEnCour = false

        // Si la saisie n'a pas change pendant le test de connexion
        if (nom == nom2 && ip == ip2_ && ip2 == ip22_ && port == (port2_ ?: 0) && id == id2_ && mdp == mdp2_) {
            isTestConnexionEnCour = false
            isTestReussie = isOk
            AppUtils.logInfo("fin_de_test   isTestConnexionEnCour=$isTestConnexionEnCour")
            test_loading.visibility = View.GONE
            button_tester.visibility = if (isTestAvailable()) View.VISIBLE else View.GONE

            // La largeur du bouton doit etre reinitialisée apres l'animation
            if (testButtonWidth != null) {
                val layoutParams = button_tester.getLayoutParams()
                layoutParams.width = testButtonWidth!!
                button_tester.setLayoutParams(layoutParams)
            }
            button_tester.setText(R.string.editperipherique_test_form_bouton)
            refreshUi() // Activer les controles de saisie

            //
            // Afficher le resultat
            //
            var titleDialog: Int
            var titleIcon: Int
            // The title is informational if either address answered and a warning only if both
            // failed.
            if (isOk || isOk2) {
                titleDialog = R.string.alerte_titre_information
                titleIcon = R.drawable.ic_action_information_information
            } else {
                titleDialog = R.string.alerte_titre_avertissement
                titleIcon = R.drawable.ic_action_information_avertissement
            }

            // One line per non-empty address. Example: address "a" succeeds and the second is
            // empty, giving "\"a\"  =>  OK" followed by a newline; both failing gives two lines
            // ending with the failure string.
            var message = ""
            if (ip.isNotEmpty()){
                message += "\"" + ip + "\"" + "  =>  " + if (isOk) "OK" else getString(R.string.echec)
            }
            if (message.isNotEmpty()) {
                message += "\n"
            }
            if (ip2.isNotEmpty()) {
                message += "\"" + ip2 + "\"" + "  =>  " + if (isOk2) "OK" else getString(R.string.echec)
            }
            // The dialog is only built while the fragment still has a context.
            if (context != null)
                AlertDialog.Builder(requireContext())
                    .setTitle(titleDialog)
                    .setIcon(titleIcon)
                    .setMessage(message)
                    .setPositiveButton(R.string.bouton_ok) { dialog: DialogInterface, _: Int -> dialog.dismiss() }
                    .create().show()
        }
    }

    /**
     * Inserts a new pair row just above the add button, so rows stack in creation order. A row is
     * tracked in mesCouple_URLs only when that parent is a LinearLayout. refreshUi then applies
     * visibility, enabled state and titles.
     */
    private fun addUrlCouple(url1: String?, url2: String?) {
        if (!isAdded) return
        val urlPairs = Couple_URLs(requireContext())
        urlPairs.setUrl1(url1).setUrl2(url2)
        val parentView = but_ajouter_url.parent as? LinearLayout
        // -1 is only a fallback when there is no LinearLayout parent; addView is skipped in that
        // case.
        val index = parentView?.indexOfChild(but_ajouter_url)?:-1
        val rootLayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        rootLayoutParams.setMargins(0, AppUtils.dpToPx(requireContext(), 10), 0, 0)
        parentView?.addView(urlPairs, index, rootLayoutParams)
        parentView?.let { mesCouple_URLs.add(urlPairs) }
        refreshUi()
    }

    /**
     * Creates the device from the form. The name falls back to a default string, and an unparsable
     * port becomes 0. The callback then decides between syncing, reconnecting, staying on the page
     * or leaving.
     */
    private fun createPeripherique() {
        try {
            val nom = mText_nom.getText().toString()
            val ip = mText_ip.getText().toString()
            val ip2 = mText_ip2.getText().toString()
            val port = mText_port.getText().toString().toIntOrNull()
            val id = mText_identifiant.getText().toString()
            val mdp = mText_mdp.getText().toString()
            val url1 = getUrl1Joined()
            val url2 = getUrl2Joined()

            val key: String? = null
            // The client id comes from the logged-in device, or is null when nobody is logged in.
            val clientID: Int? = if (PtzGlobalState.currentDevice == null) null else PtzGlobalState.currentDevice!!.userId
            val expires: Date? = null
            val nameOrAlias = if (!nom.isEmpty()) {
                nom
            }
            else {
                context?.getString(R.string.peripherique_default_nom) ?: ""
            }
            // The sheet is made visible before the request so its state tests in the callbacks see
            // collapsed rather than hidden.
            if (isGestionAvanceActive && bottomSheetBehavior?.state == BottomSheetBehavior.STATE_HIDDEN) {
                bottomSheetBehavior?.setState(BottomSheetBehavior.STATE_COLLAPSED)
            }
            // A null result is ignored. The new device's local dbId is then used to find it again
            // after a server sync, which may have removed it.
            PeripheralController.addPeripheral(requireContext(), nameOrAlias, ip, ip2, port ?: 0, id, mdp, selectedType, url1, url2, key, -1, -1, clientID, expires, object : BaseCallback<MediaSource?>() {
                override fun onData(c: MediaSource?) {
                    if (c == null) return
                    val id_local_periph = c.config.dbId
                    if (isMvcSynchroAuto && PtzGlobalState.currentDevice != null) {
                        mTv_etat.setText("Sync. MyDallevoConnect...")
                        Toast.makeText(requireContext(), R.string.chronique_texte_chargement, Toast.LENGTH_SHORT).show()
                        PeripheralController.syncPeripheralsWithServer(requireContext(), object : BaseCallback<Void?>() {
                            override fun onData(v: Void?) {  // sauvegarde pour sync termine et valide
                                if (!isAdded) return
                                AppUtils.logInfoTagged("sync", "synchronisation ok ")
                                AppUtils.logInfoTagged("sync", "je recherche $id_local_periph")
                                // containsKey here is the androidx extension on SparseArray and
                                // matches the indexOfKey check logged on the next line.
                                val trouve: Boolean = PtzGlobalState.peripherals.containsKey(id_local_periph)
                                AppUtils.logInfoTagged("sync", "trouve = " + trouve + "  et containkey donne " + (PtzGlobalState.peripherals.indexOfKey(id_local_periph) >= 0))
                                // A device that vanished during sync makes the page close. If the
                                // sheet was expanded it is hidden first.
                                if (!trouve) {
                                    AppUtils.logInfoTagged("sync", "le periph n'est plus dans la liste ")
                                    if (bottomSheetBehavior != null && bottomSheetBehavior?.state == BottomSheetBehavior.STATE_EXPANDED) {
                                        bottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
                                        fragmentManager?.popBackStack()
                                        AppUtils.logInfoTagged("sync", "popBackStack2")
                                    } else {
                                        fragmentManager?.popBackStack()
                                        AppUtils.logInfoTagged("sync", "popBackStack1")
                                    }
                                } else {
                                    AppUtils.logInfoTagged("sync", "le periph est dans la liste isGestionAvanceActive=$isGestionAvanceActive")

                                    // reconnexion?
                                    if (PtzGlobalState.peripherals.get(id_local_periph).connectionState == MediaSource.ConnectionState.DECONNECTE) connectPeripherique(PtzGlobalState.peripherals[id_local_periph])

                                    if (isGestionAvanceActive)
                                        selectPeripherique(id_local_periph) else {
                                        fragmentManager?.popBackStack()
                                        AppUtils.logInfoTagged("sync", "popBackStack3")
                                    }
                                }
                            }

                            // On sync failure the locally created device is still connected, and
                            // the page stays on it or leaves just as when there is no sync.
                            override fun onError(message: String?) {
                                AppUtils.logInfoTagged("sync", "echec synchronisation ")
                                connectPeripherique(c)
                                if (isAdded) if (isGestionAvanceActive) selectPeripherique(c.config.dbId) else quitPageIfCondition(false)
                            }
                        })
                    } else {
                        AppUtils.logInfoTagged("sync", "pas de synchronisation auto ")
                        connectPeripherique(c)
                        if (isAdded) if (isGestionAvanceActive) selectPeripherique(c.config.dbId) else quitPageIfCondition(false)
                    }
                }

                // Failures only surface as a toast; the form and mode stay unchanged so the user
                // can retry.
                override fun onError(message: String?) {
                    if (!isAdded) return
                    view?.post { Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show() }
                }
            })
            AnalyticsEvents.logEvent(requireContext(), AnalyticsEvents.EDIT_PERIPH_ACTION_CREER)
        } catch (e: Exception) {
            AppUtils.logException("Erreur creation", e)
        }
    }

    /**
     * Updates the selected device from the form. It keeps the stored slot, port and position, and
     * uses the stored channel as client id when nobody is logged in.
     */
    private fun updateSelectedPeripherique() {
        try {
            val nom = mText_nom.getText().toString()
            val ip = mText_ip.getText().toString()
            val ip2 = mText_ip2.getText().toString()
            val port = mText_port.getText().toString().toIntOrNull()
            val id = mText_identifiant.getText().toString()
            val mdp = mText_mdp.getText().toString()
            val urlList1 = getUrl1Joined()
            val urlList2 = getUrl2Joined()
            val slot: String? = selectedPeripherique?.config?.extra3
            val clientID: Int? = if (PtzGlobalState.currentDevice == null) selectedPeripherique!!.config.channel else PtzGlobalState.currentDevice!!.userId
            val expires: Date? = null
            if (isGestionAvanceActive && bottomSheetBehavior?.state == BottomSheetBehavior.STATE_HIDDEN) {
                bottomSheetBehavior?.state = BottomSheetBehavior.STATE_COLLAPSED
            }
            PeripheralController.modifyPeripheral(
                requireContext(), selectedPeripherique!!, nom, ip, ip2, port ?: 0, id, mdp, selectedType, urlList1, urlList2, slot, selectedPeripherique!!.config.port, selectedPeripherique!!.config.position, clientID, expires,
                object : BaseCallback<MediaSource?>() {
                    override fun onData(c: MediaSource?) {
                        // Reads the id when the callback runs, not when the request started.
                        val id_local_periph = peripheriqueId
                        val context = requireContext()
                        // This broadcast also reaches this fragment's refreshReceiver, so
                        // refreshUi runs before the sync decision.
                        AppUtils.sendBroadcast(context, "ACTION_RAFRAICHIR_LIST_PERIPH", null, null)

                        // apres une modification, sync avec MVC si utilisateur connecte et sync automatique activé
                        if (isMvcSynchroAuto && PtzGlobalState.currentDevice != null) {
                            mTv_etat.setText("Sync. MyDallevoConnect...")
                            Toast.makeText(requireContext(), R.string.chronique_texte_chargement, Toast.LENGTH_SHORT).show()
                            PeripheralController.syncPeripheralsWithServer(requireContext(), object : BaseCallback<Void?>() {
                                override fun onData(v: Void?) {
                                    if (!isAdded) return
                                    AppUtils.logInfoTagged("sync", "synchronisation ok ")

                                    // on verifie que l'id du periph a toujours un sens
                                    val array: SparseArray<MediaSource> = PtzGlobalState.peripherals
                                    val size = array.size()
                                    var trouve = false
                                    for (i in 0 until size) {
                                        val key = array.keyAt(i)
                                        val peripherique = array.valueAt(i)
                                        if (key == id_local_periph) trouve = true
                                    }

                                    AppUtils.logInfoTagged("sync", "trouve = " + trouve + "  et containkey donne " + (PtzGlobalState.peripherals.indexOfKey(id_local_periph) >= 0))
                                    if (!trouve) {
                                        AppUtils.logInfoTagged("sync", "n'est plus dans la liste, il a été surement supprimé su serveur")
                                        // The device disappeared on the server side. Passing true
                                        // lets advanced mode with an expanded sheet still leave
                                        // the page.
                                        quitPageIfCondition(true)
                                    } else {
                                        AppUtils.logInfoTagged("sync", "est dans la liste")

                                        // reconnexion?
                                        if (PtzGlobalState.peripherals.get(id_local_periph).connectionState == MediaSource.ConnectionState.DECONNECTE) {
                                            connectPeripherique(PtzGlobalState.peripherals[id_local_periph])
                                        }
                                    }
                                    val context = requireContext()
                                    AppUtils.sendBroadcast(context, "ACTION_RAFRAICHIR_LIST_PERIPH", null, null)
                                    // Outside advanced mode every outcome of the sync ends by
                                    // trying to leave the page.
                                    if (!isGestionAvanceActive) quitPageIfCondition(false)
                                }

                                override fun onError(message: String?) {
                                    AppUtils.logInfoTagged("sync", "synchronisation echec")
                                    // On sync failure the updated device is reconnected, and the
                                    // page is refreshed and closed as in the no-sync branch.
                                    connectPeripherique(c)
                                    if (isAdded) {
                                        val context = requireContext()
                                        AppUtils.sendBroadcast(context, "ACTION_RAFRAICHIR_LIST_PERIPH", null, null)
                                        if (!isGestionAvanceActive) quitPageIfCondition(false)
                                    }
                                }
                            })
                        } else {
                            AppUtils.logInfoTagged("sync", "Pas de MVC")
                            connectPeripherique(c)
                            if (isAdded) {
                                val context = requireContext()
                                AppUtils.sendBroadcast(context, "ACTION_RAFRAICHIR_LIST_PERIPH", null, null)
                                if (!isGestionAvanceActive) quitPageIfCondition(false)
                            }
                        }
                    }

                    // Failures show a toast and refresh the lists; the page stays open.
                    override fun onError(message: String?) {
                        if (!isAdded) return
                        view?.post { Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show() }
                        val context = requireContext()
                        AppUtils.sendBroadcast(context, "ACTION_RAFRAICHIR_LIST_PERIPH", null, null)
                    }
                })
            AnalyticsEvents.logEvent(requireContext(), AnalyticsEvents.EDIT_PERIPH_ACTION_MODIFIER)
        } catch (e: Exception) {
            AppUtils.logException("Erreur modif ", e)
        }
    }

    /**
     * Leaves only on smartphones. Outside advanced mode, or with the sheet not expanded, it always
     * pops. With the sheet expanded it pops, after hiding the sheet, only when connectionAfterSync
     * is true. Other device classes never leave here.
     */
    private fun quitPageIfCondition(connectionAfterSync: Boolean) {
        if (!isAdded) return
        if (PtzGlobalState.deviceConfig == DeviceType.SMARTPHONE) {
            if (isGestionAvanceActive) {
                if (bottomSheetBehavior != null && bottomSheetBehavior?.state == BottomSheetBehavior.STATE_EXPANDED) {
                    if (connectionAfterSync) {
                        AppUtils.logInfo(javaClass.getSimpleName() + "  quitterPageSiCondition  (sortie 2) ")
                        bottomSheetBehavior?.setState(BottomSheetBehavior.STATE_HIDDEN)
                        fragmentManager?.popBackStack()
                    }
                } else {
                    AppUtils.logInfo(javaClass.getSimpleName() + "  quitterPageSiCondition  (sortie 1) ")
                    fragmentManager?.popBackStack()
                }
            } else {
                AppUtils.logInfo(javaClass.getSimpleName() + "  quitterPageSiCondition  (sortie 3) ")
                fragmentManager?.popBackStack()
            }
        }
    }

    /**
     * Null is ignored. Success refreshes the lists and may leave the page through
     * quitPageIfCondition(false); failure only refreshes.
     */
    private fun connectPeripherique(peripherique: MediaSource?) {
        if (peripherique == null) return
        AppUtils.logInfo(javaClass.getSimpleName() + "  connexion  " + peripherique.config.name)
        PeripheralController.connectPeripheral(requireContext(), peripherique, object : ResultCallback4<Any?>() {
            override fun onResult(c: Any?, connectedDevices: Int) {
                if (!isAdded) return
                val context = requireContext()
                AppUtils.sendBroadcast(context, "ACTION_RAFRAICHIR_LIST_PERIPH", null, null)
                quitPageIfCondition(false)
            }

            override fun onError(message: String) {
                if (!isAdded) return
                val context = requireContext()
                AppUtils.sendBroadcast(context, "ACTION_RAFRAICHIR_LIST_PERIPH", null, null)
            }
        })
    }

    /**
     * Joins the first URL of every pair that has at least one non-empty URL. Pairs with only a
     * second URL still add an empty segment, so both joined strings keep equal counts. Example:
     * (a,b), ("",c), ("","") gives "a_-_" here and "b_-_c" from getUrl2Joined.
     */
    private fun getUrl1Joined(): String {
        var builderUrl1 = ""
        for (couple in mesCouple_URLs) {
            if (!couple.getURL1().isEmpty() || !couple.getURL2().isEmpty()) {
                builderUrl1 += couple.getURL1() + "_-_"
            }
        }
        // Removes only the final separator. In the example, "a_-__-_" ends with "_-_" whose last
        // index is 4, leaving "a_-_", which splits back to ["a", ""].
        if (builderUrl1.endsWith("_-_")) {
            val posDernierModele = builderUrl1.lastIndexOf("_-_")
            builderUrl1 = builderUrl1.substring(0, posDernierModele)
        }
        return builderUrl1
    }

    /**
     * Same filter and order as getUrl1Joined, so segment i of both strings always comes from the
     * same pair.
     */
    private fun getUrl2Joined(): String {
        var builderUrl2 = ""
        for (couple in mesCouple_URLs) {
            if (!couple.getURL1().isEmpty() || !couple.getURL2().isEmpty()) {
                builderUrl2 += couple.getURL2() + "_-_"
            }
        }
        if (builderUrl2.endsWith("_-_")) {
            val posDernierModele = builderUrl2.lastIndexOf("_-_")
            builderUrl2 = builderUrl2.substring(0, posDernierModele)
        }
        return builderUrl2
    }

    /**
     * Rebuilds pairs from the two joined strings. It does nothing if either is null or if their
     * segment counts differ, so mismatched data adds no rows at all.
     */
    private fun loadUrlPairs(urlList1: String?, urlList2: String?) {
        if (urlList1 == null || urlList2 == null) return
        if (!isAdded) return
        val url1 = urlList1.split("_-_")
        val url2 = urlList2.split("_-_")
        if (url1.size != url2.size) return
        for (i in url1.indices) addUrlCouple(url1[i], url2[i])
    }

    /**
     * False for generic and ONVIF presets and while a test runs. For a known device that is not
     * disconnected, it is also false when every field equals the stored config, using the same
     * field mapping as selectPeripherique. Otherwise true, which covers creation mode and
     * disconnected devices.
     */
    private fun isTestAvailable(): Boolean {
        if (selectedType?.generation != Generation.GENERIQUE && selectedType?.generation != Generation.ONVIF
            && !isTestConnexionEnCour) {
            if (selectedPeripherique != null && selectedPeripherique!!.connectionState != MediaSource.ConnectionState.DECONNECTE) {
                val nom = mText_nom.getText().toString()
                val ip = mText_ip.getText().toString()
                val ip2 = mText_ip2.getText().toString()
                val port = mText_port.getText().toString().toIntOrNull()
                val id = mText_identifiant.getText().toString()
                val mdp = mText_mdp.getText().toString()
                val url1 = getUrl1Joined()
                val url2 = getUrl2Joined()
                val c: SiteConfig = selectedPeripherique!!.config
                val unchanged =
                    (nom == c.name &&
                            ip == (c.alias ?: "") &&
                            ip2 == (c.host ?: "") &&
                            (port ?: 0) == c.modelCode &&
                            id == c.login &&
                            mdp == c.password &&
                            url1 == (c.extra1 ?: "") &&
                            url2 == (c.extra2 ?: "") &&
                            selectedType === PeripheralFactory.playerModelFor(c.peripheralType, c.technology))
                if (unchanged) return false
            }
            return true
        }
        return false
    }

    /**
     * Switches the page to the given id. It clears the pair rows and, off smartphones, resets any
     * pending test UI. It then loads the form from the global map, or marks the fields with an
     * error text and returns to creation mode when the id is absent.
     */
    fun selectPeripherique(peripheriqueId: Int) {
        if (!isAdded) return
        AppUtils.logInfo(javaClass.getSimpleName() + "  selectionner  $peripheriqueId")
        this.peripheriqueId = peripheriqueId
        // Writing the id back into the arguments makes a recreated fragment reopen this device
        // instead of the original one.
        arguments?.putInt("id_periph_selected", peripheriqueId)

        // Effacement des couples d'URLs
        for (couple in mesCouple_URLs) AppUtils.removeFromParent(couple)
        mesCouple_URLs.clear()
        val toolbar = toolbar
        toolbar?.setTitle(R.string.editperipherique_titre)
        // Recharger test a 0
        if (PtzGlobalState.deviceConfig != DeviceType.SMARTPHONE) {
            // Off smartphones this page can be retargeted while a test is pending. Clearing the
            // flag makes a late result be ignored by onTestResult.
            isTestConnexionEnCour = false
            test_loading.visibility = View.GONE
            button_tester.visibility = if (isTestAvailable()) View.VISIBLE else View.GONE
            if (testButtonWidth != null) {
                val layoutParams = button_tester.getLayoutParams()
                layoutParams.width = testButtonWidth!!
                button_tester.setLayoutParams(layoutParams)
            }
            button_tester.setText(R.string.editperipherique_test_form_bouton)
        }
        if (PtzGlobalState.peripherals.containsKey(peripheriqueId)) {
            AppUtils.logInfo("peripherique trouve")
            selectedPeripherique = PtzGlobalState.peripherals[peripheriqueId]
            // The preset is derived from the stored type and technology, so the port label, image
            // and layout match the stored device.
            setSelectedType(PeripheralFactory.playerModelFor(selectedPeripherique!!.config.peripheralType, selectedPeripherique!!.config.technology))
            mText_nom.setText(selectedPeripherique!!.config.name, TextView.BufferType.EDITABLE)
            mText_ip.setText(selectedPeripherique!!.config.alias, TextView.BufferType.EDITABLE)
            mText_ip2.setText(selectedPeripherique!!.config.host, TextView.BufferType.EDITABLE)
            // The port field shows config.modelCode, the same value isTestAvailable compares it
            // with.
            mText_port.setText(selectedPeripherique!!.config.modelCode.toString(), TextView.BufferType.EDITABLE)
            mText_identifiant.setText(selectedPeripherique!!.config.login, TextView.BufferType.EDITABLE)
            mText_mdp.setText(selectedPeripherique!!.config.password, TextView.BufferType.EDITABLE)
            val url1: String? = selectedPeripherique!!.config.extra1
            val url2: String? = selectedPeripherique!!.config.extra2
            loadUrlPairs(url1, url2)
            // From here on the FAB updates instead of creating, which also covers the path from
            // createPeripherique into this method.
            mFab.setOnClickListener { updateSelectedPeripherique() }
        } else {
            AppUtils.logInfo("peripherique absent")
            mText_nom.setText(R.string.device_incorrect, TextView.BufferType.EDITABLE)
            mText_ip.setText(R.string.device_incorrect, TextView.BufferType.EDITABLE)
            mText_ip2.setText(R.string.device_incorrect, TextView.BufferType.EDITABLE)
            mText_port.setText(R.string.device_incorrect, TextView.BufferType.EDITABLE)
            mText_identifiant.setText(R.string.device_incorrect, TextView.BufferType.EDITABLE)
            mText_mdp.setText(R.string.device_incorrect, TextView.BufferType.EDITABLE)
            selectedPeripherique = null
            // Back to creation mode. The next refreshUi treats the page as a new device and does
            // not try to navigate away.
            this.peripheriqueId = -1
        }
        // Any existing thumbnail adapter now reads the new device's channels.
        val recyclerView = view?.findViewById<RecyclerView>(R.id.fragment_editer_periph_recyclerview_image)
        recyclerView?.adapter?.notifyDataSetChanged()
        refreshUi()
    }

    /**
     * One cell per entry in the device's channelNames. Position i maps to a channel through keyAt
     * and valueAt, and the adapter reads selectedPeripherique live, so it follows
     * selectPeripherique without being recreated.
     */
    inner class PeripheriqueImageAdapter : RecyclerView.Adapter<PeriheriqueViewHolder>() {
        override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): PeriheriqueViewHolder {
            val inflater = requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view = inflater.inflate(R.layout.item_liste_livewire, viewGroup, false)
            return PeriheriqueViewHolder(view)
        }

        override fun onBindViewHolder(peripheriqueViewHolder: PeriheriqueViewHolder, i: Int) {
            if (selectedPeripherique != null) {
                val channelId: Int = selectedPeripherique!!.channelNames.keyAt(i)
                // Thumbnails are read from "vignettes/<peripheriqueId>" under the app files
                // directory, one "<channelId>.jpg" per channel. A missing file shows the default
                // placeholder.
                val imageDir = FileUtils.getSubDir(requireContext(), FileUtils.getAppFilesDir(requireContext(), false), "vignettes/" + peripheriqueId, false
                )
                val file = File(imageDir, "$channelId.jpg")
                Picasso.get().load(file).placeholder(R.drawable.vignette_defaut).into(peripheriqueViewHolder.image)
                // A long press makes this single channel the favorite set, switches to the
                // one-view layout, optionally clears the back stack, and tells the host a page
                // opened, mirroring the play FAB.
                peripheriqueViewHolder.image.setOnLongClickListener {
                    // The favorite key is the device id and the channel id joined by "_", for
                    // example 12 and 3 give "12_3".
                    val idPeriphCamId = peripheriqueId.toString() + "_" + channelId
                    val periphCamIdList: ArrayList<String> = arrayListOf()
                    periphCamIdList.add(idPeriphCamId)
                    AppStarter.prepareFavorites(requireContext(), periphCamIdList, false)
                    AppStarter.changeDisposition(requireContext(), Disposition.MODE_1)

                    if (PreferenceManager.getDefaultSharedPreferences(requireContext()).getBoolean(
                            "PREF_DEV_BOTTOMNAVIGATION", false)) {
                        fragmentManager?.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                    }
                    Handler().post { ((activity as? FragmentEventListener)?.onPageOpened()) }
                    true
                }
                peripheriqueViewHolder.nom.text = selectedPeripherique!!.channelNames.valueAt(i)
            } else {
                // getItemCount returns 0 when there is no device, so this branch only runs if the
                // device is cleared between counting and binding.
                peripheriqueViewHolder.image?.setImageResource(R.drawable.vignette_defaut)
                peripheriqueViewHolder.nom?.text = ""
            }
        }

        /**
         * Zero items in creation mode or when the device could not be found, which leaves the grid
         * empty.
         */
        override fun getItemCount(): Int {
            return if (selectedPeripherique != null) selectedPeripherique!!.channelNames.size() else 0
        }
    }
}
