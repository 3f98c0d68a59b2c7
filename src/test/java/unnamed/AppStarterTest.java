/*
 * Drives the app's startup routine, AppStarter.start3, against a local StandInServer on a free
 * port and checks what it restores and connects. setUp points the code under test at that server
 * and resets the global state the start touches: the database singleton, the shared peripheral
 * list, the current device, the recording flag and the initialized guard. The first test stores a
 * device and a logged-in account, drops only the in-memory state and starts again, so the second
 * start must rebuild everything from storage. The second test runs the demo update task and checks
 * the sites it stores and connects.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.TestSupport.waitFor;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import eu.dallevo.android.g2018lib2.SdkG2018LIB2;
import eu.dallevo.android.myvizeo.corelibrary.model.database.Abstract_database;
import standin.StandInServer;

/**
 * The app's start (AppStarter.start3, as SplashScreenActivity runs it) and the demo devices of the
 * stand-in servlet, with the stand-in server's devices and account server.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStarterTest {

    private Context context;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Port 0 lets the server take any free port, read back through server.port(); the empty
        // Properties adds no user or device settings.
        server = StandInServer.start(0, new Properties());
        // Code under test reads the server base URL from this system property, so it must be set
        // before start3 runs and cleared in tearDown.
        System.setProperty("server", "http://127.0.0.1:" + server.port());
        // The previous test's database is closed and the singleton dropped, so start3 opens a
        // fresh one rather than reusing a closed or stale instance.
        Abstract_database database = Abstract_database.INSTANCE.getAppDatabase();
        if (database != null) database.close();
        Abstract_database.INSTANCE.setAppDatabase(null);
        PtzGlobalState.companion.getPeripherals().clear();
        PtzGlobalState.companion.setCurrentDevice(null);
        PtzGlobalState.companion.setRecordingEnabled(false);
        // Cleared so the next start3 call behaves as a first start instead of finding the app
        // already initialised.
        AppStarter.initialized.set(false);
    }

    @After
    public void tearDown() {
        // Connections are dropped before the SDK quits and the server stops, so they close while
        // both still answer.
        PeripheralController.disconnectAll(false);
        SdkG2018LIB2.sdksDevQuit();
        server.stop();
        System.clearProperty("server");
    }

    private void start() {
        // start3 needs a WindowManager, here taken from the application context as the splash
        // screen would pass its own.
        AppStarter.start3(context, (WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
    }

    @Test
    public void startOpensTheDatabaseLogsInAndConnectsTheStoredDevices() throws Exception {
        // a first start, a device and an account, then the app is started again from scratch
        start();
        // Result is a holder the callback fills; waitFor polls until its value is non-null, so a
        // failed or missing callback makes the test time out.
        PeripheralControllerTest.Result<MediaSource> added = new PeripheralControllerTest.Result<>();
        PeripheralController.addPeripheral(context, "Magasin", "127.0.0.1", null, server.port(), "admin", "admin",
                PeripheralFactory.companion.playerModelFor(Generation.G2018, DeviceType2.NVR), null, null, null, -1, -1, null, null, added);
        waitFor(() -> added.value != null);
        PeripheralControllerTest.Result<User> registered = new PeripheralControllerTest.Result<>();
        PeripheralController.register(context, "Jean", "Dupont", "jdupont", "secret", "jean@example.org", registered);
        waitFor(() -> registered.value != null);
        PeripheralControllerTest.Result<UserAccount> logged = new PeripheralControllerTest.Result<>();
        PeripheralController.loginMvc(context, "jdupont", "secret", false, logged);
        waitFor(() -> logged.value != null);
        // Connections, the peripheral list, the current device and the guard are reset, but the
        // database and preferences are kept, so the second start can only rely on what the first
        // one stored.
        PeripheralController.disconnectAll(false);
        PtzGlobalState.companion.getPeripherals().clear();
        PtzGlobalState.companion.setCurrentDevice(null);
        AppStarter.initialized.set(false);

        start();
        // After start, the channel table holds 128 entries and the screen layout starts in MODE_4.
        assertEquals(128, PtzGlobalState.companion.getChannels().length);
        assertEquals(Disposition.MODE_4, ScreenViewCache.config);
        // The peripheral list is indexed by position through valueAt, so this waits for exactly
        // one restored device that has reached CONNECTE.
        waitFor(() -> PtzGlobalState.companion.getPeripherals().size() == 1
                && PtzGlobalState.companion.getPeripherals().valueAt(0).getConnectionState() == MediaSource.ConnectionState.CONNECTE);
        waitFor(() -> PtzGlobalState.companion.getCurrentDevice() != null);
        // The stored account is logged in again without help, so the current device carries the
        // login registered above.
        assertEquals("jdupont", PtzGlobalState.companion.getCurrentDevice().getLogin());
    }

    @Test
    public void demoDevicesAreAddedFromTheServletAndConnected() throws Exception {
        start();
        PeripheralControllerTest.Result<Void> done = new PeripheralControllerTest.Result<>();
        // Constructing the task is enough to run it; done is filled when it finishes.
        new DemoStockerUpdateTask(context, null, done);
        waitFor(() -> done.value != null);
        // The servlet supplies two demo devices, both stored as active sites.
        List<SiteConfig> sites = DatabaseProvider.getPreferenceDao(context).selectActive();
        assertEquals(2, sites.size());
        // Site fields are stored encrypted, so decryptFields must run before getName returns
        // readable text.
        sites.get(0).decryptFields();
        assertEquals("Démo NVR 2018", sites.get(0).getName());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("demo", false));
        waitFor(() -> PtzGlobalState.companion.getPeripherals().size() == 2
                && PtzGlobalState.companion.getPeripherals().valueAt(0).getConnectionState() == MediaSource.ConnectionState.CONNECTE
                && PtzGlobalState.companion.getPeripherals().valueAt(1).getConnectionState() == MediaSource.ConnectionState.CONNECTE);
    }
}
