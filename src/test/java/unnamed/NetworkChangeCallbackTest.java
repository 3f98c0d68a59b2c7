/*
 * Runs the app under Robolectric against a StandInServer serving a four-channel Hikvision DVR, and
 * calls the registered network callback by hand. setUp resets the process-wide singletons, the
 * database and the "server" system property. It also records the two local broadcasts the callback
 * may send. One test starts SplashScreenActivity, follows it to the main screen and checks that a
 * lost network stops the saved tile and device, and that the network's return reconnects and
 * replays them. The other test checks that the return logs in again to a stored account unless
 * automatic sync is off. tearDown destroys the started activities, disconnects all peripherals and
 * stops the server.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.TestSupport.waitFor;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.InputStream;
import java.io.StringReader;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetwork;

import eu.dallevo.android.myvizeo.view.activities.SplashScreenActivity;
import eu.dallevo.android.myvizeo.view.widget.MyDallevoScreenView;
import standin.StandInServer;

/**
 * NetworkChangeCallback as the main screens register it: a lost network stops the live page's tiles
 * and the devices (a Hikvision DVR of the stand-in server), its return reconnects them and plays the
 * tiles again; and it logs in to the stored account again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NetworkChangeCallbackTest {

    private Application context;
    private StandInServer server;
    /**
     * Controllers built by startApp, kept so tearDown can destroy any activity that is still
     * alive.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();
    /**
     * Actions of the received network broadcasts, in arrival order. The first test counts the stop
     * action in this list.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Properties settings = new Properties();
        settings.setProperty("hik.channels", "4");
        server = StandInServer.start(0, settings);
        // The address includes the server's chosen port. It is cleared in tearDown so it does not
        // reach later tests.
        System.setProperty("server", "http://127.0.0.1:" + server.port());
        // a fresh process: AppStarter not started yet, the database opened as MyDallevoApplication does
        AppStarter.initialized.set(false);
        ScreenViewCache.config = Disposition.MODE_4;
        FileUtils.rootDir = null;
        // Clearing the peripheral list and the current device keeps devices left by an earlier
        // test in the same process out of this one.
        PtzGlobalState.companion.getPeripherals().clear();
        PtzGlobalState.companion.setCurrentDevice(null);
        // what other pages of the same process may have left
        PtzGlobalState.companion.setDebug(false);
        PtzGlobalState.companion.setSelectedChannel(null);
        PtzGlobalState.companion.setPlaybackMode(ViewMode.NORMAL);
        PtzGlobalState.companion.setRecordingEnabled(false);
        TestSupport.reopenDatabase(context);
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        IntentFilter filter = new IntentFilter("ACTION_ARRET_PERTE_RESEAU");
        filter.addAction("ACTION_REPRISE_CHANGEMENT_RESEAU");
        // Registered through LocalBroadcastManager, so only broadcasts sent through it in this
        // process are recorded.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : started) {
            // Only activities the app has not already destroyed are paused, stopped and destroyed.
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
        // Peripherals disconnect before the server stops, so their logout still reaches the
        // device.
        PeripheralController.disconnectAll(false);
        AppStarter.initialized.set(false);
        server.stop();
        System.clearProperty("server");
    }

    private String state(String key) {
        // A missing key yields "" and any failure is rethrown unchecked. This lets the method be
        // called with no throws clause, as in the waitFor conditions.
        try (InputStream in = new URL("http://127.0.0.1:" + server.port() + "/hik/state").openStream()) {
            Properties state = new Properties();
            state.load(new StringReader(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            return state.getProperty(key, "");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The app as the user starts it: SplashScreenActivity, then the main screen it opens. */
    private Activity startApp() throws Exception {
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        started.add(splash);
        // Advancing the main looper 1.6 seconds lets the splash screen start its next activity.
        // That activity is then read from the shadow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        ActivityController<? extends Activity> main = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup();
        started.add(main);
        return main.get();
    }

    /** The network callback that the main screen registered. */
    private ConnectivityManager.NetworkCallback registeredCallback() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Exactly one callback must be registered, so the single iterator element is the main
        // screen's own callback.
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
        return shadowOf(cm).getNetworkCallbacks().iterator().next();
    }

    private static MyDallevoScreenView screen(int index) {
        // Tiles are read from the global channel array. Index 0 is the first screen's tile, which
        // is null until the page creates it.
        return (MyDallevoScreenView) PtzGlobalState.companion.getChannels()[index];
    }

    @Test
    public void aLostNetworkStopsTheTilesAndDevicesAndItsReturnPlaysThemAgain() throws Exception {
        // a DVR added as the user adds it, its channel 2 saved on the first screen of the live page
        PeripheralControllerTest.Result<MediaSource> added = new PeripheralControllerTest.Result<>();
        // Adds the DVR with the G2013 DVR player model. The added peripheral comes back through
        // the Result holder.
        PeripheralController.addPeripheral(context, "Magasin", "127.0.0.1", null, server.port(), "admin", "12345",
                PeripheralFactory.companion.playerModelFor(Generation.G2013, DeviceType2.DVR), null, null, null, -1, -1, null, null, added);
        MediaSource dvr = (MediaSource) added.value;
        // Saves device channel 2 at SECONDAIRE on screen 0, which the device should report as
        // "live:2:1".
        PeripheralController.saveFavorite(context, "", 0, dvr.getConfig().getDbId(), 0, 2, StreamTier.SECONDAIRE, null);
        startApp();
        waitFor(() -> screen(0) != null && screen(0).getEtat() == PlaybackState.LECTURE);
        assertEquals("live:2:1", state("streams"));
        ConnectivityManager.NetworkCallback callback = registeredCallback();
        // the system tells the network there is at registration
        callback.onAvailable(ShadowNetwork.newInstance(100));
        // Idling lets the work triggered by the first availability finish before the loss is
        // simulated.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        callback.onLost(ShadowNetwork.newInstance(100));
        // The loss must both reset the tile to INITIALISE and close the device's only session.
        waitFor(() -> screen(0).getEtat() == PlaybackState.INITIALISE && "0".equals(state("sessions")));
        assertEquals(MediaSource.ConnectionState.DECONNECTE, dvr.getConnectionState());
        assertEquals("", state("streams"));
        assertTrue(broadcasts.contains("ACTION_ARRET_PERTE_RESEAU"));

        // A different network id models the network's return.
        callback.onAvailable(ShadowNetwork.newInstance(101));
        waitFor(() -> dvr.getConnectionState() == MediaSource.ConnectionState.CONNECTE);
        // a second after the return, the live page plays its stopped tiles again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> screen(0).getEtat() == PlaybackState.LECTURE);
        assertEquals("live:2:1", state("streams"));
        // the loss stopped everything once: the return does not stop again
        assertEquals(1, broadcasts.stream().filter("ACTION_ARRET_PERTE_RESEAU"::equals).count());
    }

    @Test
    public void theReturnLogsInToTheStoredAccountUnlessAutomaticSyncIsOff() throws Exception {
        // Crypto and the network manager are set up before the account is registered and logged in
        // through the server.
        CryptoConfig.init(context);
        NetworkManager.getInstance(context).start(context);
        PeripheralControllerTest.Result<User> registered = new PeripheralControllerTest.Result<>();
        PeripheralController.register(context, "Jean", "Dupont", "jean", "secret1", "jean@mail.example", registered);
        waitFor(() -> registered.value != null);
        PeripheralControllerTest.Result<UserAccount> logged = new PeripheralControllerTest.Result<>();
        PeripheralController.loginMvc(context, "jean", "secret1", false, logged);
        waitFor(() -> logged.value != null);
        assertTrue(logged.value instanceof UserAccount);

        // the session is gone (the app restarted) but the account stays stored
        PtzGlobalState.companion.setCurrentDevice(null);
        NetworkChangeCallback callback = new NetworkChangeCallback(context);
        // With automatic sync off, the return must leave the current device null. The looper is
        // idled and 200 ms are allowed, so a login, had one started, would show.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("PREF_DEV_MVC_SYNCHRO_AUTO", false).commit();
        callback.onAvailable(ShadowNetwork.newInstance(100));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(PtzGlobalState.companion.getCurrentDevice());

        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("PREF_DEV_MVC_SYNCHRO_AUTO", true).commit();
        // With sync back on, the same callback is expected to log in to the stored "jean" account
        // and make it the current device.
        callback.onAvailable(ShadowNetwork.newInstance(100));
        waitFor(() -> PtzGlobalState.companion.getCurrentDevice() != null);
        assertNotNull(PtzGlobalState.companion.getCurrentDevice());
        assertEquals("jean", PtzGlobalState.companion.getCurrentDevice().getLogin());
    }
}
