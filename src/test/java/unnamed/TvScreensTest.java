/*
 * Drives the app's TV activities under Robolectric against a local StandInServer that plays a
 * four-channel Hikvision DVR. setUp repeats the app's start sequence (database, crypto, network,
 * SDKs, the shared PtzGlobalState), adds the DVR through PeripheralController.addPeripheral and
 * waits until it is connected. Each test opens its screens through open, which keeps their
 * controllers so tearDown can close them newest first, then disconnect the devices and stop the
 * server. Checks read either the app's own state (ScreenViewCache.config, the DAO, fragment
 * adapters, started intents) or the commands the server recorded, through deviceState. Timing
 * rests on await, which advances the main looper's clock in 10 ms steps while real threads run
 * alongside.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ListRow;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import eu.dallevo.android.myvizeo.R;
import eu.dallevo.android.myvizeo.view.activities.AProposActivity;
import eu.dallevo.android.myvizeo.view.activities.HomeActivity;
import eu.dallevo.android.myvizeo.view.activities.LectureActivity;
import eu.dallevo.android.myvizeo.view.activities.MultiSelectionActivity;
import eu.dallevo.android.myvizeo.view.activities.MyDallevoConnectActivity;
import eu.dallevo.android.myvizeo.view.activities.PeripheriqueActivity;
import eu.dallevo.android.myvizeo.view.activities.SelectionLectureActivity;
import eu.dallevo.android.myvizeo.view.fragments.home.HomeFragment;
import eu.dallevo.android.myvizeo.view.fragments.multiselection.MultiSelectionFragment;
import eu.dallevo.android.myvizeo.view.widget.MyDallevoTVScreenView;
import standin.StandInServer;

/**
 * The TV screens as a remote-control user reaches them, with a Hikvision DVR of the stand-in server
 * (four channels) added and connected as the app does it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class TvScreensTest {

    private Context context;
    private StandInServer server;
    /**
     * The DVR as the app holds it after setUp; its getConfig().getDbId() is the key the tests put
     * into selections and compare with intent extras.
     */
    private MediaSource dvr;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // the host creates the providers of the manifest: Picasso's gives it its context
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        // Started on port 0 with empty Properties; every address the tests build reads the port
        // back through server.port() instead of assuming one.
        server = StandInServer.start(0, new Properties());
        // what AppStarter.start3 does, once, before the screens call it
        TestSupport.reopenDatabase(context);
        CryptoConfig.init(context);
        NetworkManager.getInstance(context).start(context);
        PeripheralController.initSdks(false, context);
        AppStarter.initialized.set(true);
        // MODE_4 is the layout every test starts from; the multi-selection test expects MODE_2
        // afterwards, and the digit test MODE_2 and then MODE_16.
        ScreenViewCache.config = Disposition.MODE_4;
        // A fresh 128-slot tile array, so slot 0 starts empty and the wait in
        // playFirstChannelFromHome is met only by a tile this test's live screen puts there.
        PtzGlobalState.companion.setChannels(new PlayerController[128]);
        // Emptied so that only the DVR added below is known; the add-device test then waits for
        // this list to reach exactly 2.
        PtzGlobalState.companion.getPeripherals().clear();
        PtzGlobalState.companion.setDebug(false);
        PtzGlobalState.companion.setSelectedChannel(null);

        // Holds either the MediaSource or the error String, whichever callback fires; when the add
        // failed, the cast below throws and stops setUp there.
        AtomicReference<Object> added = new AtomicReference<>();
        PeripheralController.addPeripheral(context, "DVR", "127.0.0.1", null, server.port(), "admin", "12345",
                PeripheralFactory.companion.playerModelFor(Generation.G2013, DeviceType2.DVR), null, null, null,
                -1, -1, null, null, new BaseCallback<MediaSource>() {
                    @Override public void onData(MediaSource result) { added.set(result); }
                    @Override public void onError(String error) { added.set(error); }
                });
        // The callback may come later than the call returns, so setUp waits on the reference
        // rather than reading it at once.
        await(() -> added.get() != null);
        dvr = (MediaSource) added.get();
        AppStarter.connectPeripheral(context, dvr, null);
        // Every test assumes a connected DVR; without this wait the screens could open while the
        // connection is still being made.
        await(() -> dvr.getConnectionState() == MediaSource.ConnectionState.CONNECTE);
    }

    @After
    public void tearDown() {
        // the user leaves the screens: their receivers go with them
        for (int i = opened.size() - 1; i >= 0; i--) opened.get(i).close();
        // Devices are disconnected while the server still runs, so their logout requests can reach
        // it before it stops.
        PeripheralController.disconnectAll(false);
        server.stop();
    }

    /**
     * JUnit makes a new instance for each test, so this list starts empty every time; it keeps the
     * opening order that tearDown walks backwards.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /** Starts the activity as the system does and keeps it to close after the test. */
    private <T extends android.app.Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // its views and fragments exist when this returns.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** Runs the main looper, and the clock of the app's timed tasks, until the condition holds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 1500 rounds of 10 ms of looper time plus a 10 ms real sleep: about 15 s of each
        // before the assertion fails. The sleep gives the SDK's pump threads and HTTP calls, which
        // run on real threads, time to answer.
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // A last idle runs whatever the final round posted, so a condition met on that round is
        // seen with its main-thread work done.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    /** The stand-in DVR's memory: its last PTZ and preset commands... */
    private Properties deviceState() throws Exception {
        // The server's /hik/state page is in Properties form; the tests read its ptz and preset
        // keys, each holding the last command as text.
        try (InputStream in = new URL("http://127.0.0.1:" + server.port() + "/hik/state").openStream()) {
            Properties state = new Properties();
            // The body is decoded as UTF-8 first because Properties.load on a raw InputStream
            // reads ISO-8859-1.
            state.load(new java.io.StringReader(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            return state;
        }
    }

    /**
     * Polls until the key holds exactly this value; a failed request counts as "not yet", so a
     * slow server only uses up await's time limit.
     */
    private void awaitDevice(String key, String value) throws InterruptedException {
        await(() -> {
            try {
                return value.equals(deviceState().getProperty(key));
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** The remote's key, pressed for a moment. */
    private static void press(LectureActivity activity, int keyCode) throws InterruptedException {
        // Down and up are 50 rounds (about 500 ms) apart, and another 50 follow the up, so
        // whatever the app does on the down, between the two and on the up has run before the
        // caller checks anything.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /**
     * The user opens the DVR from the home row, picks its first channel and the live view plays it;
     * the returned tile is that channel's screen.
     */
    private MyDallevoTVScreenView playFirstChannelFromHome() throws Exception {
        HomeActivity home = open(HomeActivity.class, null);
        HomeFragment rows = (HomeFragment) home.getSupportFragmentManager().findFragmentById(R.id.activity_home_fragment);
        // Row 0 of the home adapter is the devices row and its first card is the DVR added in
        // setUp, as theHomeRowsListTheDevicesAndTheSettings checks.
        ListRow devices = (ListRow) rows.getAdapter().get(0);
        // Robolectric only records the intent an activity starts, so each next screen is opened by
        // hand from getNextStartedActivity.
        rows.onItemClicked(null, devices.getAdapter().get(0), null, devices);
        Intent selection = shadowOf(home).getNextStartedActivity();
        SelectionLectureActivity device = open(SelectionLectureActivity.class, selection);
        shadowOf(Looper.getMainLooper()).idle();
        SelectionLectureFragment channels = (SelectionLectureFragment) device.getSupportFragmentManager()
                .findFragmentById(R.id.activity_selection_lecture_container);
        // The item at index 1 of the channel list is the one clicked; the live screen then shows
        // it in tile slot 0.
        channels.onItemClicked(null, channels.getAdapter().get(1), null, null);
        Intent live = shadowOf(device).getNextStartedActivity();
        lecture = open(LectureActivity.class, live);
        // The tile must both exist and be in LECTURE, which needs the stream from the server to be
        // running.
        await(() -> PtzGlobalState.companion.getChannels()[0] != null
                && PtzGlobalState.companion.getChannels()[0].getEtat() == PlaybackState.LECTURE);
        return (MyDallevoTVScreenView) PtzGlobalState.companion.getChannels()[0];
    }

    /**
     * Set only by playFirstChannelFromHome; the key tests send their events here, so they must
     * call that method first.
     */
    private LectureActivity lecture;

    /** The button of that text under the view. */
    private static Button button(View view, String text) {
        // Depth-first search that returns the first match, or null when no Button under the view
        // has that text; the callers click the result directly.
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button b = button(((ViewGroup) view).getChildAt(i), text);
                if (b != null) return b;
            }
        }
        return null;
    }

    @Test
    public void aMultiSelectionPlaysInTheSmallestLayoutThatHoldsIt() throws Exception {
        // the home screen's "mes videos" hands over what plays now: channel 2 in the main stream
        ArrayList<String> playing = new ArrayList<>();
        // Entries read <dbId>_<channel>_<stream>_<number>; here channel 2 in PRINCIPAL, as the
        // group check at the end expects.
        playing.add(dvr.getConfig().getDbId() + "_2_PRINCIPAL_5");
        Intent intent = new Intent(context, MultiSelectionActivity.class).putExtra("selection", playing);
        MultiSelectionActivity activity = open(MultiSelectionActivity.class, intent);
        shadowOf(Looper.getMainLooper()).idle();
        MultiSelectionFragment fragment = (MultiSelectionFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.activity_multi_selection_fragment);
        // the connected DVR's row lists its channels; the user adds channel 3 and watches
        ListRow row = (ListRow) fragment.getAdapter().get(0);
        ArrayObjectAdapter channels = (ArrayObjectAdapter) row.getAdapter();
        // One card for each of the DVR's channel names, four with this server.
        assertEquals(dvr.getChannelNames().size(), channels.size());
        fragment.onItemClicked(null, channels.get(3), null, row);
        button(fragment.getView(), context.getString(R.string.button_watchSelection)).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(LectureActivity.class.getName(), started.getComponent().getClassName());
        // Two channels (2 and 3) lead to MODE_2, down from the MODE_4 setUp chose.
        assertEquals(Disposition.MODE_2, ScreenViewCache.config);
        List<String> group0 = new ArrayList<>();
        for (ChannelGroup f : DatabaseProvider.getPeripheralDao(context).selectByGroup(0)) {
            group0.add(f.getChannelNumber() + " " + f.getFlux() + " " + f.getScreenId());
        }
        // Channel 2 keeps the main stream on screen 0; the added channel 3 is saved on screen 1
        // with SECONDAIRE.
        assertEquals(List.of("2 PRINCIPAL 0", "3 SECONDAIRE 1"), group0);
    }
    @Test
    public void theHomeRowsListTheDevicesAndTheSettings() throws Exception {
        HomeActivity home = open(HomeActivity.class, null);
        HomeFragment rows = (HomeFragment) home.getSupportFragmentManager().findFragmentById(R.id.activity_home_fragment);
        // nothing played yet and a single device: no quick access row
        assertEquals(2, rows.getAdapter().size());
        ListRow devices = (ListRow) rows.getAdapter().get(0);
        assertEquals(context.getString(R.string.administrateur_profil_peripherique_titre), devices.getHeaderItem().getName());
        assertEquals(dvr, devices.getAdapter().get(0));
        assertEquals(context.getString(R.string.action_ajouter_equipement_v2), devices.getAdapter().get(1));
        ListRow settings = (ListRow) rows.getAdapter().get(1);
        // The settings cards are string resource ids, compared here as boxed Integers.
        assertEquals(List.of(R.string.action_peripherique, R.string.action_acces_distant, R.string.action_a_propos),
                List.of(settings.getAdapter().get(0), settings.getAdapter().get(1), settings.getAdapter().get(2)));

        // the device's card opens its channels
        rows.onItemClicked(null, dvr, null, devices);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(SelectionLectureActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(dvr.getConfig().getDbId(), started.getIntExtra("idPeriph", -1));

        // once something has played, the refresh puts "continue" in a quick access row on top
        AppStarter.prepareFavorites(context, new ArrayList<>(List.of(dvr.getConfig().getDbId() + "_1")), false);
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ACTION_RAFRAICHIR_LIST_PERIPH"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, rows.getAdapter().size());
        ListRow quick = (ListRow) rows.getAdapter().get(0);
        assertEquals(1, quick.getAdapter().size());
        assertEquals(R.string.action_gestion_video, quick.getAdapter().get(0));
    }

    @Test
    public void theHomeCardsAddADeviceAndOpenTheAccountAndAbout() throws Exception {
        HomeActivity home = open(HomeActivity.class, null);
        HomeFragment rows = (HomeFragment) home.getSupportFragmentManager().findFragmentById(R.id.activity_home_fragment);
        ListRow settings = (ListRow) rows.getAdapter().get(1);
        // The settings cards are the string ids themselves, so the id is passed as the clicked
        // item.
        rows.onItemClicked(null, R.string.action_acces_distant, null, settings);
        assertEquals(MyDallevoConnectActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        rows.onItemClicked(null, R.string.action_a_propos, null, settings);
        assertEquals(AProposActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // "add a device" opens the device form empty; the user fills it in (the server's other name: the
        // DVR already has 127.0.0.1 and its port) and saves
        ListRow devices = (ListRow) rows.getAdapter().get(0);
        rows.onItemClicked(null, devices.getAdapter().get(1), null, devices);
        PeripheriqueActivity form = open(PeripheriqueActivity.class, shadowOf(home).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        ((android.widget.EditText) form.findViewById(R.id.fragment_editer_periph_text_nom)).setText("Salon");
        ((android.widget.EditText) form.findViewById(R.id.fragment_editer_periph_text_ip1)).setText("localhost");
        ((android.widget.EditText) form.findViewById(R.id.fragment_editer_periph_text_port)).setText(String.valueOf(server.port()));
        ((android.widget.EditText) form.findViewById(R.id.fragment_editer_periph_text_mdp)).setText("admin");
        // myFab saves the form; the add is asynchronous, hence the two awaits that follow.
        form.findViewById(R.id.myFab).performClick();
        await(() -> PtzGlobalState.companion.getPeripherals().size() == 2);
        // back home, the new device has its card before "add a device"
        await(() -> devices.getAdapter().size() == 3);
        assertEquals("Salon", ((MediaSource) devices.getAdapter().get(1)).getConfig().getName());
    }

    @Test
    public void theRemoteArrowsMoveTheSelectedCamera() throws Exception {
        MyDallevoTVScreenView tile = playFirstChannelFromHome();
        // OK on the screen takes control of it
        tile.performClick();
        // The first click on the tile switches it to PtzMode.PTZ; only then do the arrows move the
        // camera.
        await(() -> tile.getMode() == PtzMode.PTZ);
        // Down and up are dispatched separately, not through press, so the start (stop 0) can be
        // seen on the device before the stop (stop 1) replaces it.
        lecture.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        awaitDevice("ptz", "channel 1 command 21 stop 0 speed 5");
        lecture.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP));
        awaitDevice("ptz", "channel 1 command 21 stop 1 speed 5");
    }

    @Test
    public void digitsChooseTheLayoutOrTheSelectedCamerasPreset() throws Exception {
        MyDallevoTVScreenView tile = playFirstChannelFromHome();
        // with no screen selected a digit is a number of screens, and 0 the sixteen screens
        press(lecture, KeyEvent.KEYCODE_2);
        assertEquals(Disposition.MODE_2, ScreenViewCache.config);
        press(lecture, KeyEvent.KEYCODE_0);
        assertEquals(Disposition.MODE_16, ScreenViewCache.config);

        // the selected camera goes to the preset of that number, and 0 to preset 10
        dvr.setResolution(context, 1, 3);
        dvr.setResolution(context, 1, 10);
        // With a tile selected, digits go to presets instead, and the layout stays MODE_16, as the
        // last assertion checks.
        tile.performClick();
        await(() -> tile.getMode() == PtzMode.PTZ);
        press(lecture, KeyEvent.KEYCODE_3);
        awaitDevice("preset", "channel 1 command 39 preset 3");
        press(lecture, KeyEvent.KEYCODE_0);
        awaitDevice("preset", "channel 1 command 39 preset 10");
        assertEquals(Disposition.MODE_16, ScreenViewCache.config);
    }

    @Test
    public void okAgainTurnsTheArrowsToZoomWhileTheChannelKeysAlwaysZoom() throws Exception {
        MyDallevoTVScreenView tile = playFirstChannelFromHome();
        tile.performClick();
        await(() -> tile.getMode() == PtzMode.PTZ);
        press(lecture, KeyEvent.KEYCODE_CHANNEL_DOWN);
        // In PTZ mode, CHANNEL_DOWN sends command 12; press ends with the key up, so stop 1 is
        // what the device holds.
        awaitDevice("ptz", "channel 1 command 12 stop 1 speed 5");

        tile.performClick();
        // A second click on the same tile sets the secondary mode to PTZ_ZOOM.
        assertEquals(PtzMode.PTZ_ZOOM, tile.getModeSecondaire());
        // left and right have nothing to do while zooming; up zooms in
        press(lecture, KeyEvent.KEYCODE_DPAD_LEFT);
        // Read once rather than awaited: press has already run about 1 s, so any command from left
        // would be there, and the state still holds the channel key's stop.
        assertEquals("channel 1 command 12 stop 1 speed 5", deviceState().getProperty("ptz"));
        press(lecture, KeyEvent.KEYCODE_DPAD_UP);
        // Up now sends 11 instead of 21, the same family as the channel keys' 12.
        awaitDevice("ptz", "channel 1 command 11 stop 1 speed 5");
    }
}
