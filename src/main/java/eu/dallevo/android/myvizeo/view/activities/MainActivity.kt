/*
 * Runs the app's single main screen: a drawer, an optional bottom navigation bar, and one content
 * frame whose page is swapped by tag through fragment transactions. Intents, the drawer header, a
 * local "ACTION_SE_CONNECTER_A_MVC" broadcast and the page callbacks all lead into the same
 * show-page methods. Each show-page method either reuses the fragment already registered under its
 * tag or creates it, then marks the matching navigation item. An OrientationEventListener works
 * with onPeripheralEvent through two shared fields. Those fields, and the push-menu lock, are
 * saved and restored across recreation.
 */
package eu.dallevo.android.myvizeo.view.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.OrientationEventListener
import android.view.View
import android.view.Window
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.google.android.material.bottomnavigation.BottomNavigationView

import eu.dallevo.android.g2018lib2.R
import eu.dallevo.android.myvizeo.view.fragments.peripheriques.PeripheriquesFragment

import unnamed.AnalyticsEvents
import unnamed.AppStarter
import unnamed.AppUtils
import unnamed.AppUtils.logInfoTagged
import unnamed.BaseToolbarFragment
import unnamed.ChangelogFragment
import unnamed.DevModeFragment
import unnamed.LectureFragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import unnamed.MyDallevoConnectFragment
import unnamed.NotificationHelper
import unnamed.Orientation
import unnamed.PeripheralListener
import unnamed.PtzGlobalState
import unnamed.RelectureFragment
import unnamed.ViewStateListener

/**
 * Hosts the pages in R.id.activity_main_content_frame. When a peripheral demands an orientation, it holds
 * the screen in that orientation until the device is physically turned to match and then turned
 * away again.
 */
class MainActivity : AbstractMainActivity(), ViewStateListener, PeripheralListener {

    /**
     * Created in setupOrientationListener during onCreate and enabled there; disabled in
     * onDestroy.
     */
    lateinit var orientationEventListener: OrientationEventListener
    /**
     * Main-thread handler assigned in onCreate. It posts deferred page switches in handleIntent
     * and is passed to AppUtils.sendBroadcast; touching it before onCreate throws, since it is
     * lateinit.
     */
    lateinit var handler: Handler


    /**
     * Becomes true only once the sensor has reported an angle inside the demanded orientation's
     * window; only then can turning away release the lock. Reset to false on every new demand and
     * saved under "isOrientationValid".
     */
    private var orientationValid = false
    /**
     * Orientation last demanded by a peripheral, or null when none is held; saved as its string
     * form under "orientationDemander".
     */
    private var demandedOrientation: Orientation? = null
    /**
     * Created lazily by findViewCached on first use.
     */
    private var viewCache: HashMap<Int, View>? = null

    /**
     * Registered with LocalBroadcastManager in onCreate and unregistered in onDestroy, so it only
     * receives while the activity exists.
     */
    private val connectionReceiver = object : BroadcastReceiver() {
        //receiver de "se connecter à MyDallevoConnect"
        //action = "ACTION_SE_CONNECTER_A_MVC"

        override fun onReceive(context: Context, intent: Intent?) {

            if (intent == null)
                return

            if (intent.action == "ACTION_SE_CONNECTER_A_MVC") {
                // Looks at whatever currently fills the content frame, not at any fragment found
                // by tag.
                val f = supportFragmentManager.findFragmentById(R.id.activity_main_content_frame)
                // True only when the fragment currently in the container carries the
                // MyDallevoConnect tag. In that case nothing is opened or re-sent.
                val frag = f != null && f.tag == MyDallevoConnectFragment.getTag()

                // Re-sent once only, marked, so a page that still doesn't show starts no loop.
                if (!frag) {
                    // Switches to the MyDallevoConnect page; the broadcast is then sent again so
                    // the page can receive it once it is shown.
                    onPagePaused()
                    if (!intent.getBooleanExtra("renvoye", false))
                        // The extras are copied into a new Bundle before "renvoye" is added, so
                        // the received intent's own extras are left unchanged; a missing extras
                        // bundle becomes an empty one.
                        AppUtils.sendBroadcast(this@MainActivity, "ACTION_SE_CONNECTER_A_MVC", handler, Bundle(intent.extras ?: Bundle()).apply { putBoolean("renvoye", true) })
                }
            }
        }
    }

