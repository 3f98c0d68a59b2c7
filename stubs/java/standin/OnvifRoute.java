/*
 * Stand-in for an ONVIF device (camera or NVR), the device that OnvifPlayer reaches through SoapEnvelope.
 * Not a full ONVIF stack: SOAP 1.2 POSTs under /onvif/ (device_service, media_service, media2_service,
 * ptz_service), answered from the device's own state, kept from the server's settings:
 *   onvif.users        user:password pairs, comma-separated (default admin:admin)
 *   onvif.sources      video sources, one channel each (default 2); each has a main and a sub H.264 profile
 *                      and a JPEG one
 *   onvif.rtsp_port    the RTSP port given by GetNetworkProtocols and in the stream URIs (default: this
 *                      server's own port, which answers the player stand-in's connection check)
 *   onvif.relays       relay outputs (default 2)
 *   onvif.manufacturer, onvif.model, onvif.firmware, onvif.serial, onvif.hardware
 *   onvif.clock_offset seconds the device clock is ahead of this machine's (default 0)
 *   onvif.http_auth    digest (default), basic or none: the HTTP authentication it asks for when a request
 *                      has no valid WS-Security UsernameToken (none: a SOAP NotAuthorized fault, HTTP 400)
 *   onvif.services     0: GetServices is not supported (the media path then comes from GetCapabilities)
 *   onvif.ptz          0: no PTZ service       onvif.media2  1: a Media2 service is listed
 *   onvif.preset_prefix  preset tokens must be this text followed by digits (default: digits only)
 * GetSystemDateAndTime needs no credentials; every other request needs a UsernameToken whose digest
 * (Base64(SHA-1(nonce + created + password))) matches and whose Created is within 60 s of the device clock,
 * or valid HTTP Basic or Digest (qop auth) credentials. GET /onvif/state shows what it remembers (last PTZ
 * command, presets, last preset called, reboots, refused requests).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OnvifRoute implements StandInServer.Route {

    static final String DEVICE = "http://www.onvif.org/ver10/device/wsdl";
    static final String MEDIA = "http://www.onvif.org/ver10/media/wsdl";
    static final String MEDIA2 = "http://www.onvif.org/ver20/media/wsdl";
    static final String PTZ = "http://www.onvif.org/ver20/ptz/wsdl";
    static final String SCHEMA = "http://www.onvif.org/ver10/schema";

    @Override
    public void register(StandInServer server) {
        Device device = new Device(server);
        server.handle("/onvif/", device::handle);
    }

    /** A refused request: the HTTP status and the SOAP fault subcode. */
    private static class Fault extends Exception {
        final int status;
        final String subcode;

        Fault(int status, String subcode, String reason) {
            super(reason);
            this.status = status;
            this.subcode = subcode;
        }
    }

    private static class Device {
        private final StandInServer server;
        private final Map<String, String> users = new LinkedHashMap<>();
        private final int sources;
        private final String realm = "onvif-standin";
        private final Set<String> nonces = new HashSet<>();
        private final SecureRandom random = new SecureRandom();
        private final Map<String, String> state = new TreeMap<>();
        private final Map<String, List<String>> presets = new TreeMap<>();
        private int reboots;
        private int refused;

        Device(StandInServer server) {
            this.server = server;
            for (String pair : server.setting("onvif.users", "admin:admin").split(",")) {
                int colon = pair.indexOf(':');
                if (colon > 0) {
                    users.put(pair.substring(0, colon).trim(), pair.substring(colon + 1));
                }
            }
            sources = Integer.parseInt(server.setting("onvif.sources", "2"));
        }

        private String setting(String key, String byDefault) {
            return server.setting("onvif." + key, byDefault);
        }

        private boolean on(String key, String byDefault) {
            return "1".equals(setting(key, byDefault));
        }

        private long deviceNow() {
            return System.currentTimeMillis() + 1000L * Long.parseLong(setting("clock_offset", "0"));
        }

        private String base() {
            return "http://127.0.0.1:" + server.port() + "/onvif/";
        }

        private int rtspPort() {
            return Integer.parseInt(setting("rtsp_port", String.valueOf(server.port())));
        }

        synchronized void handle(HttpExchange exchange) throws IOException {
            String path = exchange.getRequestURI().getPath();
            String body = StandInServer.body(exchange);
            if (path.equals("/onvif/state")) {
                state.put("reboots", String.valueOf(reboots));
                state.put("refused", String.valueOf(refused));
                state.put("presets", String.valueOf(presets));
                StringBuilder text = new StringBuilder();
                for (Map.Entry<String, String> entry : state.entrySet()) {
                    text.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
                }
                StandInServer.reply(exchange, 200, "text/plain; charset=utf-8", text.toString());
                return;
            }
            Matcher operation = Pattern.compile("<(?:[\\w-]+:)?Body[^>]*>\\s*<(?:[\\w-]+:)?([\\w]+)").matcher(body);
            if (!operation.find()) {
                StandInServer.reply(exchange, 400, "application/soap+xml; charset=utf-8",
                        fault("ter:WellFormed", "no SOAP body"));
                return;
            }
            String name = operation.group(1);
            try {
                if (!name.equals("GetSystemDateAndTime") && !authorized(exchange, body)) {
                    refused++;
                    String auth = setting("http_auth", "digest");
                    if (auth.equals("none")) {
                        throw new Fault(400, "ter:NotAuthorized", "Sender not authorized");
                    }
                    if (auth.equals("basic")) {
                        exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"" + realm + "\"");
                    } else {
                        String nonce = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
                        nonces.add(nonce);
                        exchange.getResponseHeaders().set("WWW-Authenticate",
                                "Digest realm=\"" + realm + "\", qop=\"auth\", nonce=\"" + nonce + "\"");
                    }
                    throw new Fault(401, "ter:NotAuthorized", "Sender not authorized");
                }
                String answer = answer(path.substring("/onvif/".length()), name, body);
                StandInServer.reply(exchange, 200, "application/soap+xml; charset=utf-8", envelope(answer));
            } catch (Fault f) {
                StandInServer.reply(exchange, f.status, "application/soap+xml; charset=utf-8",
                        fault(f.subcode, f.getMessage()));
            }
        }

        // ---- authentication ----

        private boolean authorized(HttpExchange exchange, String body) {
            String user = text(body, "Username");
            // The Password is always checked as a digest, whatever its Type attribute. So a
            // PasswordText token, which the WS-Security UsernameToken profile also defines, never
            // matches here, and the request falls through to HTTP credentials.
            String digest = text(body, "Password");
            String nonce = text(body, "Nonce");
            String created = text(body, "Created");
            if (user != null && digest != null && nonce != null && created != null && users.containsKey(user)) {
                String expected = Base64.getEncoder().encodeToString(sha1(concat(Base64.getDecoder().decode(nonce),
                        (created + users.get(user)).getBytes(StandardCharsets.UTF_8))));
                // Created is read only in forms ending in a literal Z. A timestamp with a numeric
                // offset such as +02:00 is a valid XML Schema dateTime, but here it gives null and
                // the token is refused.
                Long when = utc(created);
                if (expected.equals(digest) && when != null && Math.abs(when - deviceNow()) <= 60000) {
                    return true;
                }
            }
            String header = exchange.getRequestHeaders().getFirst("Authorization");
            if (header == null) {
                return false;
            }
            if (header.startsWith("Basic ")) {
                String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
                int colon = pair.indexOf(':');
                return colon > 0 && pair.substring(colon + 1).equals(users.get(pair.substring(0, colon)));
            }
            if (header.startsWith("Digest ")) {
                Map<String, String> f = new LinkedHashMap<>();
                Matcher m = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))").matcher(header.substring(7));
                while (m.find()) {
                    f.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
                }
                String password = users.get(f.get("username"));
                if (password == null || !nonces.contains(f.get("nonce")) || !realm.equals(f.get("realm"))) {
                    return false;
                }
                String ha1 = md5(f.get("username") + ":" + realm + ":" + password);
                // RFC 7616 has the server check that uri names the requested resource; here it is
                // only hashed as sent. Issued nonces also stay valid for the life of the server,
                // and nc is not compared with earlier requests.
                String ha2 = md5(exchange.getRequestMethod() + ":" + f.get("uri"));
                String expected = md5(ha1 + ":" + f.get("nonce") + ":" + f.get("nc") + ":" + f.get("cnonce") + ":"
                        + f.get("qop") + ":" + ha2);
                return expected.equals(f.get("response"));
            }
            return false;
        }

        private static Long utc(String created) {
            for (String pattern : new String[] {"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'"}) {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ROOT);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                format.setLenient(false);
                try {
                    return format.parse(created).getTime();
                } catch (ParseException e) {
                    // next pattern
                }
            }
            return null;
        }

        private static byte[] concat(byte[] a, byte[] b) {
            byte[] all = new byte[a.length + b.length];
            System.arraycopy(a, 0, all, 0, a.length);
            System.arraycopy(b, 0, all, a.length, b.length);
            return all;
        }

        private static byte[] sha1(byte[] data) {
            try {
                return MessageDigest.getInstance("SHA-1").digest(data);
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }

        private static String md5(String text) {
            try {
                StringBuilder hex = new StringBuilder();
                for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                    hex.append(String.format("%02x", b));
                }
                return hex.toString();
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }

        /** The text of the first element of that local name, or null. */
        private static String text(String xml, String element) {
            Matcher m = Pattern.compile("<(?:[\\w-]+:)?" + element + "(?:\\s[^>]*)?>([^<]*)</").matcher(xml);
            return m.find() ? m.group(1).trim() : null;
        }

        private static String attribute(String xml, String element, String attribute) {
            Matcher m = Pattern.compile("<(?:[\\w-]+:)?" + element + "\\s[^>]*\\b" + attribute + "=\"([^\"]*)\"").matcher(xml);
            return m.find() ? m.group(1) : null;
        }

        // ---- operations ----

        private String answer(String service, String name, String body) throws Fault {
            switch (name) {
                case "GetSystemDateAndTime": {
                    Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    now.setTimeInMillis(deviceNow());
                    return "<tds:GetSystemDateAndTimeResponse><tds:SystemDateAndTime>"
                            + "<tt:DateTimeType>Manual</tt:DateTimeType><tt:DaylightSavings>false</tt:DaylightSavings>"
                            + "<tt:TimeZone><tt:TZ>UTC0</tt:TZ></tt:TimeZone><tt:UTCDateTime><tt:Time>"
                            + "<tt:Hour>" + now.get(Calendar.HOUR_OF_DAY) + "</tt:Hour>"
                            + "<tt:Minute>" + now.get(Calendar.MINUTE) + "</tt:Minute>"
                            + "<tt:Second>" + now.get(Calendar.SECOND) + "</tt:Second></tt:Time><tt:Date>"
                            + "<tt:Year>" + now.get(Calendar.YEAR) + "</tt:Year>"
                            + "<tt:Month>" + (now.get(Calendar.MONTH) + 1) + "</tt:Month>"
                            + "<tt:Day>" + now.get(Calendar.DAY_OF_MONTH) + "</tt:Day></tt:Date></tt:UTCDateTime>"
                            + "</tds:SystemDateAndTime></tds:GetSystemDateAndTimeResponse>";
                }
                case "GetServices": {
                    // The IncludeCapability argument is ignored, and every service listed reports
                    // version 2.60.
                    if (!on("services", "1")) {
                        throw new Fault(400, "ter:ActionNotSupported", "GetServices not supported");
                    }
                    StringBuilder list = new StringBuilder("<tds:GetServicesResponse>");
                    service(list, DEVICE, "device_service");
                    service(list, MEDIA, "media_service");
                    if (on("media2", "0")) {
                        service(list, MEDIA2, "media2_service");
                    }
                    if (on("ptz", "1")) {
                        service(list, PTZ, "ptz_service");
                    }
                    return list.append("</tds:GetServicesResponse>").toString();
                }
                case "GetCapabilities":
                    // The requested Category is ignored; Device, Media and (unless PTZ is off) PTZ
                    // are always returned together.
                    return "<tds:GetCapabilitiesResponse><tds:Capabilities>"
                            + "<tt:Device><tt:XAddr>" + base() + "device_service</tt:XAddr><tt:IO>"
                            + "<tt:InputConnectors>0</tt:InputConnectors>"
                            + "<tt:RelayOutputs>" + setting("relays", "2") + "</tt:RelayOutputs></tt:IO></tt:Device>"
                            + "<tt:Media><tt:XAddr>" + base() + "media_service</tt:XAddr></tt:Media>"
                            + (on("ptz", "1") ? "<tt:PTZ><tt:XAddr>" + base() + "ptz_service</tt:XAddr></tt:PTZ>" : "")
                            + "</tds:Capabilities></tds:GetCapabilitiesResponse>";
                case "GetDeviceInformation":
                    return "<tds:GetDeviceInformationResponse>"
                            + "<tds:Manufacturer>" + setting("manufacturer", "Stand-in") + "</tds:Manufacturer>"
                            + "<tds:Model>" + setting("model", "ONVIF-CAM") + "</tds:Model>"
                            + "<tds:FirmwareVersion>" + setting("firmware", "1.0.0") + "</tds:FirmwareVersion>"
                            + "<tds:SerialNumber>" + setting("serial", "STANDIN-ONVIF-0001") + "</tds:SerialNumber>"
                            + "<tds:HardwareId>" + setting("hardware", "HW-1") + "</tds:HardwareId>"
                            + "</tds:GetDeviceInformationResponse>";
                case "GetNetworkProtocols":
                    return "<tds:GetNetworkProtocolsResponse>"
                            + "<tds:NetworkProtocols><tt:Name>HTTP</tt:Name><tt:Enabled>true</tt:Enabled>"
                            + "<tt:Port>" + server.port() + "</tt:Port></tds:NetworkProtocols>"
                            + "<tds:NetworkProtocols><tt:Name>RTSP</tt:Name><tt:Enabled>true</tt:Enabled>"
                            + "<tt:Port>" + rtspPort() + "</tt:Port></tds:NetworkProtocols>"
                            + "</tds:GetNetworkProtocolsResponse>";
                case "GetVideoSources": {
                    StringBuilder list = new StringBuilder("<trt:GetVideoSourcesResponse>");
                    for (int s = 1; s <= sources; s++) {
                        list.append("<trt:VideoSources token=\"VideoSource_").append(s).append("\">")
                                .append("<tt:Framerate>25</tt:Framerate><tt:Resolution><tt:Width>1920</tt:Width>")
                                .append("<tt:Height>1080</tt:Height></tt:Resolution></trt:VideoSources>");
                    }
                    return list.append("</trt:GetVideoSourcesResponse>").toString();
                }
                case "GetProfiles": {
                    StringBuilder list = new StringBuilder("<trt:GetProfilesResponse>");
                    for (int s = 1; s <= sources; s++) {
                        for (String[] p : new String[][] {{"main", "H264"}, {"sub", "H264"}, {"jpeg", "JPEG"}}) {
                            list.append("<trt:Profiles token=\"Profile_").append(s).append('_').append(p[0])
                                    .append("\" fixed=\"true\"><tt:Name>").append(p[0]).append(' ').append(s)
                                    .append("</tt:Name><tt:VideoSourceConfiguration token=\"VSC_").append(s)
                                    .append("\"><tt:Name>VSC ").append(s).append("</tt:Name><tt:UseCount>3</tt:UseCount>")
                                    .append("<tt:SourceToken>VideoSource_").append(s).append("</tt:SourceToken>")
                                    .append("</tt:VideoSourceConfiguration><tt:VideoEncoderConfiguration token=\"VEC_")
                                    .append(s).append('_').append(p[0]).append("\"><tt:Name>VEC ").append(p[0])
                                    .append("</tt:Name><tt:Encoding>").append(p[1]).append("</tt:Encoding>")
                                    .append("</tt:VideoEncoderConfiguration></trt:Profiles>");
                        }
                    }
                    return list.append("</trt:GetProfilesResponse>").toString();
                }
                case "GetStreamUri": {
                    String profile = profile(body);
                    // Any StreamSetup, and the Media2 Protocol argument, are ignored: the URI is
                    // always RTSP on the configured port, with the profile token as its path.
                    String uri = "rtsp://127.0.0.1:" + rtspPort() + "/onvif/" + profile;
                    return service.startsWith("media2")
                            ? "<tr2:GetStreamUriResponse><tr2:Uri>" + uri + "</tr2:Uri></tr2:GetStreamUriResponse>"
                            : "<trt:GetStreamUriResponse><trt:MediaUri><tt:Uri>" + uri + "</tt:Uri>"
                            + "<tt:InvalidAfterConnect>false</tt:InvalidAfterConnect><tt:InvalidAfterReboot>false"
                            + "</tt:InvalidAfterReboot><tt:Timeout>PT0S</tt:Timeout></trt:MediaUri>"
                            + "</trt:GetStreamUriResponse>";
                }
                case "ContinuousMove": {
                    ptzService();
                    String profile = profile(body);
                    // Nothing moves and no Timeout is applied: the call only records the
                    // velocities, and a missing PanTilt or Zoom element shows as null.
                    state.put("ptz", "move " + profile + " x " + attribute(body, "PanTilt", "x") + " y "
                            + attribute(body, "PanTilt", "y") + " zoom " + attribute(body, "Zoom", "x"));
                    return "<tptz:ContinuousMoveResponse/>";
                }
                case "Stop":
                    ptzService();
                    state.put("ptz", "stop " + profile(body));
                    return "<tptz:StopResponse/>";
                case "SetPreset": {
                    ptzService();
                    String profile = profile(body);
                    // A PresetToken is required here, so leaving it out is an InvalidArgVal fault.
                    // In ONVIF it is optional for SetPreset, and the device makes a new token when
                    // none is given.
                    String token = presetToken(body);
                    List<String> set = presets.computeIfAbsent(profile, k -> new ArrayList<>());
                    if (!set.contains(token)) {
                        set.add(token);
                    }
                    return "<tptz:SetPresetResponse><tptz:PresetToken>" + token + "</tptz:PresetToken>"
                            + "</tptz:SetPresetResponse>";
                }
                case "GotoPreset": {
                    ptzService();
                    String profile = profile(body);
                    String token = presetToken(body);
                    if (!presets.getOrDefault(profile, new ArrayList<>()).contains(token)) {
                        throw new Fault(400, "ter:NoToken", "no such preset " + token);
                    }
                    // Only recorded as the last preset called; no position changes.
                    state.put("preset", profile + " " + token);
                    return "<tptz:GotoPresetResponse/>";
                }
                case "SystemReboot":
                    reboots++;
                    return "<tds:SystemRebootResponse><tds:Message>Rebooting in 30 seconds</tds:Message>"
                            + "</tds:SystemRebootResponse>";
                default:
                    throw new Fault(400, "ter:ActionNotSupported", name + " not supported");
            }
        }

        private void service(StringBuilder list, String namespace, String path) {
            list.append("<tds:Service><tds:Namespace>").append(namespace).append("</tds:Namespace><tds:XAddr>")
                    .append(base()).append(path).append("</tds:XAddr><tds:Version><tt:Major>2</tt:Major>")
                    .append("<tt:Minor>60</tt:Minor></tds:Version></tds:Service>");
        }

        private void ptzService() throws Fault {
            if (!on("ptz", "1")) {
                throw new Fault(400, "ter:ActionNotSupported", "no PTZ service");
            }
        }

        /** The ProfileToken of the request, which must name one of the device's profiles. */
        private String profile(String body) throws Fault {
            String token = text(body, "ProfileToken");
            Matcher m = Pattern.compile("Profile_(\\d+)_(main|sub|jpeg)").matcher(token == null ? "" : token);
            if (!m.matches() || Integer.parseInt(m.group(1)) < 1 || Integer.parseInt(m.group(1)) > sources) {
                throw new Fault(400, "ter:NoProfile", "no such profile " + token);
            }
            return token;
        }

        private String presetToken(String body) throws Fault {
            String token = text(body, "PresetToken");
            String prefix = setting("preset_prefix", "");
            if (token == null || !token.matches(Pattern.quote(prefix) + "\\d+")) {
                throw new Fault(400, "ter:InvalidArgVal", "bad preset token " + token);
            }
            return token;
        }

        private static String envelope(String body) {
            return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                    + "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:tt=\"" + SCHEMA + "\""
                    + " xmlns:tds=\"" + DEVICE + "\" xmlns:trt=\"" + MEDIA + "\" xmlns:tr2=\"" + MEDIA2 + "\""
                    + " xmlns:tptz=\"" + PTZ + "\" xmlns:ter=\"http://www.onvif.org/ver10/error\">"
                    + "<s:Body>" + body + "</s:Body></s:Envelope>";
        }

        private static String fault(String subcode, String reason) {
            return envelope("<s:Fault><s:Code><s:Value>s:Sender</s:Value><s:Subcode><s:Value>" + subcode
                    + "</s:Value></s:Subcode></s:Code><s:Reason><s:Text xml:lang=\"en\">" + reason
                    + "</s:Text></s:Reason></s:Fault>");
        }
    }
}
