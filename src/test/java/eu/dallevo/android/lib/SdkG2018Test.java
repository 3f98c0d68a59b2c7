/*
 * Tests SdkG2018's static connect, channel list, device info and record search, and the
 * LiveRenderer and SurfaceViewG2018 views, against a StandInServer started for each test. Setup
 * switches to Paris time and starts the device with three channels, two records on channel 2 and a
 * software version. It then logs in once into handle, which every test reuses and teardown
 * disconnects. The live checks read the device's state page and cut out the text between "live="
 * and the playback line.
 */
package eu.dallevo.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.StandInServer;
import unnamed.ChannelList;
import unnamed.DeviceInfo;
import unnamed.LiveRenderer;
import unnamed.RecordTimeSlots;

/**
 * The S2 SDK (SdkG2018, the live renderer) through the JNI stand-in g2018, against a stand-in G2018 device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SdkG2018Test {
    private final TimeZone zone = TimeZone.getDefault();
    private SimpleDateFormat time;
    private StandInServer device;
    /**
     * Login handle from setup: positive on success, while a refused login here returns -1.
     */
    private int handle;

    @Before
    public void startDevice() throws Exception {
        // The device and the app's day slicing both keep French time.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
        time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Properties settings = new Properties();
        settings.setProperty("g2018.users", "admin:1234");
        settings.setProperty("g2018.channels", "Entrée,Cour,!Jardin");
        // Two records on channel 2: 08:00 to 09:00, and 23:00 to 01:00 the next day, across
        // midnight.
        settings.setProperty("g2018.records", "2,2024-05-01 08:00:00,2024-05-01 09:00:00;2,2024-05-01 23:00:00,2024-05-02 01:00:00");
        settings.setProperty("g2018.sw", "v4.2.7");
        device = StandInServer.start(0, settings);
        handle = SdkG2018.connect("127.0.0.1", device.port(), "admin", "1234");
    }

    @After
    public void stopDevice() {
        SdkG2018.disconnect(handle);
        device.stop();
        TimeZone.setDefault(zone);
    }

    private String liveStreams() throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:" + device.port() + "/g2018/state").openStream()) {
            String state = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // The +5 skips "live=" itself, and the text ends at the newline before "playback=", so
            // one open stream with id 7 gives "7," and none gives "".
            return state.substring(state.indexOf("live=") + 5, state.indexOf("\nplayback="));
        }
    }

    @Test
    public void connectsAndReadsChannelsAndDeviceInfo() {
        assertTrue(handle > 0);
        // This SDK refuses a wrong password with -1, where SdkG2018LIB2 returns 0.
        assertEquals(-1, SdkG2018.connect("127.0.0.1", device.port(), "admin", "wrong"));

        List<ChannelList.Channel> channels = SdkG2018.getChannelInfos(handle).getChannels();
        assertEquals(3, channels.size());
        assertEquals("Cour", channels.get(1).getName());
        // Channel numbers start at 1, so the second entry is channel 2.
        assertEquals(2, channels.get(1).getChannel());
        assertTrue(channels.get(1).isOnline());
        assertFalse(channels.get(2).isOnline());

        DeviceInfo info = SdkG2018.getMainInfo(handle);
        // The version string is the g2018.sw value from setup, and the count matches the three
        // configured channels.
        assertEquals("v4.2.7", info.softwareVersion);
        assertEquals(3, info.channelCount);
    }

    @Test
    public void recordSearchKeepsTheWindowAndSplitsAtMidnight() throws Exception {
        // The window runs from 08:30 to noon the next day.
        RecordTimeSlots slots = SdkG2018.searchRecords(RuntimeEnvironment.getApplication(), handle, 2,
                time.parse("2024-05-01 08:30:00"), time.parse("2024-05-02 12:00:00"));
        List<String> ranges = new ArrayList<>();
        for (java.util.Calendar[] range : slots.getRanges()) {
            ranges.add(time.format(range[0].getTime()) + " " + time.format(range[1].getTime()));
        }
        // The 08:00 to 09:00 record is clipped to start at the window's 08:30.
        assertEquals("2024-05-01 08:30:00 2024-05-01 09:00:00", ranges.get(0));
        // Three ranges: the clipped morning record, plus the 23:00 to 01:00 record split at
        // midnight into two.
        assertEquals(3, ranges.size());
        // Here the piece after midnight keeps its exact end, 01:00:00, with no second taken off.
        assertTrue(ranges.get(2).endsWith("2024-05-02 01:00:00"));

        // An unknown login gets no answer, hence no slots.
        assertNull(SdkG2018.searchRecords(RuntimeEnvironment.getApplication(), handle + 1, 2,
                time.parse("2024-05-01 00:00:00"), time.parse("2024-05-02 00:00:00")));
    }

    @Test
    public void aRecordStartingOnTheWindowStartIsKept() throws Exception {
        // A record that starts exactly at the window start is kept whole, neither dropped nor
        // clipped.
        RecordTimeSlots slots = SdkG2018.searchRecords(RuntimeEnvironment.getApplication(), handle, 2,
                time.parse("2024-05-01 08:00:00"), time.parse("2024-05-01 12:00:00"));
        assertEquals(1, slots.getRanges().size());
        java.util.Calendar[] range = slots.getRanges().get(0);
        assertEquals("2024-05-01 08:00:00 2024-05-01 09:00:00",
                time.format(range[0].getTime()) + " " + time.format(range[1].getTime()));
    }

    @Test
    public void liveRendererOpensTheStreamOnItsSurfaceAndClosesItWithTheSurface() throws Exception {
        List<Integer> errors = new ArrayList<>();
        // The override collects the error codes the renderer reports, so their order can be
        // checked at the end.
        LiveRenderer renderer = new LiveRenderer(SdkG2018.sdk, handle, null, RuntimeEnvironment.getApplication(),
                "127.0.0.1", device.port(), "admin", "1234", 1, true) {
            @Override
            public void onRenderError(int error) {
                errors.add(error);
            }
        };
        // Creating the surface opens a live stream, and streamId holds the device's id for it.
        renderer.onSurfaceCreated(null, null);
        assertTrue(renderer.streamId > 0);
        assertEquals(renderer.streamId + ",", liveStreams());
        // Destroying the surface stops the stream and sets streamId back to null.
        renderer.onSurfaceDestroyed(null);
        assertNull(renderer.streamId);
        assertEquals("", liveStreams());

        // Channel 3 is inactive, so the next surface creation reports error 2; channel 1 with a
        // null handle then reports error 1, the order the list is checked in.
        renderer.setChannel(3, true, handle);
        renderer.onSurfaceCreated(null, null);
        renderer.setChannel(1, true, null);
        renderer.onSurfaceCreated(null, null);
        assertEquals(Arrays.asList(2, 1), errors);
    }

    @Test
    public void aSecondPlayReplacesTheViewTheFirstIsMakingAndPlayAfterAReleaseFromAWorkerDoesNotHang() throws Exception {
        SurfaceViewG2018 view = new SurfaceViewG2018(RuntimeEnvironment.getApplication(), "127.0.0.1", device.port(),
                "admin", "1234", 1, true, handle);
        SurfaceViewG2018.HandleReleaseListener listener = error -> { };
        // Two plays in a row; after the main looper runs only one child is left, so the second
        // play replaced the view the first was making.
        view.play(listener);
        view.play(listener);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, view.getChildCount());

        // Kept so the test can check that the play after the release builds a new view.
        GLTextureView first = view.getGlView();
        // release runs on another thread and posts its view removal to the main looper, which only
        // runs on this thread; join ensures the post is made before play.
        Thread worker = new Thread(view::release);
        worker.start();
        worker.join();
        // the removal the worker posted runs on this thread: a play that waited for it would never return, so a
        // watchdog ends such a wait and tells of it
        AtomicBoolean waited = new AtomicBoolean();
        // After 5 s it reads and clears the private removePending flag, which ends a play stuck
        // waiting on it, and records whether the flag was still set.
        Thread watchdog = new Thread(() -> {
            try {
                Thread.sleep(5000);
                Field pending = SurfaceViewG2018.class.getDeclaredField("removePending");
                pending.setAccessible(true);
                waited.set(((AtomicBoolean) pending.get(view)).getAndSet(false));
            } catch (Exception interrupted) {
            }
        });
        watchdog.start();
        view.play(listener);
        // If play returned first, the interrupt ends the watchdog's sleep, it reads nothing and
        // waited stays false; a play that hung until the watchdog fired makes waited true.
        watchdog.interrupt();
        assertFalse(waited.get());
        // Running the looper performs the removal the worker posted, leaving one child that
        // differs from the first view.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, view.getChildCount());
        assertNotSame(first, view.getGlView());
    }
}
