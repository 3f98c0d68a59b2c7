/*
 * Serves as the base activity for the main screen, with a side drawer, a bottom navigation bar and
 * one content frame that holds the current fragment. onCreate registers a default network callback
 * on API 24 and later, and onDestroy unregisters that same instance. Fragment changes go through
 * onFragmentEvent. onVisibilityChanged locks the drawer and hides the bottom bar. Back presses are
 * handled in a fixed order: showcase, then open drawer, then the fragment's own handler, then the
 * back stack, then a double press to quit. Subclasses must assign the lateinit views before any of
 * these callbacks read them, or Kotlin throws on access.
 */
package eu.dallevo.android.myvizeo.view.activities

import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView

import eu.dallevo.android.g2018lib2.R

import java.text.SimpleDateFormat
import java.util.Date

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView

import unnamed.AnalyticsEvents
import unnamed.AppStarter
import unnamed.AppUtils
import unnamed.BackInterceptable
import androidx.core.content.ContextCompat
import unnamed.FragmentEventListener
import unnamed.NetworkChangeCallback
import unnamed.NotificationHelper
import unnamed.PtzGlobalState
import unnamed.ViewStateListener

abstract class AbstractMainActivity : AppCompatActivity(), FragmentEventListener, ViewStateListener, BottomNavigationView.OnNavigationItemSelectedListener, BottomNavigationView.OnNavigationItemReselectedListener, NavigationView.OnNavigationItemSelectedListener {
    // <editor-fold desc="Fields">
    protected lateinit var drawerLayout: DrawerLayout
    /**
     * Made visible only on the confirming second back press, just before the app is closed.
     */
    protected lateinit var tv_fermeture: TextView

    protected lateinit var navigationView: NavigationView
    protected lateinit var text_myvizeoconnect: TextView

    /**
     * Time in milliseconds of the last back press that showed the quit toast. Because it starts at
     * 0, the first back press at the root always shows the toast instead of quitting.
     */
    private var lastBackPressTime: Long = 0
    /**
     * Holds the last value passed to onVisibilityChanged; true means the drawer is locked closed.
     */
    protected var pushMenuLocked: Boolean = false

    /**
     * Kept so onDestroy unregisters exactly the instance that onCreate registered.
     */
    private var networkCallback: NetworkChangeCallback? = null
    /**
     * The showcase currently shown, if any. It is cleared when back hides it or when a new one
     * replaces it.
     */
    private var showcaseView: MaterialShowcaseView? = null
    // </editor-fold>

    // <editor-fold desc="Live cycle">

