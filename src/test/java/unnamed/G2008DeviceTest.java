package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avplaysdk.IPlayView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.StandInDvr;

/**
 * The G2008 family (G2008Device, Dvr2008Handler) through the DVR SDK (AVNetSDK) against the stand-in DVR.
 */
@RunWith(RobolectricTestRunner.class)
public class G2008DeviceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private StandInDvr dvr;

    @Before
    public void startDvr() throws Exception {
        // the SDK start the app makes once (PeripheralController.initSdks)
        AVNetSDK.AV_Startup(context.getPackageName());
        Properties p = new Properties();
        p.setProperty("dvr.users", "admin:secret");
        p.setProperty("dvr.channels", "3");
        p.setProperty("dvr.days", "0");
        p.setProperty("dvr.records", "2,2024-05-02 08:00:00,2024-05-02 08:30:00;2,2024-05-02 10:00:00,2024-05-02 10:00:03");
        dvr = StandInDvr.start(0, p);
    }

    @After
    public void stopDvr() {
        dvr.stop();
    }

    /** The device as the user adds it, made by PeripheralFactory. */
    private MediaSource device(String password) {
        return PeripheralFactory.companion.createPeripheral(new SiteConfig(Generation.G2008, DeviceType2.DVR, "DVR", "127.0.0.1", "127.0.0.1",
                dvr.port(), "admin", password, null, null, null));
    }

    /** Every callback the code makes, in order, as "name:value". */
    private static class Calls {
        final BlockingQueue<String> queue = new LinkedBlockingQueue<>();

        String next() throws InterruptedException {
            // search results come through the main looper
            for (int i = 0; i < 3000; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                String call = queue.poll(10, TimeUnit.MILLISECONDS);
                if (call != null) return call;
            }
            throw new AssertionError("no callback");
        }

        Object handle() throws InterruptedException {
            String call = next();
            assertTrue(call, call.startsWith("data:"));
            return handles.poll();
        }

        /** A stream start answers with its handle, and with the first frame from the SDK's thread, in either order. */
        Object opened() throws InterruptedException {
            List<String> calls = Arrays.asList(next(), next());
            assertTrue(calls.toString(), calls.contains("finish"));
            assertTrue(calls.toString(), calls.get(1 - calls.indexOf("finish")).startsWith("data:"));
            return handles.poll();
        }

        final BlockingQueue<Object> handles = new LinkedBlockingQueue<>();

        BaseCallback<Object> connect() {
            return new BaseCallback<Object>() {
                @Override public void onData(Object result) { handles.add(result); queue.add("data:" + result); }
                @Override public void onError(String error) { queue.add("error:" + error); }
            };
        }

        TypedCallback<Object> stream() {
            return new TypedCallback<Object>() {
                @Override public void onData(Object result) { handles.add(result); queue.add("data:" + result); }
                @Override public void onFinish() { queue.add("finish"); }
                @Override public void onError(String error) { queue.add("error:" + error); }
            };
        }

        ExtendedCallback<Void> search() {
            return new ExtendedCallback<Void>() {
                @Override public void onData(Void result) { queue.add("data"); }
                @Override public void onError(String error) { queue.add("error:" + error); }
                @Override public void onDeviceInfo(Event2 event) {
                    queue.add("record:" + event.getNumber() + ":" + event.getDateDebut().get(Calendar.HOUR_OF_DAY)
                            + "h" + event.getDateDebut().get(Calendar.MINUTE) + "-"
                            + event.getDateFin().get(Calendar.HOUR_OF_DAY) + "h" + event.getDateFin().get(Calendar.MINUTE));
                }
                @Override public void onIntResult(int count) { queue.add("count:" + count); }
            };
        }
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) Thread.sleep(20);
        assertTrue("timed out", condition.getAsBoolean());
    }

    @Test
    public void dvrConnectsPlaysLiveMovesAndDisconnects() throws Exception {
        G2008Device device = (G2008Device) device("secret");
        Calls calls = new Calls();

        device.connect(context, false, calls.connect());
        calls.handle();
        assertEquals(MediaSource.ConnectionState.CONNECTE, device.getConnectionState());
        assertEquals(1, dvr.sessionCount());
        assertEquals(3, device.getChannelNames().size());
        assertEquals("Caméra 2", device.getChannelNames().get(2));

        // live on the app's channel 2, the device's second channel (1)
        View view = device.createView(context, false);
        device.startPlayback(context, 2, StreamTier.PRINCIPAL, view, calls.stream());
        Object live = calls.opened();

        device.startChannel(context, 2, CompassDirection.E, false, 12);
        waitFor(() -> dvr.lastPtz() != null);
        StandInDvr.PtzCommand ptz = dvr.lastPtz();
        assertEquals(1, ptz.channel);
        assertEquals(CompassDirection.E.altId, ptz.type);
        assertEquals(8, ptz.param1);
        assertFalse(ptz.stop);

        // the tile has no GL surface here, so no stopped frame is drawn: stopping does not wait for one
        assertTrue(device.closeChannel(context, live));
        waitFor(() -> device.openHandles.isEmpty());
        device.release();
        waitFor(() -> dvr.sessionCount() == 0);
        assertEquals(MediaSource.ConnectionState.DECONNECTE, device.getConnectionState());
        assertEquals(0, device.getChannelNames().size());
    }

    @Test
    public void wrongPasswordIsAFailedConnection() throws Exception {
        MediaSource device = device("wrong");
        Calls calls = new Calls();

        device.connect(context, false, calls.connect());
        assertEquals("error:Echec de connexion", calls.next());
        assertEquals(MediaSource.ConnectionState.DECONNECTE, device.getConnectionState());
        assertEquals(0, device.getPortNumber());
        assertEquals(0, device.getChannelNames().size());
        assertEquals(0, dvr.sessionCount());
    }

    @Test
    public void searchListsTheChannelsRecordsAndReportsNone() throws Exception {
        MediaSource device = device("secret");
        Calls calls = new Calls();
        device.connect(context, false, calls.connect());
        calls.handle();

        Calendar from = new GregorianCalendar(AppUtils.parisTimeZone());
        from.set(2024, Calendar.MAY, 2, 0, 0, 0);
        Calendar to = (Calendar) from.clone();
        to.set(Calendar.HOUR_OF_DAY, 23);
        device.searchRecords(context, 2, from, to, calls.search());
        assertEquals("data", calls.next());
        assertEquals("record:2:8h0-8h30", calls.next());
        assertEquals("record:2:10h0-10h0", calls.next());
        assertEquals("count:2", calls.next());

        device.searchRecords(context, 3, from, to, calls.search());
        assertEquals("error:" + context.getString(R.string.msg_erreur_recherche), calls.next());
        assertEquals("count:0", calls.next());
        device.release();
    }

    @Test
    public void playsARecordingFromItsStart() throws Exception {
        MediaSource device = device("secret");
        Calls calls = new Calls();
        device.connect(context, false, calls.connect());
        calls.handle();

        Calendar start = new GregorianCalendar(AppUtils.parisTimeZone());
        start.set(2024, Calendar.MAY, 2, 10, 0, 0);
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.SECOND, 3);
        Event2 record = new Event2(start, end, 1000, device, 2, RecordMode.NORMAL);
        View view = device.createView(context, false);
        ((IPlayView) view).enableRender(false);
        device.startLive(context, record, StreamTier.PRINCIPAL, view, calls.stream());
        Object playback = calls.opened();
        long begin = start.getTimeInMillis() / 1000;
        assertEquals(begin, device.getPosition(playback) / 1000);
        waitFor(() -> device.getPosition(playback) / 1000 > begin);

        assertTrue(device.openChannel(context, playback));
        device.release();
    }

    @Test
    public void presetsAndPtzSpeedsReachTheDeviceAsItsCommands() throws Exception {
        MediaSource device = device("secret");
        Calls calls = new Calls();
        device.connect(context, false, calls.connect());
        calls.handle();

        // setResolution saves preset 5 of channel 3, setZoom goes to it
        device.setResolution(context, 3, 5);
        waitFor(() -> dvr.lastPtz() != null && dvr.lastPtz().type == 17);
        assertEquals(2, dvr.lastPtz().channel);
        assertEquals(5, dvr.lastPtz().param2);
        device.setZoom(context, 3, 5);
        waitFor(() -> dvr.lastPtz().type == 16);
        assertEquals(5, dvr.lastPtz().param2);

        // no speed is a stop (the finger back in the joystick's dead zone)
        device.startChannel(context, 1, CompassDirection.N, false, 0);
        waitFor(() -> dvr.lastPtz().stop);
        assertEquals(0, dvr.lastPtz().channel);
        assertEquals(CompassDirection.N.altId, dvr.lastPtz().type);
        device.startChannel(context, 2, CompassDirection.N, true, 3);
        waitFor(() -> dvr.lastPtz().channel == 1);
        assertTrue(dvr.lastPtz().stop);
        device.release();
        // a second release has nothing to end
        device.release();
        assertNull(((G2008Device) device).loginHandle);
    }

    @Test
    public void replayEndsAtTheRecordsEndInEachFamilysPositionUnits() {
        Calendar start = new GregorianCalendar(AppUtils.parisTimeZone());
        start.set(2024, Calendar.MAY, 2, 10, 0, 0);
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.SECOND, 3);
        // G2008 gives the position as a time of day (getPosition is the played time in ms)
        Event2 dvrRecord = new Event2(start, end, 1000, device("secret"), 2, RecordMode.NORMAL);
        assertFalse(PeripheralFactory.companion.isRecordingFinished(dvrRecord, end.getTimeInMillis() - 1000));
        assertTrue(PeripheralFactory.companion.isRecordingFinished(dvrRecord, end.getTimeInMillis()));
        // G2013 gives it as the time played since the record's start
        MediaSource hik = PeripheralFactory.companion.createPeripheral(new SiteConfig(Generation.G2013, DeviceType2.DVR,
                "DVR", "127.0.0.1", "127.0.0.1", 8000, "admin", "12345", null, null, null));
        Event2 hikRecord = new Event2(start, end, 1000, hik, 2, RecordMode.NORMAL);
        assertFalse(PeripheralFactory.companion.isRecordingFinished(hikRecord, 2000));
        assertTrue(PeripheralFactory.companion.isRecordingFinished(hikRecord, 3000));
    }
}
