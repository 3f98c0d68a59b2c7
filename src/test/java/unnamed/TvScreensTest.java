package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ListRow;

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
import org.robolectric.annotation.Config;

import eu.dallevo.android.myvizeo.R;
import eu.dallevo.android.myvizeo.corelibrary.model.database.Abstract_database;
import eu.dallevo.android.myvizeo.view.activities.LectureActivity;
import eu.dallevo.android.myvizeo.view.activities.MultiSelectionActivity;
import eu.dallevo.android.myvizeo.view.fragments.multiselection.MultiSelectionFragment;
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
    private MediaSource dvr;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = StandInServer.start(0, new Properties());
        // what AppStarter.start3 does, once, before the screens call it
        PtzGlobalState.companion.setBuffer(AppUtils.hashString("DATABASE_KEY_PLACEHOLDER", "MD5").getBytes());
        Abstract_database.INSTANCE.setDatabasePassword(PtzGlobalState.companion.getBuffer());
        Abstract_database database = Abstract_database.INSTANCE.getAppDatabase();
        if (database != null) database.close();
        Abstract_database.INSTANCE.setAppDatabase(null);
        DatabaseProvider.initDatabase(context);
        CryptoConfig.init(context);
        NetworkManager.getInstance(context).start(context);
        PeripheralController.initSdks(false, context);
        AppStarter.initialized.set(true);
        ScreenViewCache.config = Disposition.MODE_4;
        PtzGlobalState.companion.setChannels(new PlayerController[128]);
        PtzGlobalState.companion.getPeripherals().clear();
        PtzGlobalState.companion.setDebug(false);
        PtzGlobalState.companion.setSelectedChannel(null);

        AtomicReference<Object> added = new AtomicReference<>();
        PeripheralController.addPeripheral(context, "DVR", "127.0.0.1", null, server.port(), "admin", "12345",
                PeripheralFactory.companion.playerModelFor(Generation.G2013, DeviceType2.DVR), null, null, null,
                -1, -1, null, null, new BaseCallback<MediaSource>() {
                    @Override public void onData(MediaSource result) { added.set(result); }
                    @Override public void onError(String error) { added.set(error); }
                });
        await(() -> added.get() != null);
        dvr = (MediaSource) added.get();
        AppStarter.connectPeripheral(context, dvr, null);
        await(() -> dvr.getConnectionState() == MediaSource.ConnectionState.CONNECTE);
    }

    @After
    public void tearDown() {
        PeripheralController.disconnectAll(false);
        server.stop();
    }

    /** Runs the main looper until the condition holds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    /** The button of that text under the view. */
    private static Button button(View view, String text) {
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
        playing.add(dvr.getConfig().getDbId() + "_2_PRINCIPAL_5");
        Intent intent = new Intent(context, MultiSelectionActivity.class).putExtra("selection", playing);
        MultiSelectionActivity activity = Robolectric.buildActivity(MultiSelectionActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        MultiSelectionFragment fragment = (MultiSelectionFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.activity_multi_selection_fragment);
        // the connected DVR's row lists its channels; the user adds channel 3 and watches
        ListRow row = (ListRow) fragment.getAdapter().get(0);
        ArrayObjectAdapter channels = (ArrayObjectAdapter) row.getAdapter();
        assertEquals(dvr.getChannelNames().size(), channels.size());
        fragment.onItemClicked(null, channels.get(3), null, row);
        button(fragment.getView(), context.getString(R.string.button_watchSelection)).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(LectureActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Disposition.MODE_2, ScreenViewCache.config);
        List<String> group0 = new ArrayList<>();
        for (ChannelGroup f : DatabaseProvider.getPeripheralDao(context).selectByGroup(0)) {
            group0.add(f.getChannelNumber() + " " + f.getFlux() + " " + f.getScreenId());
        }
        assertEquals(List.of("2 PRINCIPAL 0", "3 SECONDAIRE 1"), group0);
    }
}
