package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import eu.dallevo.android.g2018lib2.SdkG2018LIB2;
import eu.dallevo.android.myvizeo.corelibrary.model.database.Abstract_database;
import eu.dallevo.android.myvizeo.view.activities.MainActivity;
import eu.dallevo.android.myvizeo.view.activities.SelectionCameraActivity;
import eu.dallevo.android.myvizeo.view.activities.SplashScreenActivity;
import eu.dallevo.android.myvizeo.view.widget.MyDallevoScreenView;
import eu.dallevo.android.myvizeo.view.widget.TimeLineBar;
import standin.StandInDvr;
import standin.StandInServer;

/**
 * The replay page from the app's start (launcher, MainActivity, its replay item): a camera chosen in the camera
 * selection or sent by the live page, the records of a day on the timeline, the tile playing from the time picked,
 * the alarm links and the options page, against the stand-in G2018 recorder, DVR and Hikvision DVR.
 */
@RunWith(RobolectricTestRunner.class)
public class RelectureFragmentTest {

    /**
     * The default zone from before the tests. tearDown restores it because setUp, and one test,
     * replace the default for the whole process.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private Context context;
    private StandInDvr dvr;
    private StandInServer server;
    /**
     * Every controller built by launch. tearDown uses this list to close the activities that are
     * still alive, and the singleTop test takes its last entry as main's controller.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();
    /**
     * Set by openReplay or by the alarm-link test. page() reads fragments through it, so it must
     * be set before page() is called.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        // Paris is made the default so that the dates and times the page shows match the Paris
        // times built by paris(). One test switches to UTC after this.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
        context = RuntimeEnvironment.getApplication();
        // Closes and drops any database the singleton still holds from an earlier test in the same
        // process.
        Abstract_database database = Abstract_database.INSTANCE.getAppDatabase();
        if (database != null) database.close();
        Abstract_database.INSTANCE.setAppDatabase(null);
        // The peripherals list and the debug flag are global. Clearing them keeps devices added by
        // an earlier test out of this one.
        PtzGlobalState.companion.getPeripherals().clear();
        PtzGlobalState.companion.setDebug(false);
        // Reset so this test's start3 call does not find the flag left set by a previous test.
        AppStarter.initialized.set(false);
        // the app's start, as SplashScreenActivity runs it, with the storage permission granted by the user
        AppStarter.start3(context, (WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
        shadowOf((Application) context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        // the activities close as the system would: the app's local receivers are process-wide
        for (ActivityController<?> c : started) {
            // Only activities not yet destroyed are driven through pause, stop and destroy.
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
        // Device connections are closed and the SDK released before the servers stop. Each server
        // took its port from port 0, so the next test gets new ports.
        PeripheralController.disconnectAll(false);
        SdkG2018LIB2.sdksDevQuit();
        if (dvr != null) dvr.stop();
        if (server != null) server.stop();
        // Reset again so that a later test starting the app does not find the flag set.
        AppStarter.initialized.set(false);
        TimeZone.setDefault(zone);
    }

    /** Waits for a condition of the app's threads (the devices answer on their own), up to 30 s. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // With appMs 0, idleFor runs only the main-looper tasks already due and does not move the
        // looper's clock.
        waitFor(0, condition);
    }

    /** The same, the app's time running appMs a turn, in which the tile plays and the page follows it. */
    private static void waitFor(long appMs, BooleanSupplier condition) throws InterruptedException {
        // A 30 s deadline measured with nanoTime, which changes to the wall clock do not affect.
        long end = System.nanoTime() + 30_000_000_000L;
        while (!condition.getAsBoolean() && System.nanoTime() < end) {
            // Moves the looper's clock by appMs and runs the tasks that fall due, such as the
            // page's timers. The sleep then gives the device threads real time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(appMs));
            Thread.sleep(25);
        }
        // Checked again after the loop, so a timeout fails the test instead of returning quietly.
        assertTrue(condition.getAsBoolean());
    }

    /** Adds a device as the user does and waits for its connection. */
    private MediaSource add(Generation generation, DeviceType2 type, int port, String password) throws Exception {
        // A holder that the add callback fills. The wait ends only once it holds a MediaSource
        // reporting CONNECTE, so any other value keeps the loop waiting until the timeout.
        PeripheralControllerTest.Result<MediaSource> added = new PeripheralControllerTest.Result<>();
        PeripheralController.addPeripheral(context, "Magasin", "127.0.0.1", null, port, "admin", password,
                PeripheralFactory.companion.playerModelFor(generation, type), null, null, null, -1, -1, null, null, added);
        waitFor(() -> added.value instanceof MediaSource
                && ((MediaSource) added.value).getConnectionState() == MediaSource.ConnectionState.CONNECTE);
        return (MediaSource) added.value;
    }

