/*
 * Robolectric tests that go through the phone's device screens (the list, its add button, the type
 * picker and the editor) and their tablet versions, against a StandInServer whose serial,
 * firmware, MAC address, name and serial entry are set in setUp. setUp starts the server, puts its
 * URL in the "server" system property, reopens the database, clears the global devices, builds
 * Host, runs AppStarter.start3 and shows PeripheriquesFragment. Tests fill forms with type and
 * submit with the myFab button. They then use TestSupport.waitFor to poll until the page, the
 * global device map and the connection state agree. They read /g2016/state to check effects on the
 * server such as reboots.
 */
package eu.dallevo.android.myvizeo.view.fragments.peripheriques;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.TestSupport.waitFor;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import eu.dallevo.android.g2018lib2.R;
import eu.dallevo.android.myvizeo.view.activities.BarcodeCaptureActivity;
import eu.dallevo.android.myvizeo.view.widget.Couple_URLs;
import standin.StandInServer;
import unnamed.AppStarter;
import unnamed.AppUtils;
import unnamed.DatabaseProvider;
import unnamed.DeviceType;
import unnamed.FragmentEventListener;
import unnamed.MediaSource;
import unnamed.PeripheralController;
import unnamed.PtzGlobalState;
import unnamed.SiteConfig;
import unnamed.TabletNouveauPeripheriqueFragment;
import unnamed.TypeReferenceDialogFragment;
import unnamed.ViewStateListener;
import unnamed.TestSupport;

/**
 * The device screens of a phone as the user goes through them: the list, its add button, the type picker
 * and the editor, against a G2016 NVR of the stand-in server (127.0.0.1 and its port).
 */
@RunWith(RobolectricTestRunner.class)
public class PeripheriquesFragmentTest {

    /** Hosts the pages as MainActivity does: one content frame, pages replaced through onFragmentEvent. */
    public static class Host extends AppCompatActivity implements FragmentEventListener, ViewStateListener {
        /**
         * Counts onPageOpened calls, so the play-button test can check that exactly one live page
         * opened; the other listener callbacks do nothing.
         */
        int livePagesOpened;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The app theme is set before super.onCreate so the AppCompat widgets in the pages
            // find their attributes.
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onFragmentEvent(Fragment fragment, String tag, boolean addToBackHistory) {
            // Each page replaces whatever is in android.R.id.content, under tag; with
            // addToBackHistory the replacement goes on the back stack. commit is asynchronous, so
            // tests call idle before reading page().
            androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (addToBackHistory) transaction.addToBackStack(null);
            transaction.replace(android.R.id.content, fragment, tag).commit();
        }

        @Override public void onPageOpened() { livePagesOpened++; }
        @Override public void onPageClosed() {}
        @Override public void onPageResumed() {}
        @Override public void onPagePaused() {}
        @Override public void onPageDestroyed() {}
        @Override public void onVisibilityChanged(boolean isVisible) {}
        @Override public void onRefresh() {}
    }

    private StandInServer server;
    private Host host;

    @Before
    public void setUp() throws Exception {
        Properties settings = new Properties();
        // The QR test scans SN2016 and expects the name Salon from this entry.
        settings.setProperty("servlet.serials", "SN2016:2:1:Salon");
        // The values the editor test expects to see under its labels.
        settings.setProperty("g2016.serial", "SN-NVR-77");
        settings.setProperty("g2016.version", "V2.4.1");
        settings.setProperty("g2016.mac", "02:00:00:00:16:77");
        settings.setProperty("g2016.name", "Entrepot Nord");
        server = StandInServer.start(0, settings);
        // Publishes the server's URL as the "server" system property for this test; tearDown
        // clears it.
        System.setProperty("server", "http://127.0.0.1:" + server.port());
        // a fresh database for each test, then the app's start (once a process) as the splash screen runs it
        TestSupport.reopenDatabase(RuntimeEnvironment.getApplication());
        // Removes any device and current device left by an earlier test in the same process.
        PtzGlobalState.companion.getPeripherals().clear();
        PtzGlobalState.companion.setCurrentDevice(null);
        host = Robolectric.buildActivity(Host.class).setup().get();
        AppStarter.start3(host, host.getWindowManager());
        // start3 reads the screen once a process; each test's screen is read the same way
        PtzGlobalState.companion.setDeviceConfig(AppUtils.getDeviceType(host.getWindowManager()));
        // Shows the device list with no back-stack entry; idle then runs the pending commit.
        host.onFragmentEvent(PeripheriquesFragment.Companion.newInstance(), PeripheriquesFragment.Companion.getLogTag(), false);
        idle();
    }

