/*
 * Drives SelectionCameraActivity under Robolectric against a local StandInServer set up with one
 * G2018 user, and reads the key list it returns. setUp performs the startup steps by hand
 * (database, crypto, network, SDKs, player type S3); tearDown destroys each opened activity,
 * disconnects, quits the SDK and stops the server. addDevice stores an NVR through
 * PeripheralController and waits for its callback; open builds an activity and records its
 * controller; launch builds the intent the live page sends; result checks that the activity
 * finished with RESULT_OK before reading its "result" list. The last two tests pass only
 * preselected keys and press play, so they add and connect no device.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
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
import org.robolectric.shadows.ShadowDialog;

import eu.dallevo.android.g2018lib2.SdkG2018LIB2;
import eu.dallevo.android.myvizeo.view.activities.SelectionCameraActivity;
import eu.dallevo.android.myvizeo.view.widget.MenuItem_Favoris;
import standin.StandInServer;

/**
 * The camera selection as the live page opens it (SelectionCameraActivity with typeSelection, selection and
 * isRelecture): a G2018 NVR of the stand-in server is connected from its row, two of its channels ticked,
 * and the result lists them as "NNNN_NNNN_<StreamTier>_<i>" keys; then the rules of that result.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraSelectionTest {

    private Context context;
    private StandInServer server;
    private final List<ActivityController<SelectionCameraActivity>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Properties settings = new Properties();
        // The server accepts this user and password; addDevice passes the same admin and 1234.
        settings.setProperty("g2018.users", "admin:1234");
        server = StandInServer.start(0, settings);
        System.setProperty("server", "http://127.0.0.1:" + server.port());
        // what AppStarter.start3 does, without its automatic login and connections
        AppStarter.initialized.set(true);
        TestSupport.reopenDatabase(context);
        CryptoConfig.init(context);
        // The network manager and the SDKs are started before any device is added, because
        // addPeripheral and the connection from a row rely on them.
        NetworkManager.getInstance(context).start(context);
        PeripheralController.initSdks(false, context);
        // playerType is a static field, so this choice holds for every G2018 device created in the
        // run.
        G2018VideoDevice.playerType = G2018VideoDevice.PlayerType.S3;
        // Devices left in the shared list by other tests would show as extra rows and change child
        // positions.
        PtzGlobalState.companion.getPeripherals().clear();
    }

    @After
    public void tearDown() {
        // a selection left open would still hear the device-list broadcasts of later tests
        for (ActivityController<SelectionCameraActivity> controller : opened) controller.destroy();
        PeripheralController.disconnectAll(false);
        SdkG2018LIB2.sdksDevQuit();
        server.stop();
        System.clearProperty("server");
        AppStarter.initialized.set(false);
    }

    /**
     * Up to 200 rounds of running the main looper then sleeping 25 ms, about 5 s in all. Idling
     * each round lets callbacks posted from SDK threads reach the main thread. The final assert
     * makes a timeout fail the test instead of returning quietly.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    private MediaSource addDevice(String name) throws Exception {
        PeripheralControllerTest.Result<MediaSource> added = new PeripheralControllerTest.Result<>();
        PeripheralController.addPeripheral(context, name, "127.0.0.1", null, server.port(), "admin", "1234",
                PeripheralFactory.companion.playerModelFor(Generation.G2018, DeviceType2.NVR),
                null, null, null, -1, -1, null, null, added);
        // The callback's value is the added device, cast back from the holder's generic value.
        waitFor(() -> added.value != null);
        return (MediaSource) added.value;
    }

    private SelectionCameraActivity open(Intent intent) {
        ActivityController<SelectionCameraActivity> controller = Robolectric.buildActivity(SelectionCameraActivity.class, intent);
        // The controller is recorded before setup, so tearDown destroys it even when setup throws.
        opened.add(controller);
        return controller.setup().get();
    }

    /** The selection as the live page starts it. */
    private static Intent launch(SelectionCameraActivity.TypeSelection type, ArrayList<String> selection) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectionCameraActivity.class);
        intent.putExtra("typeSelection", type);
        intent.putExtra("selection", selection);
        // false asks for live viewing; a replay test overrides it after launch.
        intent.putExtra("isRelecture", false);
        return intent;
    }

    private static ArrayList<String> result(Activity activity) {
        // A result is only read once the activity has finished with RESULT_OK; a cancelled or
        // still open selection fails here.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getStringArrayListExtra("result");
    }

    @Test
    public void twoTickedChannelsComeBackAsKeysThatTheLivePagePlays() throws Exception {
        MediaSource nvr = addDevice("Magasin");
        // The device's database id becomes the first part of each key, padded to four digits.
        int id = nvr.getConfig().getDbId();
        SelectionCameraActivity activity = open(launch(SelectionCameraActivity.TypeSelection.MULTIPLE, new ArrayList<>()));
        // Runs pending main-thread work so the device rows exist before they are searched.
        shadowOf(Looper.getMainLooper()).idle();

        // the device's row connects it; its channels then show under it
        TestSupport.row(activity, R.id.list_view, R.id.list_header_title_text_view, "Magasin").performClick();
        waitFor(() -> nvr.getConnectionState() == MediaSource.ConnectionState.CONNECTE);
        // The channel rows are added after the connection, so the looper runs again before they
        // are clicked.
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.row(activity, R.id.list_view, R.id.list_item_title_text_view, "Canal 1").performClick();
        TestSupport.row(activity, R.id.list_view, R.id.list_item_title_text_view, "Canal 3").performClick();
        View play = activity.findViewById(R.id.button_playAll);
        assertEquals(View.VISIBLE, play.getVisibility());
        play.performClick();

        ArrayList<String> keys = result(activity);
        Collections.sort(keys);
        // For example, id 7 gives "0007".
        String device = String.format("%04d", id);
        // the slots follow the selection's order: compare without them, then check they are 0 and 1
        List<String> slots = new ArrayList<>();
        // Each key is cut at its last underscore: "0007_0001_SECONDAIRE_1" gives slot "1" and key
        // "0007_0001_SECONDAIRE".
        for (int i = 0; i < keys.size(); i++) {
            slots.add(keys.get(i).substring(keys.get(i).lastIndexOf('_') + 1));
            keys.set(i, keys.get(i).substring(0, keys.get(i).lastIndexOf('_')));
        }
        // Rows ticked in the list come back with the SECONDAIRE stream, and channels 1 and 3 are
        // padded to 0001 and 0003.
        assertEquals(List.of(device + "_0001_SECONDAIRE", device + "_0003_SECONDAIRE"), keys);
        Collections.sort(slots);
        assertEquals(List.of("0", "1"), slots);
        // the launching extras come back, which the live page reads to play the keys
        assertEquals(SelectionCameraActivity.TypeSelection.MULTIPLE,
                shadowOf(activity).getResultIntent().getSerializableExtra("typeSelection"));
        assertFalse(shadowOf(activity).getResultIntent().getBooleanExtra("isRelecture", true));
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp")
    public void onATabletALongPressThenADragTicksEveryCameraItCrosses() throws Exception {
        MediaSource nvr = addDevice("Magasin");
        SelectionCameraActivity activity = open(launch(SelectionCameraActivity.TypeSelection.MULTIPLE, new ArrayList<>()));
        // the only device is opened at once, and its cameras show once it is connected
        waitFor(() -> nvr.getConnectionState() == MediaSource.ConnectionState.CONNECTE);
        // The tablet qualifier above gives the layout with this camera grid, which the phone
        // layout of the other tests does not use.
        RecyclerView cameras = activity.findViewById(R.id.fragment_selection_tablet_recyclerview_camera);
        // channel 0 (the device's own sound) comes first, then its four cameras
        waitFor(() -> cameras.getAdapter() != null && cameras.getAdapter().getItemCount() == 5);
        // The grid gets a fixed 900 by 1200 size, so its children have real bounds for the touch
        // coordinates below.
        cameras.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        cameras.layout(0, 0, 900, 1200);

        // a long press on the first camera starts the drag; moving over the third ticks the second and third
        cameras.getChildAt(1).findViewById(R.id.layout_camera_item_child_cardview_container).performLongClick();
        View third = cameras.getChildAt(3);
        long now = SystemClock.uptimeMillis();
        // The centre of child 3 (camera 3) is where the move and release land.
        float x = third.getLeft() + third.getWidth() / 2f, y = third.getTop() + third.getHeight() / 2f;
        // Both events share the down time now; the release ten milliseconds later ends the drag.
        cameras.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y, 0));
        cameras.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        activity.findViewById(R.id.button_playAll).performClick();

        ArrayList<String> keys = result(activity);
        Collections.sort(keys);
        String device = String.format("%04d", nvr.getConfig().getDbId());
        assertEquals(3, keys.size());
        // For example, with id 7 the sorted keys must start "0007_0001_SECONDAIRE_",
        // "0007_0002_SECONDAIRE_" and "0007_0003_SECONDAIRE_", so cameras 1 to 3 are all ticked.
        for (int i = 0; i < 3; i++) assertTrue(keys.get(i), keys.get(i).startsWith(device + "_000" + (i + 1) + "_SECONDAIRE_"));
    }

    @Test
    public void inAdvancedModeALongPressOnADeviceAsksToEditIt() throws Exception {
        MediaSource nvr = addDevice("Magasin");
        // The advanced-mode preference is set before the activity opens, since the long press
        // below depends on it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("PREF_DEV_PERIPH_GESTION_AVANCE", true).commit();
        SelectionCameraActivity activity = open(launch(SelectionCameraActivity.TypeSelection.MULTIPLE, new ArrayList<>()));
        shadowOf(Looper.getMainLooper()).idle();

        // performLongClick returns true only when a listener handled the press.
        assertTrue(TestSupport.row(activity, R.id.list_view, R.id.list_header_title_text_view, "Magasin").performLongClick());
        // The menu shows in a popup window, and its first entry is the preferences item.
        ViewGroup menu = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        MenuItem_Favoris item = (MenuItem_Favoris) menu.getChildAt(0);
        assertEquals(context.getString(R.string.gerer_les_preferences),
                ((TextView) item.findViewById(R.id.label_textview)).getText().toString());
        item.performClick();

        // the live page opens the device editor on this answer
        assertTrue(activity.isFinishing());
        // The answer is RESULT_CANCELED, with the device's database id in id_periph_selected
        // instead of a key list.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(nvr.getConfig().getDbId(), shadowOf(activity).getResultIntent().getIntExtra("id_periph_selected", -1));
    }

    @Test
    public void forAReplaySeveralCamerasCannotBeChosenAndTheDeviceIsNotConnected() throws Exception {
        MediaSource nvr = addDevice("Magasin");
        Intent replay = launch(SelectionCameraActivity.TypeSelection.MULTIPLE, new ArrayList<>());
        // Overrides the false that launch put, turning the selection into a replay.
        replay.putExtra("isRelecture", true);
        SelectionCameraActivity activity = open(replay);
        shadowOf(Looper.getMainLooper()).idle();

        TestSupport.row(activity, R.id.list_view, R.id.list_header_title_text_view, "Magasin").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A dialog shows instead: the device stays DECONNECTE and the activity stays open.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(MediaSource.ConnectionState.DECONNECTE, nvr.getConnectionState());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theResultKeepsAtMost128PaddedKeysWithThePlayingStreamOfEach() {
        // cameras already playing come preselected with their stream and slot
        ArrayList<String> playing = new ArrayList<>();
        // 140 unpadded keys "7_c_PRINCIPAL_c" for channels 1 to 140, each with its own slot.
        for (int canal = 1; canal <= 140; canal++) playing.add("7_" + canal + "_PRINCIPAL_" + canal);
        ArrayList<String> keys = playSelection(playing);

        // Slot numbers follow list order, so the key at index i must end in "_PRINCIPAL_i".
        assertEquals(128, keys.size());
        for (int i = 0; i < keys.size(); i++) {
            assertTrue(keys.get(i), keys.get(i).matches("0007_0[01][0-9][0-9]_PRINCIPAL_" + i));
        }
        // The first nine characters, such as "0007_0012", are device and channel, so 128 distinct
        // prefixes mean no camera appears twice.
        assertEquals(128, keys.stream().map(k -> k.substring(0, 9)).distinct().count());
    }

    @Test
    public void keysOfOneCameraMergeAndACameraWithoutStreamGetsTheSecondary() {
        // "07_2" and "7_2" both pad to 0007_0002 and give one key; "7_3" carries no stream.
        ArrayList<String> keys = playSelection(new ArrayList<>(List.of("07_2_PRINCIPAL_0", "7_2_SECONDAIRE_1", "7_3")));
        Collections.sort(keys);
        assertEquals(2, keys.size());
        assertTrue(keys.get(0), keys.get(0).startsWith("0007_0002_PRINCIPAL_"));
        assertTrue(keys.get(1), keys.get(1).startsWith("0007_0003_SECONDAIRE_"));
    }

    /**
     * Opens with the given keys already selected and presses play at once, without touching any
     * row.
     */
    private ArrayList<String> playSelection(ArrayList<String> playing) {
        SelectionCameraActivity activity = open(launch(SelectionCameraActivity.TypeSelection.MULTIPLE, playing));
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.button_playAll).performClick();
        return result(activity);
    }
}
