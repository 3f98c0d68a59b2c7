package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.TestSupport.waitFor;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.SurfaceTexture;
import android.preference.PreferenceManager;
import android.view.TextureView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import eu.dallevo.android.g2018lib2.SdkG2018LIB2;
import eu.dallevo.android.view.widget.MyTextureView;
import standin.StandInServer;
import veg.mediaplayer.sdk.MediaPlayer;

/**
 * G2018VideoDevice with the S3 back-end (SdkG2018LIB2 and its JNI stand-in) against a stand-in G2018
 * recorder, made as PeripheralFactory makes it for a G2018 NVR site.
 */
@RunWith(RobolectricTestRunner.class)
public class G2018VideoDeviceTest {
    private final TimeZone zone = TimeZone.getDefault();
    private StandInServer recorder;
    private Context context;

    @Before
    public void setUp() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
        context = RuntimeEnvironment.getApplication();
        Properties settings = new Properties();
        settings.setProperty("g2018.users", "admin:1234");
        settings.setProperty("g2018.channels", "Entrée,,!Jardin");
        settings.setProperty("g2018.records", "1,2024-05-01 01:00:00,2024-05-01 02:00:00;1,2024-05-01 20:00:00,2024-05-02 04:00:00,alarm");
        recorder = StandInServer.start(0, settings);
        // as PeripheralController.initSdks does at the start of the app
        SdkG2018LIB2.sdksDevInit(null);
        G2018VideoDevice.playerType = G2018VideoDevice.PlayerType.S3;
    }

    @After
    public void tearDown() {
        SdkG2018LIB2.sdksDevQuit();
        recorder.stop();
        TimeZone.setDefault(zone);
    }

    private G2018VideoDevice device(String password) {
        SiteConfig site = new SiteConfig(Generation.G2018, DeviceType2.NVR, "Magasin", "127.0.0.1", "127.0.0.1",
                recorder.port(), "admin", password, null, null, null);
        return new G2018VideoDevice(site);
    }

    private String recorderState() throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:" + recorder.port() + "/g2018/state").openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Connects as PeripheralController does and returns what the callback got. */
    private static String connect(MediaSource source, Context context) throws InterruptedException {
        String[] result = new String[1];
        CountDownLatch done = new CountDownLatch(1);
        source.doConnect(context, true, new BaseCallback<Object>() {
            @Override
            public void onData(Object handle) {
                result[0] = "data " + handle;
                done.countDown();
            }

            @Override
            public void onError(String error) {
                result[0] = "error " + error;
                done.countDown();
            }
        });
        assertTrue(done.await(30, TimeUnit.SECONDS));
        return result[0];
    }

    /** Records what a stream start reports. */
    static class Start extends TypedCallback<Object> {
        // the players report from their own threads
        final List<String> steps = new CopyOnWriteArrayList<>();

        @Override
        public void onData(Object result) {
            steps.add("data " + result);
        }

        @Override
        public void onFinish() {
            steps.add("finish");
        }

        @Override
        public void onError(String error) {
            steps.add("error " + error);
        }
    }

    private MyTextureView attachedView(G2018VideoDevice device, int channel) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MyTextureView view = (MyTextureView) device.createView(activity, false, channel, StreamTier.PRINCIPAL);
        activity.setContentView(view);
        // Robolectric never makes the view's surface: hand it one through the view's own API
        view.setSurfaceTexture(new SurfaceTexture(0));
        return view;
    }

    @Test
    public void connectsPlaysLiveSearchesRecordsAndDisconnects() throws Exception {
        G2018VideoDevice device = device("1234");
        assertTrue(connect(device, context).startsWith("data "));
        assertEquals(MediaSource.ConnectionState.CONNECTE, device.getConnectionState());
        // channel 2 has no name on the device; channel 3 is offline; v4.1 firmware adds the zero channel
        assertEquals("Entrée", device.getChannelNames().get(1));
        assertEquals("Canal 2", device.getChannelNames().get(2));
        assertNull(device.getChannelNames().get(3));
        assertEquals("Chaîne zéro", device.getChannelNames().get(0));
        assertEquals(3, device.getChannelCount());
        assertEquals("G2018-0001", device.getModelName(context));
        assertEquals(1, device.getCurrentChannel());

        MyTextureView view = attachedView(device, 1);
        Start start = new Start();
        device.startPlayback(context, 1, StreamTier.PRINCIPAL, view, start);
        assertEquals(List.of("data 1", "finish"), start.steps);
        int stream = view.getStream_id();
        assertTrue(recorderState().contains("live=" + stream + ","));

        Calendar from = Calendar.getInstance();
        from.clear();
        from.set(2024, Calendar.MAY, 1);
        Calendar to = (Calendar) from.clone();
        to.set(Calendar.HOUR_OF_DAY, 23);
        to.set(Calendar.MINUTE, 59);
        to.set(Calendar.SECOND, 59);
        List<Event2> found = new ArrayList<>();
        int[] count = {-1};
        device.searchRecords(context, 1, from, to, new ExtendedCallback<Void>() {
            @Override
            public void onData(Void result) {
            }

            @Override
            public void onError(String error) {
            }

            @Override
            public void onDeviceInfo(Event2 event) {
                found.add(event);
            }

            @Override
            public void onIntResult(int n) {
                count[0] = n;
            }
        });
        waitFor(() -> count[0] >= 0);
        // the alarm record running past midnight is cut at the end of the day searched
        assertEquals(2, count[0]);
        assertEquals(2, found.size());
        assertEquals(RecordMode.NORMAL, found.get(0).getType());
        assertEquals(RecordMode.DM, found.get(1).getType());
        assertEquals(20, found.get(1).getDateDebut().get(Calendar.HOUR_OF_DAY));
        assertEquals(to.getTimeInMillis(), found.get(1).getDateFin().getTimeInMillis());

        assertTrue(device.closeChannel(context, 1));
        waitFor(() -> {
            try {
                return recorderState().contains("live=\n");
            } catch (Exception e) {
                return false;
            }
        });

        device.release();
        assertEquals(MediaSource.ConnectionState.DECONNECTE, device.getConnectionState());
        assertTrue(recorderState().startsWith("sessions=0"));
    }

    @Test
    public void aReplayFollowsTheRecorderOutlivesThePushServiceCallAndStopsOnItsChannel() throws Exception {
        G2018VideoDevice device = device("1234");
        connect(device, context);
        Calendar start = Calendar.getInstance();
        start.clear();
        start.set(2024, Calendar.MAY, 1, 1, 0, 0);
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.HOUR, 1);
        MyTextureView view = attachedView(device, 1);
        Start replay = new Start();
        device.startLive(context, new Event2(start, end, -1L, device, 1, RecordMode.NORMAL), StreamTier.PRINCIPAL, view, replay);
        assertEquals(List.of("data 1", "finish"), replay.steps);
        assertTrue(recorderState().contains("playback=" + view.getStream_id() + ","));
        // the recorder's play time comes back through PLAY_TIME_CB
        waitFor(() -> device.getPosition(1) > start.getTimeInMillis());

        // ServicePushNotification2018 calls it so for each connected G2018 device: no channel, nothing stops
        assertTrue(device.openChannel(context, null));
        assertTrue(recorderState().contains("playback=" + view.getStream_id() + ","));
        assertTrue(device.openChannel(context, 1));
        assertTrue(recorderState().endsWith("playback="));
        assertEquals(-1, view.getStream_id());
        assertEquals(0, device.getPosition(1));
        device.release();
    }

    @Test
    public void liveFailsUnconnectedOrOnAnOfflineChannelAndFollowsItsSurfaceUntilClosed() throws Exception {
        G2018VideoDevice device = device("1234");
        MyTextureView view = attachedView(device, 1);
        Start unconnected = new Start();
        device.startPlayback(context, 1, StreamTier.PRINCIPAL, view, unconnected);
        assertEquals(List.of("error Non connecté"), unconnected.steps);

        connect(device, context);
        Start offline = new Start();
        device.startPlayback(context, 3, StreamTier.PRINCIPAL, attachedView(device, 3), offline);
        assertEquals(List.of("error (code:2)"), offline.steps);

        device.startPlayback(context, 1, StreamTier.SECONDAIRE, view, new Start());
        int first = view.getStream_id();
        // the system takes the surface away, then gives a new one: the stream stops, then starts again
        TextureView.SurfaceTextureListener listener = view.getSurfaceTextureListener();
        listener.onSurfaceTextureDestroyed(view.getSurfaceTexture());
        waitFor(() -> view.getStream_id() == -1);
        assertTrue(recorderState().contains("live=\n"));
        view.setSurfaceTexture(new SurfaceTexture(0));
        listener.onSurfaceTextureAvailable(view.getSurfaceTexture(), 320, 180);
        waitFor(() -> view.getStream_id() > first);
        assertTrue(recorderState().contains("live=" + view.getStream_id() + ","));

        // a closed channel is not started again by a new surface
        device.closeChannel(context, 1);
        waitFor(() -> view.getStream_id() == -1);
        view.setSurfaceTexture(new SurfaceTexture(0));
        listener.onSurfaceTextureAvailable(view.getSurfaceTexture(), 320, 180);
        Thread.sleep(300);
        assertEquals(-1, view.getStream_id());
        assertTrue(recorderState().contains("live=\n"));
        device.release();
    }

    @Test
    public void theS2BackEndConnectsAndSteersThePtzChannelWithPresets() throws Exception {
        G2018VideoDevice.playerType = G2018VideoDevice.PlayerType.S2;
        assertEquals("error Echec de connexion", connect(device("0000"), context));
        G2018VideoDevice device = device("1234");
        assertTrue(connect(device, context).startsWith("data "));
        assertEquals("Entrée", device.getChannelNames().get(1));
        assertEquals("Chaîne zéro", device.getChannelNames().get(0));

        // the PTZ options popup picks the camera that channel 0 steers
        device.setPtzChannel(2);
        device.startChannel(context, 0, CompassDirection.E, false, 5);
        device.startChannel(context, 0, CompassDirection.E, true, 5);
        device.setResolution(context, 0, 3);
        device.startChannel(context, 0, CompassDirection.E, false, 5);
        assertTrue(recorderState().contains("ptz=1:0,0,0;2:10,0,0;"));
        device.setZoom(context, 0, 3);
        assertTrue(recorderState().contains("ptz=1:0,0,0;2:5,0,0;"));

        device.release();
        assertTrue(recorderState().startsWith("sessions=0"));
    }

    @Test
    public void onX86TheVxgBackEndNamesSixteenChannelsAndPlaysTheRecorderRtspUrl() throws Exception {
        // AppStarter sets it on an x86 CPU
        MediaSource.enabled = true;
        try {
            G2018VideoDevice device = device("1234");
            assertEquals(G2018VideoDevice.PlayerType.VXG, G2018VideoDevice.playerType);
            assertEquals("data null", connect(device, context));
            assertEquals(17, device.getChannelNames().size());
            MediaPlayer player = (MediaPlayer) device.createView(context, false, 2, StreamTier.SECONDAIRE);
            Start start = new Start();
            device.startPlayback(context, 2, StreamTier.SECONDAIRE, player, start);
            waitFor(() -> start.steps.contains("finish"));
            assertEquals("rtsp://admin:1234@127.0.0.1:" + recorder.port() + "/2/2", player.getConfig().getConnectionUrl());
            // no SDK session: the player reaches the recorder on its own
            assertTrue(recorderState().startsWith("sessions=0"));
        } finally {
            MediaSource.enabled = false;
        }
    }

    @Test
    public void aWrongPasswordIsAFailedConnection() throws Exception {
        G2018VideoDevice device = device("0000");
        assertEquals("error Echec de connexion", connect(device, context));
        assertEquals(MediaSource.ConnectionState.DECONNECTE, device.getConnectionState());
        assertNull(device.getConfig().getHandle());
        assertTrue(recorderState().startsWith("sessions=0"));
    }

    @Test
    public void anAlarmOfTheRecorderBecomesTheNotificationBroadcast() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("PREF_DEV_ALERTES_42", true).commit();
        List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("ACTION_NOTIFICATION_2018"));
        G2018VideoDevice device = device("1234");
        connect(device, context);

        new URL("http://127.0.0.1:" + recorder.port() + "/g2018/alarm/raise?channel=1&main=1&sub=2").openStream().close();
        waitFor(() -> !received.isEmpty());
        Intent alarm = received.get(0);
        assertEquals("Magasin, Entrée", alarm.getStringExtra("text"));
        assertEquals("G2018-0001", alarm.getStringExtra("id"));
        // a site not yet saved has database id -1
        assertEquals(9999, alarm.getIntExtra("id_notif", -1));
        assertEquals(1, alarm.getIntExtra("canal", -1));
        assertEquals(1, alarm.getIntExtra("type1", -1));
        assertEquals(2, alarm.getIntExtra("type2", -1));
        device.release();
    }
}
