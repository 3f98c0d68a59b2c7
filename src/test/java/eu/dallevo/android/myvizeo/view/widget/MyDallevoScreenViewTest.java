/*
 * Plays a channel on a tile from ScreenViewCache against a StandInServer set up as an NVR, then
 * stops it. Each test checks both the tile's PlaybackState and the stream list the server reports.
 * connectedNvr starts the server, builds a MediaSource from a SiteConfig and waits for connect to
 * report. streams reads the server's state over HTTP. await pumps the main looper, where the
 * tile's state changes are run. setUp resets the shared PtzGlobalState channels before each test,
 * and tearDown stops the server that test started.
 */
package eu.dallevo.android.myvizeo.view.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.StandInServer;
import unnamed.BaseCallback;
import unnamed.DeviceType2;
import unnamed.Generation;
import unnamed.MediaSource;
import unnamed.PeripheralFactory;
import unnamed.PlaybackState;
import unnamed.PlayerController;
import unnamed.PtzGlobalState;
import unnamed.ScreenViewCache;
import unnamed.SiteConfig;
import unnamed.StreamTier;

/**
 * A screen tile of the live page, as ScreenViewCache makes it, playing a channel of the stand-in
 * Hikvision NVR and stopping it.
 */
@RunWith(RobolectricTestRunner.class)
public class MyDallevoScreenViewTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private StandInServer device;

    @Before
    public void setUp() {
        // Replaces the shared channel array with 128 empty slots so each test starts without tiles
        // left in the global state by another test.
        PtzGlobalState.companion.setChannels(new MyDallevoScreenView[128]);
        PtzGlobalState.companion.setDebug(false);
    }

    @After
    public void tearDown() {
        // device is only set once connectedNvr has run, so a test that failed earlier leaves it
        // null.
        if (device != null) device.stop();
    }

    private MediaSource connectedNvr(String... settings) throws Exception {
        Properties p = new Properties();
        p.setProperty("hik.channels", "0");
        p.setProperty("hik.ipchannels", "2");
        // Settings are read as key/value pairs and override the defaults above; an odd trailing
        // key is ignored because the loop needs i + 1 in range, e.g. ("a", "1", "b") sets only
        // a=1.
        for (int i = 0; i + 1 < settings.length; i += 2) p.setProperty(settings[i], settings[i + 1]);
        // Port 0 is passed here, and every later address uses device.port() instead.
        device = StandInServer.start(0, p);
        SiteConfig site = new SiteConfig(Generation.G2013, DeviceType2.NVR, "Site", "127.0.0.1", "127.0.0.1",
                device.port(), "admin", "12345", null, null, null);
        MediaSource nvr = PeripheralFactory.companion.createPeripheral(site);
        // The queue takes whichever of the result or the error string arrives first; poll's return
        // value is dropped, so success is decided only by the state assertion below, also after
        // the 15 second timeout.
        BlockingQueue<Object> done = new ArrayBlockingQueue<>(1);
        nvr.connect(context, false, new BaseCallback<Object>() {
            @Override public void onData(Object result) { done.add(result); }
            @Override public void onError(String error) { done.add(error); }
        });
        done.poll(15, TimeUnit.SECONDS);
        assertEquals(MediaSource.ConnectionState.CONNECTE, nvr.getConnectionState());
        return nvr;
    }

    private String streams() throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:" + device.port() + "/hik/state").openStream()) {
            Properties state = new Properties();
            // The body is parsed as properties text; a missing "streams" key gives "", the same
            // value as no open stream.
            state.load(new java.io.StringReader(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            return state.getProperty("streams", "");
        }
    }

    /** Runs the main looper, where the tile shows its states, until the condition holds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 1500 rounds of idle plus a 10 ms sleep, roughly 15 seconds, before giving up.
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A last idle and check after the loop, so a condition still false at the end fails the
        // test.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void playsAChannelAndStopsIt() throws Exception {
        MediaSource nvr = connectedNvr();
        // The second call with slot 0 must return this same instance, which shows the cache keeps
        // tiles per slot.
        MyDallevoScreenView tile = (MyDallevoScreenView) ScreenViewCache.getOrCreateScreenView(context, 0);
        assertSame(tile, ScreenViewCache.getOrCreateScreenView(context, 0));
        assertEquals(PlaybackState.ATTENTE, tile.getEtat());

        // connect only moves the tile to INITIALISE; playback begins with start2 and reaches
        // LECTURE asynchronously.
        tile.connect(nvr, 1, StreamTier.PRINCIPAL);
        assertEquals(PlaybackState.INITIALISE, tile.getEtat());
        tile.start2();
        await(() -> tile.getEtat() == PlaybackState.LECTURE);
        // the video is under the tile's overlay, and the NVR streams its first IP channel
        assertSame(tile.getVideoView(), tile.getChildAt(0));
        assertEquals("live:33:0", streams());

        // "stop": the channel is closed and the tile is empty again
        tile.stopWithThread(true);
        // The stop is done on another thread, so the state only reads ATTENTE again after the
        // looper has run its posted work.
        await(() -> tile.getEtat() == PlaybackState.ATTENTE);
        assertEquals("", streams());
        assertNull(tile.getPeripherique());
        assertNull(tile.getVideoView());
    }

    @Test
    public void aChannelTheDeviceRefusesFails() throws Exception {
        MediaSource nvr = connectedNvr();
        // Slot 1, typed as PlayerController because only its state is needed here.
        PlayerController tile = ScreenViewCache.getOrCreateScreenView(context, 1);
        // Channel 9 is one the test expects the server to refuse; the tile must end in ECHEC with
        // no stream left open.
        tile.connect(nvr, 9, StreamTier.PRINCIPAL);
        tile.start2();
        await(() -> tile.getEtat() == PlaybackState.ECHEC);
        assertEquals("", streams());
    }
}
