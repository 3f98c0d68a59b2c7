/*
 * Stand-in for a Hikvision DVR/NVR, the device that the SDK stand-in (com.hikvision.netsdk.HCNetSDK) reaches at the
 * address and port of a login. Not the vendor's protocol: plain HTTP under /hik/, answers as key=value lines,
 * failures as error=N (1 wrong user or password, 4 no such channel, 17 bad parameter, 23 not supported, 47 no such
 * session). Each server has its own device, set from the server's settings:
 *   hik.users=admin:12345,guest:guest   hik.channels=4 (analog, from 1)   hik.ipchannels=0 (IP, from 33)
 *   hik.zerochannel=0   hik.alarmouts=2   hik.alarmins=4   hik.serial=...   hik.name=...   hik.mac=...
 *   hik.version=3.5.10   hik.build=240101   hik.type=0   hik.width=1280   hik.height=720
 *   hik.channel.N.name=...   hik.records=CH,yyyyMMddHHmmss,yyyyMMddHHmmss,TYPE;...  (type 0 timed, 1 motion,
 *   2 alarm; without it each channel has one record an hour over the 24 hours before the server started)
 * GET /hik/state shows what the device remembers (last PTZ and preset commands, presets, alarm outputs, open
 * streams, talk audio received, reboots).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class HikvisionRoute implements StandInServer.Route {

    @Override
    public void register(StandInServer server) {
        Device device = new Device(server);
        server.handle("/hik/", device::handle);
    }

    /** One recorded file of a channel. */
    private static class Record {
        final int channel;
        final Date start;
        final Date end;
        final int type;
        final int size;

        Record(int channel, Date start, Date end, int type) {
            this.channel = channel;
            this.start = start;
            this.end = end;
            this.type = type;
            // About 40 kB a second; the minute of the start keeps sizes apart, as the app tells records by size.
            long seconds = (end.getTime() - start.getTime()) / 1000;
            this.size = (int) (seconds * 40000 + (start.getTime() / 60000) % 40000);
        }
    }

    /** An open live or playback stream: each data request gives its next frame. */
    private static class Stream {
        final String session;
        final int channel;
        final int type;
        final long from;
        final long length;
        int frames;

        Stream(String session, int channel, int type, long from, long length) {
            this.session = session;
            this.channel = channel;
            this.type = type;
            this.from = from;
            this.length = length;
        }
    }

    private static class Device {
        private static final long FRAME_INTERVAL = 200;

        private final Map<String, String> users = new LinkedHashMap<>();
        private final int channels;
        private final int startChannel = 1;
        private final int ipChannels;
        private final boolean zeroChannel;
        private final byte[] alarmOutputs;
        private final int alarmInputs;
        private final String serial;
        private final String name;
        private final String mac;
        private final int version;
        private final int build;
        private final int type;
        private final int width;
        private final int height;
        private final Map<Integer, String> names = new HashMap<>();
        private final List<Record> records = new ArrayList<>();

        private final Map<String, String> sessions = new HashMap<>();
        private final Map<String, Stream> streams = new TreeMap<>();
        private final Map<String, Integer> talks = new TreeMap<>();
        private final Map<Integer, TreeSet<Integer>> presets = new TreeMap<>();
        private String lastPtz = "";
        private String lastPreset = "";
        private long talkBytes;
        private int reboots;
        private int nextId = 1;

        Device(StandInServer server) {
            for (String pair : server.setting("hik.users", "admin:12345").split(",")) {
                int colon = pair.indexOf(':');
                if (colon > 0) {
                    users.put(pair.substring(0, colon).trim(), pair.substring(colon + 1));
                }
            }
            channels = Integer.parseInt(server.setting("hik.channels", "4"));
            ipChannels = Integer.parseInt(server.setting("hik.ipchannels", "0"));
            zeroChannel = "1".equals(server.setting("hik.zerochannel", "0"));
            alarmOutputs = new byte[Integer.parseInt(server.setting("hik.alarmouts", "2"))];
            alarmInputs = Integer.parseInt(server.setting("hik.alarmins", "4"));
            serial = server.setting("hik.serial", "STANDIN-DVR-0000000001");
            name = server.setting("hik.name", "Stand-in recorder");
            mac = server.setting("hik.mac", "02:00:00:00:00:01");
            String[] v = server.setting("hik.version", "3.5.10").split("\\.");
            version = Integer.parseInt(v[0]) << 24 | Integer.parseInt(v[1]) << 16 | Integer.parseInt(v[2]);
            build = Integer.parseInt(server.setting("hik.build", "240101"));
            type = Integer.parseInt(server.setting("hik.type", "0"));
            width = Integer.parseInt(server.setting("hik.width", "1280"));
            height = Integer.parseInt(server.setting("hik.height", "720"));
            for (int channel : allChannels()) {
                names.put(channel, server.setting("hik.channel." + channel + ".name", ""));
            }
            String list = server.setting("hik.records", null);
            if (list != null) {
                for (String record : list.split(";")) {
                    String[] f = record.trim().split(",");
                    if (f.length == 4) {
                        records.add(new Record(Integer.parseInt(f[0]), date(f[1]), date(f[2]),
                                Integer.parseInt(f[3])));
                    }
                }
            } else {
                Calendar hour = Calendar.getInstance();
                hour.set(Calendar.MINUTE, 0);
                hour.set(Calendar.SECOND, 0);
                hour.set(Calendar.MILLISECOND, 0);
                hour.add(Calendar.HOUR_OF_DAY, -24);
                for (int h = 0; h < 24; h++) {
                    Date start = hour.getTime();
                    hour.add(Calendar.HOUR_OF_DAY, 1);
                    for (int channel : allChannels()) {
                        records.add(new Record(channel, start, hour.getTime(), 0));
                    }
                }
            }
        }

        private List<Integer> allChannels() {
            List<Integer> all = new ArrayList<>();
            for (int i = 0; i < channels; i++) {
                all.add(startChannel + i);
            }
            for (int i = 0; i < ipChannels; i++) {
                all.add(33 + i);
            }
            return all;
        }

        void handle(HttpExchange exchange) throws IOException {
            String operation = exchange.getRequestURI().getPath().substring("/hik/".length());
            Map<String, String> p = StandInServer.params(exchange.getRequestURI().getRawQuery());
            byte[] body = exchange.getRequestBody().readAllBytes();
            synchronized (this) {
                if (operation.equals("stream/data")) {
                    byte[] frame = frame(p);
                    StandInServer.reply(exchange, frame.length > 0 ? 200 : 404, "application/octet-stream", frame);
                    return;
                }
                StandInServer.reply(exchange, 200, "text/plain; charset=utf-8", answer(operation, p, body));
            }
        }

        private String answer(String operation, Map<String, String> p, byte[] body) {
            if (operation.equals("login")) {
                String password = users.get(p.getOrDefault("user", ""));
                if (password == null || !password.equals(p.get("password"))) {
                    return "error=1\n";
                }
                String session = String.valueOf(nextId++);
                sessions.put(session, p.get("user"));
                return "session=" + session + "\nserial=" + serial + "\nchannels=" + channels
                        + "\nstartchan=" + startChannel + "\nipchannels=" + ipChannels + "\ntype=" + type
                        + "\nalarmins=" + alarmInputs + "\nalarmouts=" + alarmOutputs.length
                        + "\ndisks=1\naudiochannels=1\n";
            }
            if (operation.equals("state")) {
                return state();
            }
            String session = p.getOrDefault("session", "");
            if (!sessions.containsKey(session)) {
                return "error=47\n";
            }
            int channel = number(p.get("channel"));
            switch (operation) {
                case "logout":
                    sessions.remove(session);
                    streams.values().removeIf(s -> s.session.equals(session));
                    return "ok=1\n";
                case "config":
                    return config(number(p.get("command")), channel);
                case "live/start": {
                    boolean zero = "1".equals(p.get("zero"));
                    if (zero ? !zeroChannel || channel != 1 : !names.containsKey(channel)) {
                        return zero ? "error=23\n" : "error=4\n";
                    }
                    return open(new Stream(session, zero ? 0 : channel, number(p.get("stream")), 0, -1));
                }
                case "playback/start": {
                    if (!names.containsKey(channel)) {
                        return "error=4\n";
                    }
                    Date start = date(p.getOrDefault("start", ""));
                    Date end = date(p.getOrDefault("end", ""));
                    if (start == null || end == null || !end.after(start)) {
                        return "error=17\n";
                    }
                    return open(new Stream(session, channel, 0, start.getTime(), end.getTime() - start.getTime()));
                }
                case "stream/stop":
                    return streams.remove(p.getOrDefault("stream", "")) != null ? "ok=1\n" : "error=17\n";
                case "records":
                    return records(channel, p);
                case "ptz":
                    if (!names.containsKey(channel)) {
                        return "error=4\n";
                    }
                    lastPtz = "channel " + channel + " command " + p.get("command") + " stop " + p.get("stop")
                            + " speed " + p.get("speed");
                    return "ok=1\n";
                case "preset":
                    return preset(channel, number(p.get("command")), number(p.get("preset")));
                case "alarmout":
                    return "output=" + outputs() + "\n";
                case "alarmout/set": {
                    int port = number(p.get("port"));
                    if (port < 0 || port >= alarmOutputs.length) {
                        return "error=17\n";
                    }
                    alarmOutputs[port] = (byte) (number(p.get("value")) != 0 ? 1 : 0);
                    return "ok=1\n";
                }
                case "talk/start": {
                    String talk = String.valueOf(nextId++);
                    talks.put(talk, 0);
                    return "talk=" + talk + "\n";
                }
                case "talk/data": {
                    Integer received = talks.get(p.getOrDefault("talk", ""));
                    if (received == null) {
                        return "error=17\n";
                    }
                    talks.put(p.get("talk"), received + body.length);
                    talkBytes += body.length;
                    return "ok=1\n";
                }
                case "talk/stop":
                    return talks.remove(p.getOrDefault("talk", "")) != null ? "ok=1\n" : "error=17\n";
                case "reboot":
                    // Reboot here clears the sessions, streams and talks and counts itself, and
                    // the device answers the next request at once, unlike a real recorder, which
                    // cannot be reached while it restarts.
                    sessions.clear();
                    streams.clear();
                    talks.clear();
                    reboots++;
                    return "ok=1\n";
                default:
                    return "error=23\n";
            }
        }

        private String config(int command, int channel) {
            switch (command) {
                case 1000:
                    return "mac=" + mac + "\n";
                case 1002:
                    return names.containsKey(channel) ? "name=" + names.get(channel) + "\n" : "error=4\n";
                case 1060: {
                    StringBuilder enabled = new StringBuilder();
                    for (int i = 0; i < 32; i++) {
                        enabled.append(i == 0 ? "" : ",").append(i < ipChannels ? 1 : 0);
                    }
                    return "enabled=" + enabled + "\n";
                }
                case 1100:
                    return "name=" + name + "\nversion=" + version + "\nbuild=" + build + "\n";
                case 1102:
                    return "zero=" + (zeroChannel ? 1 : 0) + "\n";
                default:
                    return "error=23\n";
            }
        }

        private String open(Stream stream) {
            String id = String.valueOf(nextId++);
            streams.put(id, stream);
            int w = stream.type == 0 ? width : width / 2;
            int h = stream.type == 0 ? height : height / 2;
            return "stream=" + id + "\ninterval=" + FRAME_INTERVAL + "\nheader=STANDIN-STREAM w=" + w + " h=" + h
                    + " channel=" + stream.channel + "\n";
        }

        /** The next frame of a stream; nothing once it is closed or its playback range is over. */
        private byte[] frame(Map<String, String> p) {
            Stream stream = streams.get(p.getOrDefault("stream", ""));
            if (stream == null || !sessions.containsKey(p.getOrDefault("session", ""))) {
                return new byte[0];
            }
            // Frames come one per request with no clock behind them: the position is the frame
            // count times 200 ms, so a client that asks quickly gets through a playback range
            // faster than real time, unlike a real recorder, which sends its stream at its own
            // pace.
            long position = stream.frames * FRAME_INTERVAL;
            if (stream.length >= 0 && position > stream.length) {
                return new byte[0];
            }
            stream.frames++;
            return ("FRAME channel=" + stream.channel + " seq=" + (stream.frames - 1) + " ts=" + position
                    + (stream.length >= 0 ? " time=" + format(new Date(stream.from + position)) : "") + "\n")
                    .getBytes(StandardCharsets.UTF_8);
        }

        private String records(int channel, Map<String, String> p) {
            if (!names.containsKey(channel)) {
                return "error=4\n";
            }
            Date start = date(p.getOrDefault("start", ""));
            Date end = date(p.getOrDefault("end", ""));
            if (start == null || end == null) {
                return "error=17\n";
            }
            int fileType = number(p.getOrDefault("type", "255"));
            StringBuilder out = new StringBuilder();
            int count = 0;
            for (Record r : records) {
                if (r.channel == channel && r.start.before(end) && r.end.after(start)
                        && (fileType == 0xFF || fileType == r.type)) {
                    out.append("record.").append(count++).append('=').append(format(r.start)).append(',')
                            .append(format(r.end)).append(',').append(r.size).append(',').append(r.type)
                            .append('\n');
                }
            }
            return out.append("count=").append(count).append('\n').toString();
        }

        /** Command 8 sets a preset, 9 clears it, 39 goes to it (which must be set). */
        private String preset(int channel, int command, int preset) {
            if (!names.containsKey(channel)) {
                return "error=4\n";
            }
            TreeSet<Integer> set = presets.computeIfAbsent(channel, c -> new TreeSet<>());
            if (preset < 1 || preset > 255 || (command == 39 && !set.contains(preset))) {
                return "error=17\n";
            }
            if (command == 8) {
                set.add(preset);
            } else if (command == 9) {
                set.remove(preset);
            } else if (command != 39) {
                return "error=17\n";
            }
            lastPreset = "channel " + channel + " command " + command + " preset " + preset;
            return "ok=1\n";
        }

        private String outputs() {
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < alarmOutputs.length; i++) {
                out.append(i == 0 ? "" : ",").append(alarmOutputs[i]);
            }
            return out.toString();
        }

        private String state() {
            StringBuilder out = new StringBuilder();
            out.append("sessions=").append(sessions.size()).append('\n');
            out.append("ptz=").append(lastPtz).append('\n');
            out.append("preset=").append(lastPreset).append('\n');
            for (Map.Entry<Integer, TreeSet<Integer>> e : presets.entrySet()) {
                out.append("presets.").append(e.getKey()).append('=').append(e.getValue()).append('\n');
            }
            out.append("alarmout=").append(outputs()).append('\n');
            StringBuilder open = new StringBuilder();
            for (Stream s : streams.values()) {
                open.append(open.length() == 0 ? "" : ",").append(s.length < 0 ? "live:" : "playback:")
                        .append(s.channel).append(':').append(s.type);
            }
            out.append("streams=").append(open).append('\n');
            out.append("talks=").append(talks.size()).append('\n');
            out.append("talkbytes=").append(talkBytes).append('\n');
            out.append("reboots=").append(reboots).append('\n');
            return out.toString();
        }

        private static int number(String value) {
            try {
                return value == null ? -1 : Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                return -1;
            }
        }

        private static Date date(String value) {
            try {
                return new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).parse(value);
            } catch (ParseException e) {
                return null;
            }
        }

        private static String format(Date date) {
            return new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(date);
        }
    }
}
