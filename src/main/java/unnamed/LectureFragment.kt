/*
 * Shows channel screen views on the pages of a LockableViewPager. Each page is a PageLecture
 * covering ScreenViewCache.config.screenCount consecutive channel indices, and the toolbar menu
 * covers camera selection, layout, favourites, control mode, PTZ, picture-in-picture and a full
 * stop. Eleven local broadcast receivers drive most changes at run time. They are registered in
 * onCreateView and removed in onDestroyView, and they either rebuild the pager through
 * clearPagerAdapter and resetPagerAdapter or hand playback work to AppStarter. The lifecycle
 * callbacks share flags: onViewStateRestored sets isChangedConfiguration, handleIntent sets
 * isNewIntent and pendingIntent, and onStart reads them to pick one of three paths. Those paths
 * log a rotation, replay a shortcut's favourite group, or call resumeOrReread with id 0.
 */
package unnamed

import android.animation.ValueAnimator
import android.app.Activity
import android.app.PictureInPictureParams
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.VectorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.text.SpannableString
import android.util.Rational
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import eu.dallevo.android.myvizeo.view.activities.AbstractMainActivity
import eu.dallevo.android.myvizeo.view.activities.MainActivity
import eu.dallevo.android.myvizeo.view.activities.SelectionCameraActivity
import eu.dallevo.android.myvizeo.view.fragments.lecture.PageLecture
import eu.dallevo.android.myvizeo.view.fragments.peripheriques.EditerPeripheriqueFragment
import eu.dallevo.android.myvizeo.view.widget.MyCirclePageIndicator
import eu.dallevo.android.myvizeo.view.widget.MyDallevoScreenView
import eu.dallevo.android.myvizeo.view.widget.PopupMenuAffichage
import eu.dallevo.android.myvizeo.view.widget.PopupMenuFavoris
import eu.dallevo.android.myvizeo.view.widget.FisheyeOptionsListener
import eu.dallevo.android.myvizeo.view.widget.PopupScreenViewOptionsPTZ_Fisheye
import eu.dallevo.android.myvizeo.view.widget.PtzOptionsListener
import eu.dallevo.android.myvizeo.view.widget.SecondaryOptionsListener
import eu.dallevo.android.view.widget.LockableViewPager

import kotlin.jvm.internal.Ref
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView

/**
 * Back handling comes in two steps: interceptBackPress decides whether this fragment consumes
 * back, and onBackPressed reapplies immersive flags when it does. Most of the playback state lives
 * in PtzGlobalState and ScreenViewCache rather than here, so several methods read globals that
 * other screens can change.
 */
class LectureFragment : BaseToolbarFragment(), BackInterceptable {
    /**
     * Created in onCreate. onResume posts ViewUpdater on it, and onActivityResult passes it along
     * with a tablet broadcast.
     */
    private lateinit var handler: Handler
    /**
     * Null until onViewCreated. Receivers, menu actions and permission results read
     * viewPager!!.currentItem, so those paths throw if they run before the view is created.
     */
    private var viewPager: LockableViewPager? = null
    private lateinit var indicator: MyCirclePageIndicator
    /**
     * Set to true by the immersion menu item and to false by interceptBackPress. onResume and
     * onBackPressed copy it into keepScreenOn.
     */
    private var immersiveMode: Boolean = false
    /**
     * Saved under "isPremiereFois" and restored in onViewStateRestored, falling back to true when
     * there is no saved state.
     */
    private var isFirstTime = true
    /**
     * Set in onViewStateRestored and only written to the onStart log line.
     */
    private var isSavedStateNull = false
    /**
     * Restored from the "isChangingConfiguration" flag that onSaveInstanceState stored. onStart
     * consumes it and resets it to false, so the rotation branch runs once per restore.
     */
    private var isChangedConfiguration = false
    /**
     * Set together with pendingIntent by handleIntent and cleared by onStart or onStop. While it
     * is true, onStart replays the shortcut's favourite group instead of id 0.
     */
    private var isNewIntent = false
    /**
     * PageLecture views indexed by pager position, created lazily by
     * LecturePagerAdapter.instantiateItem. They are kept after destroyItem so a page returns as
     * the same object. A lookup by currentItem gives null for a page not yet instantiated, so
     * every caller uses ?. or returns early. The size matches the 128 bound used in the scroll
     * listener.
     */
    private var lectures = arrayOfNulls<PageLecture>(128)

