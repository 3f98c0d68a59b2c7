/*
 * Hosts the tablet main screen: a navigation drawer with an optional bottom bar, and one content
 * frame in which pages are swapped as fragments. Each page method follows one pattern: look up its
 * fragment by tag, do nothing if it is already in the frame, pop the back stack to it if it is
 * lower down, or else create it and show it with replaceFragment or addFragment3. A peripheral
 * event locks the screen orientation, and an OrientationEventListener hands rotation back to the
 * sensor once the device has reached that orientation and then turned away from it. The launch
 * intent, later intents and a local broadcast route the user to LectureFragment or
 * MyDallevoConnectFragment. pushMenuLocked, orientationValid and orientationRequested are written
 * to the saved-state Bundle and read back after the activity is recreated.
 */
package eu.dallevo.android.myvizeo.view.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.OrientationEventListener
import android.view.View
import android.widget.TextView

import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView

import eu.dallevo.android.g2018lib2.R
import eu.dallevo.android.myvizeo.view.fragments.peripheriques.PeripheriquesFragment

import unnamed.AnalyticsEvents
import unnamed.AppStarter
import unnamed.AppUtils
import unnamed.BaseToolbarFragment
import unnamed.ChangelogFragment
import unnamed.DevModeFragment
import unnamed.LectureFragment
import unnamed.MyDallevoConnectFragment
import unnamed.NotificationHelper
import unnamed.Orientation
import unnamed.PeripheralListener
import unnamed.PtzGlobalState
import unnamed.RelectureFragment
import unnamed.ViewStateListener

class MainTabletActivity : AbstractMainActivity() , ViewStateListener, PeripheralListener {

    /**
     * Built in initOrientationListener during onCreate, enabled there and disabled in onDestroy;
     * being lateinit, any use before onCreate throws.
     */
    lateinit var orientationEventListener: OrientationEventListener
    /**
     * Handler() with no argument binds to the looper of the thread that creates it, which is the
     * main thread here; it defers the fragment check in handleIntent and is passed to
     * AppUtils.sendBroadcast.
     */
    lateinit var hander: Handler

    /**
     * True once the device has been seen in the requested orientation; cleared by each new request
     * and whenever the lock is released.
     */
    private var orientationValid: Boolean = false
    /**
     * Orientation locked by the last peripheral event, or null once rotation has gone back to the
     * sensor; while it is null the orientation listener does nothing.
     */
    private var orientationRequested: Orientation? = null

