package unnamed;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import eu.dallevo.android.myvizeo.corelibrary.model.database.Abstract_database;

/**
 * Keys of the encrypted exchanges: key and iv open the links the account server sends, otherKey
 * the credentials inside them. init derives each one as the database key is derived, from an MD5
 * hash, here of the application's package name.
 * <p>
 * Also the client of the account server: each call posts JSON to SERVER + action and hands the
 * answer to its ApiRequest. Account logins and passwords travel encrypted with otherKey, so the
 * server keeps and compares only those; the credentials of a site travel encrypted with a key made
 * from the account password, so the server can't read them.
 */
public class CryptoConfig {

    public static byte[] key;
    public static byte[] iv;
    public static byte[] otherKey;

    public static void init(Context context) {
        String packageName = context.getPackageName();
        key = AppUtils.hashString(packageName + ".key", "MD5").getBytes();
        otherKey = AppUtils.hashString(packageName + ".otherKey", "MD5").getBytes();
        // AES/CBC takes a 16-byte IV
        iv = Arrays.copyOf(AppUtils.hashString(packageName + ".iv", "MD5").getBytes(), 16);
    }

    /**
     * Encrypts the text fields of a user read from the server with the database password, in
     * place, as the database stores them.
     */
    public static void encryptUser(User user) throws IOException, GeneralSecurityException {
        byte[] password = Abstract_database.INSTANCE.getDatabasePassword();
        user.setLastName(AppUtils.encryptWithIv(password, user.getLastName()));
        user.setFirstName(AppUtils.encryptWithIv(password, user.getFirstName()));
        user.setLogin(AppUtils.encryptWithIv(password, user.getLogin()));
        user.setPassword(AppUtils.encryptWithIv(password, user.getPassword()));
        user.setEmail(AppUtils.encryptWithIv(password, user.getEmail()));
    }

    /** The account server; serverUrl moves it to the host of the "server" setting. */
    private static final String SERVER = "https://servlet.camera-service.example/mvc/";

    /**
     * The server URLs the app names, with their scheme, host and port replaced by the system
     * property "server" when it is set (e.g. http://127.0.0.1:8080, for a run against the
     * stand-in server).
     */
    public static String serverUrl(String url) {
        String server = System.getProperty("server");
        return server == null ? url : server + url.substring(url.indexOf('/', url.indexOf("//") + 2));
    }

    private static void post(Context context, String action, JSONObject body, ApiRequest request) {
        NetworkManager.postJson(context, serverUrl(SERVER + action), Request.Method.POST, body, request, request.getErrorListener());
    }

    private static String hide(String text) throws GeneralSecurityException {
        return AppUtils.encryptAes(otherKey, iv, text);
    }

    private static JSONObject credentials(String login, String password) throws GeneralSecurityException, JSONException {
        return new JSONObject().put("identifiant", hide(login)).put("mdp", hide(password));
    }

    /** The key of the site credentials of an account: the MD5 of its password. */
    private static byte[] siteKey(String password) {
        return AppUtils.hashString(password, "MD5").getBytes();
    }

    /** The version file: text that the caller opens with the day's code. */
    public static void fetchVersion(Context context, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        NetworkManager.sendPlainTextRequest(context, serverUrl(SERVER + "version"), Request.Method.GET, null, listener, errorListener);
    }

    public static void login(Context context, String login, String password, ApiRequest request) throws GeneralSecurityException, JSONException {
        post(context, "login", credentials(login, password), request);
    }

    public static void register(Context context, String password, String email, String firstName, String lastName, String login, ApiRequest request) throws GeneralSecurityException, JSONException {
        post(context, "register", credentials(login, password).put("email", email).put("prenom", firstName).put("nom", lastName), request);
    }

    /** Account edit: the account of login and password gets the given names, e-mail and login. */
    public static void modifyAccount(Context context, String login, String password, String lastName, String firstName, String email, String newLogin, ApiRequest request) throws GeneralSecurityException, JSONException {
        post(context, "modify", credentials(login, password).put("nom", lastName).put("prenom", firstName).put("email", email).put("nouvel_identifiant", hide(newLogin)), request);
    }

    public static void changePassword(Context context, String login, String password, String newPassword, ApiRequest request) throws GeneralSecurityException, JSONException {
        post(context, "password", credentials(login, password).put("nouveau_mdp", hide(newPassword)), request);
    }

    public static void deleteAccount(Context context, String login, String password, ApiRequest request) throws GeneralSecurityException, JSONException {
        post(context, "delete", credentials(login, password), request);
    }

    /** Asks the server to mail the account of this e-mail address its link (see getQrContent). */
    public static void requestServerAction(Context context, String email, ApiRequest request) throws JSONException {
        post(context, "reset", new JSONObject().put("email", email), request);
    }

    /** Sends the sites of the account; the server answers with all of them, in "data". */
    public static void syncSites(Context context, String login, String password, List<Site> sites, ApiRequest request) throws IOException, GeneralSecurityException, JSONException {
        JSONArray list = new JSONArray();
        for (Site site : sites) {
            list.put(site.toJson()
                    .put("identifiant_site", AppUtils.encryptWithIv(siteKey(password), site.getSiteIdentifier()))
                    .put("mdp_site", AppUtils.encryptWithIv(siteKey(password), site.getSitePassword())));
        }
        post(context, "sync", credentials(login, password).put("sites", list), request);
    }

    /** Opens the credentials of a site read from the server, in place. */
    public static void saveSite(String password, Site site) {
        site.setSiteIdentifier(AppUtils.decryptWithIv(siteKey(password), site.getSiteIdentifier()));
        site.setSitePassword(AppUtils.decryptWithIv(siteKey(password), site.getSitePassword()));
    }

    /** Opens the login and password of a user read from the server, in place. */
    public static void saveUser(User user) throws GeneralSecurityException {
        user.setLogin(AppUtils.decryptAes(otherKey, iv, user.getLogin()));
        user.setPassword(AppUtils.decryptAes(otherKey, iv, user.getPassword()));
    }

    /**
     * The link that opens MdpDecryptActivity with these credentials: its last segment holds them,
     * each encrypted with otherKey, in JSON encrypted with key.
     */
    public static String getQrContent(Context context, String login, String password) throws GeneralSecurityException, JSONException {
        return "camviewer3://mdp/" + Uri.encode(AppUtils.encryptAes(key, iv, credentials(login, password).toString()));
    }
}