    private <A extends Activity> A launch(Class<A> type, Intent intent) {
        // setup() takes the activity through create, start, resume and visible. The 500 ms idle
        // then runs the work the new activity posted.
        ActivityController<A> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return controller.get();
    }

    private RelectureFragment page() {
        // The replay page is whatever fragment sits in the content frame. This returns null while
        // another fragment, such as the options page, is shown there.
        Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.activity_main_content_frame);
        return f instanceof RelectureFragment ? (RelectureFragment) f : null;
    }

    /** The app from its launcher, then its replay item. */
    private RelectureFragment openReplay() {
        SplashScreenActivity splash = launch(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN));
        // The splash screen's next started intent is the one for MainActivity, and the activity is
        // launched with that intent.
        main = launch(MainActivity.class, shadowOf(splash).getNextStartedActivity());
        // The drawer item swaps the content fragment. The idle that follows lets the fragment
        // transaction commit before page() looks it up.
        main.findViewById(R.id.drawer_menu_relecture).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotNull(page());
        return page();
    }

    private <T extends View> T find(RelectureFragment fragment, int id) {
        return fragment.requireView().findViewById(id);
    }

    private MyDallevoScreenView tile(RelectureFragment fragment) {
        // The tile is the first child of the screen frame and is looked up again on each call.
        return (MyDallevoScreenView) ((FrameLayout) find(fragment, R.id.fragment_relecture_screen)).getChildAt(0);
    }

    private static long paris(int year, int month, int day, int hour, int minute) {
        Calendar c = new GregorianCalendar(TimeZone.getTimeZone("Europe/Paris"));
        // clear() drops the current milliseconds, so the result is a whole minute. Months are
        // 0-based, as with Calendar.MAY. For example, paris(2024, MAY, 1, 1, 20) is 01:20 in
        // Paris, which is 23:20 UTC on April 30.
        c.clear();
        c.set(year, month, day, hour, minute, 0);
        return c.getTimeInMillis();
    }

    private static ArrayList<Event2> recordsOf(int dayKey) {
        // Records live in a global map keyed by day as yyyymmdd, for example 20240501. The lookup
        // gives null while the map has no entry for that day.
        return PtzGlobalState.companion.getRecordings().get(dayKey);
    }

    private void pickDate(RelectureFragment fragment, int year, int month, int day) {
        find(fragment, R.id.fragment_relecture_button_date).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The date is set on the dialog and then confirmed with its positive button, as a user
        // does. The month is 0-based.
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private void pickTime(RelectureFragment fragment, int hour, int minute) {
        find(fragment, R.id.fragment_relecture_button_heure).performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The time is set on the dialog and then confirmed the same way, in the device's default
        // zone.
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The G2018 recorder of the stand-in server, with a record in the night and an alarm record running past midnight. */
    private MediaSource recorder() throws Exception {
        Properties p = new Properties();
        // Two channel names. The records string holds entries separated by ';', each with a
        // channel, a start, an end and an optional flag. Here channel 1 has 01:00 to 02:00 on May
        // 1, and an alarm record from 20:00 on May 1 to 04:00 on May 2.
        p.setProperty("g2018.channels", "Entrée,Jardin");
        p.setProperty("g2018.records", "1,2024-05-01 01:00:00,2024-05-01 02:00:00;1,2024-05-01 20:00:00,2024-05-02 04:00:00,alarm");
        // Port 0 lets the system choose a free port, which port() reads back.
        server = StandInServer.start(0, p);
        return add(Generation.G2018, DeviceType2.NVR, server.port(), "admin");
    }

    /** The live page's "replay" item on the camera of its selected tile. */
    private void replayFromLive(MediaSource device, int canal) {
        Bundle b = new Bundle();
        // The broadcast carries the channel and the device's database id under the keys canal and
        // idPeriph.
        b.putInt("canal", canal);
        b.putInt("idPeriph", device.getConfig().getDbId());
        AppUtils.sendBroadcast(context, "ACTION_RELECTURE_NOUVEAU_PERIPHERIQUE", null, b);
    }

    /** Waits for the tile to play; Robolectric makes no surface for its video view, so it is handed one. */
    private static void waitForPlayback(MyDallevoScreenView tile) throws InterruptedException {
        // The video view counts as ready only once it is attached to a parent.
        waitFor(() -> tile.getVideoView() != null && tile.getVideoView().getParent() != null);
        TextureView video = (TextureView) tile.getVideoView();
        // A texture is set only when the view has none, so a second call on the same tile keeps
        // the first surface.
        if (!video.isAvailable()) video.setSurfaceTexture(new SurfaceTexture(0));
        waitFor(() -> tile.getEtat() == PlaybackState.LECTURE);
    }

    @Test
    public void theRecordsOfThePickedDayShowOnTheTimelineAndTheTilePlaysFromThePickedTime() throws Exception {
        recorder();
        RelectureFragment fragment = openReplay();
        // the page's camera item: the selection of one camera for replay
        ((Toolbar) find(fragment, R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_relecture_camera, 0);
        // The menu action starts the chooser for a result, and its isRelecture extra marks it as
        // the replay selection.
        ShadowActivity.IntentForResult selection = shadowOf(main).getNextStartedActivityForResult();
        assertTrue(selection.intent.getBooleanExtra("isRelecture", false));
        // Robolectric does not start the activity, so the chooser is launched from the captured
        // intent.
        SelectionCameraActivity chooser = launch(SelectionCameraActivity.class, selection.intent);
        // the only device comes open with its channels
        TestSupport.row(chooser, R.id.list_view, R.id.list_item_title_text_view, "Entrée").performClick();
        assertTrue(chooser.isFinishing());
        // The chooser's result is handed back to main by hand, as the system would deliver it.
        shadowOf(main).receiveResult(selection.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        // today has no record: the empty state
        TextView empty = find(fragment, R.id.fragment_relecture_text_vide);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("Magasin, Entrée", ((TextView) find(fragment, R.id.fragment_relecture_text_camera)).getText().toString());
        assertEquals(context.getString(R.string.relecture_aucun_enregistrement), empty.getText().toString());
        // No day has entered the global record map yet.
        assertEquals(0, PtzGlobalState.companion.getRecordings().size());

        pickDate(fragment, 2024, Calendar.MAY, 1);
        // The recorder answers the search of May 1 from its own thread. Key 20240501 then holds
        // both of channel 1's records.
        waitFor(() -> recordsOf(20240501) != null && recordsOf(20240501).size() == 2);
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals("01/05/2024", ((TextView) find(fragment, R.id.fragment_relecture_button_date)).getText().toString());
        // the alarm record is shown as such, up to the end of the day
        Event2 alarm = recordsOf(20240501).get(1);
        assertEquals(RecordMode.DM, alarm.getType());
        assertEquals(paris(2024, Calendar.MAY, 1, 20, 0), alarm.getDateDebut().getTimeInMillis());
        // The alarm record runs to 04:00 on May 2 on the recorder but ends here at 23:59:59 on May
        // 1, one second before Paris midnight.
        assertEquals(paris(2024, Calendar.MAY, 2, 0, 0) - 1000, alarm.getDateFin().getTimeInMillis());

        // 01:20 lies inside the first record, 01:00 to 02:00, so the tile plays from 01:20 up to
        // that record's end.
        pickTime(fragment, 1, 20);
        MyDallevoScreenView tile = tile(fragment);
        waitForPlayback(tile);
        assertEquals(paris(2024, Calendar.MAY, 1, 1, 20), tile.getModel_video().getDateDebut().getTimeInMillis());
        assertEquals(recordsOf(20240501).get(0).getDateFin().getTimeInMillis(), tile.getModel_video().getDateFin().getTimeInMillis());
        // the recorder plays from there, and the timeline's cursor follows it
        TimeLineBar timeLine = find(fragment, R.id.fragment_relecture_timeline);
        // Each turn runs 100 ms of app time, so the played position can move past 01:20.
        waitFor(100, () -> timeLine.getCurrentPosition() > paris(2024, Calendar.MAY, 1, 1, 20));
        long position = timeLine.getCurrentPosition();
        // Only a short time has played, so the cursor is still within the first minute.
        assertTrue(position < paris(2024, Calendar.MAY, 1, 1, 21));
        // The time button shows the cursor's position in Paris time as HH:mm:ss.
        java.text.SimpleDateFormat heure = new java.text.SimpleDateFormat("HH:mm:ss");
        heure.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));
        assertEquals(heure.format(new java.util.Date(position)), ((TextView) find(fragment, R.id.fragment_relecture_button_heure)).getText().toString());
    }

    /** A finger on the timeline, moved by dx pixels and lifted. */
    private static void drag(View view, float dx) {
        // One gesture of four events sharing one down time: a press at the centre, two moves
        // reaching dx, and a lift. A negative dx moves the finger left.
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x + dx / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x + dx, y, 0));
    }

    /** Two taps on the right half of the tile. */
    private static void doubleTapRight(View view) {
        long t = SystemClock.uptimeMillis();
        // The press point is at three quarters of the width. The two taps last 50 ms each and
        // start 150 ms apart.
        float x = view.getWidth() * 3 / 4f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void anAlarmLinkOpensTheReplayOfItsCameraAtItsTime() throws Exception {
        recorder();
        // the notification's link of an alarm of the recorder's first camera opens the app's main activity
        Intent link = NotificationHelper.buildAlarmEventIntent("G2018-0001", 1, 1, 2, new java.util.Date(paris(2024, Calendar.MAY, 1, 21, 0)));
        assertEquals(MainActivity.class.getName(), context.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        // The link resolves to MainActivity, and its class is then set so the launched intent
        // names that activity explicitly.
        link.setClass(context, MainActivity.class);
        main = launch(MainActivity.class, link);
        // There is no drawer click here: the link alone puts the replay page in the content frame.
        RelectureFragment fragment = page();
        MyDallevoScreenView tile = tile(fragment);
        waitForPlayback(tile);
        assertEquals(paris(2024, Calendar.MAY, 1, 21, 0), tile.getModel_video().getDateDebut().getTimeInMillis());
        assertEquals(RecordMode.DM, tile.getModel_video().getType());
        assertEquals("Magasin, Entrée", ((TextView) find(fragment, R.id.fragment_relecture_text_camera)).getText().toString());
        assertEquals("01/05/2024", ((TextView) find(fragment, R.id.fragment_relecture_button_date)).getText().toString());
        // the link is used once
        assertEquals(null, main.getIntent());
    }

    @Test
    public void anAlarmLinkReachesTheReplayPageAlreadyShown() throws Exception {
        MediaSource device = recorder();
        RelectureFragment fragment = openReplay();
        // Channel 2 has no record today, so the empty text is the page state in which the link
        // arrives.
        replayFromLive(device, 2);
        waitFor(() -> ((TextView) find(fragment, R.id.fragment_relecture_text_vide)).getVisibility() == View.VISIBLE);
        // the shown activity (singleTop) gets the notification's link as a new intent
        Intent link = NotificationHelper.buildAlarmEventIntent("G2018-0001", 1, 1, 2, new java.util.Date(paris(2024, Calendar.MAY, 1, 21, 0)));
        // The launch mode read from the manifest is what makes newIntent, rather than a new
        // activity, the path to check.
        assertEquals(android.content.pm.ActivityInfo.LAUNCH_SINGLE_TOP, context.getPackageManager().resolveActivity(link, 0).activityInfo.launchMode);
        link.setClass(context, MainActivity.class);
        // The last controller is main's, launched by openReplay after the splash screen.
        started.get(started.size() - 1).newIntent(link);
        MyDallevoScreenView tile = tile(fragment);
        // The tile must first get its video model before the wait on playback starts.
        waitFor(() -> tile.getModel_video() != null);
        waitForPlayback(tile);
        assertEquals(paris(2024, Calendar.MAY, 1, 21, 0), tile.getModel_video().getDateDebut().getTimeInMillis());
        // The page now names Entrée, the first channel, where it was on channel 2 before the link
        // arrived.
        assertEquals("Magasin, Entrée", ((TextView) find(fragment, R.id.fragment_relecture_text_camera)).getText().toString());
    }

    /** The replay page on the recorder's camera 1, showing its two records of May 1. */
    private RelectureFragment recordsOfMay1() throws Exception {
        // Today has no record on channel 1, so the empty text shows the page is ready before the
        // date is picked.
        MediaSource device = recorder();
        RelectureFragment fragment = openReplay();
        replayFromLive(device, 1);
        waitFor(() -> ((TextView) find(fragment, R.id.fragment_relecture_text_vide)).getVisibility() == View.VISIBLE);
        pickDate(fragment, 2024, Calendar.MAY, 1);
        waitFor(() -> recordsOf(20240501) != null && recordsOf(20240501).size() == 2);
        return fragment;
    }

    @Test
    public void draggingPastMidnightPlaysTheNextDaysPartOfARecord() throws Exception {
        RelectureFragment fragment = recordsOfMay1();
        pickTime(fragment, 23, 50);
        MyDallevoScreenView tile = tile(fragment);
        waitForPlayback(tile);

        // 20 minutes later on the timeline: 10 minutes a tick of 60 dp
        TimeLineBar timeLine = find(fragment, R.id.fragment_relecture_timeline);
        // The scale is 10 minutes to 60 dp. At density 1, 60 dp is 60 px, which gives 600000 / 60
        // = 10000 ms a pixel. 20 minutes is then 1200000 / 10000 = 120 px, dragged to the left,
        // from 23:50 on May 1 towards 00:10 on May 2.
        int msPerPixel = 10 * 60 * 1000 / AppUtils.dpToPx(context, 60);
        drag(timeLine, -20 * 60 * 1000 / msPerPixel);
        // the next day is searched: the alarm record goes on from midnight, and plays from the time reached
        waitFor(() -> recordsOf(20240502) != null && recordsOf(20240502).size() == 1);
        assertEquals(paris(2024, Calendar.MAY, 2, 0, 0), recordsOf(20240502).get(0).getDateDebut().getTimeInMillis());
        assertEquals(2, recordsOf(20240501).size());
        waitFor(() -> tile.getModel_video().getDateDebut().getTimeInMillis() >= paris(2024, Calendar.MAY, 2, 0, 0));
        waitForPlayback(tile);
        long start = tile.getModel_video().getDateDebut().getTimeInMillis();
        // A minute is allowed on either side of 00:10 for the integer rounding of the scale and
        // the time played before the drag.
        assertTrue(start >= paris(2024, Calendar.MAY, 2, 0, 9) && start <= paris(2024, Calendar.MAY, 2, 0, 11));
    }

    @Test
    public void aDoubleTapOnTheTileMovesThePlaybackOnBySeconds() throws Exception {
        RelectureFragment fragment = recordsOfMay1();
        pickTime(fragment, 1, 20);
        MyDallevoScreenView tile = tile(fragment);
        waitForPlayback(tile);

        // the developer setting's step, 30 s by default
        doubleTapRight(tile);
        // The start moves at least 30 s past 01:20 and less than 40 s, which leaves room for time
        // played before the taps.
        waitFor(() -> tile.getModel_video().getDateDebut().getTimeInMillis() >= paris(2024, Calendar.MAY, 1, 1, 20) + 30000);
        assertTrue(tile.getModel_video().getDateDebut().getTimeInMillis() < paris(2024, Calendar.MAY, 1, 1, 20) + 40000);
        // Playback must start again after the jump.
        waitForPlayback(tile);
    }

    @Test
    public void previousFromADayWithoutRecordsGoesToTheLastRecordOfAnEarlierDay() throws Exception {
        RelectureFragment fragment = recordsOfMay1();
        // the cursor two days later, where nothing was recorded: "previous" goes back to the alarm record of May 1
        TimeLineBar timeLine = find(fragment, R.id.fragment_relecture_timeline);
        // The cursor is set directly to 12:00 on May 3.
        timeLine.setCurrentTime(paris(2024, Calendar.MAY, 3, 12, 0));
        find(fragment, R.id.fragment_relecture_button_precedent).performClick();
        // The cursor lands on the start of the alarm record, 20:00 on May 1, which is the last
        // record before it.
        assertEquals(paris(2024, Calendar.MAY, 1, 20, 0), timeLine.getCurrentPosition());
    }

    @Test
    public void aDisconnectedDeviceIsReconnectedBeforeItsSearch() throws Exception {
        MediaSource device = recorder();
        // release() leaves the device DECONNECTE before the page asks it for records.
        device.release();
        assertEquals(MediaSource.ConnectionState.DECONNECTE, device.getConnectionState());
        RelectureFragment fragment = openReplay();
        replayFromLive(device, 1);
        TextView empty = find(fragment, R.id.fragment_relecture_text_vide);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        // The empty text shows together with CONNECTE, so the search ran on a reconnected device
        // and found no record today.
        assertEquals(MediaSource.ConnectionState.CONNECTE, device.getConnectionState());
        assertEquals(context.getString(R.string.relecture_aucun_enregistrement), empty.getText().toString());
    }

    @Test
    public void onAPhoneInAnotherZoneTheRecordsAreTheDaysOfTheRecorder() throws Exception {
        // the DVR keeps Paris time; the phone is in UTC, where the record starts the day before
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Properties p = new Properties();
        p.setProperty("dvr.days", "0");
        // Channel 2 has a record from 00:30 to 01:00 on May 2 in the recorder's time.
        p.setProperty("dvr.records", "2,2024-05-02 00:30:00,2024-05-02 01:00:00");
        dvr = StandInDvr.start(0, p);
        // A G2008 DVR added on the StandInDvr's port.
        MediaSource device = add(Generation.G2008, DeviceType2.DVR, dvr.port(), "admin");
        RelectureFragment fragment = openReplay();
        replayFromLive(device, 2);
        waitFor(() -> ((TextView) find(fragment, R.id.fragment_relecture_text_vide)).getVisibility() == View.VISIBLE);

        pickDate(fragment, 2024, Calendar.MAY, 2);
        // May 2 holds the record even though in UTC it starts at 22:30 on May 1.
        waitFor(() -> recordsOf(20240502) != null && recordsOf(20240502).size() == 1);
        pickTime(fragment, 0, 40);
        MyDallevoScreenView tile = tile(fragment);
        waitFor(() -> tile.getModel_video() != null);
        // The picked 00:40 is taken as Paris time: the tile starts at 00:40 Paris and the button
        // shows 00:40:00, although the phone's zone is UTC.
        assertEquals(paris(2024, Calendar.MAY, 2, 0, 40), tile.getModel_video().getDateDebut().getTimeInMillis());
        assertEquals("00:40:00", ((TextView) find(fragment, R.id.fragment_relecture_button_heure)).getText().toString());
    }

    @Test
    public void atTheEndOfARecordTheNextOnePlays() throws Exception {
        // a Hikvision DVR records an hour a file
        Properties p = new Properties();
        // Entries give a channel, a start and an end as yyyyMMddHHmmss, and a last field. These
        // are two back-to-back hours, 01:00 to 02:00 and 02:00 to 03:00.
        p.setProperty("hik.records", "2,20240501010000,20240501020000,0;2,20240501020000,20240501030000,0");
        server = StandInServer.start(0, p);
        // A G2013 DVR with the password 12345, served by the same StandInServer class.
        MediaSource device = add(Generation.G2013, DeviceType2.DVR, server.port(), "12345");
        RelectureFragment fragment = openReplay();
        replayFromLive(device, 2);
        waitFor(() -> ((TextView) find(fragment, R.id.fragment_relecture_text_vide)).getVisibility() == View.VISIBLE);
        pickDate(fragment, 2024, Calendar.MAY, 1);
        waitFor(() -> recordsOf(20240501) != null && recordsOf(20240501).size() == 2);

        pickTime(fragment, 2, 0);
        MyDallevoScreenView tile = tile(fragment);
        // This waits for LECTURE directly, without the surface step of waitForPlayback.
        waitFor(() -> tile.getEtat() == PlaybackState.LECTURE);
        // Picking 02:00 selects the second file. Times are compared in whole seconds, giving 02:00
        // to 03:00.
        assertEquals(paris(2024, Calendar.MAY, 1, 2, 0) / 1000, tile.getModel_video().getDateDebut().getTimeInMillis() / 1000);
        assertEquals(paris(2024, Calendar.MAY, 1, 3, 0) / 1000, tile.getModel_video().getDateFin().getTimeInMillis() / 1000);
    }

    @Test
    public void theOptionsPageOpensFromTheMenuWithItsHelpLinks() throws Exception {
        RelectureFragment fragment = openReplay();
        ((Toolbar) find(fragment, R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_relecture_sauvegarde, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Fragment options = main.getSupportFragmentManager().findFragmentById(R.id.activity_main_content_frame);
        assertTrue(options instanceof RelectureOptionsFragment);

        options.requireView().findViewById(R.id.fragment_sauvegarde_aide_button_faq).performClick();
        // The FAQ button starts an ACTION_VIEW intent on a web page, which the test reads from the
        // shadow without opening it.
        Intent faq = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, faq.getAction());
        assertEquals("https://www.company.example/faq.php", faq.getDataString());

        // back (once the live page's first-start tutorial overlay is closed by a first back) returns to replay
        main.onBackPressed();
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotNull(page());
    }
}
