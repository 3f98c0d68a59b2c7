/*
 * Shows the video screens as a swipeable pager of PageLecture pages and keeps their playback in
 * step with the fragment lifecycle and with local broadcasts. Receivers are registered in
 * onCreateView and unregistered in onDestroyView. Each one turns a broadcast action into a layout
 * change, a control-mode switch, a page rebuild or a restart of the current page's screens.
 * onViewStateRestored and onSaveInstanceState set the flags that onStart reads to choose between
 * skipping work after a configuration change and preparing favourites playback. The pages live in
 * the lectures array, which the inner PageAdapter fills lazily, and which clearPages and
 * recreateAdapter reset and rebuild together with the indicator.
 */
package eu.dallevo.android.myvizeo.view.fragments.lecture

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import eu.dallevo.android.myvizeo.R
import eu.dallevo.android.myvizeo.view.widget.MyCirclePageIndicator
import eu.dallevo.android.myvizeo.view.widget.MyDallevoTVScreenView
import eu.dallevo.android.view.widget.LockableViewPager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.PagerAdapter
import unnamed.AppStarter
import unnamed.AppUtils
import unnamed.BackInterceptable
import unnamed.Disposition
import unnamed.G2018VideoDevice
import unnamed.PlaybackState
import unnamed.PtzGlobalState
import unnamed.PtzMode
import unnamed.ScreenViewCache
import unnamed.StreamTier
import unnamed.ViewMode

/**
 * Hosts a pager of PageLecture pages. Each page shows ScreenViewCache.config.screenCount
 * screen views, so page p covers screen indices p*nb until (p+1)*nb. As BackPressHandler it
 * consumes back while a page or control mode needs it.
 */
class LectureFragment : Fragment(), BackInterceptable {

    companion object {

        /**
         * Returned by logTag() and used as the prefix of this fragment's log lines.
         */
        private var TAG = "LectureFragment"

        fun logTag(): String = TAG

    }

    /**
     * Stays null until onViewCreated finds it in the layout, which is why most uses go through ?.
     * or !!.
     */
    private var pager: LockableViewPager? = null
    private lateinit var indicator: MyCirclePageIndicator
    private lateinit var handler: Handler
    /**
     * Set in onViewStateRestored to whether no saved state was given; here it only appears in the
     * onStart log line.
     */
    private var isFreshStart = false    // le fragment repart a zero
    /**
     * Restored from the saved "isChangingConfiguration" value; onStart clears it and then skips
     * the favourites relaunch for that start.
     */
    private var isChangingConfig = false    //  est ce qu'on a fait un changement de configuration ?
    private var isNewIntent = false // cela veut dire qu'on a envoyer un nouveau Intent
    /**
     * Saved as "isPremiereFois" and restored with a default of true when there is no saved state.
     */
    private var isFirstTime = true

    /**
     * Indexed by pager position; PageAdapter creates a slot's page the first time it is needed and
     * reuses it afterwards, and clearPages replaces the whole array.
     */
    private var lectures = arrayOfNulls<PageLecture>(128) // array pour les PageLecture

    private var lectureIntent: Intent? = null

