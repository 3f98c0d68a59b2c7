/*
 * Robolectric tests that launch the app the way the launcher does, through SplashScreenActivity
 * into MainActivity or MainTabletActivity, and check the live page against a StandInServer on
 * 127.0.0.1. setUp resets the process-wide statics (AppStarter.initialized,
 * ScreenViewCache.config, FileUtils.rootDir, PtzGlobalState) and reopens the database, so each
 * test begins like a new process. tearDown destroys every controller kept in started, then stops
 * the server. Tests save screens with dvrOnScreens and drive the main looper with idle or await.
 * They then check the server's recorded streams, presets and PTZ commands through state. The
 * helpers start, controlledScreen, panRight and panAndZoom chain these steps, so each test only
 * states its gestures and the expected results.
 */
package eu.dallevo.android.myvizeo.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import co.ceryle.segmentedbutton.SegmentedButtonGroup;
import eu.dallevo.android.g2018lib2.R;
import eu.dallevo.android.myvizeo.view.widget.MyDallevoScreenView;
import eu.dallevo.android.myvizeo.view.widget.PresetPicker;
import standin.StandInServer;
import unnamed.AppStarter;
import unnamed.AppUtils;
import unnamed.BaseCallback;
import unnamed.ChangelogFragment;
import unnamed.DeviceType2;
import unnamed.Disposition;
import unnamed.FileUtils;
import unnamed.Generation;
import unnamed.LectureFragment;
import unnamed.MediaSource;
import unnamed.PeripheralController;
import unnamed.PeripheralFactory;
import unnamed.PlaybackState;
import unnamed.PtzGlobalState;
import unnamed.ScreenViewCache;
import unnamed.StreamTier;
import unnamed.TestSupport;