    /**
     * The "disposition" extra must be the exact name of a Disposition constant. A missing extra
     * throws at !!, and an unknown name makes valueOf throw IllegalArgumentException.
     */
    private val changeDispositionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent?.action.equals("ACTION_CHANGER_DISPOSITION")) {
                val dispositionStr = intent?.getStringExtra("disposition")
                val disposition = Disposition.valueOf(dispositionStr!!)
                changeDisposition(disposition)
            }
        }
    }

    /**
     * When absent, "actif" defaults to false and "relancer" to true. deviceChanged is always true
     * on this path, unlike the restored-state call in onViewCreated, which passes false.
     */
    private val modeControleReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent?.action.equals("ACTION_MODE_CONTROLE")) {
                val actif = intent?.getBooleanExtra("actif", false)!!
                val relancer = intent.getBooleanExtra("relancer", true)
                applyControlMode(actif, deviceChanged = true, mapperClick = relancer)
            }
        }
    }

    /**
     * Registered for ACTION_SCREEN_VIEW_DRAG alongside the other receivers; its handling is inside
     * ScreenViewDragReceiver.
     */
    private val screenViewDragReceiver = ScreenViewDragReceiver()

    private val showPopupReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent?.action.equals("ACTION_SCREEN_VIEW_SHOW_POPUP")) {
                val show = intent?.getBooleanExtra("isVisible", false)!!

                // Swiping is locked while the popup is visible and unlocked when "isVisible" is
                // false or missing, so a swipe cannot change page underneath the popup.
                viewPager?.setPagingLocked(show)

                // Only in PAYSAGE orientation, and only when the host is a MainActivity, are the
                // system UI flags reapplied to the window.
                if (NotificationHelper.getOrientation(context) == Orientation.PAYSAGE) {
                    (activity as? MainActivity)?.applySystemUi(activity?.window)
                }
            }
        }
    }

    private val relancerPageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent?.action.equals("ACTION_RELANCER_PAGE")) {
                // "numPage" defaults to 0 and is passed to refreshPager, which calls
                // resetPagerAdapter.
                val numPage = intent?.getIntExtra("numPage", 0)!!
                refreshPager(numPage)
            }
        }
    }

    private val plusLectureReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent?.action.equals("ACTION_PLUS_LECTURE")) {
                // "realIndex" defaults to -1. When "isRelecture" is true, lancerSelection returns
                // without doing anything.
                val selected = intent?.getIntExtra("realIndex", -1)!!
                val isRelecture = intent.getBooleanExtra("isRelecture", false)
                lancerSelection(selected, isRelecture)
            }
        }
    }

    /**
     * Stops every window first, then defers the teardown until AppStarter.isAnyInProgress()
     * returns false, so the pager is not rebuilt while a playback is still running.
     */
    private val stopTotalReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent?) {
            if (intent?.action.equals("ACTION_STOP_TOTAL")) {
                AppStarter.applyToAllWindows(c, true, true)

                // The Runnable re-posts itself on this same Handler b every 200 ms for as long as
                // isAnyInProgress stays true. The first check also waits 200 ms.
                val b = Handler()
                b.postDelayed(object : Runnable {
                    override fun run() {
                        if (AppStarter.isAnyInProgress()) {
                            AppUtils.logInfo("ya encore des lecture en cours , il faut attendre")
                            b.postDelayed(this, 200)
                        } else {
                            AppUtils.logInfo("ya plus de lecture en cours , supprimerAdapter recreerAdapter ")
                            // The adapter is detached and the lectures array emptied before the
                            // ScreenViewCache and AppStarter calls, so no page is shown while the
                            // screen views are cleared and group 0 is removed.
                            clearPagerAdapter()
                            AppStarter.clearScreenViews(0)
                            AppStarter.refreshActiveState(c)
                            AppStarter.removeFavoriteGroup(c, 0)
                            // A fresh adapter is attached last, so getCount reads ScreenViewCache
                            // only after all the calls above have run.
                            resetPagerAdapter()
                        }
                    }
                }, 200)
            }
        }
    }

    private val prepareLancerReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent?.action.equals("ACTION_PREPARE_LANCER_DIRECT")) {
                // A missing "list" extra throws at !!. The list goes unchanged to lancerLecture,
                // which rebuilds and relaunches from page 0.
                val favoris = intent?.getStringArrayListExtra("list")!!
                lancerLecture(favoris)
            }
        }
    }

    private val screenViewTouchReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // Touches are forwarded only while PtzGlobalState.isDebug is true; otherwise the
            // broadcast is dropped.
            if (intent?.action.equals("ACTION_SCREEN_VIEW_TOUCH") && PtzGlobalState.isDebug) {
                // Returns without dispatching if the current page has not been instantiated yet.
                val lecture = lectures[viewPager!!.currentItem] ?: return

                // Both "id" and "action" default to 0 when the extra is missing.
                val id = intent?.getIntExtra("id", 0)!!
                val action = intent.getIntExtra("action", 0)

                lecture.dispatchEvent(id, action)
            }
        }
    }

    /**
     * Registered for ACTION_ACTUALISER_ETAT_SCREENVIEW; what it updates is inside
     * ScreenViewStateReceiver.
     */
    private val actualiserEtatReceiver = ScreenViewStateReceiver()

    private val repriseReseauReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // Acts only while the fragment is added and resumed. A network-change broadcast that
            // arrives while the fragment is paused or detached matches no branch and is ignored.
            when {
                // je vais prendre le contrôle de l'écran si changement de réseaux , et que je ne suis pas en pause.
                intent?.action.equals("ACTION_REPRISE_CHANGEMENT_RESEAU") &&
                        this@LectureFragment.isAdded && this@LectureFragment.isResumed -> {
                    // In isDebug mode with a selected channel, only that channel's screen view
                    // gets stop2. Otherwise the visible page is scanned below.
                    if (PtzGlobalState.isDebug && PtzGlobalState.selectedChannel != null) {
                        AppUtils.logInfoTagged("NET", "relancer")

                        val current = PtzGlobalState.selectedChannel!!
                        val selectedScreenView = ScreenViewCache.getOrCreateScreenView(context, current)
                        selectedScreenView?.stop2()
                    } else {
                        AppUtils.logInfoTagged("NET", "relire")

                        if (viewPager == null) {
                            return
                        }

                        // First channel index of the visible page. With screenCount 4 on page 2,
                        // current starts at 8 and the loop covers 8 to 11.
                        var current = viewPager!!.currentItem * ScreenViewCache.config.screenCount
                        val min = current
                        // Bounded by both the end of the page and channels.size, so a last page
                        // holding fewer channels than screenCount stops early. For example, with
                        // 10 channels and 4 per page, page 2 covers only 8 and 9.
                        while (current < PtzGlobalState.channels!!.size && current < min + ScreenViewCache.config.screenCount) {
                            val screenView = ScreenViewCache.getOrCreateScreenView(context.applicationContext, current)
                            // Only tiles in INITIALISE or ECHEC get start2. Tiles in any other
                            // state are left as they are.
                            if (screenView.etat == PlaybackState.INITIALISE || screenView.etat == PlaybackState.ECHEC) {
                                screenView.start2()
                            }
                            ++current
                        }
                    }
                }
            }
        }
    }

    /**
     * The shortcut intent recorded by handleIntent. onStart reads it only while isNewIntent is
     * true.
     */
    private var pendingIntent: Intent? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Created here rather than at construction, so it is bound to the looper of the thread
        // calling onCreate.
        handler = Handler()
        AppUtils.logInfoTagged("UI", this.javaClass.simpleName + "  onCreate ")
    }

    /**
     * In isDebug mode the navigation icon toggles control mode; in any other mode the base class
     * handles the click.
     */
    override fun onNavigationClick() {
        if (PtzGlobalState.isDebug) {
            AppStarter.toggleControlMode(requireContext(), null, true)
        } else {
            super.onNavigationClick()
        }
    }

    override fun onStop() {
        AppUtils.logInfoTagged("UI", this.javaClass.simpleName + "  onStop")
        super.onStop()

        // A shortcut recorded by handleIntent must be replayed by the next onStart. After a stop,
        // isNewIntent is false and the stored pendingIntent is no longer replayed.
        isNewIntent = false

        // Playback windows are stopped only when the activity is really stopping. During a
        // rotation they are left running, and onStart then takes the isChangedConfiguration
        // branch.
        if (!requireActivity().isChangingConfigurations) {
            AppUtils.logInfoTagged("UI", this.javaClass.simpleName + "  Stop TOTAL !!!")
            AppStarter.applyToAllWindows(null, false, true)
        }

        // Lets the screen sleep again. onResume restores keepScreenOn from immersiveMode.
        view?.keepScreenOn = false
    }

    override fun onDestroy() {
        AppUtils.logInfoTagged("UI", this.javaClass.simpleName + "  onDestroy")

        super.onDestroy()
    }

    /**
     * Removes the same eleven receivers that onCreateView registers, so they fire only while the
     * view exists. A receiver added in one place must also be added in the other.
     */
    override fun onDestroyView() {
        AppUtils.logInfoTagged("UI", this.javaClass.simpleName + "  onDestroyView")
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(changeDispositionReceiver)
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(modeControleReceiver)
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(screenViewDragReceiver)
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(relancerPageReceiver)
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(plusLectureReceiver)
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(stopTotalReceiver)
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(prepareLancerReceiver)
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(showPopupReceiver)
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(screenViewTouchReceiver)
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(actualiserEtatReceiver)
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(repriseReseauReceiver)

        super.onDestroyView()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        AppUtils.logInfoTagged("UI", this.javaClass.simpleName + "  onCreateView")

        // Every receiver is registered with LocalBroadcastManager, so only broadcasts sent inside
        // this app process reach them.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(changeDispositionReceiver, IntentFilter("ACTION_CHANGER_DISPOSITION"))
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(modeControleReceiver, IntentFilter("ACTION_MODE_CONTROLE"))
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(screenViewDragReceiver, IntentFilter("ACTION_SCREEN_VIEW_DRAG"))
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(relancerPageReceiver, IntentFilter("ACTION_RELANCER_PAGE"))
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(plusLectureReceiver, IntentFilter("ACTION_PLUS_LECTURE"))
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(stopTotalReceiver, IntentFilter("ACTION_STOP_TOTAL"))
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(prepareLancerReceiver, IntentFilter("ACTION_PREPARE_LANCER_DIRECT"))
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(showPopupReceiver, IntentFilter("ACTION_SCREEN_VIEW_SHOW_POPUP"))
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(screenViewTouchReceiver, IntentFilter("ACTION_SCREEN_VIEW_TOUCH"))
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(actualiserEtatReceiver, IntentFilter("ACTION_ACTUALISER_ETAT_SCREENVIEW"))
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(repriseReseauReceiver, IntentFilter("ACTION_REPRISE_CHANGEMENT_RESEAU"))

        return inflater.inflate(R.layout.fragment_lecture, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        AppUtils.logInfoTagged("UI", this.javaClass.simpleName + "  onViewCreated")
        super.onViewCreated(view, savedInstanceState)

        viewPager = view.findViewById(R.id.pager)
        // The adapter must be attached before the indicator is bound to the pager and before
        // updateIndicator reads adapter.count.
        viewPager?.adapter = LecturePagerAdapter()

        indicator = view.findViewById(R.id.indicator)
        indicator.setViewPager(viewPager)
        indicator.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            // The page that was current when dragging began. SETTLING compares against it to tell
            // whether the page changed.
            private var lastPage = 0

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {

            }

            override fun onPageScrollStateChanged(state: Int) {
                when (state) {
                    // When the pager comes to rest, stop2 is called on every tile of the page now
                    // shown. With screenCount 4 on page 1, that covers indices 4 to 7.
                    ViewPager.SCROLL_STATE_IDLE -> {
                        val currentIndex = viewPager!!.currentItem * ScreenViewCache.config.screenCount
                        // Capped at 128, so a last page never goes past index 127. Despite its
                        // name, oldIndex is the exclusive end of the current page.
                        val oldIndex = Math.min(currentIndex + ScreenViewCache.config.screenCount, 128)

                        for (numStream in currentIndex until oldIndex) {
                            ScreenViewCache.getOrCreateScreenView(context?.applicationContext, numStream).stop2()
                        }
                    }

                    // Records the starting page so SETTLING can skip muting when a drag snaps back
                    // to the same page.
                    ViewPager.SCROLL_STATE_DRAGGING -> lastPage = viewPager!!.currentItem

                    // Runs only when the settled page differs from lastPage.
                    ViewPager.SCROLL_STATE_SETTLING -> {
                        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
                        if (lastPage != viewPager!!.currentItem) {
                            // Indexes channels 0 to 127 directly, so PtzGlobalState.channels must
                            // hold at least 128 entries or this throws.
                            for (i1 in 0 until 128) {
                                val screenView = PtzGlobalState.channels!![i1]
                                if (screenView != null) {
                                    val currentIndex = viewPager!!.currentItem * ScreenViewCache.config.screenCount
                                    val oldIndex = currentIndex + ScreenViewCache.config.screenCount
                                    // With screenCount 4 and new page 1, indices 4 to 7 keep their
                                    // sound and every other non-null channel is muted.
                                    if (i1 < currentIndex || i1 >= oldIndex) {
                                        // Every channel outside the new page is muted. With
                                        // PREF_DEV_MODE_FANTOME on, it is also cleared, which
                                        // requires it to be a MyDallevoScreenView.
                                        if (preferences.getBoolean("PREF_DEV_MODE_FANTOME", false)) {
                                            (screenView as MyDallevoScreenView).clearAll()
                                        }
                                        screenView.setVolumeState(false, true)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        })

        updateIndicator()

        AppUtils.logInfoTagged("UI", "$TAG onViewCreated  intent = ${activity?.intent}")

        // Restored state, such as after a rotation: the shortcut intent is not read again here.
        if (savedInstanceState != null) {
            AppUtils.logInfoTagged("UI", "$TAG savedInstanceState non null")

            // Posted so applyControlMode runs after onViewCreated returns. Its isAdded check and
            // the pager it reads are then in place.
            Handler().post {
                AppUtils.logInfoTagged("UI", "$TAG => appliquer mode controle ${PtzGlobalState.isDebug}")
                applyControlMode(PtzGlobalState.isDebug, deviceChanged = false, mapperClick = true)
                // isInPictureInPictureMode needs API 26. When the activity comes back already in
                // PiP, the current page's UI is masked.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (activity?.isInPictureInPictureMode == true) {
                        pauseCurrentLecture()
                    }
                }
            }
        } else {
            AppUtils.logInfoTagged("UI", "$TAG INTENT_ACTION = ${activity?.intent?.action} ")
            // Only the phone and tablet LIRE_FAVORIS shortcut actions are handled. handleIntent
            // only stores the intent, and onStart does the replay.
            if (activity?.intent?.action == "eu.dallevo.android.myvizeo.appshortcuts.LIRE_FAVORIS" || activity?.intent?.action == "eu.dallevo.android.myvizeo.tablet.appshortcuts.LIRE_FAVORIS") {
                handleIntent(activity?.intent)
                AppUtils.logInfoTagged("UI", "$TAG INTENT consommé , je le supprime")
                // Nulling the activity intent stops a later onViewCreated without saved state from
                // replaying the same shortcut.
                activity?.intent = null
            }
        }
    }

    /**
     * Always hides the toolbar's own title text. The separate toolbarTitle TextView carries the
     * title instead, set here or by applyControlMode.
     */
    override fun setupToolbar(setHomeEnabled: Boolean) {
        super.setupToolbar(setHomeEnabled)
        toolbar?.title = ""

        (activity as? AppCompatActivity)?.supportActionBar?.setDisplayShowTitleEnabled(false)

        // With PREF_DEV_BOTTOMNAVIGATION on, the navigation icon is removed and the app name
        // shown. applyControlMode repeats this when leaving control mode.
        val showAppName = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PREF_DEV_BOTTOMNAVIGATION", false)
        if (showAppName) {
            toolbar?.navigationIcon = null
            view?.findViewById<TextView>(R.id.toolbarTitle)?.setText(eu.dallevo.android.g2018lib2.R.string.app_name)
            view?.findViewById<TextView>(R.id.toolbarTitle)?.setOnClickListener {
                // Because && binds tighter than ||, onRefresh fires for a smartphone in PORTRAIT
                // or for any other device type, and in both cases only when isDebug is false.
                if ((NotificationHelper.getOrientation(context) == Orientation.PORTRAIT && PtzGlobalState.deviceConfig == DeviceType.SMARTPHONE
                        || PtzGlobalState.deviceConfig != DeviceType.SMARTPHONE) && !PtzGlobalState.isDebug) {
                    (activity as? ViewStateListener)?.onRefresh()
                }
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        AppUtils.logInfoTagged("UI", this.javaClass.simpleName + "  onActivityCreated")
    }

    /**
     * Only records the intent and sets isNewIntent. Other actions are ignored, and a second
     * shortcut before onStart replaces the first.
     */
    override fun handleIntent(ag: Intent?) {
        AppUtils.logInfoTagged("UI", "${this.javaClass.simpleName}  onNewIntent  action=${ag?.action}")

        if (ag?.action == "eu.dallevo.android.myvizeo.appshortcuts.LIRE_FAVORIS" || ag?.action == "eu.dallevo.android.myvizeo.tablet.appshortcuts.LIRE_FAVORIS") {
            isNewIntent = true
            pendingIntent = ag
        }
    }

    override fun onStart() {
        AppUtils.logInfoTagged("UI", "${this.javaClass.simpleName}  onStart isChangedConfiguration=$isChangedConfiguration   isSavedInstanceStateNULL=$isSavedStateNull   isNewIntent=$isNewIntent")
        super.onStart()

        // The three branches are exclusive. A rotation only logs an analytics event in PAYSAGE and
        // starts no playback, a new shortcut intent replays its group, and every other start calls
        // resumeOrReread(0).
        if (isChangedConfiguration) {
            isChangedConfiguration = false
            if (NotificationHelper.getOrientation(context) == Orientation.PAYSAGE) {
                AnalyticsEvents.logEvent(context, AnalyticsEvents.DIRECT_BASCULER_PAYSAGE)
            }
        } else if (isNewIntent) {
            isNewIntent = false

            // UPDATE immersive
            Handler().post {
                if (PtzGlobalState.isDebug) {
                    AppStarter.toggleControlMode(context, null, false)
                }
            }

            // Cannot be null here, because handleIntent sets pendingIntent in the same step that
            // sets isNewIntent to true.
            val intent = pendingIntent!!
            // The shortcut's group id, defaulting to 0 when the extra is missing.
            val idFavoris = intent.getIntExtra("id", 0)

            // changer dispo
            val favoris = DatabaseProvider.getPeripheralDao(context).selectByGroup(idFavoris)
            if (favoris.isNotEmpty()) {
                val delfavcha = favoris[0]
                if (delfavcha.optionalId != null) {
                    // optionalId is used as a Disposition ordinal: 0 picks the first declared
                    // constant, and a value past the last constant throws
                    // ArrayIndexOutOfBoundsException.
                    val disposition = Disposition.values()[delfavcha.optionalId!!]
                    // The pager is cleared and windows stopped only when the group's layout
                    // differs from the current one. A matching layout goes straight to
                    // resumeOrReread.
                    if (disposition != ScreenViewCache.config) {
                        AppUtils.logInfoTagged("UI", "stoper et changer dispo")

                        clearPagerAdapter()
                        AppStarter.applyToAllWindows(context, true, false)
                        AppStarter.changeDisposition(context, disposition)
                    }
                }
            }

            // lancer
            resumeOrReread(idFavoris)
        } else {
            resumeOrReread(0)
        }

        // Called on every start. The tutorial shows itself only when its dismissal keys and the
        // playback state allow it.
        showDoubleTapTutorial()
    }

    /**
     * Posted to the main queue, so it runs after the current lifecycle callback returns. In
     * isDebug mode with a selected channel, only that channel gets stop2. Otherwise AppStarter
     * prepares favourites playback for idFavoris.
     */
    private fun resumeOrReread(idFavoris: Int) {
        AppUtils.logInfoTagged("UI", "repriseOuRelire")
        Handler().post {
            if (PtzGlobalState.isDebug && PtzGlobalState.selectedChannel != null) {
                AppUtils.logInfoTagged("UI", "relancer")

                val current = PtzGlobalState.selectedChannel!!
                val selectedScreenView = ScreenViewCache.getOrCreateScreenView(context, current)
                selectedScreenView?.stop2()
            } else {
                AppUtils.logInfoTagged("UI", "je prepare Lecture Favoris $idFavoris")
                AppStarter.prepareFavoritesPlayback(context, idFavoris)
            }
        }
    }

    override fun onResume() {
        AppUtils.logInfoTagged("UI", this.javaClass.simpleName + "  onResume")

        super.onResume()
        // ViewUpdater runs 500 ms after each resume on the handler created in onCreate.
        handler.postDelayed(ViewUpdater, 500)

        view?.keepScreenOn = immersiveMode
    }

    /**
     * The log text names onWindowFocusChanged, but this is the back-press handler. It returns true
     * when pressed on a PORTRAIT smartphone, or on any non-smartphone device whether pressed or
     * not.
     */
    override fun onBackPressed(pressed: Boolean): Boolean {
        AppUtils.logInfoTagged("UI", this.javaClass.simpleName + "  onWindowFocusChanged isImmersiveMode " + immersiveMode)

        return if (pressed && PtzGlobalState.deviceConfig == DeviceType.SMARTPHONE && NotificationHelper.getOrientation(context) == Orientation.PORTRAIT
                || PtzGlobalState.deviceConfig != DeviceType.SMARTPHONE) {
            if (immersiveMode) {
                // While immersive mode stays on, the fullscreen, hidden-navigation and
                // sticky-immersive flags are reapplied with the black background, because system
                // UI changes can reset them.
                activity?.window?.decorView?.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
                val background = requireView().findViewById<CoordinatorLayout>(R.id.fragment_lecture_main_container)
                background.background = ContextCompat.getDrawable(requireContext(), R.color.black)

                // lock toolbar
                (activity as? AppCompatActivity)?.supportActionBar?.hide()

                // callback play panel
                (activity as? ViewStateListener)?.onVisibilityChanged(true)
            }

            view?.keepScreenOn = immersiveMode
            true
        } else {
            false
        }
    }

    /**
     * The menu is cleared before inflating, so repeated invalidateOptionsMenu calls from
     * applyControlMode and changeDisposition do not stack duplicate items.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        AppUtils.logInfo(this.javaClass.toString() + "  onCreateOptionsMenu    ")

        super.onCreateOptionsMenu(menu, inflater)
        menu?.clear()
        inflater?.inflate(R.menu.lecture, menu)

        val preference = PreferenceManager.getDefaultSharedPreferences(context)
        // The immersion item appears only with PREF_DEV_MODE_IMMERSION on. The stop group is
        // hidden whenever isDebug is true.
        menu?.setGroupVisible(R.id.menu_group_immersion, preference.getBoolean("PREF_DEV_MODE_IMMERSION", false))
        menu?.setGroupVisible(R.id.menu_group_stop, !PtzGlobalState.isDebug)

        if (PtzGlobalState.isDebug) {
            try {
                // A null channels or selectedChannel, or a selected view that is not a
                // MyDallevoScreenView, throws here and lands in the catch. The catch hides both
                // the PTZ and relecture groups.
                val screenView = PtzGlobalState.channels!![PtzGlobalState.selectedChannel!!] as MyDallevoScreenView
                // Compares enum ordinals, so it depends on PlaybackState's declaration order: any
                // state declared at or after INITIALISE counts as loaded.
                if (screenView.etat.ordinal >= PlaybackState.INITIALISE.ordinal) {
                    // Replay is offered when the device has playback control, and either the
                    // channel is not 0 or the device has audio available.
                    menu?.setGroupVisible(R.id.menu_group_relecture, screenView.peripherique!!.hasPlaybackControl()
                            && (screenView.canal != 0 || screenView.peripherique!!.isAudioAvailable))

                    // Three alternatives, since && binds tighter than ||: G2018VideoDevice on channel 0,
                    // ChannelOffsetBase on channel 0, or a fisheye IpCameraPlayer with dewarp
                    // mode 1 or above. Even then the PTZ group shows only when screenView.mode is
                    // PTZ.
                    if (screenView.peripherique is G2018VideoDevice && screenView.canal != null && screenView.canal == 0 || screenView.peripherique is ChannelOffsetBase && screenView.canal != null && screenView.canal == 0 || screenView.peripherique is IpCameraPlayer && (screenView.peripherique as IpCameraPlayer).cameraType == IpCameraPlayer.CameraType.FishEye && (screenView.peripherique as IpCameraPlayer).dewarpMode.channelCount >= 1) {
                        if (screenView.mode == PtzMode.PTZ) {
                            menu?.setGroupVisible(R.id.menu_group_ptz, true)
                        } else {
                            menu?.setGroupVisible(R.id.menu_group_ptz, false)
                        }
                    } else {
                        menu?.setGroupVisible(R.id.menu_group_ptz, false)
                    }
                }
            } catch (e: Exception) {
                // Any exception while reading the selected tile hides both groups rather than
                // leaving them in their inflated state.
                menu?.setGroupVisible(R.id.menu_group_ptz, false)
                menu?.setGroupVisible(R.id.menu_group_relecture, false)
            }

            // si pip non gérer , on ne propose pas le mode pip
            val pipCompatible = if (preference.getBoolean("PREF_DEV_MODE_PIP", false)) {
                context?.packageManager?.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE) ?: false
            } else {
                false
            }

            if (!pipCompatible) {
                menu?.setGroupVisible(R.id.menu_group_pip, false)
            } else {
                menu?.setGroupVisible(R.id.menu_group_pip, true)
            }
        } else {
            menu?.setGroupVisible(R.id.menu_group_ptz, false)
            menu?.setGroupVisible(R.id.menu_group_relecture, false)
            // et le mode PIP
            menu?.setGroupVisible(R.id.menu_group_pip, false)

        }

        val item = menu?.findItem(R.id.toolbarDispositionPopup)
        // The layout button's icon follows the current disposition, so it changes after each
        // invalidateOptionsMenu that follows a layout change.
        item?.setIcon(ContextCompat.getDrawable(requireContext(), ScreenViewCache.config.iconRes))

        // Both tutorials are checked on each menu creation. Each one shows only if its key is not
        // dismissed.
        updateTutorialSelection()
        showToolbarTutorial()
    }

    /**
     * Highlights the camera-selection toolbar item once, under the single-use key
     * TUTORIAL_LECTURE_SELECTION. It applies only to a PORTRAIT smartphone or to a non-smartphone
     * device.
     */
    private fun updateTutorialSelection() {
        AppUtils.logInfoTagged("TUTO", "tutorial_lecture_selection")

        if (!isAdded || context == null) {
            return
        }

        if (PtzGlobalState.deviceConfig == DeviceType.SMARTPHONE && NotificationHelper.getOrientation(requireContext()) == Orientation.PORTRAIT
                || PtzGlobalState.deviceConfig != DeviceType.SMARTPHONE) {
            if (!AppStarter.isTutorialDismissed(context, "TUTORIAL_LECTURE_SELECTION")) {
                // Posted so the toolbar item lookup runs after the current menu creation returns.
                // The isAttachedToWindow check skips the tutorial if the item is not on screen
                // yet.
                Handler().post {
                    val selectionCameraMenuItem = toolbar?.findViewById<View>(R.id.toolbarLectureSelectionCamera)

                    if (selectionCameraMenuItem != null && selectionCameraMenuItem.isAttachedToWindow) {
                        val sequence = MaterialShowcaseView.Builder(activity)
                                .setTarget(selectionCameraMenuItem)
                                .setContentText(getString(R.string.tutorial_lecture_selection) as CharSequence)
                                .setDelay(500)
                                .singleUse("TUTORIAL_LECTURE_SELECTION")
                                .setDismissOnTouch(true)
                                .setDismissOnTargetTouch(true)

                        val builder = sequence.setMaskColour(ContextCompat.getColor(requireContext(), R.color.mv_orange_changer_choix))
                        (activity as? AbstractMainActivity)?.showShowcase(builder)
                    }
                }
            }
        }
    }

    /**
     * The double-tap tutorial comes second in the chain. It needs the selection tutorial dismissed
     * and both the PTZ and double-tap tutorials still pending.
     */
    private fun showDoubleTapTutorial() {
        AppUtils.logInfoTagged("TUTO", "tutorial_screenview_double_tap")

        if (!isAdded || context == null) {
            return
        }


        if (AppStarter.isTutorialDismissed(context, "TUTORIAL_LECTURE_SELECTION")
                && !AppStarter.isTutorialDismissed(context, "TUTORIAL_LECTURE_PTZ")
                && !AppStarter.isTutorialDismissed(context, "TUTORIAL_LECTURE_DOUBLE_TAP")) {

            Handler().postDelayed({
                if (isAdded) {

                    // Screen view 0 is the target, and it must have reached at least CHARGEMENT by
                    // ordinal, so the tutorial waits for the first tile to start loading. Together
                    // with the showcase's own delay, the overlay appears about one second after
                    // the call.
                    val selectionCameraMenuItem = ScreenViewCache.getOrCreateScreenView(context, 0)
                    if (selectionCameraMenuItem != null && selectionCameraMenuItem.etat.ordinal >= PlaybackState.CHARGEMENT.ordinal) {
                        val sequence = MaterialShowcaseView.Builder(activity)
                                .setTarget(selectionCameraMenuItem as View)
                                .withRectangleShape()
                                .setContentText(SpannableString(getString(R.string.tutorial_double_tap_to_show_ptz)))
                                .setDelay(500)
                                .singleUse("TUTORIAL_LECTURE_DOUBLE_TAP")
                                .setDismissOnTouch(true)
                                .setDismissOnTargetTouch(true)
                                .renderOverNavigationBar()

                        val builder = sequence.setMaskColour(ContextCompat.getColor(requireContext(), R.color.mv_orange_changer_choix))

                        (activity as? AbstractMainActivity)?.showShowcase(builder)
                    }
                }
            }, 500)
        }

    }

    /**
     * The toolbar tutorial targets the favourites item. It needs the selection and PTZ tutorials
     * dismissed, TUTORIAL_LECTURE_TOOLBAR still pending, and tile 0 at CHARGEMENT or later.
     */
    private fun showToolbarTutorial() {
        AppUtils.logInfoTagged("TUTO", "tutorial_lecture_toolbar")

        if (!isAdded || context == null) {
            return
        }

        if (PtzGlobalState.deviceConfig == DeviceType.SMARTPHONE && NotificationHelper.getOrientation(requireContext()) == Orientation.PORTRAIT
                || PtzGlobalState.deviceConfig != DeviceType.SMARTPHONE) {

            if (AppStarter.isTutorialDismissed(context, "TUTORIAL_LECTURE_SELECTION") && AppStarter.isTutorialDismissed(context, "TUTORIAL_LECTURE_PTZ")
                    && !AppStarter.isTutorialDismissed(context, "TUTORIAL_LECTURE_TOOLBAR")) {

                Handler().postDelayed({
                    if (isAdded) {

                        val selectionCameraMenuItem = toolbar?.findViewById<View>(R.id.toolbarFavoris)
                        val screenView = ScreenViewCache.getOrCreateScreenView(context, 0)

                        if (selectionCameraMenuItem != null && screenView != null && screenView.etat.ordinal >= PlaybackState.CHARGEMENT.ordinal) {
                            val sequence = MaterialShowcaseView.Builder(activity)
                                    .setTarget(selectionCameraMenuItem)
                                    .setContentText(getString(R.string.tutorial_lecture_toolbar) as CharSequence)
                                    .setDelay(500)
                                    .singleUse("TUTORIAL_LECTURE_TOOLBAR")
                                    .setDismissOnTouch(true)
                                    .setDismissOnTargetTouch(true)

                            val builder = sequence.setMaskColour(ContextCompat.getColor(requireContext(), R.color.mv_orange_changer_choix))
                            (activity as? AbstractMainActivity)?.showShowcase(builder)
                        }
                    }
                }, 500)
            }
        }
    }

    /**
     * Called when an item is picked in the display popup. It is the last step and requires the
     * selection, PTZ and toolbar tutorials all dismissed.
     */
    private fun showLongPressTutorial() {
        AppUtils.logInfoTagged("TUTO", "tutorial_lecture_appui_long")

        if (!isAdded || context == null) {
            return
        }
        if (PtzGlobalState.deviceConfig == DeviceType.SMARTPHONE && NotificationHelper.getOrientation(requireContext()) == Orientation.PORTRAIT
                || PtzGlobalState.deviceConfig != DeviceType.SMARTPHONE) {

            if (AppStarter.isTutorialDismissed(context, "TUTORIAL_LECTURE_SELECTION") && AppStarter.isTutorialDismissed(context, "TUTORIAL_LECTURE_PTZ")
                    && AppStarter.isTutorialDismissed(context, "TUTORIAL_LECTURE_TOOLBAR") && !AppStarter.isTutorialDismissed(context, "TUTORIAL_LECTURE_APPUI_LONG")) {
                Handler().postDelayed({
                    if (isAdded) {
                        val selectionCameraMenuItem = ScreenViewCache.getOrCreateScreenView(context, 0)

                        if (selectionCameraMenuItem != null && selectionCameraMenuItem.etat.ordinal >= PlaybackState.CHARGEMENT.ordinal) {
                            val sequence = MaterialShowcaseView.Builder(activity)
                                    .setTarget(selectionCameraMenuItem as View)
                                    .withRectangleShape()
                                    .setContentText(SpannableString(getString(R.string.tutorial_long_press_to_choose)))
                                    .setDelay(500)
                                    .singleUse("TUTORIAL_LECTURE_APPUI_LONG")
                                    .setDismissOnTouch(true)
                                    .setDismissOnTargetTouch(true)
                                    .renderOverNavigationBar()

                            val builder = sequence.setMaskColour(ContextCompat.getColor(requireContext(), R.color.mv_orange_changer_choix))
                            (activity as? AbstractMainActivity)?.showShowcase(builder)
                        }
                    }
                }, 500)
            }

        }
    }

    /**
     * Returns true for every item, including ids not listed, so no item is ever passed on to the
     * activity's handler.
     */
    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {

        when (menuItem?.itemId) {

            R.id.toolbarLectureSelectionCamera -> {
                openCameraSelection()

                AnalyticsEvents.logEvent(context, AnalyticsEvents.BAR_DIRECT_SELECTIONNER_CAM)
            }

            R.id.toolbarImmersion -> {
                // Immersion is undone by interceptBackPress, which clears this flag, restores the
                // system UI and animates the background back to white.
                immersiveMode = true
                activity?.window?.decorView?.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)

                // Fades the container background from white to black over 1000 ms. Each frame
                // replaces the background with a new ColorDrawable built from the interpolated
                // ARGB value.
                val colorAnimation = ValueAnimator.ofArgb(ContextCompat.getColor(requireContext(), R.color.white), ContextCompat.getColor(requireContext(), R.color.black))
                colorAnimation.addUpdateListener { animator ->
                    val background = requireView().findViewById<CoordinatorLayout>(R.id.fragment_lecture_main_container)
                    background.background = ColorDrawable(animator.animatedValue as Int)
                }
                colorAnimation.duration = 1000
                colorAnimation.start()

                // lock toolbar
                (activity as? AppCompatActivity)?.supportActionBar?.hide()

                // callback play panel
                (activity as? ViewStateListener)?.onVisibilityChanged(true)

                view?.keepScreenOn = true

                // Called only when the current page has been instantiated.
                lectures[viewPager!!.currentItem]?.onLowMemory()

                AnalyticsEvents.logEvent(context, AnalyticsEvents.BAR_DIRECT_MODE_IMMERSION)
            }

            R.id.toolbarDispositionPopup -> {
                showDisplayPopup(toolbar?.findViewById<View>(R.id.toolbarDispositionPopup))

                AnalyticsEvents.logEvent(context, AnalyticsEvents.BAR_DIRECT_DISPOSITION)
            }

            R.id.toolbarFavoris -> {
                showFavorisPopup(toolbar?.findViewById<View>(R.id.toolbarFavoris))

                AnalyticsEvents.logEvent(context, AnalyticsEvents.BAR_DIRECT_FAVORIS)
            }

            // Only in isDebug mode are the channel and peripheral id taken from the selected tile,
            // and control mode is toggled off there. Outside isDebug both stay null and nothing
            // else happens.
            R.id.toolbarMode -> {
                val canal: Int?
                val idPeriph: Int?

                if (PtzGlobalState.isDebug) {
                    val selectedChannel = ScreenViewCache.getOrCreateScreenView(context?.applicationContext, PtzGlobalState.selectedChannel!!) as MyDallevoScreenView
                    canal = selectedChannel.canal
                    idPeriph = selectedChannel.peripherique?.config?.dbId
                    AppStarter.toggleControlMode(context, null, false)
                } else {
                    canal = null
                    idPeriph = null
                }
                if (canal != null && idPeriph != null) {
                    AnalyticsEvents.logEvent(context, AnalyticsEvents.BAR_DIRECT_RELECTURE)

                    // The delay separates leaving control mode from closing the page. The
                    // broadcast that opens replay for this channel and peripheral is then posted
                    // one more step later.
                    Handler().postDelayed({   (activity as? FragmentEventListener)?.onPageClosed()
                        val b = Bundle()
                        b.putInt("canal", canal)
                        b.putInt("idPeriph", idPeriph)

                        Handler().post {
                            AppUtils.sendBroadcast(context, "ACTION_RELECTURE_NOUVEAU_PERIPHERIQUE", null, b)
                        }
                    },350)


                }
            }

            // Any exception, such as no selected channel or a tile that is not a
            // MyDallevoScreenView, ends this branch without showing a popup.
            R.id.toolbarPTZ -> {
                try {

                    val channel = PtzGlobalState.channels!![PtzGlobalState.selectedChannel!!] as MyDallevoScreenView

                    val dewarpMode: Int
                    val isFishEye: Boolean
                    var ptzId: Int? = null

                    // dewarpMode and ptzId depend on the device type. ChannelOffsetBase counts
                    // its analog and IP channels, and any other device uses mode 0 with no ptzId.
                    when {
                        channel.peripherique is G2018VideoDevice -> {
                            dewarpMode = (channel.peripherique as G2018VideoDevice).channelCount
                            ptzId = (channel.peripherique as G2018VideoDevice).ptzChannel
                            isFishEye = false
                        }

                        channel.peripherique is ChannelOffsetBase -> {
                            val peripherique = channel.peripherique as ChannelOffsetBase

                            // For a ChannelOffsetBase with portNumber 4 and channelCount 8, the
                            // popup receives 12 as its dewarpMode value.
                            dewarpMode = peripherique.portNumber + peripherique.channelCount
                            ptzId = (channel.peripherique as ChannelOffsetBase).offset
                            isFishEye = false
                        }

                        channel.peripherique is IpCameraPlayer && (channel.peripherique as IpCameraPlayer).cameraType == IpCameraPlayer.CameraType.FishEye -> {
                            dewarpMode = (channel.peripherique as IpCameraPlayer).dewarpMode.channelCount
                            ptzId = (channel.peripherique as IpCameraPlayer).ptzId
                            isFishEye = true
                        }

                        else -> {
                            dewarpMode = 0
                            isFishEye = false
                        }
                    }

                    // The chosen PTZ goes to the selected tile's device, as with the tile's own
                    // long-press popup.
                    val popupOptionPtz = Ref.ObjectRef<PopupScreenViewOptionsPTZ_Fisheye>()
                    val tileHandler = MyDallevoScreenView.TouchGestureHandler(channel, requireContext())
                    val optionsPTZ = when (channel.peripherique) {
                        is G2018VideoDevice -> PtzOptionsListener(tileHandler, popupOptionPtz)
                        is ChannelOffsetBase -> SecondaryOptionsListener(tileHandler, popupOptionPtz)
                        else -> FisheyeOptionsListener(tileHandler, popupOptionPtz)
                    }

                    popupOptionPtz.element = PopupScreenViewOptionsPTZ_Fisheye(context, dewarpMode, isFishEye, ptzId, optionsPTZ)
                    // The popup is placed at x equal to the fragment view's width and y equal to
                    // 56 dp, relative to the selected tile's window. view!! throws if the view is
                    // gone.
                    popupOptionPtz.element.showAtLocation(channel, Gravity.NO_GRAVITY, view!!.width, AppUtils.dpToPx(context, 56))
                } catch (e: Exception) {

                }

            }

            R.id.toolbarPIP -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    // Requests a 16:9 window. Below API 26 a toast is shown instead, and the
                    // analytics event is logged either way.
                    val paramsBuilder = PictureInPictureParams.Builder().
                            setAspectRatio(Rational(16, 9)).build()
                    activity?.enterPictureInPictureMode(paramsBuilder)
                } else {
                    Toast.makeText(context, R.string.pip_not_compatible, Toast.LENGTH_SHORT).show()
                }
                AnalyticsEvents.logEvent(context, AnalyticsEvents.BAR_DIRECT_MODE_PIP)
            }

            R.id.toolbarStop -> {
                // Handled by stopTotalReceiver in this same fragment, which waits for playbacks to
                // finish and then rebuilds the pager.
                AppUtils.sendBroadcast(context, "ACTION_STOP_TOTAL", null, null)
                AnalyticsEvents.logEvent(context, AnalyticsEvents.BAR_DIRECT_STOP_TOTAL)
            }
        }

        return true
    }


    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("test", 0)
        outState.putBoolean("isPremiereFois", isFirstTime)
        AppUtils.logInfoTagged("UI", "$TAG onSaveInstanceState isChangingConfiguration = ${activity?.isChangingConfigurations}")
        // Read back in onViewStateRestored as isChangedConfiguration, which lets onStart tell a
        // rotation from a fresh start.
        outState.putBoolean("isChangingConfiguration", requireActivity().isChangingConfigurations)
    }

    /**
     * Runs before onStart in the fragment lifecycle, so the flags set here are ready when onStart
     * branches on them.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        AppUtils.logInfoTagged("UI", "$TAG onViewStateRestored")
        super.onViewStateRestored(savedInstanceState)

        isSavedStateNull = savedInstanceState == null


        // Missing key or no saved state both give false, so onStart treats the start as new.
        isChangedConfiguration = savedInstanceState?.getBoolean("isChangingConfiguration")
                ?: false


        isFirstTime = savedInstanceState?.getBoolean("isPremiereFois") ?: true
    }

    private fun showDisplayPopup(anchor: View?) {
        // Declared before construction so the listener can dismiss the same popup instance. It is
        // assigned before the listener can be called.
        var mDisplayPopup: PopupMenuAffichage? = null

        mDisplayPopup = PopupMenuAffichage(context, object : PopupMenuAffichage.MenuAffichageListener {
            override fun onDismiss() {
                mDisplayPopup?.dismiss()
            }

            override fun onItemSelected() {
                showLongPressTutorial()
            }
        })
        mDisplayPopup.showAsDropDown(anchor)
    }

    private fun showFavorisPopup(anchor: View?) {
        var mFavorisPopup: PopupMenuFavoris? = null

        // The fragment is passed as the third argument alongside the listener.
        mFavorisPopup = PopupMenuFavoris(context, object : PopupMenuFavoris.FavorisMenuListener {
            override fun onFavorisChosen() {
                mFavorisPopup?.dismiss()
            }

            override fun onManageFavoris() {
                mFavorisPopup?.dismiss()
                val webcamIds = ArrayList<String>()
                for (screenView in PtzGlobalState.channels!!) {
                    if (screenView != null && screenView is MyDallevoScreenView && screenView.etat.ordinal >= PlaybackState.INITIALISE.ordinal) {
                        // Each id has the form dbId_canal_flux_realIndex, built only from
                        // MyDallevoScreenView tiles at INITIALISE or later. A tile without a
                        // peripheral throws at !!.
                        val splitId = "${(screenView.peripherique!!).config.dbId}_${screenView.canal}_${screenView.flux}_${screenView.realIndex}"
                        webcamIds.add(splitId)
                    }
                }


                (activity as? FragmentEventListener)?.onFragmentEvent(ClientFavorisFragment.newInstance(webcamIds, null, null), ClientFavorisFragment.tag, true)
                AnalyticsEvents.logEvent(context, AnalyticsEvents.MENU_SAUVER_FAVORIS)
            }

            override fun onNewFavoris() {
                mFavorisPopup?.dismiss()
                // Every window is stopped before the favourites screen opens.
                AppStarter.applyToAllWindows(context, true, true)
                (activity as? FragmentEventListener)?.onFragmentEvent(FavorisFragment.newInstance(), FavorisFragment.tag, true)
                AnalyticsEvents.logEvent(context, AnalyticsEvents.MENU_GERER_FAVORIS)
            }
        }, this)
        mFavorisPopup.showAsDropDown(anchor)
    }

    /**
     * Preselects every tile at INITIALISE or later that has a peripheral, using the same four-part
     * id as the favourites list. Request code 3 routes the result to onActivityResult.
     */
    private fun openCameraSelection() {
        val webcamIds = ArrayList<String>()
        for (screenView in PtzGlobalState.channels!!) {
            if (screenView is MyDallevoScreenView && screenView.etat.ordinal >= PlaybackState.INITIALISE.ordinal) {
                if (screenView.peripherique != null) {
                    val splitId = "${(screenView.peripherique!!).config.dbId}_${screenView.canal}_${screenView.flux}_${screenView.realIndex}"
                    webcamIds.add(splitId)
                    AppUtils.logInfo("je preselectionne ${(screenView.peripherique!!).config.dbId}_${screenView.canal}_${screenView.flux}_${screenView.realIndex}")
                }
            }
        }

        val intent = Intent(context, SelectionCameraActivity::class.java)
        intent.putExtra("typeSelection", SelectionCameraActivity.TypeSelection.MULTIPLE)
        intent.putExtra("selection", webcamIds)
        intent.putExtra("isRelecture", false)
        AppUtils.logInfo("${this.javaClass.simpleName} afficherCameraDialog    selection=${webcamIds.size}    ")
        startActivityForResult(intent, 3)
    }

    /**
     * Request code 3 serves both openCameraSelection, which sends MULTIPLE, and lancerSelection,
     * which sends SIMPLE. The typeSelection returned in the result decides which branch runs.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        AppUtils.logInfoTagged("UI", "$TAG onActivityResult requestCode = $requestCode    resultCode = $resultCode")

        if (requestCode == 3 && resultCode == Activity.RESULT_OK) {

            val selection = data?.extras?.getStringArrayList("result")

            // A result without "typeSelection" or "isRelecture" throws at !!. A replay selection
            // is then ignored.
            val typeSelection = data?.extras?.getSerializable("typeSelection")!! as SelectionCameraActivity.TypeSelection
            val isRelecture = data?.extras?.getBoolean("isRelecture")!!

            if (!isRelecture) {
                when (typeSelection) {
                    SelectionCameraActivity.TypeSelection.MULTIPLE ->
                        //lecture masse
                        if (selection != null) {
                            // A MULTIPLE result replaces the favourites with the chosen ids,
                            // passing false where lancerLecture passes true.
                            AppStarter.prepareFavorites(context, selection, false)
                        }

                    SelectionCameraActivity.TypeSelection.SIMPLE -> {
                        // "index" is the tile position that lancerSelection sent as its selected
                        // value, defaulting to -1 when missing.
                        val movingIndex = data.getIntExtra("index", -1)
                        AppStarter.readFavoriteWithoutRelaunch(context, movingIndex, selection)
                    }

                    else -> {}
                }
            }
        } else if (requestCode == 3 && resultCode == Activity.RESULT_CANCELED) {
            // On a cancelled result, "type" and "nom" together mean a new peripheral should be
            // created. The smartphone opens EditerPeripheriqueFragment, and other devices open
            // TabletNouveauPeripheriqueFragment.
            if (data?.extras?.containsKey("type") == true && data.extras?.containsKey("nom") == true) {

                val typeReference = data.extras?.getSerializable("type")!! as DevicePreset

                val nom = data.extras?.getString("nom")
                (activity as? FragmentEventListener)?.let {
                    it.onPageResumed()
                    if (PtzGlobalState.deviceConfig == DeviceType.SMARTPHONE) {
                        it.onFragmentEvent(EditerPeripheriqueFragment.newInstance(null, typeReference, nom), EditerPeripheriqueFragment.getTag(), true)
                    } else {
                        it.onFragmentEvent(TabletNouveauPeripheriqueFragment.newInstance(typeReference, nom), TabletNouveauPeripheriqueFragment.getFragmentTag(), true)
                    }
                }
            } else if (data?.extras?.containsKey("id_periph_selected") == true) {
                // An existing peripheral id opens its editor on a smartphone. On other devices it
                // is broadcast with ACTION_TABLET_SELECTIONNER_PERIPHERIQUE.
                val idPeripheralSelected = data.extras!!.getInt("id_periph_selected")
                (activity as? FragmentEventListener)?.let {
                    it.onPageResumed()

                    if (PtzGlobalState.deviceConfig == DeviceType.SMARTPHONE) {
                        it.onFragmentEvent(EditerPeripheriqueFragment.newInstance(idPeripheralSelected, null, null), EditerPeripheriqueFragment.getTag(), true)
                    } else {
                        val b = Bundle()
                        b.putInt("id_periph", idPeripheralSelected)

                        AppUtils.sendBroadcast(context, "ACTION_TABLET_SELECTIONNER_PERIPHERIQUE", handler, b)
                    }
                }
            }
        }
    }

    /**
     * Checked in priority order: a non-NORMAL playbackMode first, then isDebug, then immersive
     * mode. Only when none applies does back fall through to the host with false.
     */
    override fun interceptBackPress(): Boolean {

        return when {
            PtzGlobalState.playbackMode != ViewMode.NORMAL -> {
                // Back leaves the special playback mode through the current page's onResume, if
                // that page exists, and always consumes the press.
                lectures[viewPager!!.currentItem]?.onResume()
                true
            }

            PtzGlobalState.isDebug -> {
                AppStarter.toggleControlMode(context, null, true)
                true
            }

            immersiveMode -> {
                immersiveMode = false

                // From API 27 a light navigation bar is requested; older versions clear all system
                // UI flags with 0.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    activity?.window?.decorView?.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR)
                } else {
                    activity?.window?.decorView?.setSystemUiVisibility(0)
                }

                // This is the reverse of the immersion fade, from black back to white, and shorter
                // at 400 ms.
                val colorAnimation = ValueAnimator.ofArgb(ContextCompat.getColor(requireContext(), R.color.black), ContextCompat.getColor(requireContext(), R.color.white))
                colorAnimation.addUpdateListener { animator ->
                    val background = requireView().findViewById<CoordinatorLayout>(R.id.fragment_lecture_main_container)
                    background.background = ColorDrawable(animator.animatedValue as Int)
                }
                colorAnimation.duration = 400
                colorAnimation.start()

                // unlock toolbar
                (activity as? AppCompatActivity)?.supportActionBar?.show()

                // callback play panel
                (activity as? ViewStateListener)?.onVisibilityChanged(immersiveMode || PtzGlobalState.isDebug || PtzGlobalState.deviceConfig == DeviceType.SMARTPHONE && NotificationHelper.getOrientation(context) == Orientation.PAYSAGE)

                view?.keepScreenOn = false
                true
            }


            else -> false
        }
    }

    val isImmersiveMode: Boolean
        get() = immersiveMode

    /**
     * The indicator is collapsed to height 0 in isDebug mode or when the pager has exactly one
     * page; otherwise it is 25 dp tall. It needs indicator to be set, which happens in
     * onViewCreated.
     */
    fun updateIndicator() {
        if (!isAdded) {
            return
        }

        val params = indicator.layoutParams
        if (PtzGlobalState.isDebug) {
            params.height = 0
        } else {
            if (viewPager?.adapter != null && (viewPager?.adapter)!!.count == 1) {
                params.height = 0
            } else {
                params.height = AppUtils.dpToPx(context, 25)
            }
        }
        indicator.layoutParams = params
    }

    /**
     * The adapter is detached before views are removed and lectures replaced. The next adapter
     * then instantiates new PageLecture objects instead of reusing old ones.
     */
    fun clearPagerAdapter() {
        viewPager?.adapter = null
        indicator.clearViewPager()
        viewPager?.removeAllViews()
        lectures = arrayOfNulls(128)
    }

    /**
     * Always pairs with the indicator so both follow the new page count. It does not empty
     * lectures, so when it is called alone, earlier PageLecture objects are reused.
     */
    fun resetPagerAdapter() {
        viewPager?.adapter = (LecturePagerAdapter())
        indicator.setViewPager(viewPager)
        updateIndicator()
    }

    /**
     * Used when the activity is in picture-in-picture. It does nothing if the current page is not
     * instantiated, and resumeCurrentLecture is its counterpart.
     */
    fun pauseCurrentLecture() {
        val lecture = lectures[viewPager!!.currentItem] ?: return

        lecture.maskUiForPip()
    }

    fun resumeCurrentLecture() {
        val lecture = lectures[viewPager!!.currentItem] ?: return

        lecture.showUiForPip()
    }

    /**
     * Locks paging, resizes the indicator, rebuilds the menu and tells the host to update its
     * panel. It then sets the toolbar navigation icon and title for PTZ mode or for normal mode.
     * It does nothing if the fragment is not added.
     */
    fun applyControlMode(isPtzMode: Boolean, deviceChanged: Boolean, mapperClick: Boolean) {
        if (!isAdded) {
            return
        }

        viewPager?.setPagingLocked(isPtzMode)
        updateIndicator()
        // Rebuilding the menu makes the PTZ, relecture, PiP and stop group visibility follow the
        // new mode.
        activity?.invalidateOptionsMenu()

        (activity as? ViewStateListener)?.onVisibilityChanged(immersiveMode || isPtzMode || PtzGlobalState.deviceConfig == DeviceType.SMARTPHONE && NotificationHelper.getOrientation(context) == Orientation.PAYSAGE)

        var thread: Thread? = null
        // FluxSwapThread is created only for the S3 player with a selected channel. It is started
        // below only when the device is a G2018VideoDevice with isV41Firmware.
        if (G2018VideoDevice.playerType == G2018VideoDevice.PlayerType.S3 && isPtzMode && PtzGlobalState.selectedChannel != null) {
            val screenView = ScreenViewCache.getOrCreateScreenView(context!!.applicationContext, PtzGlobalState.selectedChannel!!) as MyDallevoScreenView
            thread = FluxSwapThread(screenView)
        }

        // The panel is shown on the current page before the toolbar changes, and is skipped if
        // that page has not been instantiated.
        val lecture = lectures[viewPager!!.currentItem]
        lecture?.showPanel(deviceChanged, mapperClick)
        // The close icon, tinted with colorPrimaryDark, replaces the navigation icon.
        // onNavigationClick turns that click into a control-mode toggle.
        if (isPtzMode && PtzGlobalState.selectedChannel != null) {
            val drawable = ContextCompat.getDrawable(requireContext(), R.drawable.ic_close_white_24dp) as VectorDrawable
            drawable.setTint(ContextCompat.getColor(requireContext(), eu.dallevo.android.g2018lib2.R.color.colorPrimaryDark))

            toolbar?.navigationIcon = drawable

            val screenView = ScreenViewCache.getOrCreateScreenView(context!!.applicationContext, PtzGlobalState.selectedChannel!!) as MyDallevoScreenView

            val peripheriqueTemp = screenView.peripherique
            val text: String?

            if (peripheriqueTemp != null && screenView.canal != null) {
                // channelNames is indexed by the tile's channel number. With no peripheral or no
                // channel, the no_camera_selected string is used.
                text = peripheriqueTemp.channelNames.get(screenView.canal!!)
            } else {
                text = getString(R.string.no_camera_selected)
            }

            view?.findViewById<TextView>(R.id.toolbarTitle)?.text = text

            if (peripheriqueTemp is G2018VideoDevice) {
                if ((peripheriqueTemp).isV41Firmware && G2018VideoDevice.playerType == G2018VideoDevice.PlayerType.S3 && thread != null) {
                    thread.start()
                }
            }
        } else {
            // Outside PTZ mode the title follows PREF_DEV_BOTTOMNAVIGATION: either the app name
            // with no navigation icon, or the menu icon with lecture_title.
            val showAppName = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PREF_DEV_BOTTOMNAVIGATION", false)
            if (showAppName) {
                view?.findViewById<TextView>(R.id.toolbarTitle)?.setText(eu.dallevo.android.g2018lib2.R.string.app_name)
                toolbar?.navigationIcon = null
            } else {
                toolbar?.setNavigationIcon(R.drawable.ic_menu_black_24dp)
                view?.findViewById<TextView>(R.id.toolbarTitle)?.setText(R.string.lecture_title)
            }
        }
    }

    /**
     * Resets navigation, menu and title, rebuilds the pager from scratch with clear followed by
     * reset, and relaunches from page 0. The disposition argument itself is not read here.
     */
    fun changeDisposition(disposition: Disposition) {

        setupNavigation()

        activity?.invalidateOptionsMenu()
        toolbar?.title = ""

        (activity as? AppCompatActivity)?.supportActionBar?.setDisplayShowTitleEnabled(false)


        clearPagerAdapter()
        resetPagerAdapter()

        AppStarter.relaunchPage(context?.applicationContext, 0)
    }

    /**
     * Only calls resetPagerAdapter; the pages already in lectures are reused.
     */
    private fun refreshPager(i1: Int) {


        resetPagerAdapter()

    }

    /**
     * When no channel is past ATTENTE by ordinal, the full multiple selection opens. Otherwise a
     * SIMPLE selection opens, with "index" set to selected. Replay requests return at once.
     */
    fun lancerSelection(selected: Int, isRelecture: Boolean) {

        if (isRelecture) {
            return
        }

        var play = false
        for (screenView in PtzGlobalState.channels!!) {
            if (screenView != null && screenView.etat.ordinal > PlaybackState.ATTENTE.ordinal) {
                play = true
                break
            }
        }

        if (!play) {
            openCameraSelection()
        } else {
            val webcamIds = ArrayList<String>()
            for (screenView in PtzGlobalState.channels!!) {
                if (screenView is MyDallevoScreenView && screenView.etat.ordinal >= PlaybackState.INITIALISE.ordinal) {
                    if (screenView.peripherique != null) {
                        // This id has only dbId_canal, unlike the four-part ids that
                        // openCameraSelection and the favourites list build.
                        val splitId = "${(screenView.peripherique!!).config.dbId}_${screenView.canal}"
                        webcamIds.add(splitId)
                    }
                }
            }

            val intent = Intent(context, SelectionCameraActivity::class.java)
            intent.putExtra("typeSelection", SelectionCameraActivity.TypeSelection.SIMPLE)
            intent.putExtra("selection", webcamIds)
            intent.putExtra("isRelecture", false)
            intent.putExtra("index", selected)
            startActivityForResult(intent, 3)

        }
    }

    /**
     * Pages are indexed the same way as lectures, and each page holds screenCount consecutive
     * channels.
     */
    internal inner class LecturePagerAdapter : PagerAdapter() {

        override fun instantiateItem(container: ViewGroup, position: Int): Any {

            // A page is created once per position and reused afterwards. A reused view is first
            // removed from any previous parent, because addView throws if the view already has
            // one.
            if (lectures[position] == null) {
                lectures[position] = PageLecture(context, this@LectureFragment, position)
            } else {
                AppUtils.removeFromParent(lectures[position])
            }

            // The page number is set again on every instantiation, including reuse.
            lectures[position]!!.setNum_page(position)

            container.addView(lectures[position])

            return lectures[position] as Any
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view == `object`
        }

        /**
         * Only detaches the view. The PageLecture stays in lectures for the next instantiateItem
         * at this position.
         */
        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }

        override fun getCount(): Int {
            // Rounds up, so a partial last page still counts. For example, 9 screens at 4 per page
            // give ceil(2.25) = 3 pages.
            return Math.ceil(ScreenViewCache.getScreenCount().toDouble() / ScreenViewCache.config.screenCount).toInt()
        }
    }

    /**
     * Clears the pager, stops all windows, stores the favourites with true as the third argument,
     * and fetches or creates a screen view for each of the count returned. It then relaunches from
     * page 0.
     */
    fun lancerLecture(favoris: ArrayList<String>) {
        AppUtils.logInfoTagged("UI", "${TAG}action_lancerLecture")

        clearPagerAdapter()

        AppUtils.logInfoTagged("UI", "AppFunction lancerLecture ")

        AppStarter.applyToAllWindows(context, true, false)

        val count = AppStarter.prepareFavorites(context, favoris, true)

        for (i in 0 until count) {
            ScreenViewCache.getOrCreateScreenView(requireContext().applicationContext, i)
        }

        AppStarter.relaunchPage(context, 0)
    }

    /**
     * Each request code maps to a pair of calls on the current page: code 1 calls onPause when
     * granted and onStart otherwise, and code 3 calls onStop when granted and onDestroy otherwise.
     * An empty grantResults counts as not granted.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        AppUtils.logInfo(this.javaClass.simpleName + " onRequestPermissionsResult")

        when (requestCode) {
            1 -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                lectures[viewPager!!.currentItem]?.onPause()
            } else {
                lectures[viewPager!!.currentItem]?.onStart()
            }

            3 ->
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    lectures[viewPager!!.currentItem]?.onStop()
                } else {
                    lectures[viewPager!!.currentItem]?.onDestroy()
                }
        }
    }

    companion object {
        val TAG = "LectureFragment"

        /**
         * Builds the fragment with an empty arguments Bundle; none of the code here reads it.
         */
        fun newInstance(): LectureFragment {
            val fragment = LectureFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}