    // =================  RECEIVERS  =================
    private val changeDispositionReceiver = object : BroadcastReceiver() {
        // The extra must name a Disposition constant: a missing extra throws on d!!, and an
        // unknown name makes valueOf throw IllegalArgumentException.
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action.equals("ACTION_CHANGER_DISPOSITION")) {
                val d = intent?.getStringExtra("disposition")
                val eDisposition = Disposition.valueOf(d!!)
                applyDisposition(eDisposition)
            }
        }
    }

    private val modeControlReceiver = object : BroadcastReceiver() {
        // A missing "actif" extra means disable and a missing "relancer" means true;
        // applyControlMode always gets alertDialog = true from this path.
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action.equals("ACTION_MODE_CONTROLE")) {
                val actif = intent?.getBooleanExtra("actif", false)!!
                val relancer = intent?.getBooleanExtra("relancer", true)!!
                applyControlMode(actif, true, relancer)
            }
        }
    }

    private val br_action_screenview_drag = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action.equals("ACTION_SCREEN_VIEW_DRAG")) {
                val drag = intent?.getBooleanExtra("drag", false)!!
            }
        }
    }

    /**
     * The page number is read with a default of 0 and passed to reloadPages, which rebuilds the
     * pager adapter.
     */
    private val relaunchPageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action.equals("ACTION_RELANCER_PAGE")) {
                val page = intent?.getIntExtra("numPage", 0)!!
                reloadPages(page)
            }
        }

    }

    /**
     * Waits until AppStarter.isAnyInProgress() is false, polling every 200 ms. Only then does it
     * empty the pager, clear screen views and favourite group 0, and build a new adapter.
     * recreateAdapter runs last, so the new pages are created only after the cache and the group
     * were cleared.
     */
    private val stopTotalReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action.equals("ACTION_STOP_TOTAL")) {
                AppStarter.applyToAllWindows(context, true, true)
                // Handler() binds to the looper of the calling thread; LocalBroadcastManager
                // delivers on the main thread, so the polling runnable runs there too.
                val delayHandler = Handler()
                delayHandler.postDelayed(object : Runnable {
                    override fun run() {
                        if (AppStarter.isAnyInProgress()) {
                            AppUtils.logInfo("ya encore des lecture en cours , il faut attendre")
                            delayHandler.postDelayed(this, 200)
                        } else {
                            AppUtils.logInfo("ya plus de lecture en cours , supprimerAdapter recreerAdapter ")

                            clearPages()
                            AppStarter.clearScreenViews(0)
                            AppStarter.removeFavoriteGroup(context, 0)

                            recreateAdapter()
                        }
                    }
                }, 200)
            }
        }
    }

    /**
     * A missing "list" extra throws on the !!; otherwise launchLecture rebuilds the pages from the
     * given list.
     */
    private val prepareLancerReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action.equals("ACTION_PREPARE_LANCER_DIRECT")) {
                val listUuidLecteurs = intent?.getStringArrayListExtra("list")
                launchLecture(listUuidLecteurs!!)
            }
        }
    }

    /**
     * Does nothing unless PtzGlobalState.isDebug; otherwise it forwards the "id" and "action"
     * extras, both defaulting to 0, to the page currently shown.
     */
    private val screenViewTouchReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action.equals("ACTION_SCREEN_VIEW_TOUCH")) {
                if (!PtzGlobalState.isDebug) {
                    return
                }
                val current = pager!!.currentItem
                val lecturePage = lectures[current]
                lecturePage?.dispatchEvent(intent?.getIntExtra("id", 0)!!, intent!!.getIntExtra("action", 0))
            }
        }
    }

    private val br_action_actualiser_etat_screenview = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action.equals("ACTION_ACTUALISER_ETAT_SCREENVIEW")) {
            }
        }
    }

    /**
     * Ignored while the fragment is detached or not resumed. Because the receiver stays registered
     * until onDestroyView, it can still fire while the fragment is paused or stopped.
     */
    private val networkReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action.equals("ACTION_REPRISE_CHANGEMENT_RESEAU")) {
                if (!isAdded) {
                    return
                }
                if (isResumed) {

                    // In control mode with a selected channel, only that channel's screen view
                    // gets stop2, the same branch that resumeOrRelaunch takes.
                    if (PtzGlobalState.isDebug && PtzGlobalState.selectedChannel != null) {
                        AppUtils.logInfoTagged("NET", "relancer")
                        val idPeriph = PtzGlobalState.selectedChannel!!
                        val screenView = ScreenViewCache.getOrCreateScreenView(context, idPeriph)
                        screenView?.stop2()
                    } else {
                        AppUtils.logInfoTagged("NET", "relire")
                        if (pager == null) {
                            return
                        }
                        // Example: page 2 with nb = 4 gives indices 8 to 11, also capped at
                        // channels.size.
                        val init = pager!!.currentItem * ScreenViewCache.config.screenCount
                        for (i in init until PtzGlobalState.channels!!.size) {
                            if (i >= init + ScreenViewCache.config.screenCount) {
                                break
                            }
                            // Throws ClassCastException if the view is not a MyDallevoTVScreenView.
                            val screenView = ScreenViewCache.getOrCreateScreenView(context!!.applicationContext, i) as MyDallevoTVScreenView
                            // Only screens that are still INITIALISE or have failed (ECHEC) get
                            // start2, so screens already playing on this page are left alone.
                            if (screenView.etat == PlaybackState.INITIALISE || screenView.etat == PlaybackState.ECHEC) {
                                screenView.start2()
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Kept as a field so onResume can post ScreenViewRefresher on the main looper.
        handler = Handler()
        AppUtils.logInfoTagged("UI", javaClass.simpleName + "  onCreate ")
    }

    override fun onStop() {
        AppUtils.logInfoTagged("UI", javaClass.simpleName + "  onStop")
        super.onStop()
        // A new intent is handled once per start; the flag is reset on every stop.
        isNewIntent = false

        // Outside a configuration change, all windows are handled through applyToAllWindows; a
        // rotation keeps them untouched.
        if (!activity!!.isChangingConfigurations) {
            AppUtils.logInfoTagged("UI", javaClass.simpleName + "  Stop TOTAL !!!")
            AppStarter.applyToAllWindows(null, false, true)
        }

        // Pairs with setKeepScreenOn(true) in onStart.
        view?.setKeepScreenOn(false)
    }

    override fun onDestroy() {
        AppUtils.logInfoTagged("UI", javaClass.simpleName + "  onDestroy")
        super.onDestroy()
        // A null activity counts as not changing configuration, so control mode is toggled off on
        // a real destroy when it is active.
        if (activity?.isChangingConfigurations != true) {
            if (PtzGlobalState.isDebug) {
                AppStarter.toggleControlMode(context, null, false)
            }
        }
    }

    override fun onDestroyView() {
        AppUtils.logInfoTagged("UI", javaClass.simpleName + "  onDestroyView")
        // Unregisters the same nine receivers that onCreateView registered, so they follow the
        // view's lifetime rather than the fragment's.
        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(changeDispositionReceiver)
        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(modeControlReceiver)
        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(br_action_screenview_drag)
        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(relaunchPageReceiver)
        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(stopTotalReceiver)
        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(prepareLancerReceiver)
        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(screenViewTouchReceiver)
        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(br_action_actualiser_etat_screenview)
        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(networkReceiver)
        super.onDestroyView()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        AppUtils.logInfoTagged("UI", javaClass.simpleName + "  onCreateView")

        // Registered before the layout is inflated, with one IntentFilter per action; each
        // receiver also checks the action again itself.
        LocalBroadcastManager.getInstance(context!!).registerReceiver(changeDispositionReceiver, IntentFilter("ACTION_CHANGER_DISPOSITION"))
        LocalBroadcastManager.getInstance(context!!).registerReceiver(modeControlReceiver, IntentFilter("ACTION_MODE_CONTROLE"))
        LocalBroadcastManager.getInstance(context!!).registerReceiver(br_action_screenview_drag, IntentFilter("ACTION_SCREEN_VIEW_DRAG"))
        LocalBroadcastManager.getInstance(context!!).registerReceiver(relaunchPageReceiver, IntentFilter("ACTION_RELANCER_PAGE"))
        LocalBroadcastManager.getInstance(context!!).registerReceiver(stopTotalReceiver, IntentFilter("ACTION_STOP_TOTAL"))
        LocalBroadcastManager.getInstance(context!!).registerReceiver(prepareLancerReceiver, IntentFilter("ACTION_PREPARE_LANCER_DIRECT"))
        LocalBroadcastManager.getInstance(context!!).registerReceiver(screenViewTouchReceiver, IntentFilter("ACTION_SCREEN_VIEW_TOUCH"))
        LocalBroadcastManager.getInstance(context!!).registerReceiver(br_action_actualiser_etat_screenview, IntentFilter("ACTION_ACTUALISER_ETAT_SCREENVIEW"))
        LocalBroadcastManager.getInstance(context!!).registerReceiver(networkReceiver, IntentFilter("ACTION_REPRISE_CHANGEMENT_RESEAU"))

        return inflater.inflate(R.layout.fragment_main_lecture, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        AppUtils.logInfoTagged("UI", javaClass.simpleName + "  onViewCreated")
        super.onViewCreated(view, savedInstanceState)

        // The pager gets its adapter before the indicator binds to it, so the indicator sees the
        // page count right away.
        pager = view.findViewById(R.id.pager)
        pager?.adapter = PageAdapter()

        indicator = view.findViewById(R.id.indicator)
        indicator.setViewPager(pager)
        indicator.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            // Holds the page that was current when a drag began, so SETTLING can tell whether the
            // swipe changed page.
            private var lastPage = 0
            override fun onPageSelected(position: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageScrollStateChanged(state: Int) {

                when (state) {
                    // When scrolling stops, calls stop2 on each screen view of the current page,
                    // capped at index 128. Example: page 1 with screenCount 4 visits indices 4 to
                    // 7.
                    ViewPager.SCROLL_STATE_IDLE -> {
                        var i = pager!!.currentItem * ScreenViewCache.config.screenCount
                        val fin = Math.min(i + ScreenViewCache.config.screenCount, 128)
                        while (i < fin) {
                            ScreenViewCache.getOrCreateScreenView(context?.applicationContext, i).stop2()
                            i++
                        }
                    }

                    ViewPager.SCROLL_STATE_DRAGGING -> lastPage = pager!!.currentItem

                    // On a page change, every non-null channel outside the current page's range
                    // gets setVolumeState(false, true). Example: page 2 with screenCount 4 keeps 8
                    // to 11 and mutes all others.
                    ViewPager.SCROLL_STATE_SETTLING -> {
                        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
                        if (lastPage != pager!!.currentItem) {
                            // Scans 128 fixed slots, so channels must hold at least 128
                            // entries.
                            for (i in 0..127) {

                                val screenView = PtzGlobalState.channels!![i]
                                if (screenView != null) {

                                    val min = pager!!.currentItem * ScreenViewCache.config.screenCount
                                    val max = min + ScreenViewCache.config.screenCount
                                    if (i < min || i >= max) {
                                        val fantome = prefs.getBoolean("PREF_DEV_MODE_FANTOME", false)
                                        screenView.setVolumeState(false, true)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        })
        // Runs after the pager and adapter are set, so the height is based on the real page count.
        updateIndicator()

        AppUtils.logInfoTagged("UI", TAG + " onViewCreated  intent = " + activity?.intent)
        // With saved state, control mode is reapplied from PtzGlobalState.isDebug with no alert
        // dialog. The call is posted so it runs after this lifecycle callback returns.
        if (savedInstanceState != null) {
            AppUtils.logInfoTagged("UI", TAG + " savedInstanceState non null")

            // applyControlMode est differe au prochain passage de la boucle de messages
            val handler = Handler()
            handler.post(object : Runnable {
                override fun run() {
                    AppUtils.logInfoTagged("UI", logTag() + " => appliquer mode controle " + PtzGlobalState.isDebug)
                    applyControlMode(PtzGlobalState.isDebug, false, true)

                    // isInPictureInPictureMode exists from API 26; in that mode the current page's
                    // UI is masked through resumeCurrentPage.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (activity?.isInPictureInPictureMode == true) {
                            resumeCurrentPage()
                        }
                    }
                }
            })

        } else {

            AppUtils.logInfoTagged("UI", TAG + " INTENT_ACTION = " + activity?.intent?.action + " " )
            // On a fresh start, either shortcut action is cleared from the activity, so later
            // reads of activity.intent give null instead of the shortcut intent.
            when (activity?.intent?.action) {
                "eu.dallevo.android.myvizeo.appshortcuts.LIRE_FAVORIS",
                "eu.dallevo.android.myvizeo.tablet.appshortcuts.LIRE_FAVORIS" -> {
                    AppUtils.logInfoTagged("UI", TAG + " INTENT consommé , je le supprime")
                    activity?.setIntent(null)
                }

            }

        }

        // From API 23, a context click, such as a secondary mouse button, runs the activity's back
        // handling. Returning false reports the click as not consumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            view.setOnContextClickListener { v ->
                activity?.onBackPressed()
                false
            }
        }


    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        AppUtils.logInfoTagged("UI", javaClass.simpleName + "  onActivityCreated")
    }

    override fun onStart() {
        AppUtils.logInfoTagged("UI", javaClass.simpleName + "  onStart isChangedConfiguration=" + isChangingConfig + "   isSavedInstanceStateNULL=" + isFreshStart + "   isNewIntent=" + isNewIntent)
        super.onStart()
        // cela permet de ne pas faire eteindre l'ecran du smartphone
        view?.setKeepScreenOn(true)

        // onViewStateRestored sets these flags before onStart runs. After a configuration change
        // nothing is relaunched, because the windows were kept by onStop.
        if (isChangingConfig) {
            isChangingConfig = false
        } else if (isNewIntent) {

            isNewIntent = false

            val handler = Handler()
            handler.post(object : Runnable {
                override fun run() {
                    if (PtzGlobalState.isDebug) {
                        AppStarter.toggleControlMode(context, null, false)
                    }
                }
            })

            // lectureIntent!! throws if no intent was stored; a missing "id" extra gives favourite
            // 0.
            val idFavoris = lectureIntent!!.getIntExtra("id", 0)

            val favoris = AppStarter.getFavorites(context, idFavoris)
            if (favoris.isNotEmpty()) {
                val eLectureFavoris = favoris[0]
                val nbEcrans = eLectureFavoris.optionalId
                if (nbEcrans != null) {
                    // optionalId is used as an ordinal. Example: 2 picks Disposition.values()[2],
                    // and a value outside the enum throws ArrayIndexOutOfBoundsException. The
                    // layout is only changed when it differs from the current config.
                    val disposition = Disposition.values()[nbEcrans]
                    if (disposition != ScreenViewCache.config) {
                        AppUtils.logInfoTagged("UI", "stoper et changer dispo")
                        clearPages()
                        AppStarter.applyToAllWindows(context, true, false)
                        AppStarter.changeDisposition(context, disposition)

                    }
                }
            }
            // The favourite id is passed on as the page argument for prepareFavoritesPlayback.
            resumeOrRelaunch(idFavoris)
        } else {
            // A plain start prepares playback with 0.
            resumeOrRelaunch(0)
        }
    }

    /**
     * Posts the work to the main looper, so it runs after the current lifecycle callback has
     * finished.
     */
    private fun resumeOrRelaunch(page: Int) {

        AppUtils.logInfoTagged("UI", "repriseOuRelire")
        val handler = Handler()
        handler.post(object : Runnable {
            override fun run() {

                // With a controlled channel, only that channel's view is touched; otherwise
                // favourites playback is prepared for the given value.
                if (PtzGlobalState.isDebug && PtzGlobalState.selectedChannel != null) {
                    AppUtils.logInfoTagged("UI", "relancer")
                    val idPeriph = PtzGlobalState.selectedChannel!!
                    val screenView = ScreenViewCache.getOrCreateScreenView(context, idPeriph)
                    screenView?.stop2()
                } else {
                    AppUtils.logInfoTagged("UI", "je prepare Lecture Favoris $page")
                    AppStarter.prepareFavoritesPlayback(context, page)
                }
            }
        })
    }

    override fun onResume() {
        AppUtils.logInfoTagged("UI", javaClass.simpleName + "  onResume")
        super.onResume()

        // ScreenViewRefresher does not repost itself, so each resume refreshes the video views
        // once, 500 ms later.
        handler.postDelayed(ScreenViewRefresher, 500)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("test", 0)
        outState.putBoolean("isPremiereFois", isFirstTime)
        AppUtils.logInfoTagged("UI", TAG + " onSaveInstanceState isChangingConfiguration = " + activity?.isChangingConfigurations)
        // Read back in onViewStateRestored so that the onStart after a rotation skips the
        // relaunch.
        outState.putBoolean("isChangingConfiguration", activity!!.isChangingConfigurations)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        AppUtils.logInfoTagged("UI", TAG + " onViewStateRestored")
        super.onViewStateRestored(savedInstanceState)

        // Runs after onViewCreated and before onStart, so onStart sees these values.
        isFreshStart = savedInstanceState == null

        isChangingConfig = if (savedInstanceState != null) {
            savedInstanceState.getBoolean("isChangingConfiguration")
        } else {
            false
        }
        // A missing key with saved state gives false, and no saved state gives true.
        isFirstTime = savedInstanceState?.getBoolean("isPremiereFois") ?: true
    }

    /**
     * @return true si j'ai fini de traiter le back
     */
    override fun interceptBackPress(): Boolean {
        AppUtils.logInfo("onBackPressedIntercept")
        // Outside NORMAL view mode, back only calls the current page's onResume and is consumed.
        if (PtzGlobalState.playbackMode != ViewMode.NORMAL) {
            val lecturePage = lectures[pager!!.currentItem]
            lecturePage?.onResume()
            return true
        }

        if (PtzGlobalState.isDebug) {
            // In control mode controlledScreenIndex() must be non-null, and the view must be a
            // MyDallevoTVScreenView.
            val screenView = PtzGlobalState.channels!![PtzGlobalState.selectedChannel!!] as MyDallevoTVScreenView
            // From PTZ the first back returns the screen to NORMAL, and a later back toggles
            // control mode through AppStarter.
            if (screenView.mode == PtzMode.PTZ) {
                val lecturePage = lectures[pager!!.currentItem]
                lecturePage?.onResume()
                // The TV page has no control panel: the screen leaves PTZ here, and the next back
                // leaves control mode.
                screenView.applyMode(PtzMode.NORMAL)

            } else {
                AppStarter.toggleControlMode(context, null, true)
            }
            return true
        }

        // false lets the activity handle back itself.
        return false
    }

    /**
     * Guarded by isAdded because receivers and posted runnables can call it after the fragment has
     * been detached.
     */
    fun updateIndicator() {

        if (!isAdded) {
            return
        }
        val params = indicator.layoutParams
        // Height 0 hides the indicator in control mode or with a single page, for example 4
        // screens with screenCount 4; otherwise it is 25 dp.
        if (PtzGlobalState.isDebug)
            params.height = 0
        else {
            if (pager?.adapter?.getCount() == 1) {
                params.height = 0
            } else {
                params.height = AppUtils.dpToPx(context, 25)
            }
        }
        indicator.layoutParams = params
    }

    /**
     * Detaches the adapter and the indicator first, then drops the page views and the cached
     * PageLecture objects, so the next adapter builds fresh pages.
     */
    fun clearPages() {
        pager?.adapter = null
        indicator.clearViewPager()
        pager?.removeAllViews()

        lectures = arrayOfNulls(128)

    }

    /**
     * The new adapter may report a different count, so the indicator is rebound and resized.
     */
    fun recreateAdapter() {
        pager?.adapter = PageAdapter()
        indicator.setViewPager(pager)
        updateIndicator()
    }

    /**
     * Used only on the picture-in-picture restore path; it asks the current page to mask its UI
     * for PiP.
     */
    fun resumeCurrentPage() {
        val lecturePage = lectures[pager!!.currentItem]
        lecturePage?.maskUiForPip()
    }

    /**
     * Si le controle est coché , je verrouille , Ca désactive le Swipe du Pager
     */
    fun applyControlMode(isEnabled: Boolean, alertDialog: Boolean, callHomeReady: Boolean) {

        // Returns early when not added, because pager, indicator and context are used below.
        if (!isAdded) {
            return
        }

        // Paging is locked while control is enabled. updateIndicator reads PtzGlobalState.isDebug,
        // not isEnabled, so the caller must have set that state first.
        pager?.setPagingLocked(isEnabled)
        updateIndicator()

        // cela permet d'updater les icones du menu
        activity?.invalidateOptionsMenu()


        // The thread is only built for an S3 player, enabled control and a selected channel. It
        // switches the stream to the other tier and back on a worker thread, and it is started
        // further down only if the peripheral is a connected G2018VideoDevice.
        var pence: Thread? = null
            if (G2018VideoDevice.playerType == G2018VideoDevice.PlayerType.S3 && isEnabled && PtzGlobalState.selectedChannel != null) {
                val context = context!!.applicationContext
                val idP = PtzGlobalState.selectedChannel!!
                val screenView = ScreenViewCache.getOrCreateScreenView(context, idP) as MyDallevoTVScreenView
                pence = object : Thread() {
                    override fun run() {
                        if (screenView.flux == StreamTier.PRINCIPAL) {
                            screenView.setFlux2(StreamTier.SECONDAIRE)
                            screenView.setFlux2(StreamTier.PRINCIPAL)
                        } else if (screenView.flux == StreamTier.SECONDAIRE) {
                            screenView.setFlux2(StreamTier.PRINCIPAL)
                            screenView.setFlux2(StreamTier.SECONDAIRE)
                        }
                    }
                }
            }

        // The current page shows its panel whether control is being enabled or disabled.
        val lecturePage = lectures[pager!!.currentItem]
        lecturePage?.showPanel(alertDialog, callHomeReady)


        if (isEnabled) {
            // With no selected channel, enabling stops after the panel, so no screen enters PTZ.
            if (PtzGlobalState.selectedChannel == null) return
            val context = context!!.applicationContext
            val idP = PtzGlobalState.selectedChannel!!
            val screenView = ScreenViewCache.getOrCreateScreenView(context, idP) as MyDallevoTVScreenView
            // The controlled screen takes the remote's arrows and P+/- as PTZ commands.
            screenView.applyMode(PtzMode.PTZ)
            val peripheral = screenView.peripherique
            if (peripheral is G2018VideoDevice) {

                if (peripheral.isConnected()) {
                    if (G2018VideoDevice.playerType == G2018VideoDevice.PlayerType.S3 && pence != null) {
                        pence.start()
                    }
                }
            }
        }

    }

    /**
     * Rebuilds the pages for the new config and restarts playback from page 0 through
     * AppStarter.relaunchPage.
     */
    fun applyDisposition(eDispositionDraw: Disposition) {
        activity?.invalidateOptionsMenu()
        clearPages()
        recreateAdapter()
        AppStarter.relaunchPage(context?.applicationContext, 0)
    }

    private fun reloadPages(page: Int) {
        recreateAdapter()
    }

    /**
     * Empties the pager, then prepares the given readers as favourites. prepareFavorites returns
     * how many views were read, and views 0 to n-1 are created ahead, for example 3 gives 0, 1 and
     * 2, before page 0 is relaunched.
     */
    fun launchLecture(listIdReaders: ArrayList<String?>) {
        AppUtils.logInfoTagged("UI", TAG + "action_lancerLecture")

        clearPages()


        AppUtils.logInfoTagged("UI", "AppFunction lancerLecture ")
        AppStarter.applyToAllWindows(context, true, false)
        val nbViewLu = AppStarter.prepareFavorites(context, listIdReaders, true)
        for (i in 0 until nbViewLu) {
            ScreenViewCache.getOrCreateScreenView(context!!.applicationContext, i)
        }
        AppStarter.relaunchPage(context, 0)
    }

    // ========================  inner CLASS : PageAdapter  ========================================
    inner class PageAdapter : PagerAdapter() {


        /**
         * The first visit to a position creates its PageLecture; later visits detach the cached
         * page from its old parent before it is added again. num_page is reset each time to match
         * the position.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            if (lectures[position] == null) {// instanciée a la 1ere lecture un pageView ;)
                lectures[position] = PageLecture(context, this@LectureFragment, position)
            } else AppUtils.removeFromParent(lectures[position] as View)
            lectures[position]!!.num_page = position
            container.addView(lectures[position] as View)
            return lectures[position] as Any
        }

        /**
         * Each PageLecture is both the page key and its view, so identity is compared.
         */
        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view == `object`
        }

        /**
         * Only the view is removed; the page stays in lectures and is reused by instantiateItem.
         */
        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }


        override fun getCount(): Int {
            // Rounds up, so 10 screens with screenCount 4 give 3 pages and 0 screens give 0 pages.
            val ret = Math.ceil(ScreenViewCache.getScreenCount().toDouble() / ScreenViewCache.config.screenCount).toInt()

            return ret
        }
    } //end inner class

}