    override fun onCreate(savedInstanceState: Bundle?) {
        AppUtils.logInfoTagged("NET", "onCreate")

        // Assigned before super.onCreate, so the value is already set while the superclass
        // restores any saved state.
        PtzGlobalState.deviceConfig = AppUtils.getDeviceType(windowManager)

        /* Enregistrement pour le changement d'état du réseau */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // registerDefaultNetworkCallback needs API 24 (N), which is why it sits behind this
            // check.
            AppUtils.logInfoTagged("NET", "registerDefaultNetworkCallback")
            networkCallback = NetworkChangeCallback(applicationContext)
            val networkCallback = networkCallback
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            cm?.registerDefaultNetworkCallback(networkCallback)
        }
        super.onCreate(savedInstanceState)

        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        if (sharedPreferences.getBoolean("PREF_DEV_ALERTES_42", false)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            } else {
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        /* Désenregistrement pour le changement d'état du réseau */
        val networkCallback = networkCallback
        // The local copy lets the null check smart-cast. Setting the field to null afterwards
        // means a second pass through here does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && networkCallback != null) {
            AppUtils.logInfoTagged("NET", "unregisterNetworkCallback")
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            cm?.unregisterNetworkCallback(networkCallback)
            networkCallback.clearContext()
            this.networkCallback = null
        }


        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        if (sharedPreferences.getBoolean("PREF_DEV_ALERTES_42", false)) {
        }
    }
    // </editor-fold>


    protected fun addFragment(fragment: Fragment, tag: String) {
        // Adds the fragment on top of whatever is in the frame, with no animation and no
        // back-stack entry, unlike onFragmentEvent.
        val transaction = supportFragmentManager.beginTransaction()
        transaction.add(R.id.activity_main_content_frame, fragment, tag)
        transaction.commit()
    }

    // <editor-fold desc="Fragment communication">
    override fun onFragmentEvent(fragment: Fragment, tag: String, addToBackHistory: Boolean) {
        val fragmentManager = supportFragmentManager

        val currentFragment = fragmentManager.findFragmentById(R.id.activity_main_content_frame)
        // Requesting the tag already shown does nothing. For example, if "live" is displayed,
        // another "live" event returns here and nothing is reloaded.
        if (currentFragment != null && currentFragment.tag == tag) {
            return
        }

        // A fragment already known under this tag, such as one on the back stack, is reused so it
        // keeps its state. In that case the fragment passed in is not used.
        val newFragment = fragmentManager.findFragmentByTag(tag) ?: fragment

        val transaction = fragmentManager.beginTransaction()
        // The four animations are, in order: enter, exit, enter on pop, exit on pop. A back press
        // therefore slides in the opposite direction.
        transaction.setCustomAnimations(
                R.anim.slide_in_right,
                R.anim.slide_out_left,
                R.anim.slide_in_left,
                R.anim.slide_out_right
        )
        // Only recorded transactions can be undone by back. Without this, a replace is final, and
        // back at an empty stack falls through to the double-press quit.
        if (addToBackHistory) {
            transaction.addToBackStack(null)
        }
        transaction.replace(R.id.activity_main_content_frame, newFragment, tag)
        transaction.commit()
    }
    // </editor-fold>

    // <editor-fold desc="View state listener">
    override fun onVisibilityChanged(isVisible: Boolean) {
        // When the view reports visible, the drawer is locked closed and the bottom bar is hidden.
        // Otherwise both are restored.
        AppUtils.logInfoTagged("UI", javaClass.simpleName + "  verrouillerPushMenu       isVerrouulle=" + isVisible)
        pushMenuLocked = isVisible

        if (pushMenuLocked) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        }

        updateBottomNavigationVisibility(isVisible)
    }

    fun updateBottomNavigationVisibility( isVisible: Boolean ) {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        // Nothing changes unless PREF_DEV_BOTTOMNAVIGATION is true; with it off, the bar keeps its
        // current visibility.
        val showHamburgerMenu = sharedPreferences.getBoolean("PREF_DEV_BOTTOMNAVIGATION", false)

        if (showHamburgerMenu) {
            if (isVisible) {
                val hamburgerMenuButton =
                    findViewById<BottomNavigationView>(R.id.activity_main_bottomnavigationview)
                // The view may be absent from a subclass layout, so the lookup is null-checked.
                if (hamburgerMenuButton != null) {
                    hamburgerMenuButton.visibility = View.GONE
                }
            } else {

                val hamburgerMenuButton =
                    findViewById<BottomNavigationView>(R.id.activity_main_bottomnavigationview)
                if (hamburgerMenuButton != null) {
                    hamburgerMenuButton.visibility = View.VISIBLE
                }
            }
        }
    }


    override fun onRefresh() {
        // Opens the start drawer; openDrawer below does the opposite.
        drawerLayout.openDrawer(GravityCompat.START)
    }

    open fun openDrawer() {
        // Closes the start drawer. Back handling and both navigation listeners rely on this to
        // dismiss it.
        drawerLayout.closeDrawer(GravityCompat.START)
    }
    // </editor-fold>

    override fun onBackPressed() {
        // Si le Showcase s'affiche on le cache et on ne vas pas plus loin
        if (showcaseView != null && showcaseView!!.visibility == View.VISIBLE) {
            // Dropping the reference means the next back press moves on to the following checks.
            showcaseView?.hide()
            showcaseView = null
            return
        }

        // An open drawer takes the back press and is closed, without navigating.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            openDrawer()
            return
        }


        val fragmentManager = supportFragmentManager
        val fragment = fragmentManager.findFragmentById(R.id.activity_main_content_frame)

        // A fragment that returns true from interceptBackPress consumes the press.
        if (fragment is BackInterceptable) {
            val backInterceptable = fragment as BackInterceptable?
            if (backInterceptable?.interceptBackPress() == true) {
                return
            }
        }

        // At the root the press has to be repeated within 1500 ms to quit. For example, a press at
        // 10000 ms shows the toast; a second at 11000 ms gives 1000 ≤ 1500 and quits. A second
        // press at 12000 ms gives 2000 > 1500, so the toast shows again and the timer restarts.
        if (fragmentManager.backStackEntryCount == 0) {
            if (System.currentTimeMillis() - lastBackPressTime > 1500) {
                lastBackPressTime = System.currentTimeMillis()
                Toast.makeText(applicationContext, R.string.appuyez_a_nouveau_pour_quitter, Toast.LENGTH_SHORT).show()
            } else {
                // The closing label and status bar colour are set before closeApp and the
                // superclass back handling end the activity.
                tv_fermeture.visibility = View.VISIBLE

                val window = window
                window.statusBarColor = ContextCompat.getColor(this, R.color.bleu_profond)

                AppStarter.closeApp(this)

                super.onBackPressed()
            }
        } else {
            // With entries on the back stack, the superclass pops the last transaction recorded by
            // onFragmentEvent.
            super.onBackPressed()
        }
    }

    // <editor-fold desc="MaterialShowcaseView callbacks">
    fun showShowcase(showcaseBuilder: MaterialShowcaseView.Builder) {
        // A visible showcase is hidden first, so at most one is on screen. Either way the
        // reference is then replaced by the new one.
        if (showcaseView != null && showcaseView!!.visibility == View.VISIBLE) {
            showcaseView?.hide()
            showcaseView = null
        }

        showcaseView = showcaseBuilder.build()
        showcaseView?.show(this)
    }
    // </editor-fold>

    /* Menu lateral */
    // <editor-fold desc="NavigationBottomView callbacks">

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Each drawer item calls one listener hook and logs its analytics event; the contact item
        // composes an email instead. The drawer is closed in every case.
        when (item.itemId) {
            R.id.drawer_menu_peripherique ->{
                onPageResumed()
                AnalyticsEvents.logEvent(this, AnalyticsEvents.PUSHMENU_PERIPHERIQUE)
            }
            R.id.drawer_menu_live ->{
                onPageOpened()
                AnalyticsEvents.logEvent(this, AnalyticsEvents.PUSHMENU_DIRECT)
            }
            R.id.drawer_menu_myvizeoconnect ->{
                onPagePaused()
                AnalyticsEvents.logEvent(this, AnalyticsEvents.PUSHMENU_MY_DALLEVO_CONNECT)
            }
            R.id.drawer_menu_relecture ->{
                onPageClosed()
                AnalyticsEvents.logEvent(this, AnalyticsEvents.PUSHMENU_RELECTURE)
            }
            R.id.drawer_menu_changelog ->{
                onPageDestroyed()
                AnalyticsEvents.logEvent(this, AnalyticsEvents.PUSHMENU_CHANGELOG)
            }
            R.id.drawer_menu_contacter -> {
                // ACTION_SENDTO with a mailto URI limits the chooser to email apps.
                val intent = Intent(Intent.ACTION_SENDTO)

                intent.data = Uri.parse("mailto:contact@mail.example")
                intent.putExtra(Intent.EXTRA_EMAIL, "contact@mail.example")

                try {
                    // The subject carries the app's versionName and versionCode. If the package
                    // info lookup fails, only the app name is used.
                    val pInfo = packageManager.getPackageInfo(packageName, 0)
                    intent.putExtra(Intent.EXTRA_SUBJECT, "MyCamApp " + pInfo.versionName + "  (" + pInfo.versionCode + ") Android")
                } catch (e: PackageManager.NameNotFoundException) {
                    e.printStackTrace()
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
                }

                try {
                    // If no app can handle the intent, a toast is shown instead of letting the
                    // exception crash the activity.
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(this, R.string.aucune_application_trouvee_email, Toast.LENGTH_SHORT).show()
                }

                AnalyticsEvents.logEvent(this, AnalyticsEvents.PUSHMENU_CONTACTER)
            }
        }
        openDrawer()
        // Returning true marks the tapped item as selected.
        return true
    }

    /**
     * Every reselection branch is empty, so reselecting an item only closes the drawer.
     */
    override fun onNavigationItemReselected(item: MenuItem) {
        when (item.itemId) {
            R.id.drawer_menu_peripherique -> {}
            R.id.drawer_menu_live -> {}
            R.id.drawer_menu_myvizeoconnect ->{}
            R.id.drawer_menu_relecture -> {}
            R.id.drawer_menu_changelog -> {}
            R.id.drawer_menu_contacter -> {}
            else -> {}
        }

        openDrawer()
    }
    // </editor-fold>

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only logs; no permission result is acted on here.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        AppUtils.logInfo(javaClass.simpleName + " onRequestPermissionsResult")
    }


    // <editor-fold desc="Reçeiver alertes 2018">
    private val br_action_notification_2018 =
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent?.action.equals("ACTION_NOTIFICATION_2018")) {
                    val alarmType: String? = intent?.getStringExtra("alarm_type")
                    val text: String? = intent?.getStringExtra("text")
                    val type1 = intent?.getIntExtra("type1", -1) ?: -1
                    val type2 = intent?.getIntExtra("type2", -1) ?: -1
                    val idUnit: String? = intent?.getStringExtra("id")
                    val idAlarm = intent?.getIntExtra("id_notif", -1) ?: -1
                    val channel = intent?.getIntExtra("canal", -1) ?: -1
                    val date = intent?.getSerializableExtra("date") as Date?

                    val dtFormat = SimpleDateFormat.getInstance()
                    val dateStr = dtFormat.format(date)

                    val openAlarmeEvent = NotificationHelper.buildAlarmEventIntent(idUnit, channel, type1, type2, date)
                    NotificationHelper.showNotification(context, NotificationHelper.ChannelType.ALARME, idAlarm, alarmType, "$text, $dateStr", null, true, openAlarmeEvent)
                }
            }
        }
    // </editor-fold>

    // <editor-fold desc="Private methods">
    protected fun updateNavigationBarState(currentBottomBarTab: Int) {
        // The no-argument Handler posts to the calling thread's looper, which is the main thread
        // for an activity. The work therefore runs after the current UI work finishes.
        Handler().post(object : Runnable {
            override fun run() {
                val bottomNavigationView = findViewById<BottomNavigationView>(R.id.activity_main_bottomnavigationview)
                var menu: Menu? = null
                if (bottomNavigationView != null) {
                    menu = bottomNavigationView.menu
                }
                AppUtils.logInfoTagged("UI", "updateNavigationBarState ")
                // With no bottom bar, size is 0 and the loop is skipped. When size > 0 the menu is
                // non-null, so the item lookup cannot return null.
                val size = menu?.size() ?: 0
                for (i in 0 until size) {
                    val item = menu?.getItem(i)
                    AppUtils.logInfoTagged("UI", item?.title.toString() + "     " + item?.itemId + " ==  " + currentBottomBarTab + "      (" + (item != null && item.itemId == currentBottomBarTab) + ')')
                    // Only the item whose id equals currentBottomBarTab is checked. For example,
                    // passing R.id.drawer_menu_live checks the live item, and no item is unchecked
                    // here.
                    if (item!!.itemId == currentBottomBarTab) {
                        item.isChecked = true
                    }
                }
            }
        })
    }
    // </editor-fold>
}
