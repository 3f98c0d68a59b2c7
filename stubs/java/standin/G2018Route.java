/*
 * Stand-in for a G2018 recorder: the device side of the JNI stand-ins of its SDKs (libg2018lib2, used
 * through SdkG2018LIB2, and libg2018 with com.example.demo.sdks, used through SdkG2018). Not the
 * vendor's protocol: the C stand-ins send small HTTP GETs under /g2018/ to the ip:port the app gives,
 * and this route answers from the device's own state, kept from the settings:
 *   g2018.users     user:password pairs, comma-separated (default admin:admin)
 *   g2018.channels  channel names from channel 1 on, comma-separated; a name starting with "!" is an
 *                   offline channel (default Canal 1,Canal 2,Canal 3,Canal 4)
 *   g2018.records   channel,start,end[,alarm] entries separated by ";", times as yyyy-MM-dd HH:mm:ss
 *                   (default: every online channel records from yesterday 00:00 until now)
 *   g2018.alarms    channel:main_type:sub_type entries, comma-separated, raised to each session when it
 *                   starts alarm reception; GET /g2018/alarm/raise?channel=&main=&sub= raises one at once
 *   g2018.dev_id, g2018.dev_name, g2018.model, g2018.sw, g2018.hw, g2018.mac, g2018.dev_type,
 *   g2018.alarm_in, g2018.alarm_out: what the device tells about itself
 * GET /g2018/state lists the open sessions, each channel's PTZ position (ptz=channel:pan,tilt,zoom;...)
 * and the open streams. Replies are key=value lines, or the JSON
 * that the SDK hands on to the app; 401 for a refused login or an unknown session, 403 for PTZ
 * before it is opened, 404 for an unknown channel, stream or record.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class G2018Route implements StandInServer.Route {
    private static final String DAY = "yyyy-MM-dd";
    private static final String TIME = "yyyy-MM-dd HH:mm:ss";
    private static final String TIME_S2 = "yyyy/MM/dd HH:mm:ss";
    private static final int ONLINE = 4098;

    private StandInServer server;
    private final Map<String, String> users = new LinkedHashMap<>();
    private final List<Channel> channels = new ArrayList<>();
    private List<Record> records;
    private final List<int[]> alarmsOnStart = new ArrayList<>();
    private final Map<Integer, Session> sessions = new HashMap<>();
    private final Map<Integer, Integer> alarmOuts = new HashMap<>();
    private String videoParam = "{\"CameraParam\":[]}";
    private int nextId = 1;

    static class Channel {
        final int number;
        final String name;
        final boolean online;
        int pan, tilt, zoom, focus, iris;
        final Map<Integer, int[]> presets = new HashMap<>();

        Channel(int number, String name, boolean online) {
            this.number = number;
            this.name = name;
            this.online = online;
        }
    }

    static class Record {
        final int channel;
        final Date start;
        final Date end;
        final boolean alarm;

        Record(int channel, Date start, Date end, boolean alarm) {
            this.channel = channel;
            this.start = start;
            this.end = end;
            this.alarm = alarm;
        }
    }

    static class Stream {
        final int id;
        final int channel;
        int type;
        final boolean playback;
        boolean audio;
        long base;
        long since;
        boolean paused;

        Stream(int id, int channel, int type, boolean playback) {
            this.id = id;
            this.channel = channel;
            this.type = type;
            this.playback = playback;
        }

        long position() {
            return paused ? base : base + System.currentTimeMillis() - since;
        }

        void setPaused(boolean pause) {
            if (pause == paused) return;
            base = position();
            since = System.currentTimeMillis();
            paused = pause;
        }
    }

    static class Session {
        final Map<Integer, Stream> streams = new LinkedHashMap<>();
        Deque<String> alarms;
        boolean ptz;
    }

    /** Each server gets a device of its own, with its own state. */
    @Override
    public void register(StandInServer server) {
        new G2018Route().bind(server);
    }

    private void bind(StandInServer server) {
        this.server = server;
        for (String pair : server.setting("g2018.users", "admin:admin").split(",")) {
            int colon = pair.indexOf(':');
            if (colon > 0) users.put(pair.substring(0, colon).trim(), pair.substring(colon + 1));
        }
        String[] names = server.setting("g2018.channels", "Canal 1,Canal 2,Canal 3,Canal 4").split(",", -1);
        for (int i = 0; i < names.length; i++) {
            boolean offline = names[i].startsWith("!");
            channels.add(new Channel(i + 1, offline ? names[i].substring(1) : names[i], !offline));
        }
        String recordSetting = server.setting("g2018.records", null);
        if (recordSetting != null) {
            records = new ArrayList<>();
            for (String entry : recordSetting.split(";")) {
                String[] f = entry.trim().split(",");
                if (f.length < 3) continue;
                records.add(new Record(Integer.parseInt(f[0].trim()), parse(TIME, f[1].trim()), parse(TIME, f[2].trim()),
                        f.length > 3 && f[3].trim().equals("alarm")));
            }
        }
        for (String entry : server.setting("g2018.alarms", "").split(",")) {
            String[] f = entry.trim().split(":");
            if (f.length == 3) alarmsOnStart.add(new int[]{Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2])});
        }
        server.handle("/g2018/", this::handle);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/g2018/".length());
        Map<String, String> q = StandInServer.params(ex.getRequestURI().getRawQuery());
        if (path.equals("login")) {
            String password = users.get(q.get("user"));
            if (password == null || !password.equals(q.get("pwd"))) {
                text(ex, 401, "code=-1");
                return;
            }
            int id = nextId++;
            sessions.put(id, new Session());
            text(ex, 200, "session=" + id);
            return;
        }
        if (path.equals("alarm/raise")) {
            int count = 0;
            for (Session s : sessions.values()) {
                if (s.alarms != null) {
                    s.alarms.add(alarm(ex, num(q, "channel"), num(q, "main"), num(q, "sub")));
                    count++;
                }
            }
            text(ex, 200, "count=" + count);
            return;
        }
        if (path.equals("state")) {
            StringBuilder live = new StringBuilder();
            StringBuilder playback = new StringBuilder();
            for (Session each : sessions.values()) {
                for (Stream st : each.streams.values()) (st.playback ? playback : live).append(st.id).append(',');
            }
            StringBuilder ptz = new StringBuilder();
            for (Channel c : channels) ptz.append(c.number).append(':').append(c.pan).append(',').append(c.tilt).append(',').append(c.zoom).append(';');
            text(ex, 200, "sessions=" + sessions.size() + "\nptz=" + ptz + "\nlive=" + live + "\nplayback=" + playback);
            return;
        }
        Session s = sessions.get(num(q, "session"));
        if (s == null) {
            text(ex, 401, "code=-1");
            return;
        }
        switch (path) {
            case "logout":
                sessions.remove(num(q, "session"));
                text(ex, 200, "code=0");
                return;
            case "status":
                text(ex, 200, "state=0");
                return;
            case "info":
                text(ex, 200, info(ex));
                return;
            case "caps":
                text(ex, 200, caps());
                return;
            case "time":
                text(ex, 200, format(TIME, new Date()));
                return;
            case "channels":
                json(ex, channelList());
                return;
            case "live/start":
            case "playback/start":
                startStream(ex, s, q, path.startsWith("playback"));
                return;
            case "live/stop":
            case "playback/stop":
                done(ex, !find(s, q, path.startsWith("playback"), true).isEmpty());
                return;
            case "live/stream":
            case "audio":
            case "playback/pause":
            case "playback/resume":
            case "playback/toggle":
            case "playback/seek":
            case "playback/pos":
                List<Stream> found = find(s, q, path.startsWith("playback"), false);
                for (Stream st : found) {
                    if (path.equals("live/stream")) st.type = num(q, "stream");
                    else if (path.equals("audio")) st.audio = num(q, "on") == 1;
                    else if (path.equals("playback/seek")) st.base = st.position() + Long.parseLong(q.get("offset"), 16) * 1000;
                    else if (!path.equals("playback/pos")) st.setPaused(path.endsWith("toggle") ? !st.paused : path.endsWith("pause"));
                }
                if (!found.isEmpty() && path.equals("playback/pos")) {
                    text(ex, 200, "time=" + format(TIME, new Date(found.get(0).position())) + "\npaused=" + (found.get(0).paused ? 1 : 0));
                } else {
                    done(ex, !found.isEmpty());
                }
                return;
            case "playback/param":
                StringBuilder param = new StringBuilder("{\"code\":0,\"data\":[");
                for (Stream st : s.streams.values()) {
                    if (!st.playback) continue;
                    if (param.charAt(param.length() - 1) == '}') param.append(',');
                    param.append("{\"stream_id\":").append(st.id).append(",\"channel\":").append(st.channel)
                            .append(",\"stream\":").append(st.type).append(",\"paused\":").append(st.paused).append('}');
                }
                json(ex, param.append("]}").toString());
                return;
            case "records":
                json(ex, recordList(num(q, "channel"), parse(DAY, q.get("date"))));
                return;
            case "dates":
                json(ex, dateList(num(q, "channel"), parse(DAY, q.get("start")), parse(DAY, q.get("stop"))));
                return;
            case "chnsindate":
                json(ex, channelsInDate(parse(DAY, q.get("date"))));
                return;
            case "videoparam":
                json(ex, videoParam);
                return;
            case "videoparam/set":
                videoParam = q.get("value");
                text(ex, 200, "code=0");
                return;
            case "ptz/open":
            case "ptz/close":
                s.ptz = path.endsWith("open");
                text(ex, 200, "code=0");
                return;
            case "ptz":
            case "ptz/pos":
                Channel c = channel(num(q, "channel"));
                if (!s.ptz) text(ex, 403, "code=-1");
                else if (c == null) text(ex, 404, "code=-1");
                else if (path.equals("ptz/pos")) {
                    c.pan = num(q, "x");
                    c.tilt = num(q, "y");
                    c.zoom = num(q, "z");
                    text(ex, 200, "code=0");
                } else done(ex, ptz(c, num(q, "op"), q.containsKey("point") ? num(q, "point") : num(q, "speed")));
                return;
            case "alarm/start":
                s.alarms = new ArrayDeque<>();
                for (int[] a : alarmsOnStart) s.alarms.add(alarm(ex, a[0], a[1], a[2]));
                text(ex, 200, "code=0");
                return;
            case "alarm/stop":
                s.alarms = null;
                text(ex, 200, "code=0");
                return;
            case "alarm/next":
                if (s.alarms == null) text(ex, 404, "code=-1");
                else if (s.alarms.isEmpty()) StandInServer.reply(ex, 204, "text/plain", new byte[0]);
                else json(ex, s.alarms.poll());
                return;
            case "alarmout":
                int out = num(q, "out");
                if (out < 1 || out > num(server.setting("g2018.alarm_out", "1"))) {
                    text(ex, 404, "code=-1");
                } else {
                    alarmOuts.put(out, num(q, "status"));
                    text(ex, 200, "code=0");
                }
                return;
            case "snapshot":
                List<Stream> shown = find(s, q, false, false);
                shown.addAll(find(s, q, true, false));
                if (shown.isEmpty()) text(ex, 404, "code=-1");
                else StandInServer.reply(ex, 200, "image/jpeg", picture(shown.get(0).channel));
                return;
            case "json":
                json(ex, control(ex, q.get("q")));
                return;
            default:
                text(ex, 404, "code=-1");
        }
    }

    private void startStream(HttpExchange ex, Session s, Map<String, String> q, boolean playback) throws IOException {
        Channel c = channel(num(q, "channel"));
        if (c == null || !c.online) {
            text(ex, 404, "code=-1");
            return;
        }
        Stream st = new Stream(nextId++, c.number, num(q, "stream"), playback);
        st.since = System.currentTimeMillis();
        if (playback) {
            Date time = parseAny(q.get("time"));
            if (covering(c.number, time) == null) {
                text(ex, 404, "code=-1");
                return;
            }
            st.base = time.getTime();
        }
        st.audio = num(q, "audio") == 1;
        s.streams.put(st.id, st);
        text(ex, 200, "stream_id=" + st.id);
    }

    /** The session's live or playback streams named by stream_id, or else by channel and stream. */
    private List<Stream> find(Session s, Map<String, String> q, boolean playback, boolean remove) {
        List<Stream> found = new ArrayList<>();
        for (Iterator<Stream> it = s.streams.values().iterator(); it.hasNext(); ) {
            Stream st = it.next();
            boolean match = q.containsKey("stream_id") ? st.id == num(q, "stream_id")
                    : st.channel == num(q, "channel") && st.type == num(q, "stream");
            if (match && st.playback == playback) {
                found.add(st);
                if (remove) it.remove();
            }
        }
        return found;
    }

    /** Moves, zooms, focuses or presets one channel; op is the SDK's PTZ operation number. */
    private boolean ptz(Channel c, int op, int value) {
        int[][] moves = {{0, 0}, {0, 1}, {0, -1}, {-1, 0}, {1, 0}, {-1, 1}, {-1, -1}, {1, 1}, {1, -1}};
        if (op >= 0 && op < moves.length) {
            c.pan += moves[op][0] * value;
            c.tilt += moves[op][1] * value;
        } else if (op == 9 || op == 10) {
            c.zoom += op == 9 ? value : -value;
        } else if (op == 11 || op == 12) {
            c.focus += op == 11 ? value : -value;
        } else if (op == 13 || op == 14) {
            c.iris += op == 13 ? value : -value;
        } else if (op == 15) {
            c.presets.put(value, new int[]{c.pan, c.tilt, c.zoom});
        } else if (op == 16 || op == 17) {
            int[] p = op == 16 ? c.presets.get(value) : c.presets.remove(value);
            if (p == null) return false;
            if (op == 16) {
                c.pan = p[0];
                c.tilt = p[1];
                c.zoom = p[2];
            }
        } else {
            return false;
        }
        return true;
    }

    /** The S2 SDK's JSON control: {cmd: send, data: {context: {cmd, data}}}, answered in data.context. */
    private String control(HttpExchange ex, String request) {
        Matcher m = Pattern.compile("\"context\"\\s*:\\s*\\{\\s*\"cmd\"\\s*:\\s*\"(\\w+)\"").matcher(request == null ? "" : request);
        String cmd = m.find() ? m.group(1) : "";
        int code = 0;
        String data = "{}";
        if (cmd.equals("get_chn_name")) {
            StringBuilder b = new StringBuilder("[");
            for (Channel c : channels) {
                b.append(b.length() > 1 ? "," : "").append("{\"channel\":").append(c.number).append(",\"name\":").append(quote(c.name))
                        .append(",\"status\":").append(c.online ? 1 : 0).append('}');
            }
            data = b.append(']').toString();
        } else if (cmd.equals("get_main_info")) {
            data = "{\"dev_id\":" + quote(setting("dev_id")) + ",\"dev_name\":" + quote(setting("dev_name"))
                    + ",\"dev_ip\":" + quote(address(ex)) + ",\"dev_mac\":" + quote(setting("mac"))
                    + ",\"dev_manu_name\":\"G2018\",\"dev_manu_id\":\"1\",\"dev_prod_model\":" + quote(setting("model"))
                    + ",\"dev_sn\":" + quote(setting("dev_id")) + ",\"dev_software_ver\":" + quote(setting("sw"))
                    + ",\"dev_hardware_ver\":" + quote(setting("hw")) + ",\"dev_type\":" + setting("dev_type")
                    + ",\"dev_port\":" + server.port() + ",\"chn_num\":" + channels.size() + ",\"hdd_num\":1}";
        } else if (cmd.equals("get_record")) {
            Date start = parse(TIME_S2, field(request, "start_time"));
            Date end = parse(TIME_S2, field(request, "end_time"));
            StringBuilder b = new StringBuilder("{\"record\":[");
            for (Record r : records()) {
                if (r.channel != num(field(request, "channel")) || !r.start.before(end) || !r.end.after(start)) continue;
                b.append(b.charAt(b.length() - 1) == '}' ? "," : "").append("{\"s_time\":\"").append(format(TIME_S2, r.start))
                        .append("\",\"e_time\":\"").append(format(TIME_S2, r.end)).append("\"}");
            }
            data = b.append("]}").toString();
        } else if (cmd.equals("ptz_ctrl")) {
            Channel c = channel(num(field(request, "channel")));
            String action = field(request, "action");
            String mode = field(request, "mode");
            List<String> actions = java.util.Arrays.asList("stop", "up", "down", "left", "right", "left_up", "left_down",
                    "right_up", "right_down", "zoom", "", "focus", "", "iris");
            int op = action.equals("preset") ? (mode.equals("save") ? 15 : 16) : actions.indexOf(action);
            if (op >= 9 && op <= 13 && mode.equals("out")) op++;
            code = c != null && op >= 0 && ptz(c, op, num(field(request, "extra"))) ? 0 : -1;
        } else {
            code = -1;
        }
        return "{\"cmd\":\"send\",\"data\":{\"context\":{\"cmd\":\"" + cmd + "\",\"code\":" + code + ",\"data\":" + data + "}}}";
    }

    private String info(HttpExchange ex) {
        return "dev_id=" + setting("dev_id") + "\ndev_name=" + setting("dev_name") + "\ndev_ip=" + address(ex)
                + "\ndev_mac=" + setting("mac") + "\ndev_man_name=G2018\ndev_man_id=1\nprod_model=" + setting("model")
                + "\ndev_sn=" + setting("dev_id") + "\nsw_info=" + setting("sw") + "\nhw_info=" + setting("hw")
                + "\ndev_type=" + setting("dev_type") + "\ndev_port=" + server.port();
    }

    private String caps() {
        return "chn_num=" + channels.size() + "\naudio_in_num=1\nsound_type=0\naudio_out_num=1\nalarm_in_num=" + setting("alarm_in")
                + "\nalarm_out_num=" + setting("alarm_out") + "\nrs485_num=1\nrs232_Num=0\nnetcard_num=1\nusb_num=1"
                + "\nsd_num=0\nhd_num=1\nis_wifi=0\nis_poe=0\nis_ir=0\nis_pir=0\nis_bnc=0\nis_ptz=1\nis_wifi_hot=0\nresv=0";
    }

    private String setting(String key) {
        Map<String, String> defaults = new HashMap<>();
        defaults.put("dev_id", "G2018-0001");
        defaults.put("dev_name", "NVR");
        defaults.put("model", "NVR-4");
        defaults.put("sw", "v4.1.0");
        defaults.put("hw", "1.0");
        defaults.put("mac", "02:00:00:00:20:18");
        defaults.put("dev_type", "10");
        defaults.put("alarm_in", "1");
        defaults.put("alarm_out", "1");
        return server.setting("g2018." + key, defaults.get(key));
    }

    private String channelList() {
        StringBuilder b = new StringBuilder("{\"code\":0,\"data\":[");
        for (Channel c : channels) {
            b.append(c.number > 1 ? "," : "").append("{\"chn\":").append(c.number).append(",\"state\":").append(c.online ? ONLINE : 0)
                    .append(",\"name\":").append(quote(c.name)).append('}');
        }
        return b.append("]}").toString();
    }

    private String recordList(int channel, Date day) {
        Date next = addDays(day, 1);
        StringBuilder b = new StringBuilder("{\"code\":0,\"channel\":" + channel + ",\"data\":[");
        for (Record r : records()) {
            if (r.channel != channel || !r.start.before(next) || !r.end.after(day)) continue;
            b.append(b.charAt(b.length() - 1) == '}' ? "," : "").append("{\"s_time\":\"").append(format(TIME, r.start))
                    .append("\",\"e_time\":\"").append(format(TIME, r.end)).append("\",\"is_alarm\":").append(r.alarm).append('}');
        }
        return b.append("]}").toString();
    }

    private String dateList(int channel, Date start, Date stop) {
        StringBuilder b = new StringBuilder("{\"code\":0,\"channel\":" + channel + ",\"totalPageCnt\":1,\"curPageNum\":1,\"dateList\":[");
        for (Date day = start; !day.after(stop); day = addDays(day, 1)) {
            for (Record r : records()) {
                if (r.channel == channel && r.start.before(addDays(day, 1)) && r.end.after(day)) {
                    b.append(b.charAt(b.length() - 1) == '"' ? "," : "").append('"').append(format(DAY, day)).append('"');
                    break;
                }
            }
        }
        return b.append("]}").toString();
    }

    private String channelsInDate(Date day) {
        StringBuilder b = new StringBuilder("{\"code\":0,\"chnsInDate\":[");
        for (Channel c : channels) {
            for (Record r : records()) {
                if (r.channel == c.number && r.start.before(addDays(day, 1)) && r.end.after(day)) {
                    b.append(b.charAt(b.length() - 1) == '[' ? "" : ",").append(c.number);
                    break;
                }
            }
        }
        return b.append("]}").toString();
    }

    /** The records set in the settings, or else one record per online channel from yesterday 00:00 to now. */
    private List<Record> records() {
        if (records != null) return records;
        List<Record> all = new ArrayList<>();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        Date start = parse(DAY, format(DAY, yesterday.getTime()));
        for (Channel c : channels) {
            if (c.online) all.add(new Record(c.number, start, new Date(), false));
        }
        return all;
    }

    private Record covering(int channel, Date time) {
        for (Record r : records()) {
            if (r.channel == channel && !time.before(r.start) && time.before(r.end)) return r;
        }
        return null;
    }

    private String alarm(HttpExchange ex, int channel, int main, int sub) {
        return "{\"data\":{\"dev_ip\":" + quote(address(ex)) + ",\"dev_id\":" + quote(setting("dev_id")) + ",\"time\":\""
                + format("yyyy-MM-dd'T'HH:mm:ss", new Date()) + "\",\"src_type\":1,\"src_id\":" + channel + ",\"dev_type\":"
                + setting("dev_type") + ",\"main_type\":" + main + ",\"sub_type\":" + sub + "}}";
    }

    /** A plain picture of the channel: one solid colour per channel. */
    private byte[] picture(int channel) throws IOException {
        BufferedImage image = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((channel * 0.17f) % 1f, 0.6f, 0.8f);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) image.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private Channel channel(int number) {
        return number >= 1 && number <= channels.size() ? channels.get(number - 1) : null;
    }

    private static String address(HttpExchange ex) {
        return ex.getLocalAddress().getAddress().getHostAddress();
    }

    /** The string or number value of a key in the S2 JSON request. */
    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(\"([^\"]*)\"|(-?\\d+))").matcher(json);
        if (!m.find()) return "";
        return m.group(2) != null ? m.group(2).replace("\\/", "/") : m.group(3);
    }

    private static int num(Map<String, String> q, String key) {
        return num(q.get(key));
    }

    private static int num(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static Date addDays(Date day, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(day);
        c.add(Calendar.DATE, days);
        return c.getTime();
    }

    private static String format(String pattern, Date date) {
        return new SimpleDateFormat(pattern, Locale.ROOT).format(date);
    }

    private static Date parse(String pattern, String text) {
        try {
            return new SimpleDateFormat(pattern, Locale.ROOT).parse(text);
        } catch (ParseException | NullPointerException e) {
            throw new IllegalArgumentException("bad date " + text);
        }
    }

    private static Date parseAny(String text) {
        return parse(text != null && text.contains("/") ? TIME_S2 : TIME, text);
    }

    private static void done(HttpExchange ex, boolean ok) throws IOException {
        text(ex, ok ? 200 : 404, ok ? "code=0" : "code=-1");
    }

    private static void text(HttpExchange ex, int code, String body) throws IOException {
        StandInServer.reply(ex, code, "text/plain", body);
    }

    private static void json(HttpExchange ex, String body) throws IOException {
        StandInServer.reply(ex, 200, "application/json", body);
    }
}