    @After
    public void tearDown() {
        PeripheralController.disconnectAll(false);
        server.stop();
        System.clearProperty("server");
    }

    /**
     * Runs the tasks already queued on the main looper, such as a pending fragment commit, without
     * moving its clock forward.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment page() {
        return host.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private <T extends View> T view(int id) {
        // requireView throws if the current page has no view, so a lookup before the commit has
        // run fails loudly.
        return page().requireView().findViewById(id);
    }

    /**
     * Unlike the live-page test's version, this returns null for a missing key and lets I/O
     * exceptions through, so lambdas have to wrap it, as the reboot test does.
     */
    private String state(String key) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:" + server.port() + "/g2016/state").openStream()) {
            Properties state = new Properties();
            state.load(new StringReader(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            return state.getProperty(key);
        }
    }

    /** The rows of a list, laid out. */
    private static View row(RecyclerView list, String text) {
        // Measures and lays out the list at exactly 1080x1920 so RecyclerView binds its visible
        // rows without a window pass; only rows inside that area can be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // Returns the first row whose subtree holds a TextView with exactly text; otherwise it
        // throws AssertionError.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (contains(list.getChildAt(i), text)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + text);
    }

    private static boolean contains(View view, String text) {
        // Depth-first search; the match is exact, so "Maison" does not match a longer label.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (contains(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** The add button, then the model in the type picker's recorder tab. */
    private TypeReferenceDialogFragment openTypePicker() {
        // On the list page, myFab opens the type picker dialog, which is then found by its tag.
        view(R.id.myFab).performClick();
        idle();
        TypeReferenceDialogFragment picker = (TypeReferenceDialogFragment) host.getSupportFragmentManager().findFragmentByTag(TypeReferenceDialogFragment.Companion.getTag());
        assertNotNull(picker);
        return picker;
    }

    private void pickType(String model) {
        TypeReferenceDialogFragment picker = openTypePicker();
        // Takes the fragment at the pager's current index in the picker's child list as the tab
        // shown, and taps the row for model there.
        ViewPager pager = picker.requireView().findViewById(R.id.view_pager);
        Fragment tab = picker.getChildFragmentManager().getFragments().get(pager.getCurrentItem());
        row((RecyclerView) tab.requireView(), model).performClick();
        idle();
    }

    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    private String lastDialogMessage() {
        // Throws NullPointerException if no dialog has been shown yet.
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        return message.getText().toString();
    }

    /** A new G2016 NVR at the stand-in's address with that password; the editor stays open. */
    private void fillNewDevice(String name, String password) {
        // Picking this model opens the phone editor; the second address is left empty.
        pickType("HD4xx/HD6xx");
        assertTrue(page() instanceof EditerPeripheriqueFragment);
        type(R.id.fragment_editer_periph_text_nom, name);
        type(R.id.fragment_editer_periph_text_ip1, "127.0.0.1");
        type(R.id.fragment_editer_periph_text_ip2, "");
        type(R.id.fragment_editer_periph_text_port, String.valueOf(server.port()));
        type(R.id.fragment_editer_periph_text_identifiant, "admin");
        type(R.id.fragment_editer_periph_text_mdp, password);
    }

    private MediaSource addDevice(String name) throws Exception {
        // The password "admin" is the one the server accepts; the wrong-password test shows that
        // "faux" fails.
        fillNewDevice(name, "admin");
        view(R.id.myFab).performClick();
        // The save is done only when the list is back, holds exactly one device, and that device
        // reports CONNECTE.
        waitFor(() -> page() instanceof PeripheriquesFragment && PtzGlobalState.companion.getPeripherals().size() == 1
                && PtzGlobalState.companion.getPeripherals().valueAt(0).getConnectionState() == MediaSource.ConnectionState.CONNECTE);
        return PtzGlobalState.companion.getPeripherals().valueAt(0);
    }

    @Test
    public void addsTestsAndConnectsADevice() throws Exception {
        // The empty panel shows while no device exists.
        assertEquals(View.VISIBLE, view(R.id.panel_vide).getVisibility());
        fillNewDevice("Maison", "admin");
        view(R.id.fragment_editer_periph_but_test).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The test result reads the quoted address, "  =>  " and OK, followed by a newline.
        assertEquals("\"127.0.0.1\"  =>  OK\n", lastDialogMessage());
        ShadowDialog.getLatestDialog().dismiss();

        // On the editor, myFab saves the device and connects it.
        view(R.id.myFab).performClick();
        waitFor(() -> page() instanceof PeripheriquesFragment && PtzGlobalState.companion.getPeripherals().size() == 1
                && PtzGlobalState.companion.getPeripherals().valueAt(0).getConnectionState() == MediaSource.ConnectionState.CONNECTE);
        idle();
        View row = row(view(R.id.list_peripheriques), "Maison");
        assertTrue(contains(row, host.getString(R.string.connecte)));
        // Once a device exists, the empty panel turns INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, view(R.id.panel_vide).getVisibility());
        List<SiteConfig> sites = DatabaseProvider.getPreferenceDao(host).selectActive();
        assertEquals(1, sites.size());
        // Fields are stored encrypted and must be decrypted before they are read.
        sites.get(0).decryptFields();
        // The saved row keeps the entered address as its alias and the entered port as its model
        // code.
        assertEquals("127.0.0.1", sites.get(0).getAlias());
        assertEquals(server.port(), sites.get(0).getModelCode());
    }

    @Test
    public void testWithAWrongPasswordSaysItFailed() throws Exception {
        fillNewDevice("Maison", "faux");
        view(R.id.fragment_editer_periph_but_test).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // A refused login gives the same format with the echec text.
        assertEquals("\"127.0.0.1\"  =>  " + host.getString(R.string.echec) + "\n", lastDialogMessage());
        // the form is usable again once the answer came
        assertTrue(view(R.id.fragment_editer_periph_text_nom).isEnabled());
    }

    @Test
    public void anEmptyNameTakesTheDefaultName() throws Exception {
        addDevice("");
        // An empty name is saved as the app's default device name.
        assertEquals(host.getString(R.string.peripherique_default_nom), PtzGlobalState.companion.getPeripherals().valueAt(0).getConfig().getName());
    }

    @Test
    public void editsTheNameOfADevice() throws Exception {
        MediaSource device = addDevice("Maison");
        // Tapping a row opens its editor filled with the saved name.
        row(view(R.id.list_peripheriques), "Maison").performClick();
        idle();
        assertTrue(page() instanceof EditerPeripheriqueFragment);
        assertEquals("Maison", ((EditText) view(R.id.fragment_editer_periph_text_nom)).getText().toString());
        type(R.id.fragment_editer_periph_text_nom, "Bureau");
        view(R.id.myFab).performClick();
        // The device is looked up by its database id, which stays the same after the rename.
        waitFor(() -> page() instanceof PeripheriquesFragment
                && PtzGlobalState.companion.getPeripherals().get(device.getConfig().getDbId()).getConnectionState() == MediaSource.ConnectionState.CONNECTE);
        idle();
        assertTrue(contains(row(view(R.id.list_peripheriques), "Bureau"), host.getString(R.string.connecte)));
        // Reads the row back from the database to confirm the new name was stored.
        SiteConfig site = DatabaseProvider.getPreferenceDao(host).selectById(device.getConfig().getDbId());
        site.decryptFields();
        assertEquals("Bureau", site.getName());
    }

    @Test
    public void editorShowsTheDeviceInformationUnderItsLabels() throws Exception {
        MediaSource device = addDevice("Maison");
        // the information comes by requests beside the connection's, and the editor shows what came when it opens
        String none = host.getString(R.string.non_disponible);
        // Waits until all four values have arrived, so the editor shows them when it opens.
        waitFor(() -> !none.equals(device.getSerialNumber(host)) && !none.equals(device.getFirmwareVersion(host))
                && !none.equals(device.getMacAddress(host)) && !none.equals(device.getModelName(host)));
        row(view(R.id.list_peripheriques), "Maison").performClick();
        idle();
        // each label shows the stand-in NVR's own value
        assertEquals("SN-NVR-77", ((TextView) view(R.id.fragment_editer_periph_text_sn)).getText().toString());
        assertEquals("V2.4.1", ((TextView) view(R.id.fragment_editer_periph_text_fw)).getText().toString());
        assertEquals("02:00:00:00:16:77", ((TextView) view(R.id.fragment_editer_periph_text_mac)).getText().toString());
        assertEquals("Entrepot Nord", ((TextView) view(R.id.fragment_editer_periph_text_ref)).getText().toString());
    }

    @Test
    public void rebootsADeviceFromTheAdvancedSheet() throws Exception {
        // Turns on PREF_DEV_PERIPH_GESTION_AVANCE before the device is added; the reboot and
        // disconnect tests both set it before they use fab_redemarrer or fab_deconnecter.
        PreferenceManager.getDefaultSharedPreferences(host).edit().putBoolean("PREF_DEV_PERIPH_GESTION_AVANCE", true).commit();
        addDevice("Maison");
        row(view(R.id.list_peripheriques), "Maison").performClick();
        idle();
        // Reboot asks for confirmation; the positive button sends the request.
        view(R.id.fab_redemarrer).performClick();
        idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The supplier cannot throw checked exceptions, so a failed state call becomes
        // AssertionError; the wait ends when the server has counted one reboot.
        waitFor(() -> {
            try {
                return "1".equals(state("reboots"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void thePlayButtonOfAConnectedDeviceOpensItsLiveView() throws Exception {
        addDevice("Maison");
        // The play icon in the device's row opens its live view.
        row(view(R.id.list_peripheriques), "Maison").findViewById(R.id.peripheral_manager_item_icon_playback).performClick();
        idle();
        // the live page plays favourite group 0: one view a channel of the device
        assertEquals(4, PeripheralController.getFavorites(host, 0).size());
        // Exactly one live page was opened through the host.
        assertEquals(1, host.livePagesOpened);
    }

    @Test
    public void disconnectsADeviceFromTheAdvancedSheet() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(host).edit().putBoolean("PREF_DEV_PERIPH_GESTION_AVANCE", true).commit();
        MediaSource device = addDevice("Maison");
        row(view(R.id.list_peripheriques), "Maison").performClick();
        idle();
        // The editor's status label shows connecte before the disconnect and deconnecte after it,
        // and the reboot button is then disabled.
        assertEquals(host.getString(R.string.connecte), ((TextView) view(R.id.fragment_editer_periph_text_etat)).getText().toString());
        view(R.id.fab_deconnecter).performClick();
        idle();
        assertEquals(MediaSource.ConnectionState.DECONNECTE, device.getConnectionState());
        assertEquals(host.getString(R.string.deconnecte), ((TextView) view(R.id.fragment_editer_periph_text_etat)).getText().toString());
        assertTrue(!view(R.id.fab_redemarrer).isEnabled());
    }

    @Test
    public void deletesADevice() throws Exception {
        MediaSource device = addDevice("Maison");
        // The row's delete icon asks for confirmation; the positive button deletes.
        row(view(R.id.list_peripheriques), "Maison").findViewById(R.id.peripheral_manager_item_supprimer).performClick();
        idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        // Deleting clears the global map, the list, and the stored rows, shows the empty panel
        // again, and leaves the removed device DECONNECTE.
        assertEquals(0, PtzGlobalState.companion.getPeripherals().size());
        assertEquals(0, ((RecyclerView) view(R.id.list_peripheriques)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, view(R.id.panel_vide).getVisibility());
        assertEquals(0, DatabaseProvider.getPreferenceDao(host).selectActive().size());
        assertEquals(MediaSource.ConnectionState.DECONNECTE, device.getConnectionState());
    }

    @Test
    public void aSecondDeviceAtTheSameAddressIsRefused() throws Exception {
        addDevice("Maison");
        // Same address and port as the saved device, with a different name and password.
        fillNewDevice("Bureau", "autre");
        view(R.id.myFab).performClick();
        // Only idle follows, with no waitFor; the refusal is checked once the queued tasks have
        // run.
        idle();
        assertEquals(1, PtzGlobalState.companion.getPeripherals().size());
        assertEquals(1, DatabaseProvider.getPreferenceDao(host).selectActive().size());
        // The editor stays open and shows the msg_periph_existe toast; nothing is added.
        assertTrue(page() instanceof EditerPeripheriqueFragment);
        assertEquals(host.getString(R.string.msg_periph_existe), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aGenericDeviceTestsItsUrlThenSavesItsUrls() throws Exception {
        TypeReferenceDialogFragment picker = openTypePicker();
        ((ViewPager) picker.requireView().findViewById(R.id.view_pager)).setCurrentItem(2);
        // The picker's third tab, index 2, holds the row for generic RTSP or HLS streams.
        idle();
        Fragment others = picker.getChildFragmentManager().getFragments().get(2);
        row((RecyclerView) others.requireView(), "Flux RTSP ou HLS").performClick();
        idle();
        type(R.id.fragment_editer_periph_text_nom, "Portail");
        // The Couple_URLs view is found among the siblings of the add-URLs button; if there are
        // several, the last one wins.
        ViewGroup form = (ViewGroup) view(R.id.fragment_editer_periph_but_ajouter_urls).getParent();
        Couple_URLs pair = null;
        for (int i = 0; i < form.getChildCount(); i++) {
            if (form.getChildAt(i) instanceof Couple_URLs) pair = (Couple_URLs) form.getChildAt(i);
        }
        assertNotNull(pair);
        String url = "rtsp://127.0.0.1:" + server.port() + "/live";
        ((EditText) pair.findViewById(R.id.layout_couple_url_text_url_1)).setText(url);
        // the copy button fills the empty second URL
        pair.findViewById(R.id.layout_couple_url_but_copier_url).performClick();
        // The copy button filled the empty second URL with the first one.
        assertEquals(url, pair.getURL2());

        // Testing URL 1 shows a dialog whose message is OK once the server answers.
        pair.findViewById(R.id.layout_couple_url_but_tester_url1).performClick();
        idle();
        waitFor(() -> "OK".equals(lastDialogMessage()));
        ShadowDialog.getLatestDialog().dismiss();

        view(R.id.myFab).performClick();
        waitFor(() -> page() instanceof PeripheriquesFragment && PtzGlobalState.companion.getPeripherals().size() == 1);
        SiteConfig site = PtzGlobalState.companion.getPeripherals().valueAt(0).getConfig();
        // The generic device stores its two URLs in extra1 and extra2.
        assertEquals(url, site.getExtra1());
        assertEquals(url, site.getExtra2());
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    public void aTabletAddsADeviceAndShowsItBesideTheList() throws Exception {
        // The w800dp-h1280dp qualifiers make setUp read this screen as TABLETTE_10.
        assertEquals(DeviceType.TABLETTE_10, PtzGlobalState.companion.getDeviceConfig());
        pickType("HD4xx/HD6xx");
        // On a tablet, picking the model opens the tablet creation page, which has no identifiant
        // field filled here.
        assertTrue(page() instanceof TabletNouveauPeripheriqueFragment);
        type(R.id.fragment_tablet_nouveau_periph_text_nom, "Maison");
        type(R.id.fragment_tablet_nouveau_periph_text_ip1, "127.0.0.1");
        type(R.id.fragment_tablet_nouveau_periph_text_ip2, "");
        type(R.id.fragment_tablet_nouveau_periph_text_port, String.valueOf(server.port()));
        type(R.id.fragment_tablet_nouveau_periph_text_mdp, "admin");
        view(R.id.myFab).performClick();
        waitFor(() -> page() instanceof PeripheriquesFragment && PtzGlobalState.companion.getPeripherals().size() == 1
                && PtzGlobalState.companion.getPeripherals().valueAt(0).getConnectionState() == MediaSource.ConnectionState.CONNECTE);
        idle();
        // After the save, the list page shows the new device's editor in its detail container.
        Fragment detail = page().getChildFragmentManager().findFragmentById(R.id.container_detail_peripherique);
        assertTrue(detail instanceof EditerPeripheriqueFragment);
        assertEquals("Maison", ((EditText) detail.requireView().findViewById(R.id.fragment_editer_periph_text_nom)).getText().toString());
        // The row's action bar is visible on a tablet.
        assertEquals(View.VISIBLE, row(view(R.id.list_peripheriques), "Maison").findViewById(R.id.peripheral_manager_item_actions).getVisibility());
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    public void aTabletTestWithAnEmptyPortEndsWithItsResultAndFreesTheForm() throws Exception {
        pickType("HD4xx/HD6xx");
        assertTrue(page() instanceof TabletNouveauPeripheriqueFragment);
        type(R.id.fragment_tablet_nouveau_periph_text_nom, "Maison");
        type(R.id.fragment_tablet_nouveau_periph_text_ip1, "127.0.0.1");
        type(R.id.fragment_tablet_nouveau_periph_text_ip2, "");
        // Even with an empty port, the test must end with a result for the address and leave the
        // port field enabled.
        type(R.id.fragment_tablet_nouveau_periph_text_port, "");
        view(R.id.fragment_tablet_nouveau_periph_but_test).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(lastDialogMessage().startsWith("\"127.0.0.1\"  =>  "));
        assertTrue(view(R.id.fragment_tablet_nouveau_periph_text_port).isEnabled());
    }

    @Test
    public void theScanOfAQrCodePicksTheTypeFromTheServlet() throws Exception {
        TypeReferenceDialogFragment picker = openTypePicker();
        Toolbar toolbar = picker.requireView().findViewById(R.id.toolbar);
        // performIdentifierAction returns true only when the barcode item was handled.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menu_barcode, 0));
        // The scan is started for a result from the host, so the result can be sent back to it
        // below.
        ShadowActivity.IntentForResult scan = shadowOf((Activity) host).getNextStartedActivityForResult();
        assertEquals(BarcodeCaptureActivity.class.getName(), scan.intent.getComponent().getClassName());

        // the scan opens and asks for the camera
        BarcodeCaptureActivity capture = Robolectric.buildActivity(BarcodeCaptureActivity.class, scan.intent).setup().get();
        // The capture activity asks for the camera permission with request code 2.
        assertEquals(Manifest.permission.CAMERA, shadowOf(capture).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(2, shadowOf(capture).getLastRequestedPermission().requestCode);

        // it hands back the code it read
        shadowOf((Activity) host).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("value", "SN2016"));
        // The scanned serial SN2016 leads to the editor with the name and model the server gave
        // for it.
        waitFor(() -> page() instanceof EditerPeripheriqueFragment);
        assertEquals("Salon", ((EditText) view(R.id.fragment_editer_periph_text_nom)).getText().toString());
        assertEquals("HD4xx/HD6xx", ((TextView) view(R.id.fragment_editer_periph_text_nom_reference)).getText().toString());
    }
}
