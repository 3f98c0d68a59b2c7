/*
 * Tests the developer mode page by starting the app as a user would (splash screen, main screen,
 * long press on the drawer header) and then working its controls. The alerts switch writes its
 * preference and starts ServicePushNotification2018, which the test creates from the captured
 * intent; the service connects the stored G2018 recorder served by a local HTTP server and turns
 * an alarm raised there into a notification. The other tests check that switching alerts off stops
 * the service and its reconnection, and that the spinners and switches write their preferences.
 * Shared state (global peripherals, start flags, preferences, player type, layout) is reset in
 * setUp so each test starts like a fresh process.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.TestSupport.waitFor;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import eu.dallevo.android.g2018lib2.SdkG2018LIB2;
import eu.dallevo.android.myvizeo.services.ServicePushNotification2018;
import eu.dallevo.android.myvizeo.view.activities.MainActivity;
import eu.dallevo.android.myvizeo.view.activities.SplashScreenActivity;
import standin.StandInServer;

/**
 * The developer mode page, opened from the app's start by a long press on the drawer's header: its
 * alerts switch starts the push service, which connects the stored G2018 recorders (here the stand-in's) and turns their alarms
 * into notifications; then the page's other controls and the service's polling rule.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DevModeFragmentTest {

    /**
     * The Robolectric application, needed for shadowOf calls on started services and permissions.
     */
    private Application context;
    /**
     * A local G2018 recorder over HTTP, stopped last in tearDown.
     */
    private StandInServer recorder;
    private SharedPreferences prefs;
    /**
     * Every activity controller built, so tearDown can destroy those still alive.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();
    private MainActivity activity;
    /**
     * The developer mode fragment found in the main content frame after the long press.
     */
    private DevModeFragment page;
    /**
     * Set only once startedService runs; tearDown destroys it when present.
     */
    private ServiceController<ServicePushNotification2018> service;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Properties settings = new Properties();
        // One account, admin with password 1234, which storedRecorder logs in with.
        settings.setProperty("g2018.users", "admin:1234");
        // Two channel names; channel 2 is "Jardin", which the alarm text below quotes.
        settings.setProperty("g2018.channels", "Entrée,Jardin");
        // Port 0 lets the system choose a free port, read back through port() wherever the tests
        // build an address.
        recorder = StandInServer.start(0, settings);
        TestSupport.reopenDatabase(context);
        PtzGlobalState.companion.getPeripherals().clear();
        // Fixes the player type for G2018 devices, since another test in the same process may have
        // changed it.
        G2018VideoDevice.playerType = G2018VideoDevice.PlayerType.S3;
        AppStarter.starting.set(false);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // commit rather than apply, so the preferences are empty before the app reads them.
        prefs.edit().clear().commit();

        // a fresh process, the storage permission the start asks for granted by the user
        AppStarter.initialized.set(false);
        // The live page layout and storage root are static, so they are reset to the values a
        // first start sees.
        ScreenViewCache.config = Disposition.MODE_4;
        FileUtils.rootDir = null;
        // what other pages of the same process may have left
        PtzGlobalState.companion.setDebug(false);
        PtzGlobalState.companion.setSelectedChannel(null);
        PtzGlobalState.companion.setPlaybackMode(ViewMode.NORMAL);
        PtzGlobalState.companion.setRecordingEnabled(false);
        // Granting the permission lets the splash screen go on to the main screen instead of
        // stopping at the permission request.
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The app as the user starts it (SplashScreenActivity, then MainActivity), and dev mode opened from it. */
    private void startAppAndOpenDevMode() throws Exception {
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        started.add(splash);
        // 1600 ms lets the splash screen's delay pass and start MainActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        // Fails early when the splash screen started something else, for example when a start flag
        // was left set.
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        started.add(main);
        activity = main.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        // a long press on the drawer's header
        ((DrawerLayout) activity.findViewById(R.id.activity_main_drawerLayout)).openDrawer(GravityCompat.START);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View header = activity.findViewById(R.id.fragment_drawerheader_layout);
        // Both events use the same down time; the up event is dated 800 ms later.
        long t = SystemClock.uptimeMillis();
        header.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        // Holding for 800 ms of looper time goes past the platform's long-press timeout before the
        // finger is lifted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        header.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, 20, 20, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The long press replaces the main content with the developer mode page.
        page = (DevModeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.activity_main_content_frame);
        assertNotNull(page);
    }

    @After
    public void tearDown() {
        // The service goes first so that it stops polling before its recorder connections are
        // closed.
        if (service != null) service.destroy();
        for (ActivityController<?> c : started) {
            // An activity may already be destroyed, as after the bottom bar switch recreates the
            // screen, and destroying it again would fail.
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
        AppStarter.initialized.set(false);
        // Drops every recorder connection, then the SDK, and stops the server only when nothing
        // still talks to it.
        PeripheralController.disconnectAll(false);
        SdkG2018LIB2.sdksDevQuit();
        recorder.stop();
    }

    private String recorderState() throws Exception {
        // The server reports its state as text at this path; the tests search it for a session
        // count.
        try (InputStream in = new URL("http://127.0.0.1:" + recorder.port() + "/g2018/state").openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A G2018 NVR saved as the device screens save it, not yet made by this start of the app. */
    private int storedRecorder() throws Exception {
        // Takes the asynchronous result of addPeripheral, the same type PeripheralControllerTest
        // uses.
        PeripheralControllerTest.Result<MediaSource> added = new PeripheralControllerTest.Result<>();
        PeripheralController.addPeripheral(context, "Magasin", "127.0.0.1", null, recorder.port(), "admin", "1234",
                PeripheralFactory.companion.playerModelFor(Generation.G2018, DeviceType2.NVR),
                null, null, null, -1, -1, null, null, added);
        // addPeripheral answers on another thread, so the test polls until the callback has filled
        // the value.
        waitFor(() -> added.value != null);
        int id = ((MediaSource) added.value).getConfig().getDbId();
        // Clearing the global list leaves the device only in the database, so the service has to
        // make and connect it itself.
        PtzGlobalState.companion.getPeripherals().clear();
        return id;
    }

    private SwitchCompat alertsSwitch() {
        return page.getView().findViewById(R.id.fragment_dev_mode_switch_alerte_g2018_42);
    }

    /** The service that the switch asked for, created as the system creates it. */
    private ServicePushNotification2018 startedService() {
        Intent started = shadowOf(context).getNextStartedService();
        assertNotNull(started);
        assertEquals(ServicePushNotification2018.class.getName(), started.getComponent().getClassName());
        // Created the way the system would, with start flags 0 and start id 1; kept in the field
        // so tearDown destroys it.
        service = Robolectric.buildService(ServicePushNotification2018.class, started).create().startCommand(0, 1);
        return service.get();
    }

    @Test
    public void alertsSwitchedOnStartTheServiceAndARecorderAlarmBecomesANotificationThatOpensTheApp() throws Exception {
        int siteId = storedRecorder();
        startAppAndOpenDevMode();
        alertsSwitch().performClick();
        // The click alone writes the preference and asks for the service; the service is not
        // created until startedService builds it.
        assertTrue(prefs.getBoolean("PREF_DEV_ALERTES_42", false));
        ServicePushNotification2018 running = startedService();

        // the service runs in the foreground; its notification opens the app at its start
        Notification foreground = shadowOf(running).getLastForegroundNotification();
        assertNotNull(foreground);
        assertEquals(SplashScreenActivity.class.getName(),
                shadowOf(foreground.contentIntent).getSavedIntent().getComponent().getClassName());

        // its first run makes the stored recorder and connects it
        waitFor(() -> PtzGlobalState.companion.getPeripherals().get(siteId) != null
                && PtzGlobalState.companion.getPeripherals().get(siteId).getConnectionState() == MediaSource.ConnectionState.CONNECTE);
        // Exactly one recorder session, so the service did not open a second connection.
        assertTrue(recorderState().contains("sessions=1"));

        // Raises an alarm on channel 2 with main type 1 and sub type 2; these three values come
        // back in the notification's link.
        new URL("http://127.0.0.1:" + recorder.port() + "/g2018/alarm/raise?channel=2&main=1&sub=2").openStream().close();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The alarm notification's id is the site id plus 10000; for site id 1 that is 10001.
        waitFor(() -> shadowOf(notifications).getNotification(siteId + 10000) != null);
        Notification alarm = shadowOf(notifications).getNotification(siteId + 10000);
        assertEquals(NotificationHelper.ChannelType.ALARME.name(), alarm.getChannelId());
        String title = shadowOf(alarm).getContentTitle().toString();
        // Either language is accepted, since the text follows the test's locale.
        assertTrue(title.equals("Détection de mouvement") || title.equals("Motion detection"));
        // Site name, then the channel's name from the server settings (channel 2 is "Jardin"),
        // then the rest of the text.
        assertTrue(shadowOf(alarm).getContentText().toString().startsWith("Magasin, Jardin, "));
        Intent opens = shadowOf(alarm.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, opens.getAction());
        assertTrue(opens.getDataString(), opens.getDataString().startsWith("camviewer3://alarmEvent?id=G2018-0001&cameraID=2&main_type=1&sub_type=2&date="));
        // the link opens the app's main screen, which shows the replay at the alarm
        assertEquals(MainActivity.class.getName(), context.getPackageManager().resolveActivity(opens, 0).activityInfo.name);
    }

    @Test
    public void alertsSwitchedOffStopTheServiceAndItPollsNoMore() throws Exception {
        int siteId = storedRecorder();
        startAppAndOpenDevMode();
        alertsSwitch().performClick();
        startedService();
        waitFor(() -> PtzGlobalState.companion.getPeripherals().get(siteId) != null
                && PtzGlobalState.companion.getPeripherals().get(siteId).getConnectionState() == MediaSource.ConnectionState.CONNECTE);

        alertsSwitch().performClick();
        assertFalse(prefs.getBoolean("PREF_DEV_ALERTES_42", true));
        // Switching off must stop the same service class that switching on started.
        Intent stopped = shadowOf(context).getNextStoppedService();
        assertEquals(ServicePushNotification2018.class.getName(), stopped.getComponent().getClassName());

        // a recorder that drops is no longer reconnected a minute later
        MediaSource source = PtzGlobalState.companion.getPeripherals().get(siteId);
        // Releasing the connection imitates a recorder that drops.
        source.release();
        // Two minutes of looper time covers the service's one-minute retry more than once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        // Gives a reconnection on a background thread time to run before the state is read.
        Thread.sleep(300);
        assertEquals(MediaSource.ConnectionState.DECONNECTE, source.getConnectionState());
    }

    @Test
    public void theOtherControlsWriteTheirSettings() throws Exception {
        startAppAndOpenDevMode();
        // the delay before the full screen is shown in seconds and kept in milliseconds
        Spinner tempo = page.getView().findViewById(R.id.fragment_dev_mode_spinner_tempo);
        // The delay is chosen in seconds: 3 by default.
        assertEquals(3L, tempo.getSelectedItem());
        tempo.setSelection(5);
        ShadowLooper.idleMainLooper();
        // Item 5 of the list is 10 seconds, kept as 10000 ms.
        assertEquals(10000L, prefs.getLong("PREF_DEV_TEMPO_SUPER_FULLSCREEN", 0));
        Spinner avance = page.getView().findViewById(R.id.fragment_dev_mode_spinner_relecture_avance_recule_rapide);
        // The fast forward and rewind step defaults to 30.
        assertEquals(30, avance.getSelectedItem());
        avance.setSelection(4);
        ShadowLooper.idleMainLooper();
        // Item 4 of the list is 60, kept unchanged as an int.
        assertEquals(60, prefs.getInt("PREF_DEV_RELECTURE_AVANCE_RAPIDE", 0));

        // the account sync is on until switched off
        SwitchCompat sync = page.getView().findViewById(R.id.fragment_dev_mode_switch_sync_auto);
        assertTrue(sync.isChecked());
        sync.performClick();
        assertFalse(prefs.getBoolean("PREF_DEV_MVC_SYNCHRO_AUTO", true));

        // the tutorials shown once show again
        context.getSharedPreferences("material_showcaseview_prefs", 0).edit().putInt("status_lecture", -1).commit();
        assertTrue(AppStarter.isTutorialDismissed(context, "lecture"));
        // The reset button clears the status, so the tutorial shows again.
        page.getView().findViewById(R.id.fragment_dev_reset_tuto).performClick();
        assertFalse(AppStarter.isTutorialDismissed(context, "lecture"));

        // debug shows the debug text of the live page's tiles
        View tile = (View) PtzGlobalState.companion.getChannels()[0];
        View debugText = tile.findViewById(R.id.myvizeo_screenview_text_debug);
        debugText.setVisibility(View.GONE);
        page.getView().findViewById(R.id.fragment_dev_mode_switch_debug).performClick();
        assertTrue(prefs.getBoolean("PREF_DEV_DEBUG", false));
        // Switching debug on makes the text visible at once, and switching it off hides it again.
        assertEquals(View.VISIBLE, debugText.getVisibility());
        page.getView().findViewById(R.id.fragment_dev_mode_switch_debug).performClick();
        assertEquals(View.GONE, debugText.getVisibility());

        // the bottom bar (on from the first start) switched off recreates the screen
        SwitchCompat bottomBar = page.getView().findViewById(R.id.fragment_dev_mode_switch_bottom_navigation);
        // The bottom bar is on after a first start with cleared preferences.
        assertTrue(bottomBar.isChecked());
        bottomBar.performClick();
        assertFalse(prefs.getBoolean("PREF_DEV_BOTTOMNAVIGATION", true));
        ShadowLooper.idleMainLooper();
        // The old MainActivity is destroyed when the screen is recreated; tearDown skips it for
        // that reason.
        assertTrue(activity.isDestroyed());
    }
}
