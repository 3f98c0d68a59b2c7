package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;
import veg.mediaplayer.sdk.MediaPlayer;

/**
 * The G2016 family (NvrPlayerSource over the NVR's JSON CGI, IpCameraPlayer over the camera's text CGIs, both
 * playing through the VXG player stand-in) against the G2016 route of the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class G2016DeviceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private StandInServer device;

    @After
    public void stopDevice() {
        if (device != null) device.stop();
    }

    /** Starts the stand-in device and returns a site pointing at it, as the user adds one. */
    private SiteConfig site(DeviceType2 technology, String password, String... settings) throws Exception {
        Properties p = new Properties();
        for (int i = 0; i + 1 < settings.length; i += 2) p.setProperty(settings[i], settings[i + 1]);
        device = StandInServer.start(0, p);
        return new SiteConfig(Generation.G2016, technology, "Site", "127.0.0.1", "127.0.0.1", device.port(),
                "admin", password, null, null, null);
    }

    /** Waits (running the main looper, where Volley answers) until the device state has that value. */
    private void awaitState(String key, String expected) throws Exception {
        String value = null;
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try (InputStream in = new URL("http://127.0.0.1:" + device.port() + "/g2016/state").openStream()) {
                Properties state = new Properties();
                state.load(new StringReader(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
                value = state.getProperty(key);
            }
            if (expected.equals(value)) return;
            Thread.sleep(20);
        }
        assertEquals(key, expected, value);
    }

    /** Every callback the code makes, in order, as "name:value". */
    static class Calls {
        final BlockingQueue<String> queue = new LinkedBlockingQueue<>();

        String next() throws InterruptedException {
            for (int i = 0; i < 1500; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                String call = queue.poll(10, TimeUnit.MILLISECONDS);
                if (call != null) return call;
            }
            throw new AssertionError("no callback");
        }

        /** A live start answers with its channel, and with the first frame from the player's thread. */
        void opened(int channel) throws InterruptedException {
            Set<String> calls = new HashSet<>(Arrays.asList(next(), next()));
            assertEquals(new HashSet<>(Arrays.asList("data:" + channel, "finish")), calls);
        }

        BaseCallback<Object> connect() {
            return new BaseCallback<Object>() {
                @Override public void onData(Object result) { queue.add("data:" + result); }
                @Override public void onError(String error) { queue.add("error:" + error); }
            };
        }

        <T> BaseCallback<T> result() {
            return new BaseCallback<T>() {
                @Override public void onData(T result) { queue.add("data:" + result); }
                @Override public void onError(String error) { queue.add("error:" + error); }
            };
        }

        TypedCallback<Object> stream() {
            return new TypedCallback<Object>() {
                @Override public void onData(Object result) { queue.add("data:" + result); }
                @Override public void onFinish() { queue.add("finish"); }
                @Override public void onError(String error) { queue.add("error:" + error); }
            };
        }

        BitmapCallback<String> snapshot() {
            return new BitmapCallback<String>() {
                @Override public void onBitmap(String path, android.graphics.Bitmap bitmap) { queue.add("file:" + path); }
                @Override public void onError(String error) { queue.add("error:" + error); }
            };
        }

        ExtendedCallback<Void> search() {
            return new ExtendedCallback<Void>() {
                @Override public void onData(Void result) { queue.add("data"); }
                @Override public void onError(String error) { queue.add("error:" + error); }
                @Override public void onDeviceInfo(Event2 event) {
                    queue.add(String.format("record:%d:%s:%02d-%02d %02d:%02d:%02d-%02d:%02d", event.getNumber(),
                            event.getType(), event.getDateDebut().get(Calendar.MONTH) + 1,
                            event.getDateDebut().get(Calendar.DAY_OF_MONTH),
                            event.getDateDebut().get(Calendar.HOUR_OF_DAY), event.getDateDebut().get(Calendar.MINUTE),
                            event.getDateDebut().get(Calendar.SECOND), event.getDateFin().get(Calendar.HOUR_OF_DAY),
                            event.getDateFin().get(Calendar.MINUTE)));
                }
                @Override public void onIntResult(int count) { queue.add("count:" + count); }
            };
        }
    }

    private static Calendar paris(int year, int month, int day, int hour, int minute) {
        Calendar calendar = GregorianCalendar.getInstance(AppUtils.parisTimeZone());
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute, 0);
        return calendar;
    }

    @Test
    public void nvrConnectsPlaysLiveMovesAndDisconnects() throws Exception {
        SiteConfig site = site(DeviceType2.NVR, "admin", "g2016.channels", "3", "g2016.channel.2.name", "Parking",
                "g2016.serial", "NVR-16", "g2016.mac", "02:16:00:00:00:09");
        MediaSource nvr = new NvrPlayerSource(site);
        Calls calls = new Calls();

        nvr.connect(context, false, calls.connect());
        assertTrue(calls.next().startsWith("data:"));
        assertEquals(MediaSource.ConnectionState.CONNECTE, nvr.getConnectionState());
        assertEquals(3, nvr.getChannelCount());
        assertEquals(2, nvr.getCurrentChannel());
        assertEquals("Parking", nvr.getChannelNames().get(2));
        awaitState("logins", "1");

        View view = nvr.createView(context, false);
        nvr.startPlayback(context, 2, StreamTier.PRINCIPAL, view, calls.stream());
        calls.opened(2);
        // the RTSP port is the one the login answered
        assertEquals("rtsp://admin:admin@127.0.0.1:" + device.port() + "/ch02.264",
                ((MediaPlayer) view).getConfig().getConnectionUrl());

        // the list thumbnail of the channel, from the playing view
        nvr.takeSnapshot(context, 2, 2, view, calls.snapshot());
        String saved = calls.next();
        assertTrue(saved, saved.startsWith("file:") && saved.endsWith("/vignettes/-1/2.jpg"));
        assertTrue(new File(saved.substring(5)).length() > 0);

        nvr.startChannel(context, 2, CompassDirection.E, false, 5);
        awaitState("ptz", "channel 2 code 24 start 1 speed 5");
        nvr.startChannel(context, 2, CompassDirection.E, true, 5);
        awaitState("ptz", "channel 2 code 24 start 0 speed 5");

        assertTrue(nvr.closeChannel(context, 2));
        assertEquals(MediaPlayer.PlayerState.Closed, ((MediaPlayer) view).getState());
        nvr.release();
        assertEquals(MediaSource.ConnectionState.DECONNECTE, nvr.getConnectionState());
        // once released, nothing plays
        nvr.startPlayback(context, 1, StreamTier.PRINCIPAL, nvr.createView(context, false), calls.stream());
        assertEquals("error:Non connecté", calls.next());
    }

    @Test
    public void nvrWrongPasswordIsAFailedConnection() throws Exception {
        MediaSource nvr = new NvrPlayerSource(site(DeviceType2.NVR, "wrong"));
        Calls calls = new Calls();

        nvr.connect(context, false, calls.connect());
        assertEquals("error:" + context.getString(R.string.connexion_echoue), calls.next());
        assertEquals(MediaSource.ConnectionState.DECONNECTE, nvr.getConnectionState());
        assertEquals(0, nvr.getChannelNames().size());
    }

    @Test
    public void nvrSearchQueriesAtMostThreeDaysOfTheChannel() throws Exception {
        SiteConfig site = site(DeviceType2.NVR, "admin", "g2016.records",
                "2,20240305080000,20240305083000,2;2,20240305060000,20240305063000,0;"
                        + "2,20240305090000,20240305090000,0;2,20240307120000,20240307121500,1;"
                        + "2,20240308100000,20240308101000,0");
        MediaSource nvr = new NvrPlayerSource(site);
        Calls calls = new Calls();
        nvr.connect(context, false, calls.connect());
        assertTrue(calls.next().startsWith("data:"));

        // from the 5th 07:00 to the 9th: the 5th, 6th and 7th are asked, the 8th is not; the record before
        // the start and the empty one are left out
        nvr.searchRecords(context, 2, paris(2024, 3, 5, 7, 0), paris(2024, 3, 9, 23, 0), calls.search());
        assertEquals("data", calls.next());
        assertEquals("record:2:ALARME:03-05 08:00:01-08:30", calls.next());
        assertEquals("record:2:DM:03-07 12:00:01-12:15", calls.next());
        assertEquals("count:2", calls.next());
        awaitState("search", "channel 2 day 2024-3-7 segments 1");
        nvr.release();

        // a refused query is reported as a failed search
        nvr.connect(context, false, calls.connect());
        assertTrue(calls.next().startsWith("data:"));
        site.setPassword("wrong");
        nvr.searchRecords(context, 2, paris(2024, 3, 5, 7, 0), paris(2024, 3, 5, 23, 0), calls.search());
        assertEquals("error:" + context.getString(R.string.msg_erreur_recherche), calls.next());
    }

    @Test
    public void nvrPresetIsSavedThenCalledAndRebootReleases() throws Exception {
        MediaSource nvr = new NvrPlayerSource(site(DeviceType2.NVR, "admin"));
        Calls calls = new Calls();
        nvr.connect(context, false, calls.connect());
        assertTrue(calls.next().startsWith("data:"));

        // setResolution saves the preset, setZoom goes to it
        nvr.setResolution(context, 1, 3);
        awaitState("presets", "{1=[3]}");
        nvr.setZoom(context, 1, 3);
        awaitState("preset", "channel 1 preset 3");

        nvr.reportUnavailable(context, calls.<Void>result());
        assertEquals(MediaSource.ConnectionState.DECONNECTE, nvr.getConnectionState());
        assertEquals("data:null", calls.next());
        awaitState("reboots", "1");
    }

    @Test
    public void cameraConnectsPlaysLiveCallsAPresetAndDisconnects() throws Exception {
        SiteConfig site = site(DeviceType2.IP_CAMERA, "admin", "g2016.camera.model", "IPC-9",
                "g2016.mac", "02:16:00:00:00:07");
        MediaSource camera = new IpCameraPlayer(site);
        Calls calls = new Calls();

        camera.connect(context, true, calls.connect());
        assertEquals("data:1", calls.next());
        assertEquals(MediaSource.ConnectionState.CONNECTE, camera.getConnectionState());
        assertEquals("Stand-in - IPC-9", camera.getChannelNames().get(1));
        // the MAC address and model, as the code files them
        assertEquals("02:16:00:00:00:07", camera.getFirmwareVersion(context));
        assertEquals("IPC-9", camera.getMacAddress(context));

        View view = camera.createView(context, false);
        camera.startPlayback(context, 1, StreamTier.SECONDAIRE, view, calls.stream());
        calls.opened(1);
        assertEquals("rtsp://admin:admin@127.0.0.1:" + device.port() + "/live/1/2",
                ((MediaPlayer) view).getConfig().getConnectionUrl());

        camera.setResolution(context, 1, 5);
        awaitState("presets", "{camera=[5]}");
        camera.setZoom(context, 1, 5);
        awaitState("preset", "camera preset 5");

        assertTrue(camera.closeChannel(context, 1));
        camera.release();
        assertEquals(MediaSource.ConnectionState.DECONNECTE, camera.getConnectionState());
        assertEquals(0, camera.getChannelNames().size());
    }

    @Test
    public void cameraWrongPasswordIsAFailedConnection() throws Exception {
        MediaSource camera = new IpCameraPlayer(site(DeviceType2.IP_CAMERA, "wrong"));
        Calls calls = new Calls();

        camera.connect(context, false, calls.connect());
        assertEquals("error:" + context.getString(R.string.msg_connexion_echoue), calls.next());
        assertEquals(MediaSource.ConnectionState.DECONNECTE, camera.getConnectionState());
    }

    @Test
    public void cameraPtzFollowsTheApiTheDeviceInfoTells() throws Exception {
        Calls calls = new Calls();
        MediaSource camera = new IpCameraPlayer(site(DeviceType2.IP_CAMERA, "admin"));
        camera.connect(context, false, calls.connect());
        assertEquals("data:1", calls.next());
        camera.startChannel(context, 1, CompassDirection.NE, false, 5);
        awaitState("ptz", "camera rotateRightUp panSpeed 31 tiltSpeed 31");
        camera.startChannel(context, 1, CompassDirection.NE, false, 0);
        awaitState("ptz", "camera stop");
        device.stop();

        // without cameraNum in deviceInfo, the old API: rotate with signed pan and tilt
        camera = new IpCameraPlayer(site(DeviceType2.IP_CAMERA, "admin", "g2016.camera.legacy", "1"));
        camera.connect(context, false, calls.connect());
        assertEquals("data:1", calls.next());
        camera.startChannel(context, 1, CompassDirection.NE, false, 5);
        awaitState("ptz", "camera rotate pan 32 tilt 32");
        camera.startChannel(context, 1, CompassDirection.Zmoins, false, 5);
        awaitState("ptz", "camera zoom pan -1");
    }

    @Test
    public void cameraSearchListsTheRecordsInOrder() throws Exception {
        SiteConfig site = site(DeviceType2.IP_CAMERA, "admin", "g2016.records",
                "1,20240305100000,20240305101000,0;1,20240305080000,20240305083000,0;2,20240305090000,20240305091000,0");
        MediaSource camera = new IpCameraPlayer(site);
        Calls calls = new Calls();
        camera.connect(context, false, calls.connect());
        assertEquals("data:1", calls.next());

        camera.searchRecords(context, 1, paris(2024, 3, 4, 0, 0), paris(2024, 3, 6, 0, 0), calls.search());
        assertEquals("data", calls.next());
        assertEquals("record:1:NORMAL:03-05 08:00:00-08:30", calls.next());
        assertEquals("record:1:NORMAL:03-05 10:00:00-10:10", calls.next());
        assertEquals("count:2", calls.next());
    }
}