    /**
     * Stores the demand and clears orientationValid before locking the screen, so the listener
     * waits for a fresh physical match. An Orientation value other than PAYSAGE or PORTRAIT is
     * still stored, but leaves requestedOrientation unchanged.
     */
    override fun onPeripheralEvent(type_orientation: Orientation) {
        demandedOrientation = type_orientation
        orientationValid = false

        if (type_orientation == Orientation.PAYSAGE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)

        } else if (type_orientation == Orientation.PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        logInfoTagged("UI", javaClass.simpleName + "  onCreate savedInstanceState =" + if (savedInstanceState == null) "NULL" else "EXISTE")
        // Runs on a separate thread, so onCreate does not wait for it. Nothing here joins it or
        // orders it against the rest of startup.
        Thread { AppStarter.start3(applicationContext, windowManager) }.start()
        super.onCreate(savedInstanceState)

        LocalBroadcastManager.getInstance(this).registerReceiver(connectionReceiver, IntentFilter("ACTION_SE_CONNECTER_A_MVC"))
        handler = Handler()
        setContentView(R.layout.activity_main)

        tv_fermeture = findViewById(R.id.activity_main_text_fermeture)
        drawerLayout = findViewById(R.id.activity_main_drawerLayout)
        navigationView = drawerLayout!!.findViewById(R.id.activity_main_navigationview)
        navigationView!!.setNavigationItemSelectedListener(this)
        navigationView!!.itemIconTintList = null

        val drawerHeader = navigationView!!.getHeaderView(0)

        text_myvizeoconnect = drawerHeader.findViewById(R.id.nav_header_mvc)
        text_myvizeoconnect!!.setOnClickListener {
            onPagePaused()
            AnalyticsEvents.logEvent(this, AnalyticsEvents.PUSHMENU_MY_DALLEVO_CONNECT)
        }

        val draweurHeaderLayout = drawerHeader.findViewById<View>(R.id.fragment_drawerheader_layout)

        // The listener always returns true, so the header consumes every touch. A long press opens
        // the dev-mode page.
        draweurHeaderLayout.setOnTouchListener(
                GestureTouchListener(GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
                    override fun onLongPress(e: MotionEvent) {
                        showDevModeView()
                        AnalyticsEvents.logEvent(this@MainActivity, AnalyticsEvents.PUSHMENU_DEVMODE)
                    }

                })))

        // The bottom bar is shown only when the dev preference is on and the orientation helper
        // reports PORTRAIT; in every other case it is hidden.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("PREF_DEV_BOTTOMNAVIGATION", false) && NotificationHelper.getOrientation(this) === Orientation.PORTRAIT) {
            (findViewCached(R.id.activity_main_bottomnavigationview) as BottomNavigationView?)?.visibility = View.VISIBLE
        } else {
            (findViewCached(R.id.activity_main_bottomnavigationview) as BottomNavigationView?)?.visibility = View.GONE
        }


        (findViewCached(R.id.activity_main_bottomnavigationview) as BottomNavigationView?)?.setOnNavigationItemSelectedListener(this)
        (findViewCached(R.id.activity_main_bottomnavigationview) as BottomNavigationView?)?.setOnNavigationItemReselectedListener(this)


        // Shows the app's own versionName from the package manager, after the localized version
        // label.
        val versionMyDallevoTextView = drawerHeader.findViewById<TextView>(R.id.fragment_drawerheader_imageview_version)

        val info = packageManager.getPackageInfo(packageName, 0)
        versionMyDallevoTextView.text = getString(R.string.app_version) + " " + info.versionName


        // On a fresh start, the reading page becomes the first content and no orientation is held.
        // On recreation, the fragment manager restores the pages, so only this activity's own
        // state is read back.
        if (savedInstanceState == null) {
            addFragment(LectureFragment.newInstance(), LectureFragment.TAG)
            orientationValid = false
        } else {
            pushMenuLocked = savedInstanceState.getBoolean("isPushMenuVerrouille")
            orientationValid = savedInstanceState.getBoolean("isOrientationValid")
            val demandedOrientationString = savedInstanceState.getString("orientationDemander")
            // Orientation.valueOf only accepts an enum constant name, so this relies on toString
            // yielding that name. A saved null stays null.
            demandedOrientation = demandedOrientationString?.let { Orientation.valueOf(it) }
        }

        // The listener is created and enabled after the restore, so its first callback already
        // sees the restored demand and validity.
        setupOrientationListener()
        orientationEventListener.enable()
        onVisibilityChanged(pushMenuLocked)

        logInfoTagged("UI", "intent = $intent")
        // Skipped on recreation, so the launching intent, which the system hands over again, is
        // not acted on a second time.
        if (savedInstanceState == null) {
            handleIntent(intent)
        }

    }

    override fun onStart() {
        super.onStart()
    }

    /**
     * Both directions do nothing unless PtzGlobalState.isDebug is set. The reading fragment is
     * found by tag, so it is paused or resumed even when it is not the page on top.
     */
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration?) {
        logInfoTagged("UI", "onPictureInPictureModeChanged  " + isInPictureInPictureMode + "      config = " + newConfig)
        logInfoTagged("UI", "onPictureInPictureModeChanged  PtzGlobalState.isModeControle " + PtzGlobalState.isDebug)

        if (isInPictureInPictureMode) {
            if (!PtzGlobalState.isDebug) {
                return
            }

            val f = supportFragmentManager.findFragmentByTag(LectureFragment.TAG)
            logInfoTagged("UI", "onPictureInPictureModeChanged  f is $f")
            if (f is LectureFragment) {
                logInfoTagged("UI", "onPictureInPictureModeChanged  call masquerUI_pourPIP")
                f.pauseCurrentLecture()
            }

        } else {
            if (!PtzGlobalState.isDebug) {
                return
            }

            val f = supportFragmentManager.findFragmentByTag(LectureFragment.TAG)
            logInfoTagged("UI", "onPictureInPictureModeChanged  f is $f")
            if (f is LectureFragment) {
                logInfoTagged("UI", "onPictureInPictureModeChanged  call afficherUI_pour_PIP")
                f.resumeCurrentLecture()
            }
        }

    }

    private fun setupOrientationListener() {
        // Angles are in degrees, 0..359. The framework reports -1 when the device lies flat, and
        // no window below includes -1, so flat readings change nothing.
        orientationEventListener = object : OrientationEventListener(this) {

            // Half-width of each angle window around the centres below.
            private val DELTA = 10
            private val EPSILON_PAYSAGE = 90
            private val EPSILON_MINUS_PAYSAGE = 270
            private val EPSILON_MINUS_PORTRAIT = 180
            private val EPSILON_PORTRAIT = 180

            // Example for PAYSAGE: a reading of 85 passes 80 < 85 < 100 and sets orientationValid;
            // a later reading of 5 falls in 0..10, which clears the demand and hands rotation back
            // to the sensor. A reading of exactly 80 matches neither window, because those bounds
            // are strict.
            override fun onOrientationChanged(orientation: Int) {
                if (demandedOrientation === Orientation.PAYSAGE) {
                    if (orientation > EPSILON_PAYSAGE - DELTA && orientation < EPSILON_PAYSAGE + DELTA
                            || orientation > EPSILON_MINUS_PAYSAGE - DELTA && orientation < EPSILON_MINUS_PAYSAGE + DELTA) {
                        orientationValid = true
                    }
                    if (orientationValid) {
                        // The release test for landscape covers 0..10, 350..359 and 170..180
                        // only, so 181..189 does not release it.
                        if (orientation >= EPSILON_PORTRAIT - DELTA && orientation <= EPSILON_PORTRAIT
                                || orientation >= 0 && orientation <= DELTA || orientation >= 360 - DELTA) {
                            orientationValid = false
                            demandedOrientation = null
                            this@MainActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
                        }
                    }
                } else if (demandedOrientation === Orientation.PORTRAIT) {
                    // PORTRAIT becomes valid at 170..180 or 0..10, or at 171..189 through the
                    // second test, which together cover 170..189. Readings of 350..359 never
                    // validate it. Release needs 81..99 or 261..279; for example, 180 validates it
                    // and a later 95 releases it.
                    if (orientation >= EPSILON_PORTRAIT - DELTA && orientation <= EPSILON_PORTRAIT
                            || orientation >= 0 && orientation <= DELTA) {
                        orientationValid = true
                    } else if (orientation > EPSILON_MINUS_PORTRAIT - DELTA && orientation < EPSILON_MINUS_PORTRAIT + DELTA) {
                        orientationValid = true
                    }

                    if (orientationValid) {
                        if (orientation > EPSILON_PAYSAGE - DELTA && orientation < EPSILON_PAYSAGE + DELTA || orientation > EPSILON_MINUS_PAYSAGE - DELTA && orientation < EPSILON_MINUS_PAYSAGE + DELTA) {
                            orientationValid = false
                            demandedOrientation = null
                            this@MainActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
                        }
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        logInfoTagged("UI", javaClass.simpleName + "  onNewIntent " + intent)

        handleIntent(intent)
    }

    /**
     * Acts only on intents with an action. Each known action leads to one page. If that page is
     * already in the content frame, the intent goes to the fragment itself; otherwise it is stored
     * as the activity's intent and the page is opened.
     */
    fun handleIntent(monIntent: Intent?) {
        logInfoTagged("UI", javaClass.simpleName + "  action_intent " + monIntent)

        if (monIntent?.action == null) {
            return
        }

        // The two shortcut actions are handled the same way.
        if (monIntent.action == "eu.dallevo.android.myvizeo.appshortcuts.LIRE_FAVORIS" || monIntent.action == "eu.dallevo.android.myvizeo.tablet.appshortcuts.LIRE_FAVORIS") {
            logInfoTagged("UI", "quel frag ? " + supportFragmentManager.findFragmentById(R.id.activity_main_content_frame)?.javaClass)
            if (supportFragmentManager.findFragmentById(R.id.activity_main_content_frame) is LectureFragment) { // si on se trouve déjà dans les bon frag

                (supportFragmentManager.findFragmentById(R.id.activity_main_content_frame) as? BaseToolbarFragment)?.handleIntent(monIntent) // juste appelé handleIntent

            } else {
                // Deferred to the next main-loop turn. The check is repeated inside, so two quick
                // intents do not open the reading page twice. Setting intent first lets the page
                // read the shortcut from the activity.
                handler.post {
                    if (supportFragmentManager.findFragmentById(R.id.activity_main_content_frame) !is LectureFragment) {//si non
                        intent = monIntent
                        onPageOpened()
                    }
                }
            }
        } else if (monIntent.action == "eu.dallevo.android.myvizeo.ACTION_SE_CONNECTER_A_MVC") {

            // The page is shown before the broadcast, which lets the receiver find it in the
            // frame; if it is not there yet, the receiver re-sends once.
            onPagePaused()
            AppUtils.sendBroadcast(this, "ACTION_SE_CONNECTER_A_MVC", handler, monIntent.extras)

        } else if (monIntent.action == Intent.ACTION_VIEW && monIntent.hasCategory(Intent.CATEGORY_BROWSABLE)) {
            logInfoTagged("UI", "Lien sur relecture détécté")
            if (supportFragmentManager.findFragmentById(R.id.activity_main_content_frame) is RelectureFragment) {
                (supportFragmentManager.findFragmentById(R.id.activity_main_content_frame) as? RelectureFragment)?.handleIntent(monIntent)
            } else {
                // Same deferral and repeated check as the shortcut branch, here for
                // RelectureFragment opened through onPageClosed.
                handler.post {
                    if (supportFragmentManager.findFragmentById(R.id.activity_main_content_frame) !is RelectureFragment) {
                        intent = monIntent
                        onPageClosed()
                    }
                }
            }
        } else {
            logInfoTagged("UI", "action_intent => ne rien faire")
        }

    }

    override fun onRestart() {
        logInfoTagged("UI", javaClass.simpleName + "  onRestart")
        super.onRestart()
    }

    override fun onResume() {
        logInfoTagged("UI", javaClass.simpleName + "  onResume")
        // Passes true when the push menu is locked or the device is in landscape.
        onVisibilityChanged(pushMenuLocked || NotificationHelper.getOrientation(this) === Orientation.PAYSAGE)
        super.onResume()

        // Applied after super.onResume. onWindowFocusChanged applies it again when focus returns.
        applySystemUi(window)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        logInfoTagged("UI", javaClass.simpleName + "  onWindowFocusChanged     hasFocus=" + hasFocus)
        super.onWindowFocusChanged(hasFocus)

        // The fragment in the frame gets first say; when its onBackPressed(hasFocus) returns true,
        // the system UI is not reapplied.
        val f = supportFragmentManager.findFragmentById(R.id.activity_main_content_frame)
        if (f is BaseToolbarFragment) {
            if (f.onBackPressed(hasFocus)) {
                return
            }
        }

        if (hasFocus) {
            applySystemUi(window)
        }
    }

    /**
     * Assigning systemUiVisibility replaces every flag at once. Landscape gets sticky immersive
     * full screen with both bars hidden. Portrait on API 27 and later keeps only the light
     * navigation bar flag; below 27, 0 clears all flags.
     */
    fun applySystemUi(window: Window?) {
        // en PAYSAGE on cache tout.
        if (NotificationHelper.getOrientation(this) === Orientation.PAYSAGE) {
            window?.decorView?.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY // set the content to appear under the system bars so that the content
                    // doesn't resize when the system bars hide and show
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE // hide nav bar
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    // hide status bar
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        } else {
            if (Build.VERSION.SDK_INT >= 27) {
                window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            } else {
                window?.decorView?.systemUiVisibility = 0
            }
        }
    }

    /**
     * These keys must match the ones read back in onCreate. They are written before
     * super.onSaveInstanceState.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        logInfoTagged("UI", javaClass.simpleName + "  onSaveInstanceState")
        outState.putBoolean("isPushMenuVerrouille", pushMenuLocked)
        outState.putBoolean("isOrientationValid", orientationValid)
        outState.putString("orientationDemander", demandedOrientation
                ?.toString())
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        logInfoTagged("UI", javaClass.simpleName + "  onDestroy       isChangingConfigurations="
                + isChangingConfigurations)

        // The preference is read before super.onDestroy and passed to disconnectAll.
        val getboolean = PreferenceManager.getDefaultSharedPreferences(applicationContext).getBoolean("PREF_DEV_ALERTES_42", false)

        super.onDestroy()

        orientationEventListener.disable()

        // A configuration change such as rotation recreates the activity, so connections are kept;
        // they are dropped only when the activity is really finishing.
        if (!isChangingConfigurations) {

            logInfoTagged("UI", javaClass.simpleName + "  deconnexionTotal  (maintenir2018? =" + getboolean + ")")
            AppStarter.disconnectAll(getboolean)

        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionReceiver)
    }

    /**
     * Replaces the frame content and records a back-stack entry named after the tag; the show-page
     * methods later pop back to that entry by name. Any exception from commit, such as the
     * IllegalStateException thrown after state is saved, is discarded, and the page then stays
     * unchanged.
     */
    fun showFragment(fragment: Fragment, TAG: String) {
        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()

        transaction.setCustomAnimations(R.anim.slide_up, R.anim.slide_out_down, R.anim.slide_up, R.anim.slide_out_down)

        transaction.addToBackStack(TAG)
        transaction.replace(R.id.activity_main_content_frame, fragment, TAG)

        try {
            transaction.commit()
        } catch (ignored: Exception) {
        }

    }


    /**
     * Used when the bottom-navigation preference is on. It replaces the frame without a back-stack
     * entry and commits even after state is saved.
     */
    fun addFragment2(fragment: Fragment, TAG: String) {
        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()

        transaction.setCustomAnimations(R.anim.slide_up, R.anim.slide_out_down, R.anim.slide_up, R.anim.slide_out_down)

        transaction.replace(R.id.activity_main_content_frame, fragment, TAG)

        try {
            transaction.commitAllowingStateLoss()
        } catch (ignored: Exception) {
        }

    }

    /**
     * Shows the reading page. If it exists but is not on top, the whole back stack is popped,
     * which leaves the first page added in onCreate. If it does not exist, it is created.
     */
    override fun onPageOpened() {
        logInfoTagged("UI", "vueLecture ")
        openDrawer()

        val tag = LectureFragment.TAG
        val existFragment = supportFragmentManager.findFragmentByTag(tag)

        // Fragment lookups by tag also find fragments that are not currently in the frame, so the
        // frame is checked separately.
        if (existFragment != null) {// il existe déjà

            if (supportFragmentManager.findFragmentById(R.id.activity_main_content_frame) === existFragment) { // il est en haut de la pile
                //on est déjà au bon endroit
                logInfoTagged("UI", "je suis deja au bon endroit")
            } else {
                logInfoTagged("UI", "je pop vers le debut , car le debut c $tag")
                // Popping is asynchronous; the frame changes after this method returns.
                supportFragmentManager.popBackStack(
                        null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }
        } else {
            logInfoTagged("UI", "je cree une nouvelle instance de $tag")
            val newFragment = LectureFragment.newInstance()

            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("PREF_DEV_BOTTOMNAVIGATION", false)) {
                addFragment2(newFragment, tag)
            } else {
                showFragment(newFragment, tag)
            }

        }

        // Runs on every path, including when the page was already on top.
        updateNavigationBarState(R.id.drawer_menu_live)

    }

    /**
     * Shows the replay page, reusing it by popping back to its named entry, with flag 0, so that
     * entry's fragment stays on top.
     */
    override fun onPageClosed() {
        logInfoTagged("UI", "vueRelecture ")
        openDrawer()

        val tag = RelectureFragment.getTag()
        val existFragment = supportFragmentManager.findFragmentByTag(tag)

        if (existFragment != null) {// il existe déjà

            if (supportFragmentManager.findFragmentById(R.id.activity_main_content_frame) === existFragment) { // il est en haut de la pile
                //on est déjà au bon endroit
                logInfoTagged("UI", "je suis deja au bon endroit")
            } else {
                logInfoTagged("UI", "je pop vers $tag")
                supportFragmentManager.popBackStack(tag, 0)
            }
        } else {
            logInfoTagged("UI", "je cree une nouvelle instance de $tag")
            val newFragment = RelectureFragment.newInstance()

            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("PREF_DEV_BOTTOMNAVIGATION", false)) {
                addFragment2(newFragment, tag)
            } else {
                showFragment(newFragment, tag)
            }

        }

        updateNavigationBarState(R.id.drawer_menu_relecture)

    }


    /**
     * Shows the peripherals page, with the same reuse-or-create rule as the replay page.
     */
    override fun onPageResumed() {
        logInfoTagged("UI", "vuePeripherique ")
        openDrawer()

        val tag = PeripheriquesFragment.getLogTag()
        val existFragment = supportFragmentManager.findFragmentByTag(tag)

        if (existFragment != null) {// il existe déjà

            if (supportFragmentManager.findFragmentById(R.id.activity_main_content_frame) === existFragment) { // il est en haut de la pile
                //on est déjà au bon endroit
                logInfoTagged("UI", "je suis deja au bon endroit")
            } else {
                logInfoTagged("UI", "je pop vers $tag")
                supportFragmentManager.popBackStack(tag, 0)
            }
        } else {
            logInfoTagged("UI", "je cree une nouvelle instance de $tag")
            val newFragment = PeripheriquesFragment.newInstance()

            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("PREF_DEV_BOTTOMNAVIGATION", false)) {
                addFragment2(newFragment, tag)
            } else {
                showFragment(newFragment, tag)
            }


        }

        updateNavigationBarState(R.id.drawer_menu_peripherique)

    }


    /**
     * Shows MyDallevoConnectFragment. Both connection paths call this before re-sending the
     * broadcast.
     */
    override fun onPagePaused() {
        logInfoTagged("UI", "vueMyDallevoConnect ")
        openDrawer()

        val currentDevice = PtzGlobalState.currentDevice

        // Reached from the drawer header, from handleIntent and from connectionReceiver.
        val tag = MyDallevoConnectFragment.getTag()
        val existFragment = supportFragmentManager.findFragmentByTag(tag)

        if (existFragment != null) {

            if (supportFragmentManager.findFragmentById(R.id.activity_main_content_frame) === existFragment) {
                //on est déjà au bon endroit
                logInfoTagged("UI", "je suis deja au bon endroit")
            } else {
                logInfoTagged("UI", "je pop vers $tag")
                supportFragmentManager.popBackStack(tag, 0)
            }
        } else {
            logInfoTagged("UI", "je cree une nouvelle instance de $tag")

            val nouveauFragment = MyDallevoConnectFragment.newInstance()


            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("PREF_DEV_BOTTOMNAVIGATION", false)) {
                addFragment2(nouveauFragment, tag)
            } else {
                showFragment(nouveauFragment, tag)
            }

        }

        updateNavigationBarState(R.id.drawer_menu_myvizeoconnect)

    }


    /**
     * Reached by a long press on the drawer header. It always uses showFragment, whatever the
     * bottom-navigation preference, and marks no navigation item.
     */
    fun showDevModeView() {
        logInfoTagged("UI", "vueDevMode ")
        openDrawer()
        val currentDevice = PtzGlobalState.currentDevice

        val tag = DevModeFragment.getTag()
        val existFragment = supportFragmentManager.findFragmentByTag(tag)

        if (existFragment != null) {
            if (supportFragmentManager.findFragmentById(R.id.activity_main_content_frame) === existFragment) {
                logInfoTagged("UI", "je suis deja au bon endroit")
            } else {
                logInfoTagged("UI", "je pop vers $tag")
                supportFragmentManager.popBackStack(tag, 0)
            }
        } else {
            logInfoTagged("UI", "je cree une nouvelle instance de $tag")
            val nouveauFragment = DevModeFragment.create()
            showFragment(nouveauFragment, tag)
        }
    }

    /**
     * Shows the changelog page. Like the dev-mode page, it always uses showFragment and marks no
     * navigation item.
     */
    override fun onPageDestroyed() {
        logInfoTagged("UI", "vueChangeLog ")
        openDrawer()

        val tag = ChangelogFragment.TAG
        val existFragment = supportFragmentManager.findFragmentByTag(tag)

        if (existFragment != null) {

            if (supportFragmentManager.findFragmentById(R.id.activity_main_content_frame) === existFragment) {
                //on est déjà au bon endroit
                logInfoTagged("UI", "je suis deja au bon endroit")
            } else {
                logInfoTagged("UI", "je pop vers $tag")
                supportFragmentManager.popBackStack(tag, 0)
            }
        } else {
            logInfoTagged("UI", "je cree une nouvelle instance de $tag")
            val nouveauFragment = ChangelogFragment.newInstance()
            showFragment(nouveauFragment, tag)
        }
    }

    /**
     * Keeps each view found for the activity's lifetime, so views looked up here must stay in the
     * layout set in onCreate.
     */
    fun findViewCached(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var v = viewCache!![id]
        // A lookup that found nothing is stored as null and therefore repeated on the next call.
        if (v == null) {
            v = findViewById(id)
            viewCache!![id] = v
        }
        return v
    }
}
