/*
 * Tests the SdkG2018LIB2 static API end to end against a StandInServer that is started for each
 * test with fixed users, channels, records and alarms. Each test logs in through sdksDevConn to
 * get a handle and drives one feature: channels and live streams, alarm callbacks, record search,
 * or playback. It checks the values returned and also the device's own record of its sessions and
 * streams, read over HTTP from /g2018/state. Setup switches the default zone to Paris before it
 * builds the formatter and the device. Teardown quits the SDK, stops the device and restores the
 * zone, so every test starts with a fresh SDK and device.
 */
package eu.dallevo.android.g2018lib2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import eu.dallevo.android.g2018lib2.interfaces.ALARM_CB;
import eu.dallevo.android.g2018lib2.interfaces.ALARM_TYPE;
import eu.dallevo.android.g2018lib2.interfaces.PLAY_TIME_CB;
import eu.dallevo.android.g2018lib2.lib.ChnInfo;
import eu.dallevo.android.g2018lib2.lib.Result_recherche;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandInServer;

/**
 * SdkG2018LIB2 through the JNI stand-in g2018lib2, against a stand-in G2018 device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SdkG2018LIB2Test {
    /**
     * Captured when the test object is built, before startDevice changes the JVM-wide default, so
     * that stopDevice can put the earlier zone back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private SimpleDateFormat time;
    private StandInServer device;

    @Before
    public void startDevice() throws Exception {
        // The device and the app's day slicing both keep French time.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
        // Built after setDefault, so it parses the search windows and formats the slot bounds in
        // Paris time.
        time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Properties settings = new Properties();
        settings.setProperty("g2018.users", "admin:1234");
        // Three channels: the middle one has an empty name, and the third, marked with '!', is the
        // one the tests expect to be reported as inactive.
        settings.setProperty("g2018.channels", "Entrée,,!Jardin");
        // Two records on channel 1, separated by ';': one early-morning hour, and one marked alarm
        // that runs from 20:00 to 04:00 the next day, across midnight.
        settings.setProperty("g2018.records", "1,2024-05-01 01:00:00,2024-05-01 02:00:00;1,2024-05-01 20:00:00,2024-05-02 04:00:00,alarm");
        // Two alarms the device sends once a callback is subscribed: the first comes back with
        // source 2 and type DETECTION_MVT, and the second, 1:6:22, is a pair ALARM_TYPE does not
        // know.
        settings.setProperty("g2018.alarms", "2:1:2,1:6:22");
        // The port is given as 0 here, and every connection and state read below asks
        // device.port() instead of using a fixed number.
        device = StandInServer.start(0, settings);
        SdkG2018LIB2.sdksDevInit(null);
    }

    @After
    public void stopDevice() {
        // The SDK is shut down before its device is stopped, and the old default zone goes back
        // last.
        SdkG2018LIB2.sdksDevQuit();
        device.stop();
        TimeZone.setDefault(zone);
    }

    /**
     * Logs in as admin with the given password; a refused login returns 0, as the wrong password
     * in the first test shows.
     */
    private int login(String password) {
        return SdkG2018LIB2.sdksDevConn("127.0.0.1", device.port(), "admin", password, null);
    }

    /**
     * The state page as text; the tests look in it for its "sessions=", "live=" and "playback="
     * entries.
     */
    private String deviceState() throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:" + device.port() + "/g2018/state").openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Polls every 50 ms, at most 600 times (about 30 s), then checks once more, so a condition
     * that never comes true fails the test instead of hanging it.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void logsInListsChannelsAndStartsAndStopsLive() throws Exception {
        assertTrue(SdkG2018LIB2.isInit());
        assertEquals(0, login("wrong"));

        int handle = login("1234");
        assertNotEquals(0, handle);
        // A live handle reports state 0; the same handle reads -1 once it is closed.
        assertEquals(0, SdkG2018LIB2.sdksDevGetConSta(handle));

        List<ChnInfo> channels = SdkG2018LIB2.sdksDevGetChnInfo(handle);
        // The empty field between two commas still counts as a channel, so three come back.
        assertEquals(3, channels.size());
        assertEquals("Entrée", channels.get(0).getName());
        assertEquals("", channels.get(1).getName());
        // A channel with no name is still active; only the '!'-marked one is not.
        assertTrue(channels.get(1).isActif());
        assertFalse(channels.get(2).isActif());

        int stream = SdkG2018LIB2.sdksMdLiveStart(handle, 1, 1, false, null);
        assertTrue(stream > 0);
        // The state lists each open live stream id followed by a comma, so "live=<id>," shows the
        // device opened this stream.
        assertTrue(deviceState().contains("live=" + stream + ","));
        // Channel 3 is the inactive one, so starting live on it returns -1.
        assertEquals(-1, SdkG2018LIB2.sdksMdLiveStart(handle, 3, 1, false, null));

        SdkG2018LIB2.sdksMdLiveStop(handle, stream);
        // With the only stream stopped, the live entry is empty up to the end of its line.
        assertTrue(deviceState().contains("live=\n"));

        SdkG2018LIB2.sdksDevConnClose(handle);
        assertEquals(-1, SdkG2018LIB2.sdksDevGetConSta(handle));
        // Closing the one session brings the device's session count back to zero.
        assertTrue(deviceState().startsWith("sessions=0"));
    }

    @Test
    public void alarmsComeBackFromTheDeviceThroughTheNativeThread() throws Exception {
        int handle = login("1234");
        // Synchronized because alarm_cb runs on the SDK's native thread while the test thread
        // reads the list.
        List<Object[]> received = Collections.synchronizedList(new ArrayList<>());
        // One count for each alarm configured in setup; await returns true only once both have
        // been delivered.
        CountDownLatch twoAlarms = new CountDownLatch(2);
        SdkG2018LIB2.sdksDevStartAlarm(handle, new ALARM_CB() {
            @Override
            public void alarm_cb(int action, String json) throws JSONException {
                // extract parses the JSON into the callback's own fields, which the getters on the
                // next line read back.
                extract(json);
                // Keeps the action argument (expected below to equal the login handle), the source
                // id and the type mapped from the main and sub type.
                received.add(new Object[]{action, getSrc_id(), ALARM_TYPE.Companion.getType(getMain_type(), getSub_type())});
                twoAlarms.countDown();
            }
        });
        assertTrue(twoAlarms.await(30, TimeUnit.SECONDS));
        assertEquals(handle, received.get(0)[0]);
        assertEquals(2, received.get(0)[1]);
        assertEquals(ALARM_TYPE.DETECTION_MVT, received.get(0)[2]);
        // 6/22 is no known pair.
        assertNull(received.get(1)[2]);

        SdkG2018LIB2.sdksDevStopAlarm(handle);
        // A further alarm is raised after stopping; the sleep gives it time to arrive, and the
        // list must still hold two entries.
        new URL("http://127.0.0.1:" + device.port() + "/g2018/alarm/raise?channel=1&main=1&sub=2").openStream().close();
        Thread.sleep(700);
        assertEquals(2, received.size());
    }

    @Test
    public void alarmTextWithoutDataIsRefusedAndMissingFieldsGetDefaults() throws Exception {
        ALARM_CB alarm = new ALARM_CB() {
            @Override
            public void alarm_cb(int action, String json) {
            }
        };
        try {
            // A text with no data object throws JSONException and leaves main_type unset.
            alarm.extract("{\"code\":0}");
            fail();
        } catch (Exception expected) {
            assertTrue(expected instanceof JSONException);
            assertNull(alarm.getMain_type());
        }
        // A non-numeric sub_type reads as -1 and a missing dev_ip as an empty string, while
        // main_type keeps its 6.
        alarm.extract("{\"data\":{\"main_type\":6,\"sub_type\":\"x\"}}");
        assertEquals(Integer.valueOf(6), alarm.getMain_type());
        assertEquals(Integer.valueOf(-1), alarm.getSub_type());
        assertEquals("", alarm.getDev_ip());
        assertNull(ALARM_TYPE.Companion.getType(alarm.getMain_type(), alarm.getSub_type()));
        // 6 with 26 is a known pair, unlike 6 with -1 or 6 with 22.
        assertEquals(ALARM_TYPE.INTEL_RODE, ALARM_TYPE.Companion.getType(6, 26));
    }

    @Test
    public void recordSearchClipsToTheRequestAndSplitsAtMidnight() throws Exception {
        int handle = login("1234");
        // From noon: the 01:00-02:00 record is left out, the 20:00-04:00 alarm record split in two.
        Result_recherche result = SdkG2018LIB2.sdksDevPbGetRecList(handle, 1,
                time.parse("2024-05-01 12:00:00"), time.parse("2024-05-03 00:00:00"));
        // Each slot is a [start, end] Calendar pair covering one day's piece of a record.
        List<Calendar[]> slots = result.getMaRecherche();
        assertEquals(2, slots.size());
        assertEquals("2024-05-01 20:00:00", time.format(slots.get(0)[0].getTime()));
        // A piece ends one second before midnight and the next begins at midnight, so no second
        // falls in two slots.
        assertEquals("2024-05-01 23:59:59", time.format(slots.get(0)[1].getTime()));
        assertEquals("2024-05-02 00:00:00", time.format(slots.get(1)[0].getTime()));
        assertEquals("2024-05-02 03:59:59", time.format(slots.get(1)[1].getTime()));
        // One flag per slot, true for both pieces of the record that setup marks alarm.
        assertEquals(Arrays.asList(true, true), result.getMesBools());

        // A day the device has no record of gives an empty result.
        assertEquals(0, SdkG2018LIB2.sdksDevPbGetRecList(handle, 2, time.parse("2024-05-01 00:00:00"),
                time.parse("2024-05-02 00:00:00")).getMaRecherche().size());
    }

    @Test
    public void playbackReportsItsTimeAndPauses() throws Exception {
        int handle = login("1234");
        List<String> times = Collections.synchronizedList(new ArrayList<>());
        List<Integer> paused = Collections.synchronizedList(new ArrayList<>());
        // Receives the channel, a pause flag and the playback time as text; every report is kept
        // so the test can look at the first and the last.
        PLAY_TIME_CB callback = (chn, pause, timeString) -> {
            times.add(chn + " " + timeString);
            paused.add(pause);
        };
        // Channel 1 has no record at noon, so playback does not start and the call returns -1.
        assertEquals(-1, SdkG2018LIB2.sdksMdPbStart(handle, 1, 1, time.parse("2024-05-01 12:00:00"), false, null, callback));

        int stream = SdkG2018LIB2.sdksMdPbStart(handle, 1, 1, time.parse("2024-05-01 20:00:00"), false, null, callback);
        assertTrue(stream > 0);
        waitFor(() -> !times.isEmpty());
        // Only the prefix up to the tens of seconds is checked, since the first report can come a
        // few seconds after the requested start.
        assertTrue(times.get(0), times.get(0).startsWith("1 2024-05-01 20:00:0"));
        SdkG2018LIB2.sdksMdPbPause(handle, stream);
        // The pause has taken effect once a report arrives with the pause flag set to 1.
        waitFor(() -> paused.get(paused.size() - 1) == 1);

        SdkG2018LIB2.sdksMdPbStop(handle, stream);
        // The count is taken at stop; if it is unchanged after 700 ms, no reports came after the
        // stop.
        int reports = times.size();
        Thread.sleep(700);
        assertEquals(reports, times.size());
        // The device's state shows no playback left open.
        assertTrue(deviceState().endsWith("playback="));
    }
}
