/*
 * Exercises the G2013 Hikvision peripherals end to end against a device served by a local
 * StandInServer. Each test builds the device from key/value properties and builds a SiteConfig
 * pointing at it. It creates the peripheral through PeripheralFactory and then drives connect,
 * playback, PTZ, preset, search, capture, alarm-output and reboot calls. Every callback is
 * funnelled into a Calls queue as a "name:value" string, so the test can assert them in order. The
 * device's side effects are read back over HTTP from its /hik/state page. The device field holds
 * the running server so the @After method can stop it after each test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

/**
 * The G2013 family (HikvisionCamera and its NVR, DVR and IP camera handlers) through the Hikvision SDK and
 * PlayM4 stand-ins, against the stand-in Hikvision device of the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class HikvisionCameraTest {

    /**
     * Robolectric's application context, passed to every peripheral call that takes a Context.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private StandInServer device;

    @After
    public void stopDevice() {
        if (device != null) device.stop();
    }

    /** Starts the stand-in device and returns a site pointing at it, as the user adds one. */
    private SiteConfig site(DeviceType2 technology, String password, String... settings) throws Exception {
        Properties p = new Properties();
        // Settings come as alternating key and value arguments. The i + 1 bound drops a trailing
        // key that has no value, and with no arguments the device starts with empty properties.
        for (int i = 0; i + 1 < settings.length; i += 2) p.setProperty(settings[i], settings[i + 1]);
        // Port 0 lets the server pick a free port. It is read back through device.port() both for
        // the site and for state().
        device = StandInServer.start(0, p);
        // The same loopback address is passed twice and the login is fixed to "admin", so only the
        // technology, the password and the device settings differ between tests.
        return new SiteConfig(Generation.G2013, technology, "Site", "127.0.0.1", "127.0.0.1", device.port(),
                "admin", password, null, null, null);
    }

    /**
     * Fetches the state page anew on each call, so it reflects every command sent so far. It
     * returns null for a key the page does not list.
     */
    private String state(String key) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:" + device.port() + "/hik/state").openStream()) {
            Properties state = new Properties();
            // The bytes are decoded as UTF-8 and loaded through a Reader, because Properties.load
            // on a raw stream reads ISO-8859-1 and would garble accented values.
            state.load(new java.io.StringReader(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            return state.getProperty(key);
        }
    }

    /** Every callback the code makes, in order, as "name:value". */
    private static class Calls {
        /**
         * Callbacks can arrive on SDK threads as well as on the test thread, so a thread-safe
         * blocking queue collects them.
         */
        final BlockingQueue<String> queue = new LinkedBlockingQueue<>();

        String next() throws InterruptedException {
            // Waits up to 15 seconds for each callback. On a timeout the test fails with "no
            // callback" instead of hanging.
            String call = queue.poll(15, TimeUnit.SECONDS);
            if (call == null) throw new AssertionError("no callback");
            return call;
        }

        /** Waits on the main looper too, where search results are posted. */
        String nextOnMain() throws InterruptedException {
            // 1500 polls of 10 ms give the same 15-second budget as next(). Each round first runs
            // the tasks pending on Robolectric's main looper, since results posted there run only
            // when the looper is idled.
            for (int i = 0; i < 1500; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                String call = queue.poll(10, TimeUnit.MILLISECONDS);
                if (call != null) return call;
            }
            throw new AssertionError("no callback");
        }

        /**
         * The data callback records the result's toString after "data:". handle() then parses that
         * text as an integer.
         */
        BaseCallback<Object> connect() {
            return new BaseCallback<Object>() {
                @Override public void onData(Object result) { queue.add("data:" + result); }
                @Override public void onError(String error) { queue.add("error:" + error); }
            };
        }

        /** A stream start answers with its handle, and with the first frame from the SDK's thread, in either order. */
        int opened() throws InterruptedException {
            // Takes exactly two callbacks, one of which must be "finish". The other, at the
            // remaining index, carries the handle. Example: ["finish", "data:7"] gives indexOf 0,
            // so get(1) yields handle 7.
            List<String> calls = Arrays.asList(next(), next());
            assertTrue(calls.toString(), calls.contains("finish"));
            return handle(calls.get(1 - calls.indexOf("finish")));
        }

        TypedCallback<Object> stream() {
            return new TypedCallback<Object>() {
                @Override public void onData(Object result) { queue.add("data:" + result); }
                @Override public void onFinish() { queue.add("finish"); }
                @Override public void onError(String error) { queue.add("error:" + error); }
            };
        }

        /**
         * Records are encoded as "record:number:type:hour", where the hour is the start time's
         * HOUR_OF_DAY, and the final tally is encoded as "count:n".
         */
        ExtendedCallback<Void> search() {
            return new ExtendedCallback<Void>() {
                @Override public void onData(Void result) { queue.add("data"); }
                @Override public void onError(String error) { queue.add("error:" + error); }
                @Override public void onDeviceInfo(Event2 event) {
                    queue.add("record:" + event.getNumber() + ":" + event.getType() + ":"
                            + event.getDateDebut().get(Calendar.HOUR_OF_DAY));
                }
                @Override public void onIntResult(int count) { queue.add("count:" + count); }
            };
        }
    }

    /**
     * Fails unless the callback is a data call, then parses the text after the five-character
     * "data:" prefix. For example, "data:12" gives 12.
     */
    private static int handle(String call) {
        assertTrue(call, call.startsWith("data:"));
        return Integer.parseInt(call.substring(5));
    }

    @Test
    public void nvrConnectsPlaysLiveMovesAndDisconnects() throws Exception {
        // The NVR has no analog channels and two IP channels. The name set for device channel 33
        // is expected on app channel 1, and app channel 2 gets a generated name.
        SiteConfig site = site(DeviceType2.NVR, "12345", "hik.channels", "0", "hik.ipchannels", "2",
                "hik.channel.33.name", "Entrée", "hik.serial", "NVR-42");
        MediaSource nvr = PeripheralFactory.companion.createPeripheral(site);
        Calls calls = new Calls();

        nvr.connect(context, false, calls.connect());
        // The login must succeed before any other call. handle() asserts that a data callback
        // arrived.
        handle(calls.next());
        assertEquals(MediaSource.ConnectionState.CONNECTE, nvr.getConnectionState());
        assertEquals("NVR-42", nvr.getModelName(context).trim());
        assertEquals("Entrée", nvr.getChannelNames().get(1));
        assertEquals("Caméra IP 2", nvr.getChannelNames().get(2));

        // live on the app's channel 1, the NVR's first IP channel (33)
        View view = nvr.createView(context, false);
        nvr.startPlayback(context, 1, StreamTier.PRINCIPAL, view, calls.stream());
        int live = calls.opened();
        // Device channel 33 is streaming live. PRINCIPAL shows as 0 here, while the SECONDAIRE
        // tile in the other test shows as 1.
        assertEquals("live:33:0", state("streams"));

        // The requested speed 9 is expected to reach the device as speed 7 on channel 33.
        nvr.startChannel(context, 1, CompassDirection.NE, false, 9);
        assertEquals("channel 33 command 26 stop 0 speed 7", state("ptz"));

        // Closing the live handle must empty the device's stream list.
        assertTrue(nvr.closeChannel(context, live));
        assertEquals("", state("streams"));
        // Releasing logs out, so the device holds no session and the peripheral reports
        // DECONNECTE.
        nvr.release();
        assertEquals("0", state("sessions"));
        assertEquals(MediaSource.ConnectionState.DECONNECTE, nvr.getConnectionState());
    }

    @Test
    public void wrongPasswordIsAFailedConnection() throws Exception {
        MediaSource nvr = PeripheralFactory.companion.createPeripheral(site(DeviceType2.NVR, "wrong"));
        Calls calls = new Calls();

        nvr.connect(context, false, calls.connect());
        // A refused login reports this French text. It leaves no channel names and no open session
        // on the device.
        assertEquals("error:Echec de connexion", calls.next());
        assertEquals(MediaSource.ConnectionState.DECONNECTE, nvr.getConnectionState());
        assertEquals(0, nvr.getChannelNames().size());
        assertEquals("0", state("sessions"));
    }

    @Test
    public void eachFamilyNamesItsChannels() throws Exception {
        // A DVR with three analog channels and an enabled zero channel. Index 0 names the zero
        // channel, unnamed channels get "Caméra n", and channel 2 keeps its configured name.
        SiteConfig site = site(DeviceType2.DVR, "12345", "hik.channels", "3", "hik.zerochannel", "1",
                "hik.channel.2.name", "Cour");
        Calls calls = new Calls();
        MediaSource dvr = PeripheralFactory.companion.createPeripheral(site);
        dvr.connect(context, false, calls.connect());
        handle(calls.next());
        assertEquals("Chaîne zéro", dvr.getChannelNames().get(0));
        assertEquals("Caméra 1", dvr.getChannelNames().get(1));
        assertEquals("Cour", dvr.getChannelNames().get(2));
        assertTrue(((HikvisionCamera) dvr).isZeroChannel());
        // the device's version word and MAC address, as the code files them
        assertEquals("v3.5.10", dvr.getSerialNumber(context));
        assertEquals("02:00:00:00:00:01", dvr.getFirmwareVersion(context));
        dvr.release();

        // The same site switched to IP_CAMERA yields a Camera2013Handler. There, unnamed channels
        // read "Canal n" instead of "Caméra n".
        site.setTechnology(DeviceType2.IP_CAMERA);
        MediaSource camera = PeripheralFactory.companion.createPeripheral(site);
        assertTrue(camera instanceof Camera2013Handler);
        camera.connect(context, false, calls.connect());
        handle(calls.next());
        assertEquals("Canal 1", camera.getChannelNames().get(1));
        assertEquals("Cour", camera.getChannelNames().get(2));
        // a second login while connected is refused
        camera.connect(context, false, calls.connect());
        assertEquals("error:Déja connecté", calls.next());
        camera.release();
    }

    @Test
    public void channelNumbersFollowTheOffsetAndTheNvrShift() throws Exception {
        SiteConfig site = site(DeviceType2.DVR, "12345", "hik.channels", "4", "hik.ipchannels", "2");
        Calls calls = new Calls();
        ChannelOffsetBase dvr = (ChannelOffsetBase) PeripheralFactory.companion.createPeripheral(site);
        dvr.connect(context, false, calls.connect());
        handle(calls.next());
        // With offset 3, app channel 1 on this DVR is expected to drive device channel 3.
        // Releasing clears the offset back to null.
        dvr.setOffset(3);
        dvr.startChannel(context, 1, CompassDirection.Zplus, false, 0);
        assertEquals("channel 3 command 11 stop 1 speed 0", state("ptz"));
        dvr.release();
        assertNull(dvr.getOffset());

        // As an NVR, the same device numbers its IP channels from 33, so app channel 2 is device
        // channel 34.
        site.setTechnology(DeviceType2.NVR);
        ChannelOffsetBase nvr = (ChannelOffsetBase) PeripheralFactory.companion.createPeripheral(site);
        nvr.connect(context, false, calls.connect());
        handle(calls.next());
        // presets: setResolution saves one, setZoom goes to it, on the NVR's channel 32 + n
        nvr.setResolution(context, 2, 5);
        // presets.34 lists the preset numbers saved on channel 34, here only 5.
        assertEquals("[5]", state("presets.34"));
        nvr.setZoom(context, 2, 5);
        assertEquals("channel 34 command 39 preset 5", state("preset"));
        // a spot channel chosen on the zero channel's tile steers that camera
        nvr.setOffset(2);
        // Offset 2 combined with tile 0 ends on device channel 34, the same camera as app channel
        // 2 above.
        nvr.startChannel(context, 0, CompassDirection.O, true, 3);
        assertEquals("channel 34 command 23 stop 1 speed 3", state("ptz"));
        nvr.release();
    }

    @Test
    public void searchFindsEachRecordOnceAndReportsFailures() throws Exception {
        String day = "20240501";
        // Four records on channel 33, each written as "channel,start,end,type" and separated by
        // semicolons. The second and third are identical, and the fourth comes after them.
        SiteConfig site = site(DeviceType2.NVR, "12345", "hik.channels", "0", "hik.ipchannels", "1",
                "hik.records", "33," + day + "080000," + day + "090000,1;33," + day + "100000," + day + "110000,7;"
                        + "33," + day + "100000," + day + "110000,7;33," + day + "120000," + day + "130000,0");
        MediaSource nvr = PeripheralFactory.companion.createPeripheral(site);
        Calls calls = new Calls();
        nvr.connect(context, false, calls.connect());
        handle(calls.next());

        Calendar from = new GregorianCalendar(2024, Calendar.MAY, 1, 0, 0, 0);
        Calendar to = new GregorianCalendar(2024, Calendar.MAY, 2, 0, 0, 0);
        // App channel 1 searches device channel 33. Results arrive on the main looper in this
        // order: one data call, then each distinct record, then the count.
        nvr.searchRecords(context, 1, from, to, calls.search());
        assertEquals("data", calls.nextOnMain());
        // Type 1 is reported as DM, with start hour 8.
        assertEquals("record:33:DM:8", calls.nextOnMain());
        // a type past 2 counts as an alarm record; the same file given twice ends the search
        assertEquals("record:33:ALARME:10", calls.nextOnMain());
        // The count is 2. The repeated 10:00 record ends the search, so the 12:00 record is never
        // reported.
        assertEquals("count:2", calls.nextOnMain());

        // the NVR has no channel 34: the search fails, then ends with no record
        nvr.searchRecords(context, 2, from, to, calls.search());
        // The error text is the app's msg_erreur_recherche resource, and a count of 0 still
        // follows it.
        assertEquals("error:" + context.getString(R.string.msg_erreur_recherche), calls.nextOnMain());
        assertEquals("count:0", calls.nextOnMain());
        nvr.release();
    }

    @Test
    public void searchKeepsTwoRecordsOfTheSameSize() throws Exception {
        // two one-hour files whose starts are 40000 minutes apart: the device gives them the same size
        SiteConfig site = site(DeviceType2.NVR, "12345", "hik.channels", "0", "hik.ipchannels", "1",
                "hik.records", "33,20240501080000,20240501090000,0;33,20240529024000,20240529034000,0");
        MediaSource nvr = PeripheralFactory.companion.createPeripheral(site);
        Calls calls = new Calls();
        nvr.connect(context, false, calls.connect());
        handle(calls.next());

        nvr.searchRecords(context, 1, new GregorianCalendar(2024, Calendar.MAY, 1, 0, 0, 0),
                new GregorianCalendar(2024, Calendar.MAY, 30, 0, 0, 0), calls.search());
        assertEquals("data", calls.nextOnMain());
        // Both records are expected, with start hours 8 and 2, so two records of equal size do not
        // end the search.
        assertEquals("record:33:NORMAL:8", calls.nextOnMain());
        assertEquals("record:33:NORMAL:2", calls.nextOnMain());
        assertEquals("count:2", calls.nextOnMain());
        nvr.release();
    }

    @Test
    public void playsARecordingAndCapturesIt() throws Exception {
        SiteConfig site = site(DeviceType2.DVR, "12345", "hik.channels", "2",
                "hik.records", "2,20240501080000,20240501090000,0");
        MediaSource dvr = PeripheralFactory.companion.createPeripheral(site);
        Calls calls = new Calls();
        dvr.connect(context, false, calls.connect());
        handle(calls.next());

        // The 08:00–09:00 recording on DVR channel 2. startLive opens it as playback, which the
        // device lists as "playback:2:0".
        Event2 record = new Event2(new GregorianCalendar(2024, Calendar.MAY, 1, 8, 0, 0),
                new GregorianCalendar(2024, Calendar.MAY, 1, 9, 0, 0), 1000, dvr, 2, RecordMode.NORMAL);
        View view = dvr.createView(context, false);
        dvr.startLive(context, record, StreamTier.PRINCIPAL, view, calls.stream());
        int playback = calls.opened();
        assertEquals("playback:2:0", state("streams"));

        // the user's capture of the picture shown
        List<String> capture = new ArrayList<>();
        // The capture callback must run before captureSnapshot returns, since the list is checked
        // right after the call with no waiting.
        dvr.captureSnapshot(context, playback, view, new BitmapCallback<String>() {
            @Override public void onBitmap(String path, Bitmap bitmap) { capture.add(path); }
            @Override public void onError(String msg) { capture.add("error:" + msg); }
        });
        assertEquals(1, capture.size());
        File file = new File(capture.get(0));
        // The picture is saved as a non-empty .jpg file in a folder named MyCamViewer-Captures.
        assertEquals("MyCamViewer-Captures", file.getParentFile().getName());
        assertTrue(file.getName().endsWith(".jpg"));
        assertTrue(file.length() > 0);

        // The first openChannel on the playback handle ends it, returning true and emptying the
        // stream list. A second call on the closed handle returns false.
        assertTrue(dvr.openChannel(context, playback));
        assertEquals("", state("streams"));
        assertFalse(dvr.openChannel(context, playback));
        dvr.release();
    }

    @Test
    public void alarmOutputsAndReboot() throws Exception {
        // An IP camera with two alarm outputs.
        MediaSource camera = PeripheralFactory.companion.createPeripheral(site(DeviceType2.IP_CAMERA, "12345", "hik.alarmouts", "2"));
        Calls calls = new Calls();
        camera.connect(context, false, calls.connect());
        handle(calls.next());

        // Turning output 1 on shows on the device as "0,1". getImageData reports one byte per
        // output, with byte 1 set and byte 0 clear.
        camera.setRecording(context, 1, true);
        assertEquals("0,1", state("alarmout"));
        byte[] outputs = camera.getImageData();
        assertEquals(1, outputs[1]);
        assertEquals(0, outputs[0]);

        List<String> reboot = new ArrayList<>();
        BaseCallback<Void> done = new BaseCallback<Void>() {
            @Override public void onData(Void result) { reboot.add("data"); }
            @Override public void onError(String error) { reboot.add("error:" + error); }
        };
        // The reboot answers synchronously with data, counts one reboot on the device and leaves
        // the camera DECONNECTE.
        camera.reportUnavailable(context, done);
        assertEquals("[data]", reboot.toString());
        assertEquals("1", state("reboots"));
        assertEquals(MediaSource.ConnectionState.DECONNECTE, camera.getConnectionState());
        // once disconnected, nothing is asked of the device
        camera.reportUnavailable(context, done);
        assertEquals("[data]", reboot.toString());
        assertEquals("1", state("reboots"));
    }
}