/**
 * The phone and tablet start and shell (launcher to MainActivity or MainTabletActivity with the live
 * page, drawer, back), and the live page as the app fills it from the screens saved for a stand-in
 * Hikvision DVR: playing, stopping, layouts, pages and the control panel.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityTest {

    private Context context;
    /**
     * Set only by dvrOnScreens and left null in tests that add no device, which is why tearDown
     * checks for null before stopping it.
     */
    private StandInServer device;
    /**
     * Every controller that start or the shortcut test builds, so tearDown can close those still
     * alive; without this, their local broadcast receivers would outlive the test.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // a fresh process: AppStarter not started yet, the database opened as MyDallevoApplication does
        AppStarter.initialized.set(false);
        // Back to the four-screen layout, because a test that changes layout leaves this static
        // set; the restart test depends on this reset to prove the layout comes back from the
        // saved preference.
        ScreenViewCache.config = Disposition.MODE_4;
        // Cleared so no directory from an earlier test carries over into the snapshot test's count
        // of capture files.
        FileUtils.rootDir = null;
        // Empties the global device map; without this, a device added by an earlier test would
        // still be there.
        PtzGlobalState.companion.getPeripherals().clear();
        // Control mode off and no selected channel, the state that controlledScreen expects to see
        // change after its double tap.
        PtzGlobalState.companion.setDebug(false);
        PtzGlobalState.companion.setSelectedChannel(null);
        TestSupport.reopenDatabase(context);
        // the storage permission the start asks for, as granted by the user
        shadowOf((Application) context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        // the app's local receivers are process-wide: close the activities as the system would
        for (ActivityController<?> c : started) {
            // Skips controllers that a test already destroyed partway through, as the restart and
            // shortcut tests do.
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
        // Disconnects the app's devices before the server they point at is stopped.
        PeripheralController.disconnectAll(false);
        if (device != null) device.stop();
        // the process-wide state the live page leaves
        PtzGlobalState.companion.setDebug(false);
        PtzGlobalState.companion.setSelectedChannel(null);
        PtzGlobalState.companion.setPlaybackMode(unnamed.ViewMode.NORMAL);
        AppStarter.initialized.set(false);
    }

    /**
     * Moves the main looper forward in 50 ms steps until ms of looper time has passed, and sleeps
     * 5 ms of real time each step so work on other threads can finish and post back; idle(300)
     * makes 6 steps.
     */
    private static void idle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    /**
     * Polls up to 600 times, each time moving the looper 50 ms and sleeping 20 ms, so it waits at
     * most about 12 s of real time and 30 s of looper time.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // A timeout fails here instead of returning quietly, so the code after an await can count
        // on the condition holding.
        assertTrue(condition.getAsBoolean());
    }

    /** The launcher as the user taps the app: SplashScreenActivity, then the activity it opens. */
    @SuppressWarnings("unchecked")
    private <A extends Activity> ActivityController<A> start(Class<A> expected) throws Exception {
        // setup() takes the splash through create, start and resume; it is recorded so tearDown
        // can destroy it if it is still alive.
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        started.add(splash);
        // Gives the splash 1.6 s of looper time to start its next activity.
        idle(1600);
        // Robolectric records started activities without launching them, so the intent is read
        // from the splash's shadow.
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertNotNull(next);
        // The splash's choice must match the class the caller expects, for example
        // MainTabletActivity under the w800dp qualifiers.
        assertEquals(expected.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
        // The activity is built from that same intent so its extras reach onCreate; the unchecked
        // cast to A is backed by the class-name assertion above.
        ActivityController<A> main = Robolectric.buildActivity((Class<A>) Class.forName(next.getComponent().getClassName()), next).setup();
        started.add(main);
        // Lets the first page finish settling before the caller looks at it.
        idle(500);
        return main;
    }

    /**
     * The fragment in the activity's content frame, that is, the page being shown.
     */
    private static Fragment page(Activity activity) {
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.activity_main_content_frame);
    }

    /** A stand-in Hikvision DVR added as the user adds it, and its channels saved on the first screens. */
    private MediaSource dvrOnScreens(int... channels) throws Exception {
        Properties p = new Properties();
        // The server offers 4 channels; it starts on port 0, and the real port is read back
        // through device.port() wherever the address is needed.
        p.setProperty("hik.channels", "4");
        device = StandInServer.start(0, p);
        // The callback cannot assign a local variable, so it writes into a one-element array;
        // onError stores the message String, so a failed add makes the cast below throw
        // ClassCastException.
        Object[] added = new Object[1];
        PeripheralController.addPeripheral(context, "Magasin", "127.0.0.1", null, device.port(), "admin", "12345",
                PeripheralFactory.companion.playerModelFor(Generation.G2013, DeviceType2.DVR), null, null, null, -1, -1, null, null,
                new BaseCallback<MediaSource>() {
                    @Override public void onData(MediaSource result) { added[0] = result; }
                    @Override public void onError(String error) { added[0] = error; }
                });
        MediaSource dvr = (MediaSource) added[0];
        // Screen index i gets channels[i]: dvrOnScreens(1, 2) puts channel 1 on screen 0 and
        // channel 2 on screen 1, both in favourite group 0 on the secondary stream tier.
        for (int screen = 0; screen < channels.length; screen++) {
            PeripheralController.saveFavorite(context, "", 0, dvr.getConfig().getDbId(), screen, channels[screen], StreamTier.SECONDAIRE, null);
        }
        return dvr;
    }

    /**
     * Fetches /hik/state, parses the body as Properties text, and returns the key's value or ""
     * when the key is missing; that default is what lets the stop test compare streams with "".
     */
    private String state(String key) {
        try (InputStream in = new URL("http://127.0.0.1:" + device.port() + "/hik/state").openStream()) {
            Properties state = new Properties();
            state.load(new StringReader(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            return state.getProperty(key, "");
        } catch (Exception e) {
            // Checked exceptions are wrapped so state can be called inside the lambdas given to
            // await.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads from the global array of screen views that the live page fills; an entry may be null
     * before the page builds it, which awaitPlaying checks.
     */
    private static MyDallevoScreenView screen(int index) {
        return (MyDallevoScreenView) PtzGlobalState.companion.getChannels()[index];
    }

    private static void awaitPlaying(int index) throws InterruptedException {
        await(() -> screen(index) != null && screen(index).getEtat() == PlaybackState.LECTURE);
    }

    /**
     * Sends one single-pointer event straight to v; giving DOWN, MOVE and UP the same downTime
     * makes them one gesture, and time minus downTime is what tap and long-press timing see.
     */
    private static void touch(View v, int action, long downTime, long time, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(downTime, time, action, x, y, 0));
    }

    /**
     * The last PopupWindow the app showed, used for both the long-press menu and the layout
     * picker.
     */
    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * Asserts the view is shown first, because performClick would fire the listener of a hidden
     * view too; then allows 300 ms for the result.
     */
    private static void click(Activity activity, int id) throws InterruptedException {
        View v = activity.findViewById(id);
        assertTrue(v.isShown());
        v.performClick();
        idle(300);
    }

    @Test
    public void thePhoneStartShowsTheLivePageAndTheDrawerOpensAPage() throws Exception {
        MainActivity main = start(MainActivity.class).get();
        assertTrue(page(main) instanceof LectureFragment);
        // the live page of the stored layout: four empty screens waiting for a camera
        for (int i = 0; i < 4; i++) {
            assertTrue(screen(i).isShown());
            assertEquals(PlaybackState.ATTENTE, screen(i).getEtat());
        }
        NavigationView drawer = main.findViewById(R.id.activity_main_navigationview);
        drawer.getMenu().performIdentifierAction(R.id.drawer_menu_changelog, 0);
        idle(500);
        assertTrue(page(main) instanceof ChangelogFragment);
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp-xhdpi")
    public void theTabletStartShowsTheLivePage() throws Exception {
        // Under the w800dp qualifiers the splash must open MainTabletActivity; start asserts this.
        MainTabletActivity tablet = start(MainTabletActivity.class).get();
        assertTrue(page(tablet) instanceof LectureFragment);
        assertTrue(screen(0).isShown());
    }

    @Test
    public void backClosesTheDrawerThenPopsThenAsksBeforeLeaving() throws Exception {
        MainActivity main = start(MainActivity.class).get();
        DrawerLayout drawer = main.findViewById(R.id.activity_main_drawerLayout);
        NavigationView menu = main.findViewById(R.id.activity_main_navigationview);
        menu.getMenu().performIdentifierAction(R.id.drawer_menu_changelog, 0);
        idle(500);
        drawer.openDrawer(GravityCompat.START);
        idle(500);

        // With the drawer open, the first back only closes it and the changelog page stays.
        main.onBackPressed();
        idle(500);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertTrue(page(main) instanceof ChangelogFragment);
        // The second back pops the changelog off the back stack and returns to the live page.
        main.onBackPressed();
        idle(500);
        assertTrue(page(main) instanceof LectureFragment);
        // On the live page the third back only shows the exit toast; a fourth back, sent right
        // after, finishes the activity.
        main.onBackPressed();
        idle(100);
        assertEquals(context.getString(R.string.appuyez_a_nouveau_pour_quitter), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void theLivePagePlaysTheSavedScreenAndALongPressStopsIt() throws Exception {
        // Channel 1 is saved on screen 0 before start, so the live page plays it at launch.
        dvrOnScreens(1);
        start(MainActivity.class);
        awaitPlaying(0);
        assertTrue(screen(0).isShown());
        // Once the tile is playing, its video view is its first child.
        assertSame(screen(0).getVideoView(), screen(0).getChildAt(0));
        // The server's streams entry records the open stream; it is empty again once the stream
        // closes.
        assertEquals("live:1:1", state("streams"));

        // a long press offers stop all, stop and replace: "stop" closes the stream and empties the screen
        long t = SystemClock.uptimeMillis();
        touch(screen(0), MotionEvent.ACTION_DOWN, t, t, 100, 100);
        // Holding the finger down for 800 ms of looper time passes the long-press timeout, so the
        // menu is showing before the release.
        idle(800);
        assertTrue(popup().isShowing());
        touch(screen(0), MotionEvent.ACTION_UP, t, t + 900, 100, 100);
        // The stop entry is the popup view with id btn_creer_un_zoom.
        popup().getContentView().findViewById(unnamed.R.id.btn_creer_un_zoom).performClick();
        await(() -> screen(0).getEtat() == PlaybackState.ATTENTE);
        assertEquals("", state("streams"));
        // and is forgotten from the saved screens
        assertTrue(PeripheralController.getFavorites(context, 0).isEmpty());
    }

    @Test
    public void aNewLayoutRelaysTheScreensAndSurvivesARestart() throws Exception {
        dvrOnScreens(1, 2);
        ActivityController<MainActivity> first = start(MainActivity.class);
        MainActivity main = first.get();
        // Waiting for screen 1 makes sure both saved screens are playing; in the four-screen
        // layout both fit on one page.
        awaitPlaying(1);
        ViewPager pager = main.findViewById(unnamed.R.id.pager);
        assertEquals(1, pager.getAdapter().getCount());

        // Opens the layout picker from the toolbar.
        main.findViewById(unnamed.R.id.toolbarDispositionPopup).performClick();
        idle(300);
        // The picker's entries carry their Disposition as tag, so the one-screen entry is found by
        // tag.
        popup().getContentView().findViewWithTag(Disposition.MODE_1).performClick();
        idle(500);
        // one screen a page: two pages, the first screen playing on the first
        assertEquals(Disposition.MODE_1, ScreenViewCache.config);
        assertEquals(2, pager.getAdapter().getCount());
        awaitPlaying(0);
        // Each tile sits in frame_0 of its own page, since one screen per page leaves a single
        // frame on each.
        assertEquals(unnamed.R.id.frame_0, ((View) screen(0).getParent()).getId());
        assertEquals(unnamed.R.id.frame_0, ((View) screen(1).getParent()).getId());

        // Destroys the activity and resets the static flag and layout as a new process would, so
        // the layout can only come back from the saved preference.
        first.pause().stop().destroy();
        AppStarter.initialized.set(false);
        ScreenViewCache.config = Disposition.MODE_4;
        start(MainActivity.class);
        assertEquals(Disposition.MODE_1, ScreenViewCache.config);
        // The preference stores the enum constant's name.
        assertEquals("MODE_1", PreferenceManager.getDefaultSharedPreferences(context).getString("PREF_DISPOSITION", null));
    }

    @Test
    public void aSwipeShowsTheNextPage() throws Exception {
        dvrOnScreens(1, 2);
        // Saving the one-screen layout before start gives two pages from the beginning.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("PREF_DISPOSITION", "MODE_1").commit();
        MainActivity main = start(MainActivity.class).get();
        awaitPlaying(0);
        ViewPager pager = main.findViewById(unnamed.R.id.pager);
        long t = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        // A right-to-left drag that starts 20 px inside the right edge: ten moves of 60 px, 10 ms
        // apart, then the release 600 px to the left at 110 ms, fast and far enough to reach the
        // next page.
        touch(pager, MotionEvent.ACTION_DOWN, t, t, pager.getWidth() - 20, y);
        for (int i = 1; i <= 10; i++) {
            touch(pager, MotionEvent.ACTION_MOVE, t, t + i * 10, pager.getWidth() - 20 - i * 60, y);
        }
        touch(pager, MotionEvent.ACTION_UP, t, t + 110, pager.getWidth() - 620, y);
        // the frames of the settling scroll
        for (int frame = 0; frame < 60; frame++) {
            // ViewPager moves its scroll in computeScroll, which is normally called while drawing;
            // nothing is drawn here, so it is called by hand on each frame.
            pager.computeScroll();
            idle(20);
        }
        assertEquals(1, pager.getCurrentItem());
        awaitPlaying(1);
        assertTrue(screen(1).isShown());
    }

    @Test
    public void theFavouritesShortcutPlaysItsGroupInItsLayout() throws Exception {
        MediaSource dvr = dvrOnScreens(1);
        // a saved group of favourites, 5, showing channel 3 in the one-screen layout
        PeripheralController.saveFavorite(context, "Caisse", 5, dvr.getConfig().getDbId(), 0, 3, StreamTier.SECONDAIRE,
                Disposition.MODE_1.ordinal());
        ActivityController<MainActivity> first = start(MainActivity.class);
        awaitPlaying(0);
        // The first back shows the exit toast and the second leaves, before the activity is
        // destroyed.
        first.get().onBackPressed();
        first.get().onBackPressed();
        first.pause().stop().destroy();

        // the app shortcut the favourites get (PeripheralController.refreshShortcuts), as the launcher opens it
        Intent shortcut = new Intent("eu.dallevo.android.myvizeo.appshortcuts.LIRE_FAVORIS").setPackage(context.getPackageName());
        shortcut.putExtra("id", 5);
        // Resolving the intent against the manifest proves the shortcut action is declared for
        // MainActivity.
        android.content.pm.ResolveInfo found = context.getPackageManager().resolveActivity(shortcut, 0);
        assertEquals(MainActivity.class.getName(), found.activityInfo.name);
        // The new activity gets the shortcut intent with id 5, so it should switch to group 5's
        // one-screen layout with channel 3 on screen 0.
        started.add(Robolectric.buildActivity(MainActivity.class, shortcut.setClassName(context, found.activityInfo.name)).setup());
        await(() -> ScreenViewCache.config == Disposition.MODE_1 && screen(0).getEtat() == PlaybackState.LECTURE
                && Integer.valueOf(3).equals(screen(0).getCanal()));
        assertEquals("live:3:1", state("streams"));
    }

    /** The live page with the DVR's channel 1 playing on the first screen, opened in control mode by a double tap. */
    private MainActivity controlledScreen() throws Exception {
        dvrOnScreens(1);
        MainActivity main = start(MainActivity.class).get();
        awaitPlaying(0);
        MyDallevoScreenView tile = screen(0);
        long t = SystemClock.uptimeMillis();
        // Two taps 150 ms apart, each held for 50 ms, make a double tap on the tile.
        for (long tap : new long[]{t, t + 150}) {
            touch(tile, MotionEvent.ACTION_DOWN, tap, tap, 100, 100);
            touch(tile, MotionEvent.ACTION_UP, tap, tap + 50, 100, 100);
        }
        idle(1000);
        // Control mode shows as the debug flag being on and the selected channel being the tile's
        // index, 0.
        assertTrue(PtzGlobalState.companion.isDebug());
        assertEquals(0, (int) PtzGlobalState.companion.getSelectedChannel());
        assertTrue(main.findViewById(unnamed.R.id.layout_controle_constraintlayout).isShown());
        return main;
    }

    @Test
    public void theControlPanelStoresAndRecallsAPresetAndSteersTheCamera() throws Exception {
        MainActivity main = controlledScreen();
        SegmentedButtonGroup modes = main.findViewById(unnamed.R.id.layout_controle_mode_group);
        // Selects the second segment of the mode group before the preset and joystick controls are
        // used.
        modes.getChildAt(1).performClick();
        idle(300);
        // the preset panel: "Mémoriser" stores the chosen number, "Aller" goes back to it
        click(main, unnamed.R.id.layout_controle_but_preset);
        ((PresetPicker) main.findViewById(unnamed.R.id.layout_controle_preset_picker)).setValue(7);
        // After but_aller the server's presets.1 entry lists 7; after but_mettre its preset entry
        // records the command for preset 7 on channel 1.
        click(main, unnamed.R.id.layout_controle_but_aller);
        assertEquals("[7]", state("presets.1"));
        click(main, unnamed.R.id.layout_controle_but_mettre);
        assertEquals("channel 1 command 39 preset 7", state("preset"));

        // the joystick: pressing the right of its ring pans right, releasing stops
        click(main, unnamed.R.id.layout_controle_but_preset);
        // Clicking but_preset again comes before the joystick gesture, which ends with a normal
        // release here.
        panRight(main, MotionEvent.ACTION_UP);
    }

    @Test
    public void aJoystickGestureTakenOverByTheSystemStillStopsTheCamera() throws Exception {
        MainActivity main = controlledScreen();
        ((SegmentedButtonGroup) main.findViewById(unnamed.R.id.layout_controle_mode_group)).getChildAt(1).performClick();
        // Gives the mode change time to apply before the joystick is pressed.
        idle(300);
        // the gesture ends with a cancel (a parent or the system took it) instead of the finger's release
        panRight(main, MotionEvent.ACTION_CANCEL);
    }

    /** Presses the right of the joystick's ring: the camera pans right, and stops when the gesture ends with end. */
    private void panRight(MainActivity main, int end) throws Exception {
        View joystick = main.findViewById(unnamed.R.id.layout_controle_joy_stick);
        long t = SystemClock.uptimeMillis();
        // Touching down 4 px inside the right edge at mid-height lands on the right of the ring.
        touch(joystick, MotionEvent.ACTION_DOWN, t, t, joystick.getWidth() - 4, joystick.getHeight() / 2f);
        // While the finger is down, the server's ptz entry must show channel 1 command 24 with
        // stop 0; after the end event, the same command with stop 1.
        await(() -> state("ptz").startsWith("channel 1 command 24 stop 0"));
        // end is either ACTION_UP or ACTION_CANCEL, and the camera must stop in both cases.
        touch(joystick, end, t, t + 500, joystick.getWidth() - 4, joystick.getHeight() / 2f);
        await(() -> state("ptz").startsWith("channel 1 command 24 stop 1"));
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land-xhdpi")
    public void inLandscapeThePanelsJoysticksPanAndZoom() throws Exception {
        MainActivity main = controlledScreen();
        // In landscape the ptz button opens the panel that holds the two joysticks.
        click(main, unnamed.R.id.layout_controle_but_ptz);
        // the left joystick pans where the finger goes, the right one zooms
        View left = main.findViewById(unnamed.R.id.ptz_joystick_panel_left);
        View right = main.findViewById(unnamed.R.id.ptz_joystick_panel_right);
        assertTrue(left.isShown() && right.isShown());
        panAndZoom(left, right, MotionEvent.ACTION_UP);
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land-xhdpi")
    public void inLandscapeAJoystickGestureTakenOverByTheSystemStillStopsTheCamera() throws Exception {
        MainActivity main = controlledScreen();
        click(main, unnamed.R.id.layout_controle_but_ptz);
        panAndZoom(main.findViewById(unnamed.R.id.ptz_joystick_panel_left),
                main.findViewById(unnamed.R.id.ptz_joystick_panel_right), MotionEvent.ACTION_CANCEL);
    }

    /** A drag on the left joystick pans, one on the right joystick zooms; each stops when its gesture ends with end. */
    private void panAndZoom(View left, View right, int end) throws Exception {
        long t = SystemClock.uptimeMillis();
        // Left joystick: down at (80, 80), then a move 200 px right to (280, 80).
        touch(left, MotionEvent.ACTION_DOWN, t, t, 80, 80);
        touch(left, MotionEvent.ACTION_MOVE, t, t + 100, 80 + 200, 80);
        await(() -> state("ptz").startsWith("channel 1 command 24 stop 0"));
        touch(left, end, t, t + 200, 80 + 200, 80);
        await(() -> state("ptz").startsWith("channel 1 command 24 stop 1"));
        // A new downTime makes the right joystick's touches a separate gesture.
        t = SystemClock.uptimeMillis();
        // Right joystick: down at (40, 160), then a move 140 px up to (40, 20); the server must
        // record command 11 with stop 0, then stop 1 after the end event.
        touch(right, MotionEvent.ACTION_DOWN, t, t, 40, 160);
        touch(right, MotionEvent.ACTION_MOVE, t, t + 100, 40, 20);
        await(() -> state("ptz").startsWith("channel 1 command 11 stop 0"));
        touch(right, end, t, t + 200, 40, 20);
        await(() -> state("ptz").startsWith("channel 1 command 11 stop 1"));
    }

    @Test
    public void theControlPanelSnapshotWritesAFileAndNotifiesIt() throws Exception {
        MainActivity main = controlledScreen();
        // The capture button is expected to be enabled again once the capture finishes, so await
        // waits on isEnabled.
        click(main, unnamed.R.id.layout_controle_but_capture);
        await(() -> main.findViewById(unnamed.R.id.layout_controle_but_capture).isEnabled());
        File captures = new File(FileUtils.rootDir, "MyCamViewer-Captures");
        // Exactly one file in the captures folder and one notification, so the capture ran once.
        assertEquals(1, captures.list().length);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void theConnectActionIsResentOnceWhenItsPageCannotShow() throws Exception {
        ActivityController<MainActivity> controller = start(MainActivity.class);
        AtomicInteger received = new AtomicInteger();
        BroadcastReceiver counter = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) { received.incrementAndGet(); }
        };
        // Counts every local broadcast of the connect action, including the one sent by this test.
        LocalBroadcastManager.getInstance(context).registerReceiver(counter, new IntentFilter("ACTION_SE_CONNECTER_A_MVC"));
        // once the activity's state is saved no page can be shown: the action must not loop
        controller.pause().stop();
        // The extras carry an identifiant, as the app's own connect broadcast would.
        Bundle extras = new Bundle();
        extras.putString("identifiant", "jean");
        AppUtils.sendBroadcast(context, "ACTION_SE_CONNECTER_A_MVC", null, extras);
        idle(1000);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(counter);
        // Two receipts: the broadcast sent here and a single resend by the activity; a higher
        // count would mean the action loops.
        assertEquals(2, received.get());
    }
}