    /**
     * Values other than PAYSAGE and PORTRAIT still record the request and clear orientationValid,
     * but leave requestedOrientation unchanged.
     */
    override fun onPeripheralEvent(type_orientation: Orientation) {
        orientationRequested = type_orientation
        orientationValid = false
        if (type_orientation == Orientation.PAYSAGE) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else if (type_orientation == Orientation.PORTRAIT) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        AppUtils.logInfoTagged("UI","${javaClass.simpleName}  onCreate savedInstanceState =${if(savedInstanceState==null)"NULL"else"EXISTE"}")
        // Runs on its own thread that is never joined, so onCreate goes on without waiting; it
        // receives the application context rather than the activity.
        Thread{AppStarter.start3(applicationContext, windowManager)}.start()
        super.onCreate(savedInstanceState)
        // Only local broadcasts with this action reach the receiver, including the copies this
        // activity sends again; the matching unregister is in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(connectivityReceiver, IntentFilter("ACTION_SE_CONNECTER_A_MVC"))
        hander = Handler()
        setContentView(R.layout.activity_main)
        tv_fermeture = findViewById<TextView>(R.id.activity_main_text_fermeture)
        drawerLayout = findViewById<DrawerLayout>(R.id.activity_main_drawerLayout)
        navigationView = drawerLayout.findViewById<NavigationView>(R.id.activity_main_navigationview)

        navigationView.setNavigationItemSelectedListener(this)
        navigationView.setItemIconTintList(null)

        // Index 0 is the first header view of the NavigationView.
        val navHeaderLayout = navigationView.getHeaderView(0)
        text_myvizeoconnect = navHeaderLayout.findViewById<TextView>(R.id.nav_header_mvc)
        // A tap on the header text shows MyDallevoConnectFragment through onPagePaused and logs
        // the menu event.
        text_myvizeoconnect.setOnClickListener { event ->
            onPagePaused()
            AnalyticsEvents.logEvent(this@MainTabletActivity, AnalyticsEvents.PUSHMENU_MY_DALLEVO_CONNECT)
        }

        // A long press on the header icon opens the developer mode
        navHeaderLayout.findViewById<View>(R.id.iv_icon).setOnTouchListener(GestureTouchListener(GestureDetector(this@MainTabletActivity, object : GestureDetector.SimpleOnGestureListener() {
            override fun onLongPress(e: MotionEvent) {
                showDevModeView()
                AnalyticsEvents.logEvent(this@MainTabletActivity, AnalyticsEvents.PUSHMENU_DEVMODE)
            }
        })))

        val tv_version_number = navHeaderLayout.findViewById<TextView>(R.id.tv_version_number)
        val pInfo = this.packageManager.getPackageInfo(packageName, 0)
        tv_version_number.text = getString(R.string.version) + " " + pInfo.versionName

        // The bottom bar is visible only when the PREF_DEV_BOTTOMNAVIGATION preference is on and
        // NotificationHelper reports PORTRAIT; in every other case it is hidden. The safe calls
        // leave things unchanged if the layout has no such view.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("PREF_DEV_BOTTOMNAVIGATION", false)) {
            if (NotificationHelper.getOrientation(this)==Orientation.PORTRAIT) {
                val bottomNavigationView=findViewById<BottomNavigationView>(R.id.activity_main_bottomnavigationview)
                bottomNavigationView?.visibility = View.VISIBLE
            } else {
                val bottomNavigationView=findViewById<BottomNavigationView>(R.id.activity_main_bottomnavigationview)
                bottomNavigationView?.visibility = View.GONE
            }
        } else {
            val bottomNavigationView=findViewById<BottomNavigationView>(R.id.activity_main_bottomnavigationview)
            bottomNavigationView?.visibility = View.GONE
        }
        // The activity handles both selection and reselection, and the listeners are set whether
        // or not the bar is visible.
        val bottomNavigationView=findViewById<BottomNavigationView>(R.id.activity_main_bottomnavigationview)
        bottomNavigationView?.setOnNavigationItemSelectedListener(this)

        val bottomNavigationView2=findViewById<BottomNavigationView>(R.id.activity_main_bottomnavigationview)
        bottomNavigationView2?.setOnNavigationItemReselectedListener(this)

        // On a fresh start LectureFragment is added as the first page. After recreation the
        // FragmentManager restores the fragments by itself, so only the activity fields are read
        // back.
        if (savedInstanceState == null) {
            addFragment(LectureFragment.newInstance(), LectureFragment.TAG)
            orientationValid = false
        } else {
            pushMenuLocked = savedInstanceState.getBoolean("isPushMenuVerrouille")
            orientationValid = savedInstanceState.getBoolean("isOrientationValid")
            val oName: String? = savedInstanceState.getString("orientationDemander")
            // Reads back the string written under the same key in onSaveInstanceState; a missing
            // key gives null, meaning no pending request.
            orientationRequested = if(oName!=null)Orientation.valueOf(oName) else null
        }

        // The listener has to exist before enable() is called; it is enabled even when no request
        // is pending, because it does nothing while orientationRequested is null.
        initOrientationListener()
        orientationEventListener.enable()
        // Passes pushMenuLocked, which was restored just above when the activity is recreated.
        onVisibilityChanged(pushMenuLocked)

