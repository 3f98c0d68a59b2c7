package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.TestSupport.waitFor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import eu.dallevo.android.g2018lib2.SdkG2018LIB2;
import eu.dallevo.android.myvizeo.view.activities.MdpDecryptActivity;
import standin.StandInServer;

/**
 * PeripheralController's jobs as the screens call them: devices added, connected, tested, changed and
 * deleted (a G2018 NVR of the stand-in server), and the account on the stand-in account server: register,
 * login, device sync both ways, account changes, password reset and the account's QR code.
 */
@RunWith(RobolectricTestRunner.class)
public class PeripheralControllerTest {

    private Context context;
    private StandInServer server;
    private final DevicePreset nvr2018 = PeripheralFactory.companion.playerModelFor(Generation.G2018, DeviceType2.NVR);

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Properties settings = new Properties();
        settings.setProperty("g2018.users", "admin:1234");
        server = StandInServer.start(0, settings);
        // the app's server URLs point at the stand-in
        System.setProperty("server", "http://127.0.0.1:" + server.port());
        // what AppStarter.start3 does first: the database key, the keys, the request queue, the SDKs
        TestSupport.reopenDatabase(context);
        CryptoConfig.init(context);
        NetworkManager.getInstance(context).start(context);
        PeripheralController.initSdks(false, context);
        G2018VideoDevice.playerType = G2018VideoDevice.PlayerType.S3;
        PtzGlobalState.companion.getPeripherals().clear();
        PtzGlobalState.companion.setCurrentDevice(null);
        PtzGlobalState.companion.setRecordingEnabled(false);
        PtzGlobalState.companion.setPaused(false);
    }

    @After
    public void tearDown() {
        PeripheralController.disconnectAll(false);
        SdkG2018LIB2.sdksDevQuit();
        server.stop();
        System.clearProperty("server");
    }

    /** A callback that keeps what it got. */
    static class Result<T> extends BaseCallback<T> {
        volatile Object value;

        @Override
        public void onData(T result) {
            value = result == null ? "ok" : result;
        }

        @Override
        public void onError(String error) {
            value = "error " + error;
        }
    }

    private static Object await(Result<?> result) throws InterruptedException {
        waitFor(() -> result.value != null);
        return result.value;
    }

    private String get(String path) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:" + server.port() + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private MediaSource add(String name, String password) throws Exception {
        Result<MediaSource> added = new Result<>();
        PeripheralController.addPeripheral(context, name, "127.0.0.1", null, server.port(), "admin", password, nvr2018,
                null, null, null, -1, -1, null, null, added);
        return (MediaSource) await(added);
    }

    private List<SiteConfig> sites() {
        List<SiteConfig> sites = DatabaseProvider.getPreferenceDao(context).selectActive();
        for (SiteConfig site : sites) site.decryptFields();
        return sites;
    }

    private Object login(String login, String password) throws Exception {
        Result<UserAccount> logged = new Result<>();
        PeripheralController.loginMvc(context, login, password, false, logged);
        return await(logged);
    }

    private void register(String login, String password, String email) throws Exception {
        Result<User> registered = new Result<>();
        PeripheralController.register(context, "Jean", "Dupont", login, password, email, registered);
        assertTrue(await(registered) instanceof User);
    }

    private Object sync() throws Exception {
        Result<Void> synced = new Result<>();
        PeripheralController.syncPeripheralsWithServer(context, synced);
        return await(synced);
    }

    @Test
    public void deviceAddedConnectedChangedAndDeleted() throws Exception {
        MediaSource source = add("Magasin", "1234");
        assertTrue(source instanceof G2018VideoDevice);
        SiteConfig stored = sites().get(0);
        assertEquals("Magasin", stored.getName());
        assertEquals("127.0.0.1", stored.getAlias());
        assertEquals(server.port(), stored.getModelCode());
        assertEquals(source, PtzGlobalState.companion.getPeripherals().get(stored.getDbId()));

        List<Integer> via = new ArrayList<>();
        PeripheralController.connectPeripheral(context, source, new ResultCallback4<Object>() {
            @Override
            public void onResult(Object result, int address) {
                via.add(address);
            }

            @Override
            public void onError(String error) {
                via.add(-1);
            }
        });
        waitFor(() -> !via.isEmpty());
        assertEquals(1, (int) via.get(0));
        assertEquals(MediaSource.ConnectionState.CONNECTE, source.getConnectionState());
        assertTrue(get("/g2018/state").contains("sessions=1"));

        Result<MediaSource> changed = new Result<>();
        PeripheralController.modifyPeripheral(context, source, "Entrepôt", "127.0.0.1", "192.0.2.1", server.port(),
                "admin", "1234", nvr2018, null, null, null, -1, -1, null, null, changed);
        assertEquals(source, await(changed));
        assertEquals(MediaSource.ConnectionState.DECONNECTE, source.getConnectionState());
        assertEquals("Entrepôt", sites().get(0).getName());
        assertEquals("192.0.2.1", sites().get(0).getHost());

        Result<Void> deleted = new Result<>();
        PeripheralController.deletePeripheral(context, stored.getDbId(), null, deleted);
        assertEquals("ok", await(deleted));
        assertTrue(sites().isEmpty());
        assertNull(PtzGlobalState.companion.getPeripherals().get(stored.getDbId()));
    }

    @Test
    public void theSameDeviceIsNotAddedTwice() throws Exception {
        add("Magasin", "1234");
        Result<MediaSource> again = new Result<>();
        PeripheralController.addPeripheral(context, "Encore", "127.0.0.1", null, server.port(), "admin", "1234", nvr2018,
                null, null, null, -1, -1, null, null, again);
        assertEquals("error " + context.getString(R.string.msg_periph_existe), await(again));
        assertEquals(1, sites().size());
    }

    @Test
    public void connectionTestBroadcastsTheResultOfEachAddress() throws Exception {
        List<Intent> ends = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                ends.add(intent);
            }
        }, new IntentFilter("ACTION_FIN_TEST_CONNEXION"));

        PeripheralController.testConnection(context, "Magasin", "127.0.0.1", "127.0.0.1", server.port(), "admin", "1234",
                nvr2018, null, null, null);
        waitFor(() -> ends.size() == 1);
        assertTrue(ends.get(0).getBooleanExtra("isOK", false));
        assertTrue(ends.get(0).getBooleanExtra("isOK2", false));
        assertEquals("1234", ends.get(0).getStringExtra("mdp"));

        PeripheralController.testConnection(context, "Magasin", "127.0.0.1", "127.0.0.1", server.port(), "admin", "faux",
                nvr2018, null, null, null);
        waitFor(() -> ends.size() == 2);
        assertFalse(ends.get(1).getBooleanExtra("isOK", true));
        assertFalse(ends.get(1).getBooleanExtra("isOK2", true));
        // every test connection was closed again
        assertTrue(get("/g2018/state").contains("sessions=0"));
    }

    @Test
    public void accountLoginAndDevicesSyncedBothWays() throws Exception {
        register("jdupont", "secret", "jean@example.org");
        MediaSource source = add("Magasin", "1234");
        Object account = login("jdupont", "secret");
        assertTrue(account instanceof UserAccount);
        assertEquals(account, PtzGlobalState.companion.getCurrentDevice());
        UserAccount stored = DatabaseProvider.getChannelDao(context).loadUser();
        stored.decryptFields();
        assertEquals("jdupont", stored.getLogin());
        // the local devices are now the account's
        assertEquals(((UserAccount) account).getUserId(), (int) sites().get(0).getChannel());

        // up: the server gets the device and the device its server id
        assertEquals("ok", sync());
        String state = get("/mvc/state");
        assertTrue(state, state.contains("\"nom_site\":\"Magasin\"") && state.contains("\"ip_distante\":\"127.0.0.1\""));
        assertFalse(state.contains("1234"));
        assertTrue(sites().get(0).getPort() > 0);

        // down, as on another phone of the account: the device comes back as it was added, and connects
        PeripheralController.resetPeripherals(context);
        assertTrue(sites().isEmpty());
        assertEquals("ok", sync());
        waitFor(() -> sites().size() == 1);
        SiteConfig back = sites().get(0);
        assertEquals("Magasin", back.getName());
        assertEquals("127.0.0.1", back.getAlias());
        assertEquals("1234", back.getPassword());
        MediaSource again = PtzGlobalState.companion.getPeripherals().get(back.getDbId());
        waitFor(() -> again.getConnectionState() == MediaSource.ConnectionState.CONNECTE);
        assertTrue(source != again);

        // at the next start the stored account logs in again
        PtzGlobalState.companion.setCurrentDevice(null);
        PeripheralController.autoLoginAndSync(context);
        waitFor(() -> PtzGlobalState.companion.getCurrentDevice() != null);
        assertEquals("jdupont", PtzGlobalState.companion.getCurrentDevice().getLogin());
    }

    @Test
    public void accountSyncStillRunsAfterThe2018AutoConnect() throws Exception {
        register("jdupont", "secret", "jean@example.org");
        login("jdupont", "secret");
        PeripheralController.autoConnect2018(context);
        assertEquals("ok", sync());
    }

    @Test
    public void accountChangedAndDeleted() throws Exception {
        register("jdupont", "secret", "jean@example.org");
        login("jdupont", "secret");
        Result<UserAccount> edited = new Result<>();
        PeripheralController.updateAccount(context, "Durand", "Jeanne", "jeanne@example.org", "jdurand", edited);
        assertEquals("jdurand", ((UserAccount) await(edited)).getLogin());
        Result<UserAccount> changed = new Result<>();
        PeripheralController.changeAccountPassword(context, "nouveau", changed);
        assertTrue(await(changed) instanceof UserAccount);
        PtzGlobalState.companion.setCurrentDevice(null);
        assertEquals("error " + context.getString(R.string.msg_erreur_code_1), login("jdurand", "secret"));
        assertTrue(login("jdurand", "nouveau") instanceof UserAccount);

        add("Magasin", "1234");
        Result<Void> deleted = new Result<>();
        PeripheralController.deleteMvcAccount(context, false, deleted);
        assertEquals("ok", await(deleted));
        assertNull(PtzGlobalState.companion.getCurrentDevice());
        assertFalse(get("/mvc/state").contains("jeanne@example.org"));
        // the devices stay on the phone, no longer the account's
        assertEquals(-1, sites().get(0).getPort());
        assertNull(sites().get(0).getChannel());
    }

    @Test
    public void accountErrorsAreReportedAsTheServerAnswers() throws Exception {
        register("jdupont", "secret", "jean@example.org");
        Result<User> twice = new Result<>();
        PeripheralController.register(context, "Jean", "Dupont", "jdupont", "autre", "j@example.org", twice);
        assertEquals("error " + context.getString(R.string.msg_erreur_code_2), await(twice));
        assertEquals("error " + context.getString(R.string.msg_erreur_code_1), login("jdupont", "faux"));
        assertNull(PtzGlobalState.companion.getCurrentDevice());
        Result<Void> unknown = new Result<>();
        PeripheralController.requestServerAction(context, "personne@example.org", unknown);
        assertEquals("error " + context.getString(R.string.msg_erreur_code_3), await(unknown));
        assertEquals("error " + context.getString(R.string.non_connecte), sync());

        server.stop();
        server = StandInServer.start(0, new Properties() {{ setProperty("account.version", "2"); }});
        System.setProperty("server", "http://127.0.0.1:" + server.port());
        assertEquals("error " + context.getString(R.string.msg_maj_myvizeo), login("jdupont", "secret"));
        server.stop();
        assertEquals("error " + context.getString(R.string.erreur), login("jdupont", "secret"));
    }

    @Test
    public void passwordResetMailAndQrCodeCarryTheCredentials() throws Exception {
        register("jdupont", "secret", "jean@example.org");
        Result<Void> reset = new Result<>();
        PeripheralController.requestServerAction(context, "jean@example.org", reset);
        assertEquals("ok", await(reset));
        String link = new JSONObject(get("/mvc/state")).getJSONArray("mails").getJSONObject(0).getString("link");
        assertEquals("secret", openAsMdpDecryptActivity(link));

        assertNull(PeripheralController.createAccountQrCode(context, 250));
        login("jdupont", "secret");
        Bitmap qr = PeripheralController.createAccountQrCode(context, 250);
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String content = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        assertEquals("secret", openAsMdpDecryptActivity(content));
    }

    @Test
    public void aNewLinkWithNoAccountStoredStillLeadsToTheLogin() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(CryptoConfig.getQrContent(context, "jdupont", "secret")));
        ActivityController<MdpDecryptActivity> page = Robolectric.buildActivity(MdpDecryptActivity.class, link).setup();
        page.newIntent(link);
        page.get().findViewById(R.id.activity_mdp_decrypt_button_copier).performClick();
        Intent next = shadowOf(page.get()).getNextStartedActivity();
        assertEquals("eu.dallevo.android.myvizeo.ACTION_SE_CONNECTER_A_MVC", next.getAction());
        assertEquals("secret", next.getStringExtra("mdp"));
    }

    /** The password in a link, read as MdpDecryptActivity reads it. */
    private static String openAsMdpDecryptActivity(String link) throws Exception {
        JSONObject credentials = new JSONObject(AppUtils.decryptAes(CryptoConfig.key, CryptoConfig.iv, Uri.parse(link).getLastPathSegment()));
        return AppUtils.decryptAes(CryptoConfig.otherKey, CryptoConfig.iv, credentials.getString("mdp"));
    }
}
