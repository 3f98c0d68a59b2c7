package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Network;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;

import eu.dallevo.android.myvizeo.corelibrary.model.database.Abstract_database;
import eu.dallevo.android.myvizeo.view.widget.MyDallevoScreenView;
import standin.StandInServer;

/**
 * NetworkChangeCallback as the main screens register it: a lost network stops the tiles and the
 * devices, its return reconnects them (a Hikvision NVR of the stand-in server) and logs in to the account again.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkChangeCallbackTest {

    private Context context;
    private StandInServer server;
    private NetworkChangeCallback callback;
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Properties settings = new Properties();
        settings.setProperty("hik.channels", "0");
        settings.setProperty("hik.ipchannels", "2");
        server = StandInServer.start(0, settings);
        System.setProperty("server", "http://127.0.0.1:" + server.port());
        PtzGlobalState.companion.setBuffer(AppUtils.hashString("DATABASE_KEY_PLACEHOLDER", "MD5").getBytes());
        Abstract_database.INSTANCE.setDatabasePassword(PtzGlobalState.companion.getBuffer());
        Abstract_database database = Abstract_database.INSTANCE.getAppDatabase();
        if (database != null) database.close();
        Abstract_database.INSTANCE.setAppDatabase(null);
        DatabaseProvider.initDatabase(context);
        CryptoConfig.init(context);
        NetworkManager.getInstance(context).start(context);
        PeripheralController.initSdks(false, context);
        PtzGlobalState.companion.getPeripherals().clear();
        PtzGlobalState.companion.setCurrentDevice(null);
        PtzGlobalState.companion.setRecordingEnabled(false);
        PtzGlobalState.companion.setChannels(new MyDallevoScreenView[128]);
        IntentFilter filter = new IntentFilter("ACTION_ARRET_PERTE_RESEAU");
        filter.addAction("ACTION_REPRISE_CHANGEMENT_RESEAU");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
        callback = new NetworkChangeCallback(context);
    }

    @After
    public void tearDown() {
        PeripheralController.disconnectAll(false);
        server.stop();
        System.clearProperty("server");
    }

    /** Polls the condition, running the main looper's due tasks, for up to 30 s (a loaded machine is slow). */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + Duration.ofSeconds(30).toNanos();
        while (!condition.getAsBoolean() && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    private String state() {
        try (InputStream in = new URL("http://127.0.0.1:" + server.port() + "/hik/state").openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A Hikvision NVR of the stand-in, added and connected as the device screens do. */
    private MediaSource connectedRecorder() throws Exception {
        PeripheralControllerTest.Result<MediaSource> added = new PeripheralControllerTest.Result<>();
        PeripheralController.addPeripheral(context, "Magasin", "127.0.0.1", null, server.port(), "admin", "12345",
                PeripheralFactory.companion.playerModelFor(Generation.G2013, DeviceType2.NVR),
                null, null, null, -1, -1, null, null, added);
        waitFor(() -> added.value != null);
        MediaSource source = (MediaSource) added.value;
        PeripheralController.connectPeripheral(context, source, null);
        waitFor(() -> source.getConnectionState() == MediaSource.ConnectionState.CONNECTE);
        return source;
    }

    @Test
    public void aLostNetworkStopsTheTilesAndDevicesAndItsReturnReconnectsThem() throws Exception {
        Network wifi = ShadowNetwork.newInstance(100);
        callback.onAvailable(wifi);
        MediaSource recorder = connectedRecorder();
        PlayerController tile = ScreenViewCache.getOrCreateScreenView(context, 0);
        tile.connect(recorder, 1, StreamTier.PRINCIPAL);
        tile.start2();
        waitFor(() -> tile.getEtat() == PlaybackState.LECTURE);
        assertTrue(state().contains("sessions=1"));
        assertTrue(state().contains("streams=live:33:0"));

        callback.onLost(wifi);
        assertEquals(MediaSource.ConnectionState.DECONNECTE, recorder.getConnectionState());
        waitFor(() -> broadcasts.contains("ACTION_ARRET_PERTE_RESEAU"));
        waitFor(() -> tile.getEtat() != PlaybackState.LECTURE);
        waitFor(() -> state().contains("sessions=0") && state().contains("streams=\n"));

        callback.onAvailable(ShadowNetwork.newInstance(101));
        waitFor(() -> recorder.getConnectionState() == MediaSource.ConnectionState.CONNECTE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> broadcasts.contains("ACTION_REPRISE_CHANGEMENT_RESEAU"));
        // the loss stopped everything once: the return does not stop again
        assertEquals(1, broadcasts.stream().filter("ACTION_ARRET_PERTE_RESEAU"::equals).count());
    }

    @Test
    public void theReturnLogsInToTheStoredAccountUnlessAutomaticSyncIsOff() throws Exception {
        PeripheralControllerTest.Result<User> registered = new PeripheralControllerTest.Result<>();
        PeripheralController.register(context, "Jean", "Dupont", "jean", "secret1", "jean@mail.example", registered);
        waitFor(() -> registered.value != null);
        PeripheralControllerTest.Result<UserAccount> logged = new PeripheralControllerTest.Result<>();
        PeripheralController.loginMvc(context, "jean", "secret1", false, logged);
        waitFor(() -> logged.value != null);
        assertTrue(logged.value instanceof UserAccount);

        // the session is gone (the app restarted) but the account stays stored
        PtzGlobalState.companion.setCurrentDevice(null);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("PREF_DEV_MVC_SYNCHRO_AUTO", false).commit();
        callback.onAvailable(ShadowNetwork.newInstance(100));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, PtzGlobalState.companion.getCurrentDevice());

        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("PREF_DEV_MVC_SYNCHRO_AUTO", true).commit();
        callback.onAvailable(ShadowNetwork.newInstance(100));
        waitFor(() -> PtzGlobalState.companion.getCurrentDevice() != null);
        assertEquals("jean", PtzGlobalState.companion.getCurrentDevice().getLogin());
    }
}