        AppUtils.logInfoTagged("UI","intent = $intent")
        // Only the launch intent of a fresh start is routed here, so a recreation does not handle
        // the same intent a second time.
        if(savedInstanceState==null)
            handleIntent(intent)
    }


    // Once the requested orientation has been reached, turning the device back
    // toward the other orientation hands the rotation back to the sensor
    private fun initOrientationListener() {
        // Angles are in degrees from 0 to 359, or ORIENTATION_UNKNOWN (-1) when the device lies
        // flat; -1 matches no range below, so it never changes the state.
        orientationEventListener = object : OrientationEventListener(this) {
            private val tolerance = 10
            private val angle90 = 90
            private val angle270 = 270
            private val angle180 = 180
            private val angleLimit = 180
            override fun onOrientationChanged(orientation: Int) {
                // Landscape is released in two steps: the device must first be seen near 90 or 270
                // (orientationValid), and only then a turn back toward 170..180, 0..10 or 350..359
                // hands rotation back to the sensor.
                if (orientationRequested == Orientation.PAYSAGE) {
                    // Example: a reading of 85 gives 80 < 85 < 100 and sets orientationValid; a
                    // later 175 falls in 170..180, and 355 is at least 350, so either one releases
                    // the lock.
                    if (isWithin(orientation, angle90, tolerance) || isWithin(orientation, angle270, tolerance)) {
                        orientationValid = true
                    }
                    if (orientationValid && (orientation in angleLimit - tolerance..angleLimit || orientation in 0..tolerance || orientation >= 360 - tolerance)) {
                        orientationValid = false
                        orientationRequested = null
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
                    }
                } else if (orientationRequested == Orientation.PORTRAIT) {
                    // For PORTRAIT, orientationValid is set by readings in 0..10, 170..180 or
                    // 171..189 (so 0..10 and 170..189 overall), but not by 350..359.
                    if (orientation !in angleLimit - tolerance..angleLimit) {
                        if (orientation in 0..tolerance || isWithin(orientation, angle180, tolerance)) {
                            orientationValid = true
                        }
                    } else {
                        orientationValid = true
                    }
                    // Example: after a reading of 5 has set orientationValid, a reading of 95 lies
                    // within 81..99 and releases the lock, as do readings in 261..279.
                    if (orientationValid && (isWithin(orientation, angle90, tolerance) || isWithin(orientation, angle270, tolerance))) {
                        orientationValid = false
                        orientationRequested = null
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
                    }
                }
            }

            // Both bounds are exclusive: with a tolerance of 10 around 90 it accepts 81..99 and
            // rejects 80 and 100, unlike the inclusive ranges used by the caller.
            private fun isWithin(value: Int, centerPoint: Int, tolerance: Int): Boolean {
                return value > centerPoint - tolerance && value < centerPoint + tolerance
            }
        }
    }

    /**
     * Intents delivered to the running activity go through the same routing as the launch intent;
     * super.onNewIntent does not replace getIntent().
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        AppUtils.logInfoTagged("UI","${javaClass.simpleName}  onNewIntent $intent")
        handleIntent(intent)
    }

    /**
     * A null intent or null action does nothing. The two shortcut actions lead to LectureFragment,
     * the connect action leads to MyDallevoConnectFragment plus a broadcast, and any other action
     * is only logged.
     */
    fun handleIntent(intent: Intent?) {

        AppUtils.logInfoTagged("UI","${javaClass.simpleName}  action_intent $intent")
        if(intent?.action!=null){
            if (intent.action == "eu.dallevo.android.myvizeo.appshortcuts.LIRE_FAVORIS" || intent.action == "eu.dallevo.android.myvizeo.tablet.appshortcuts.LIRE_FAVORIS") {
                AppUtils.logInfoTagged("UI","quel frag ? "+supportFragmentManager.findFragmentById(R.id.activity_main_content_frame)?.javaClass)
                // When LectureFragment is already in the frame it receives the intent directly;
                // the as? cast yields null and skips the call if the fragment is not a
                // BaseToolbarFragment.
                if(supportFragmentManager.findFragmentById(R.id.activity_main_content_frame) is LectureFragment){
                    val lv= supportFragmentManager.findFragmentById(R.id.activity_main_content_frame) as? BaseToolbarFragment?
                    lv?.handleIntent(intent)
                } else {
                    // Fragment commits run asynchronously, so the check is repeated after queued
                    // work such as the startup addFragment. setIntent makes this the activity's
                    // current intent before onPageOpened creates LectureFragment or pops back to
                    // it.
                    hander.post {
                        if (supportFragmentManager.findFragmentById(R.id.activity_main_content_frame) !is LectureFragment) {
                            setIntent(intent)
                            onPageOpened()
                        }
                    }
                }
            } else if (intent.action == "eu.dallevo.android.myvizeo.ACTION_SE_CONNECTER_A_MVC") {
                // Shows MyDallevoConnectFragment first, then forwards the intent's extras under
                // ACTION_SE_CONNECTER_A_MVC, the action connectivityReceiver listens for.
                onPagePaused()
                AppUtils.sendBroadcast(this, "ACTION_SE_CONNECTER_A_MVC", hander, intent.extras)
            } else {
                AppUtils.logInfoTagged("UI","action_intent => ne rien faire")
            }
        }
    }

    override fun onRestart() {
        AppUtils.logInfoTagged("UI","${javaClass.simpleName}  onRestart")
        super.onRestart()
    }

    override fun onResume() {
        AppUtils.logInfoTagged("UI","${javaClass.simpleName}  onResume")
        super.onResume()
    }


    override fun onWindowFocusChanged(hasFocus: Boolean) {
        AppUtils.logInfoTagged("UI","${javaClass.simpleName}  onWindowFocusChanged     hasFocus=$hasFocus")
        super.onWindowFocusChanged(hasFocus)
        // Forwards the focus change to the current BaseToolbarFragment through its
        // onBackPressed(Boolean); fragments of any other type are ignored.
        val f=supportFragmentManager.findFragmentById(R.id.activity_main_content_frame)
        if(f is BaseToolbarFragment){
            if(f.onBackPressed(hasFocus)){
                return
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        AppUtils.logInfoTagged("UI","${javaClass.simpleName}  onSaveInstanceState")
        // The keys must match the ones read in onCreate, and the orientation is stored as its
        // string so that null stays possible.
        outState.putBoolean("isPushMenuVerrouille", pushMenuLocked)
        outState.putBoolean("isOrientationValid", orientationValid)
        outState.putString("orientationDemander", orientationRequested?.toString())
        super.onSaveInstanceState(outState)
    }

    /**
     * A property initializer runs when the activity is constructed, so the receiver already exists
     * when onCreate registers it.
     */
    private val connectivityReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent?) {
            if(i?.action=="ACTION_SE_CONNECTER_A_MVC") {
                val currentFragment = supportFragmentManager.findFragmentById(R.id.activity_main_content_frame)
                // When the connect page is already showing, the broadcast is left to it; otherwise
                // the page is opened and the broadcast is sent again with the same extras, once
                // (marked), so a page that still doesn't show starts no loop.
                val c = currentFragment?.tag == MyDallevoConnectFragment.getTag()
                if (!c) {
                    onPagePaused()
                    if (!i.getBooleanExtra("renvoye", false))
                        // The extras are copied into a new Bundle so the received intent is not
                        // changed. Example: the first delivery has no renvoye, shows the page and
                        // sends again with renvoye=true; if the page still is not current, the
                        // second delivery only shows the page.
                        AppUtils.sendBroadcast(this@MainTabletActivity, "ACTION_SE_CONNECTER_A_MVC", hander, Bundle(i.extras ?: Bundle()).apply { putBoolean("renvoye", true) })
                }
            }
        }
    }

    override fun onDestroy() {
        AppUtils.logInfoTagged("UI","${javaClass.simpleName}  onDestroy       isChangingConfigurations=$isChangingConfigurations")
        // The preference is read before super.onDestroy and then passed as the session flag to
        // disconnectAll.
        val sauvegarderSession:Boolean=PreferenceManager.getDefaultSharedPreferences(applicationContext).getBoolean("PREF_DEV_ALERTES_42",false)
        super.onDestroy()
        // Stops sensor callbacks, which would otherwise keep arriving for a destroyed activity.
        orientationEventListener.disable()
        // isChangingConfigurations is true while the activity is recreated, for example on
        // rotation, so connections are dropped only when it is really going away.
        if(!isChangingConfigurations) {
            AppUtils.logInfoTagged("UI","${javaClass.simpleName}  deconnexionTotal  (maintenir2018? ="+sauvegarderSession+")")
            AppStarter.disconnectAll(sauvegarderSession)
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectivityReceiver)
    }


    /**
     * The back-stack entry is named TAG, which lets the page methods return to it with
     * popBackStack(tag, 0); the same slide animations play on entering and on popping.
     */
    fun replaceFragment(fragment: Fragment, TAG: String) {
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.setCustomAnimations(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left, R.anim.anim_slide_in_right, R.anim.anim_slide_out_left)
        fragmentTransaction.addToBackStack(TAG)
        fragmentTransaction.replace(R.id.activity_main_content_frame, fragment, TAG)
        fragmentTransaction.commit()
    }
    /**
     * Same replacement as replaceFragment but with no back-stack entry, so Back does not return to
     * the previous page and popBackStack(tag, 0) finds no entry under this tag.
     */
    fun addFragment3(fragment: Fragment, TAG: String) {
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.setCustomAnimations(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left, R.anim.anim_slide_in_right, R.anim.anim_slide_out_left)
        fragmentTransaction.replace(R.id.activity_main_content_frame, fragment, TAG)
        fragmentTransaction.commit()
    }


    /**
     * Shows LectureFragment. If it exists but another page is current, every back-stack entry is
     * popped; for example, Relecture and Peripheriques stacked above it are both removed.
     */
    override fun onPageOpened() {
        AppUtils.logInfoTagged("UI","vueLecture ")
        openDrawer()
        val fragmentManager = supportFragmentManager
        val tag=LectureFragment.TAG
        val debutBackstack = fragmentManager.findFragmentByTag(tag)
        if (debutBackstack != null){
            val currentFrag=fragmentManager.findFragmentById(R.id.activity_main_content_frame)
            if(currentFrag==debutBackstack){
                AppUtils.logInfoTagged("UI","je suis deja au bon endroit")
            } else {
                AppUtils.logInfoTagged("UI","je pop vers le debut , car le debut c $tag")
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }
        } else {
            AppUtils.logInfoTagged("UI","je cree une nouvelle instance de $tag")
            val fragment=LectureFragment.newInstance()
            if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("PREF_DEV_BOTTOMNAVIGATION",false)){
                addFragment3(fragment, tag)
            }else{
                replaceFragment(fragment, tag)
            }
        }
        // Runs on all three branches, so the drawer and bottom bar mark this page even when
        // nothing moved.
        updateNavigationBarState(R.id.drawer_menu_live)
    }

    /**
     * Shows RelectureFragment. popBackStack(tag, 0) removes the entries above the newest one named
     * tag and keeps that one; such an entry exists only when replaceFragment added the fragment.
     */
    override fun onPageClosed() {
        AppUtils.logInfoTagged("UI","vueRelecture ")
        openDrawer()
        val fragmentManager =supportFragmentManager
        val tag=RelectureFragment.getTag()
        val debutOuFragment=fragmentManager.findFragmentByTag(tag)
        if(debutOuFragment!=null){
            val currentFrag=fragmentManager.findFragmentById(R.id.activity_main_content_frame)
            if(currentFrag==debutOuFragment){
                AppUtils.logInfoTagged("UI","je suis deja au bon endroit")
            } else {
                AppUtils.logInfoTagged("UI","je pop vers $tag")
                fragmentManager.popBackStack(tag, 0)
            }
        }else{
            AppUtils.logInfoTagged("UI","je cree une nouvelle instance de $tag")
            val fragment=RelectureFragment.newInstance()
            if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("PREF_DEV_BOTTOMNAVIGATION",false)){
                addFragment3(fragment, tag)
            }else{
                replaceFragment(fragment, tag)
            }
        }
        updateNavigationBarState(R.id.drawer_menu_relecture)
    }

    /**
     * Same pattern for PeripheriquesFragment, keyed by its getLogTag() value.
     */
    override fun onPageResumed() {
        AppUtils.logInfoTagged("UI","vuePeripherique ")
        openDrawer()
        val fragmentManager =supportFragmentManager
        val tag=PeripheriquesFragment.getLogTag()
        val debutOuFragment=fragmentManager.findFragmentByTag(tag)
        if(debutOuFragment!=null){
            val currentFrag=fragmentManager.findFragmentById(R.id.activity_main_content_frame)
            if(currentFrag==debutOuFragment){
                AppUtils.logInfoTagged("UI","je suis deja au bon endroit")
            } else {
                AppUtils.logInfoTagged("UI","je pop vers $tag")
                fragmentManager.popBackStack(tag, 0)
            }
        }else{
            AppUtils.logInfoTagged("UI","je cree une nouvelle instance de $tag")
            val fragment=PeripheriquesFragment.newInstance()
            if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("PREF_DEV_BOTTOMNAVIGATION",false)){
                addFragment3(fragment, tag)
            }else{
                replaceFragment(fragment, tag)
            }
        }
        updateNavigationBarState(R.id.drawer_menu_peripherique)
    }

    /**
     * Same pattern for MyDallevoConnectFragment; the header tap, handleIntent and
     * connectivityReceiver all open that page through this method.
     */
    override fun onPagePaused() {
        AppUtils.logInfoTagged("UI","vueMyDallevoConnect ")
        openDrawer()
        PtzGlobalState.currentDevice
        val fragmentManager =supportFragmentManager
        val tag=MyDallevoConnectFragment.getTag()
        val debutOuFragment=fragmentManager.findFragmentByTag(tag)
        if(debutOuFragment!=null){
            val currentFrag=fragmentManager.findFragmentById(R.id.activity_main_content_frame)
            if(currentFrag==debutOuFragment){
                AppUtils.logInfoTagged("UI","je suis deja au bon endroit")
            } else {
                AppUtils.logInfoTagged("UI","je pop vers $tag")
                fragmentManager.popBackStack(tag, 0)
            }
        }else{
            AppUtils.logInfoTagged("UI","je cree une nouvelle instance de $tag")
            val fragment=MyDallevoConnectFragment.newInstance()
            if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("PREF_DEV_BOTTOMNAVIGATION",false)){
                addFragment3(fragment, tag)
            }else{
                replaceFragment(fragment, tag)
            }
        }
        updateNavigationBarState(R.id.drawer_menu_myvizeoconnect)
    }
    /**
     * Unlike the pages above, it always uses replaceFragment whatever the bottom-navigation
     * preference, and marks no navigation item.
     */
    fun showDevModeView() {
        AppUtils.logInfoTagged("UI","vueDevMode ")
        openDrawer()
        PtzGlobalState.currentDevice
        val fragmentManager =supportFragmentManager
        val tag=DevModeFragment.getTag()
        val debutOuFragment=fragmentManager.findFragmentByTag(tag)
        if(debutOuFragment!=null){
            val currentFrag=fragmentManager.findFragmentById(R.id.activity_main_content_frame)
            if(currentFrag==debutOuFragment){
                AppUtils.logInfoTagged("UI","je suis deja au bon endroit")
            } else {
                AppUtils.logInfoTagged("UI","je pop vers $tag")
                fragmentManager.popBackStack(tag, 0)
            }
        }else{
            AppUtils.logInfoTagged("UI","je cree une nouvelle instance de $tag")
            val fragment=DevModeFragment.create()
            replaceFragment(fragment, tag)
        }
    }

    /**
     * Shows ChangelogFragment the same way: always through replaceFragment and with no navigation
     * item marked.
     */
    override fun onPageDestroyed() {
        AppUtils.logInfoTagged("UI","vueChangeLog ")
        openDrawer()
        val fragmentManager =supportFragmentManager
        val tag=ChangelogFragment.TAG
        val debutOuFragment=fragmentManager.findFragmentByTag(tag)
        if(debutOuFragment!=null){
            val currentFrag=fragmentManager.findFragmentById(R.id.activity_main_content_frame)
            if(currentFrag==debutOuFragment){
                AppUtils.logInfoTagged("UI","je suis deja au bon endroit")
            } else {
                AppUtils.logInfoTagged("UI","je pop vers $tag")
                fragmentManager.popBackStack(tag, 0)
            }
        }else{
            AppUtils.logInfoTagged("UI","je cree une nouvelle instance de $tag")
            val fragment=ChangelogFragment.newInstance()
            replaceFragment(fragment, tag)
        }
    }

    /**
     * Feeds every touch to the detector and returns true, so the view keeps receiving the whole
     * gesture from ACTION_DOWN onward, which the long press depends on, and no other touch
     * handling runs.
     */
    internal class GestureTouchListener(private val detector: GestureDetector) : View.OnTouchListener {
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            detector.onTouchEvent(event)
            return true
        }
    }
}
