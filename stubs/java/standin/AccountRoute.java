/*
 * Stand-in for the account server and the servlets the app calls (not the real service; the app reaches it when
 * the system property "server" points the URLs it names at this server, e.g. -Dserver=http://127.0.0.1:8080).
 *
 * Account server, under /mvc/: POST a JSON object, answer {"code": n, "data": ...}; code 0 is success, 1 unknown
 * login or wrong password, 2 login already taken, 3 unknown e-mail address, 4 a field is missing. It keeps its
 * accounts and their device lists in memory, starting with none. Logins and passwords arrive encrypted by the app
 * and are kept and compared as they come; so are the credentials of the devices.
 *   register {identifiant, mdp, email, prenom, nom}                  -> the new user
 *   login {identifiant, mdp}                                          -> the user
 *   modify {identifiant, mdp, nom, prenom, email, nouvel_identifiant} -> the user as changed
 *   password {identifiant, mdp, nouveau_mdp}                          -> the user as changed
 *   delete {identifiant, mdp}                                         -> the account is gone
 *   reset {email}  "mails" the account its link (the app's camviewer3://mdp/ link, made with the keys the app
 *                  derives from its package name, setting account.package); the mails are listed in /mvc/state
 *   sync {identifiant, mdp, sites: [...]}  a site without a known id gets one; a known site is replaced when the
 *                  one sent was modified later; answers every site of the account (deleted ones have etat 1)
 *   GET version    the version file {"version": account.version (default 1)}, encrypted with the day's code
 *   GET state      the accounts, their sites and the mails sent
 * Servlet, /.svlgen?Task=...:
 *   STOCKEUR_DEMO  the demo devices, from servlet.demo: entries "Nom,Adresse,Service,Web,Fabriquant,Type,Login,Pass,Actif"
 *                  separated by ';', {port} standing for this server's port (by default a G2018 NVR and a G2013 DVR
 *                  of this server, under two names of it since the app refuses two devices at one address and
 *                  port, with the default logins of their routes)
 *   NS_TEST&NS=serial  the device type of a serial number, from servlet.serials: "serial:fabricant:type:name;..."
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AccountRoute implements StandInServer.Route {

    @Override
    public void register(StandInServer server) {
        Accounts accounts = new Accounts(server);
        server.handle("/mvc/", accounts::handle);
        server.handle("/.svlgen", exchange -> servlet(server, exchange));
    }

    private static final String[] SITE_TEXTS = {"nom_site", "ip_locale", "ip_distante", "identifiant_site", "mdp_site",
            "num_serie", "url_1", "url_2", "params", "date_derniere_modif"};

    private static class Accounts {
        private final StandInServer server;
        private final List<Map<String, Object>> users = new ArrayList<>();
        private final Map<Object, List<Map<String, Object>>> sites = new LinkedHashMap<>();
        private final List<Map<String, Object>> mails = new ArrayList<>();
        private int nextUser = 1;
        private int nextSite = 1;

        Accounts(StandInServer server) {
            this.server = server;
        }

        synchronized void handle(HttpExchange exchange) throws IOException {
            try {
                answer(exchange);
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }

        private void answer(HttpExchange exchange) throws IOException, GeneralSecurityException {
            String action = exchange.getRequestURI().getPath().substring("/mvc/".length());
            if (action.equals("version")) {
                String version = "{\"version\":\"" + server.setting("account.version", "1") + "\"}";
                StandInServer.reply(exchange, 200, "text/plain", encrypt(md5(dailyCode()).getBytes(), null, version));
                return;
            }
            if (action.equals("state")) {
                Map<String, Object> state = new LinkedHashMap<>();
                state.put("users", users);
                state.put("sites", sites);
                state.put("mails", mails);
                StandInServer.reply(exchange, 200, "application/json; charset=utf-8", Json.write(state));
                return;
            }
            Map<String, Object> request = Json.object(Json.parse(StandInServer.body(exchange)));
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("code", 0);
            Object data = answer(action, request);
            if (data instanceof Integer) {
                answer.put("code", data);
            } else {
                answer.put("data", data);
            }
            StandInServer.reply(exchange, data == null ? 404 : 200, "application/json; charset=utf-8", Json.write(answer));
        }

        /** The data of the answer, or the error code. */
        private Object answer(String action, Map<String, Object> request) throws GeneralSecurityException {
            switch (action) {
                case "register":
                    if (missing(request, "identifiant", "mdp", "email", "prenom", "nom")) return 4;
                    if (find("identifiant", request.get("identifiant")) != null) return 2;
                    Map<String, Object> user = new LinkedHashMap<>();
                    user.put("user_id", nextUser++);
                    for (String key : new String[]{"nom", "prenom", "identifiant", "mdp", "email"}) {
                        user.put(key, request.get(key));
                    }
                    users.add(user);
                    sites.put(user.get("user_id"), new ArrayList<>());
                    return user;
                case "reset":
                    Map<String, Object> owner = find("email", request.get("email"));
                    if (owner == null) return 3;
                    Map<String, Object> mail = new LinkedHashMap<>();
                    mail.put("to", owner.get("email"));
                    mail.put("link", "camviewer3://mdp/" + URLEncoder.encode(encrypt(key(".key"), Arrays.copyOf(key(".iv"), 16),
                            Json.write(Map.of("identifiant", owner.get("identifiant"), "mdp", owner.get("mdp")))), StandardCharsets.UTF_8));
                    mails.add(mail);
                    return new LinkedHashMap<>();
            }
            Map<String, Object> user = find("identifiant", request.get("identifiant"));
            if (user == null || !user.get("mdp").equals(request.get("mdp"))) return 1;
            switch (action) {
                case "login":
                    return user;
                case "modify":
                    if (missing(request, "nom", "prenom", "email", "nouvel_identifiant")) return 4;
                    Map<String, Object> other = find("identifiant", request.get("nouvel_identifiant"));
                    if (other != null && other != user) return 2;
                    user.put("nom", request.get("nom"));
                    user.put("prenom", request.get("prenom"));
                    user.put("email", request.get("email"));
                    user.put("identifiant", request.get("nouvel_identifiant"));
                    return user;
                case "password":
                    if (missing(request, "nouveau_mdp")) return 4;
                    user.put("mdp", request.get("nouveau_mdp"));
                    return user;
                case "delete":
                    users.remove(user);
                    sites.remove(user.get("user_id"));
                    return new LinkedHashMap<>();
                case "sync":
                    return sync(user, request.get("sites"));
                default:
                    return null;
            }
        }

        private List<Map<String, Object>> sync(Map<String, Object> user, Object sent) {
            List<Map<String, Object>> kept = sites.get(user.get("user_id"));
            for (Object item : sent instanceof List ? (List<?>) sent : new ArrayList<>()) {
                @SuppressWarnings("unchecked")
                Map<String, Object> site = new LinkedHashMap<>((Map<String, Object>) item);
                // every column is kept, an absent text as ""
                for (String key : SITE_TEXTS) site.putIfAbsent(key, "");
                site.put("user_id", user.get("user_id"));
                boolean deleted = site.get("etat") instanceof Number && Json.integer(site.get("etat")) == 1;
                // on the server a site is active (etat 0) or deleted (1); -1 is the app's "never sent"
                site.put("etat", deleted ? 1 : 0);
                Map<String, Object> known = null;
                for (Map<String, Object> k : kept) {
                    if (site.get("id") instanceof Number && Json.integer(k.get("id")) == Json.integer(site.get("id"))) known = k;
                }
                if (known == null) {
                    // a device deleted before it was ever sent stays unknown
                    if (deleted) continue;
                    site.put("id", nextSite++);
                    kept.add(site);
                } else if (String.valueOf(site.get("date_derniere_modif")).compareTo(String.valueOf(known.get("date_derniere_modif"))) > 0) {
                    known.putAll(site);
                }
            }
            return kept;
        }

        private Map<String, Object> find(String key, Object value) {
            for (Map<String, Object> user : users) {
                if (user.get(key) != null && user.get(key).equals(value)) return user;
            }
            return null;
        }

        private static boolean missing(Map<String, Object> request, String... keys) {
            for (String key : keys) {
                if (!(request.get(key) instanceof String) || ((String) request.get(key)).isEmpty()) return true;
            }
            return false;
        }

        /** The app's keys: the MD5 text of its package name and a suffix. */
        private byte[] key(String suffix) {
            return md5(server.setting("account.package", "eu.dallevo.android.myvizeo") + suffix).getBytes();
        }
    }

    private static void servlet(StandInServer server, HttpExchange exchange) throws IOException {
        Map<String, String> query = StandInServer.params(exchange.getRequestURI().getRawQuery());
        if ("STOCKEUR_DEMO".equals(query.get("Task"))) {
            List<Map<String, Object>> list = new ArrayList<>();
            String demo = server.setting("servlet.demo",
                    "Démo NVR 2018,127.0.0.1,{port},{port},3,1,admin,admin,1;Démo DVR 2013,localhost,{port},{port},1,0,admin,12345,1");
            for (String entry : demo.replace("{port}", String.valueOf(server.port())).split(";")) {
                String[] f = entry.split(",", -1);
                Map<String, Object> device = new LinkedHashMap<>();
                device.put("id", list.size() + 1);
                device.put("Gamme", "");
                device.put("Nom", f[0]);
                device.put("Adresse", f[1]);
                device.put("Service", Integer.parseInt(f[2]));
                device.put("Web", Integer.parseInt(f[3]));
                device.put("Fabriquant", Integer.parseInt(f[4]));
                device.put("Type", Integer.parseInt(f[5]));
                device.put("Login", f[6]);
                device.put("Pass", f[7]);
                device.put("Actif", Integer.parseInt(f[8]));
                list.add(device);
            }
            StandInServer.reply(exchange, 200, "application/json; charset=utf-8", Json.write(list));
        } else if ("NS_TEST".equals(query.get("Task"))) {
            Map<String, Object> type = new LinkedHashMap<>();
            type.put("idFab", 0);
            type.put("type", 0);
            type.put("isDallevo", false);
            type.put("NomDallevo", "");
            for (String entry : server.setting("servlet.serials", "").split(";")) {
                String[] f = entry.split(":", -1);
                if (f.length == 4 && f[0].equals(query.get("NS"))) {
                    type.put("idFab", Integer.parseInt(f[1]));
                    type.put("type", Integer.parseInt(f[2]));
                    type.put("isDallevo", true);
                    type.put("NomDallevo", f[3]);
                }
            }
            StandInServer.reply(exchange, 200, "application/json; charset=utf-8", Json.write(type));
        } else {
            StandInServer.reply(exchange, 404, "text/plain", "unknown task");
        }
    }

    /** The app's code of the day (Paris time): yy * 8888 * month * day, its last six digits. */
    static String dailyCode() {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Europe/Paris"));
        String code = "000000" + (cal.get(Calendar.YEAR) % 100) * 8888 * (cal.get(Calendar.MONTH) + 1) * cal.get(Calendar.DAY_OF_MONTH);
        return code.substring(code.length() - 6);
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** AES/CBC as the app does it, in Base64: with the given IV, or with a random one written first. */
    static String encrypt(byte[] key, byte[] iv, String text) throws GeneralSecurityException {
        byte[] prefix = new byte[0];
        if (iv == null) {
            prefix = iv = new byte[16];
            new SecureRandom().nextBytes(iv);
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] data = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] out = Arrays.copyOf(prefix, prefix.length + data.length);
        System.arraycopy(data, 0, out, prefix.length, data.length);
        return Base64.getEncoder().encodeToString(out);
    }
}
