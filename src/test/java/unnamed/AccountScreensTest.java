/*
 * Runs the account screens end to end against a StandInServer that starts with one user, reached
 * through the "server" system property. Host acts as the activity shell: a single frame whose
 * content onFragmentEvent replaces, optionally on the back stack. setUp repeats the app's startup
 * steps and clears the shared global state. tearDown destroys the activity, disconnects devices,
 * quits the SDK and stops the server. Helpers type into fields, tap views and then idle the main
 * looper, and read field errors, dialogs and the server's state page. The tests chain these into
 * account creation, login, logout, editing, deletion and field validation.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.TestSupport.waitFor;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.textfield.TextInputLayout;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import eu.dallevo.android.g2018lib2.SdkG2018LIB2;
import standin.StandInServer;

/**
 * The account screens against the stand-in account server, hosted as MainActivity hosts them: the account
 * page in the content frame, the pages it opens through onFragmentEvent on the back stack.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    /** The shell's part: a content frame, and onFragmentEvent as AbstractMainActivity does it. */
    public static class Host extends AppCompatActivity implements FragmentEventListener, ViewStateListener {
        /**
         * Id given to the frame; page() finds the current fragment by it.
         */
        static final int FRAME = 0x10001;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // Set before super.onCreate because AppCompatActivity needs an AppCompat theme from
            // the start.
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
            FrameLayout frame = new FrameLayout(this);
            frame.setId(FRAME);
            setContentView(frame);
        }

        @Override
        public void onFragmentEvent(Fragment fragment, String tag, boolean addToBackHistory) {
            androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // Only pages added with the back stack come back on onBackPressed; the password test
            // relies on this to return from the edit page.
            if (addToBackHistory) {
                transaction.addToBackStack(null);
            }
            // replace leaves a single fragment in the frame, which is what page() returns.
            transaction.replace(FRAME, fragment, tag).commit();
        }

        /**
         * The page and refresh callbacks do nothing; Host only needs to implement the listener
         * interfaces.
         */
        @Override public void onPageOpened() {}
        @Override public void onPageClosed() {}
        @Override public void onPageResumed() {}
        @Override public void onPagePaused() {}
        @Override public void onPageDestroyed() {}
        @Override public void onVisibilityChanged(boolean isVisible) {}
        @Override public void onRefresh() {}
    }

    private Context context;
    private StandInServer server;
    private ActivityController<Host> controller;
    private Host host;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The single preset user's credentials are the ones addDevice later uses for the device it
        // adds.
        server = StandInServer.start(0, new Properties() {{ setProperty("g2018.users", "admin:1234"); }});
        // Points the app's server property at the local server; tearDown clears it so it does not
        // carry over to later tests.
        System.setProperty("server", "http://127.0.0.1:" + server.port());
        // what AppStarter.start3 does first: the database key, the device type, the keys, the request queue, the SDKs
        TestSupport.reopenDatabase(context);
        PtzGlobalState.companion.setDeviceConfig(DeviceType.SMARTPHONE);
        CryptoConfig.init(context);
        NetworkManager.getInstance(context).start(context);
        PeripheralController.initSdks(false, context);
        // The player type is chosen before any device is added.
        G2018VideoDevice.playerType = G2018VideoDevice.PlayerType.S3;
        // Peripherals, current device, recording and pause live in shared state that outlives one
        // test, so they are cleared here.
        PtzGlobalState.companion.getPeripherals().clear();
        PtzGlobalState.companion.setCurrentDevice(null);
        PtzGlobalState.companion.setRecordingEnabled(false);
        PtzGlobalState.companion.setPaused(false);
    }

    @After
    public void tearDown() {
        // the page's receivers go with it
        if (controller != null) controller.pause().stop().destroy();
        // Devices are disconnected before the SDKs quit, and the server is stopped only after
        // both.
        PeripheralController.disconnectAll(false);
        SdkG2018LIB2.sdksDevQuit();
        server.stop();
        System.clearProperty("server");
    }

    /** The account page as the drawer opens it. */
    private void openAccountPage() {
        // setup() takes the activity through create, start and resume, so the frame exists before
        // a page is put in it.
        controller = Robolectric.buildActivity(Host.class).setup();
        host = controller.get();
        // false keeps the account page as the root, off the back stack.
        host.onFragmentEvent(MyDallevoConnectFragment.Companion.newInstance(), MyDallevoConnectFragment.Companion.getTag(), false);
        // The commit is asynchronous; idling runs it so the page's views exist for the helpers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment page() {
        return host.getSupportFragmentManager().findFragmentById(Host.FRAME);
    }

    private void type(int id, String text) {
        ((EditText) host.findViewById(id)).setText(text);
    }

    /**
     * Idling after the click runs posted work and fragment commits before the next step reads the
     * screen.
     */
    private void tap(int id) {
        host.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) host.findViewById(id)).getText().toString();
    }

    private CharSequence error(int id) {
        return ((TextInputLayout) host.findViewById(id)).getError();
    }

    private boolean loggedIn() {
        // Logged in means the connected layout is shown and no dialog, such as one still waiting
        // on a request, is open; getLatestDialog is null when none was ever shown.
        View connected = host.findViewById(R.id.mvc_layout_connecte);
        Dialog dialog = ShadowDialog.getLatestDialog();
        return connected != null && connected.isShown() && (dialog == null || !dialog.isShowing());
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String dialogMessage() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * The first tap opens the creation form and the second submits it; the method returns only
     * once logged in.
     */
    private void createAccount(String login, String password) throws Exception {
        tap(R.id.mvc_button_creer_compte);
        type(R.id.mvc_edittext_identifiant, login);
        type(R.id.mvc_edittext_mdp, password);
        type(R.id.mvc_edittext_nom, "Dupont");
        type(R.id.mvc_edittext_prenom, "Jean");
        // Mixed case on purpose: the first test then finds the address lowercased in the server
        // state.
        type(R.id.mvc_edittext_email, "Jean@example.org");
        tap(R.id.mvc_button_creer_compte);
        waitFor(this::loggedIn);
    }

    /**
     * No wait here, since callers wait for different outcomes, either the logged-in page or an
     * error dialog.
     */
    private void logIn(String login, String password) {
        type(R.id.mvc_edittext_identifiant, login);
        type(R.id.mvc_edittext_mdp, password);
        tap(R.id.mvc_button_connexion);
    }

    /**
     * The button answers the logout dialog; after BUTTON_NEGATIVE the first test finds no devices
     * left on the phone, while the other tests use BUTTON_POSITIVE.
     */
    private void logOut(int button) {
        tap(R.id.mvc_button_deconnexion);
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The raw body is returned, and tests search it with contains.
     */
    private String serverState() throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:" + server.port() + "/mvc/state").openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private void addDevice(String name) throws Exception {
        // A one-element array so the anonymous callback can store either the MediaSource or the
        // error string.
        Object[] added = new Object[1];
        PeripheralController.addPeripheral(context, name, "127.0.0.1", null, server.port(), "admin", "1234",
                PeripheralFactory.companion.playerModelFor(Generation.G2018, DeviceType2.NVR), null, null, null, -1, -1,
                null, null, new BaseCallback<MediaSource>() {
                    @Override
                    public void onData(MediaSource result) {
                        added[0] = result;
                    }

                    @Override
                    public void onError(String error) {
                        added[0] = error;
                    }
                });
        // Checked right after the call, so the callback must have run before addPeripheral
        // returned.
        assertTrue(added[0] instanceof MediaSource);
    }

    @Test
    public void accountCreatedLoggedOutAndLoggedInWithItsDevices() throws Exception {
        // The device is added while no account is logged in, before the page opens.
        addDevice("Magasin");
        openAccountPage();
        assertTrue(host.findViewById(R.id.mvc_layout_deconnecte).isShown());

        createAccount("jdupont", "secret");
        assertEquals("jdupont", PtzGlobalState.companion.getCurrentDevice().getLogin());
        assertTrue(text(R.id.mvc_text_compte).contains("Jean Dupont"));
        assertTrue(serverState().contains("jean@example.org"));
        // the phone's device joined the account and went up to the server
        assertEquals("Magasin", text(R.id.mvc_text_peripheriques));
        assertTrue(serverState().contains("\"nom_site\":\"Magasin\""));

        // logged out, deleting the devices from the phone
        logOut(DialogInterface.BUTTON_NEGATIVE);
        assertNull(PtzGlobalState.companion.getCurrentDevice());
        assertTrue(host.findViewById(R.id.mvc_layout_deconnecte).isShown());
        assertEquals(0, PtzGlobalState.companion.getPeripherals().size());

        // logged in again: the account's device comes back down
        logIn("jdupont", "secret");
        waitFor(() -> loggedIn() && text(R.id.mvc_text_peripheriques).equals("Magasin"));
        // Exactly one device after the download, so the logged-in account's device is not added
        // twice.
        assertEquals(1, PtzGlobalState.companion.getPeripherals().size());
    }

    @Test
    public void passwordChangedFromTheAccountEditAndLoggedInWithTheNewOne() throws Exception {
        openAccountPage();
        createAccount("jdupont", "secret");
        tap(R.id.mvc_button_compte);
        assertTrue(page() instanceof AccountEditFragment);
        tap(R.id.buttonModifierPassword);
        assertTrue(page() instanceof PasswordChangeFragment);

        type(R.id.edittext_oldpassword, "secret");
        type(R.id.edittext_password, "nouveau");
        type(R.id.edittext_password_confirm, "nouveau");
        tap(R.id.btn_submit);
        // Waits until the password page has been popped back to the edit page and the dialog
        // opened during the request is closed.
        waitFor(() -> page() instanceof AccountEditFragment && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("nouveau", PtzGlobalState.companion.getCurrentDevice().getPassword());

        // Back returns from the edit page to the account page through the back stack.
        host.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        logOut(DialogInterface.BUTTON_POSITIVE);
        logIn("jdupont", "nouveau");
        waitFor(this::loggedIn);
    }

    @Test
    public void accountEditedFromItsPage() throws Exception {
        openAccountPage();
        createAccount("jdupont", "secret");
        tap(R.id.mvc_button_compte);
        shadowOf(Looper.getMainLooper()).idle();
        // the fields show the account
        assertEquals("Dupont", text(R.id.editTextNom));
        assertEquals("jdupont", text(R.id.editTextIdentifiant));

        // The login changes too; after saving, the app returns to the account page and the current
        // device carries the new login.
        type(R.id.editTextNom, "Durand");
        type(R.id.editTextPrenom, "Jeanne");
        type(R.id.editTextIdentifiant, "jdurand");
        tap(R.id.fabSave);
        waitFor(() -> page() instanceof MyDallevoConnectFragment && loggedIn());
        assertEquals("jdurand", PtzGlobalState.companion.getCurrentDevice().getLogin());
        assertTrue(text(R.id.mvc_text_compte).contains("Jeanne Durand"));
    }

    @Test
    public void accountDeletedKeepingItsDevicesOnThePhone() throws Exception {
        addDevice("Magasin");
        openAccountPage();
        createAccount("jdupont", "secret");
        tap(R.id.mvc_button_compte);
        // Calls the fragment's menu handler directly with the delete item id.
        page().onOptionsItemSelected(new RoboMenuItem(R.id.itemToolbarDelete));
        shadowOf(Looper.getMainLooper()).idle();
        // Confirms the deletion in the dialog the menu item opened.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> page() instanceof MyDallevoConnectFragment && host.findViewById(R.id.mvc_layout_deconnecte).isShown());
        assertNull(PtzGlobalState.companion.getCurrentDevice());
        assertFalse(serverState().contains("jdupont"));
        // The device added before the account was created remains on the phone.
        assertEquals(1, PtzGlobalState.companion.getPeripherals().size());
    }

    @Test
    public void qrCodePageShowsTheAccountCode() throws Exception {
        openAccountPage();
        createAccount("jdupont", "secret");
        tap(R.id.mvc_button_qrcode);
        assertTrue(page() instanceof QrCodeFragment);
        ImageView image = host.findViewById(R.id.fragment_aide_image);
        // The code is shown as a bitmap drawn in code, not as an image resource.
        assertTrue(image.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void emailResetSendsTheAccountItsLink() throws Exception {
        openAccountPage();
        createAccount("jdupont", "secret");
        logOut(DialogInterface.BUTTON_POSITIVE);
        tap(R.id.mvc_button_mdp_oublie);
        assertTrue(page() instanceof EmailResetFragment);
        type(R.id.edittext_email, "jean@example.org");
        tap(R.id.btn_submit);
        waitFor(() -> page() instanceof MyDallevoConnectFragment);
        // After submitting, the app returns to the account page with a reset-message dialog, and
        // the server state holds the link it sent.
        assertEquals(context.getString(R.string.dialog_msg_password_reset), dialogMessage());
        assertTrue(serverState().contains("camviewer3://mdp/"));
    }

    @Test
    public void theConnectActionLogsInWithItsExtras() throws Exception {
        openAccountPage();
        createAccount("jdupont", "secret");
        logOut(DialogInterface.BUTTON_POSITIVE);
        // as MainActivity hands on MdpDecryptActivity's intent
        Intent intent = new Intent("ACTION_SE_CONNECTER_A_MVC");
        intent.putExtra("identifiant", "jdupont");
        intent.putExtra("mdp", "secret");
        // Received by the account page's local receiver, which is still registered because the
        // activity is alive.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        waitFor(this::loggedIn);
        assertEquals("jdupont", PtzGlobalState.companion.getCurrentDevice().getLogin());
    }

    @Test
    public void emptyFieldsAreRefusedBeforeAnyRequest() throws Exception {
        openAccountPage();
        // Empty login and password are flagged with this message at once, before any request.
        String required = context.getString(R.string.champ_obligatoire);
        tap(R.id.mvc_button_connexion);
        assertEquals(required, error(R.id.mvc_inputlayout_identifiant));
        assertEquals(required, error(R.id.mvc_inputlayout_mdp));

        tap(R.id.mvc_button_creer_compte);
        type(R.id.mvc_edittext_identifiant, "jdupont");
        type(R.id.mvc_edittext_mdp, "secret");
        // A name of only a space counts as empty.
        type(R.id.mvc_edittext_nom, " ");
        type(R.id.mvc_edittext_email, "pas une adresse");
        tap(R.id.mvc_button_creer_compte);
        // The login was filled, so its error is cleared.
        assertNull(error(R.id.mvc_inputlayout_identifiant));
        assertEquals(required, error(R.id.mvc_inputlayout_nom));
        assertEquals(required, error(R.id.mvc_inputlayout_prenom));
        type(R.id.mvc_edittext_nom, "Dupont");
        type(R.id.mvc_edittext_prenom, "Jean");
        tap(R.id.mvc_button_creer_compte);
        assertEquals(context.getString(R.string.error_invalid_email), error(R.id.mvc_inputlayout_email));
        // No dialog and no account on the server show that nothing was sent while fields were
        // invalid.
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(serverState().contains("jdupont"));

        // The reset page flags an empty email with the snack_error_field message rather than
        // champ_obligatoire.
        tap(R.id.mvc_button_mdp_oublie);
        tap(R.id.btn_submit);
        assertEquals(context.getString(R.string.snack_error_field), error(R.id.textinputlayout_email));
        type(R.id.edittext_email, "pas une adresse");
        tap(R.id.btn_submit);
        assertEquals(context.getString(R.string.error_invalid_email), error(R.id.textinputlayout_email));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aWrongPasswordShowsTheServerAnswer() throws Exception {
        openAccountPage();
        createAccount("jdupont", "secret");
        logOut(DialogInterface.BUTTON_POSITIVE);
        logIn("jdupont", "faux");
        waitFor(() -> dialog().findViewById(android.R.id.message) != null
                && dialogMessage().equals(context.getString(R.string.msg_erreur_code_1)));
        assertNull(PtzGlobalState.companion.getCurrentDevice());
        assertTrue(host.findViewById(R.id.mvc_layout_deconnecte).isShown());
    }

    @Test
    public void passwordChangeChecksTheCurrentPasswordAndTheConfirmation() throws Exception {
        openAccountPage();
        createAccount("jdupont", "secret");
        tap(R.id.mvc_button_compte);
        tap(R.id.buttonModifierPassword);
        // Kept so the end of the test can show that no new dialog, and so no request, appeared.
        Dialog before = ShadowDialog.getLatestDialog();

        tap(R.id.btn_submit);
        String required = context.getString(R.string.snack_error_field);
        assertEquals(required, error(R.id.textinputlayout_oldpassword));
        assertEquals(required, error(R.id.textinputlayout_password_confirm));

        String incorrect = context.getString(R.string.password_changement_incorrectpassword);
        type(R.id.edittext_oldpassword, "faux");
        type(R.id.edittext_password, "nouveau");
        type(R.id.edittext_password_confirm, "nouveau");
        tap(R.id.btn_submit);
        // A wrong current password is flagged on the old-password field only; the confirmation
        // matches, so its error is cleared.
        assertEquals(incorrect, error(R.id.textinputlayout_oldpassword));
        assertNull(error(R.id.textinputlayout_password_confirm));

        type(R.id.edittext_oldpassword, "secret");
        // Now the confirmation differs from the new password and gets the same message, while the
        // corrected old password's error is cleared.
        type(R.id.edittext_password_confirm, "nouveaux");
        tap(R.id.btn_submit);
        assertNull(error(R.id.textinputlayout_oldpassword));
        assertEquals(incorrect, error(R.id.textinputlayout_password_confirm));

        // nothing was sent: the page stays, the password too
        assertTrue(page() instanceof PasswordChangeFragment);
        assertEquals(before, ShadowDialog.getLatestDialog());
        assertEquals("secret", PtzGlobalState.companion.getCurrentDevice().getPassword());
    }
}
