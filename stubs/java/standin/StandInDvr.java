/*
 * Stand-in for a G2008 DVR, the device that com.mm.android.avnetsdk (AVNetSDK) talks to. Not the real
 * device: a small TCP server on 127.0.0.1 speaking that protocol as the SDK reads it (32-byte header,
 * byte 0 the command, body length at offset 4, integers little-endian), protocol version 5, with its
 * own users, channels and records, answering from each request:
 * - login 0xA0 -> 0xB0, checked against its users (byte 9: 0 wrong password, 1 unknown user), with
 *   a session and "Authorization:" proof of its MAC for the native check (stubs/native/DahuaEncrypt.c);
 *   sub connections 0xF1 (acknowledged), heartbeat 0xA1, logout 0x0A;
 * - system info 0xA4 -> 0xB4 (function list, serial, version, video standard, record ability), NIC
 *   config 0xA3 -> 0xB3, stream ability 0x83;
 * - live 0x11 start/stop per channel, then a stream of 0xBC frames (byte 8 the channel) on the sub
 *   connection of that channel;
 * - record search 0xA5 -> 0xB6 over a time range, 16 records a reply (layout in NativeProtocolHelper.c);
 * - playback download 0xCB (by time, up to an end time), pause 0xCC, seek 0xCA, stop 0xC9: 0xBB frames
 *   (byte 8 the channel + 1) in real time, then an empty 0xBB at the end of the file;
 * - PTZ 0x12, no reply: the last command is kept (lastPtz()).
 * Frames are plain: "SVF0", width and height (LE16), frame rate, RGB colour of the channel and time
 * (LE32, seconds since 1970), padded to dvr.frameBytes; the DHPlayer stand-in draws them.
 *
 * Start: java -cp target/classes standin.StandInDvr [port (37777)] [settings.properties]
 * Tests: StandInDvr.start(0, settings) on a free port, port(), stop().
 * Settings (all optional): dvr.users (user:password,...; admin:admin), dvr.channels (4), dvr.mac,
 * dvr.serial, dvr.version, dvr.ntsc (false), dvr.subStream (true), dvr.authorization (true: send the
 * Authorization proof, false: let the client check the MAC alone), dvr.fps (10), dvr.frameBytes (512),
 * dvr.alarmIn (4), dvr.alarmOut (2), dvr.functions, dvr.schedule (daily recording hours,
 * 08:00-09:00,12:00-12:30), dvr.days (days of schedule kept, 7), dvr.records (more records:
 * channel,yyyy-MM-dd HH:mm:ss,yyyy-MM-dd HH:mm:ss;... with channels from 1).
 */
package standin;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class StandInDvr {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final int[] COLOURS = {0xC62828, 0x2E7D32, 0x1565C0, 0xF9A825, 0x6A1B9A, 0x00838F, 0xEF6C00, 0x4E342E};

    /** One recorded file of a channel (from 0). */
    public static final class Record {
        public final int id;
        public final int channel;
        public final LocalDateTime start;
        public final LocalDateTime end;

        Record(int id, int channel, LocalDateTime start, LocalDateTime end) {
            this.id = id;
            this.channel = channel;
            this.start = start;
            this.end = end;
        }
    }

    /** The last PTZ command received. */
    public static final class PtzCommand {
        public final int channel;
        public final int type;
        public final int param1;
        public final int param2;
        public final int param3;
        public final boolean stop;

        PtzCommand(byte[] h) {
            stop = h[8] == 1;
            channel = h[9] & 0xFF;
            type = h[10] & 0xFF;
            param1 = h[11] & 0xFF;
            param2 = h[12] & 0xFF;
            param3 = h[16] & 0xFF;
        }
    }

    private final class Session {
        final int id;
        final Connection main;
        final Map<Integer, Connection> subs = new ConcurrentHashMap<Integer, Connection>();
        final Map<Integer, Integer> live = new ConcurrentHashMap<Integer, Integer>();
        final Map<Integer, Download> downloads = new ConcurrentHashMap<Integer, Download>();

        Session(int id, Connection main) {
            this.id = id;
            this.main = main;
        }

        Connection liveConnection(int channel) {
            Connection c = subs.get(channel);
            return c != null ? c : main;
        }

        Connection downloadConnection() {
            Connection c = subs.get(channels);
            return c != null ? c : main;
        }
    }

    /** A record being sent, from position to end, in real time. */
    private static final class Download {
        final Record record;
        final LocalDateTime end;
        long positionMs;
        volatile boolean paused;

        Download(Record record, LocalDateTime from, LocalDateTime end) {
            this.record = record;
            this.end = end.isAfter(record.end) ? record.end : end;
            seek(java.time.Duration.between(record.start, from).getSeconds());
        }

        void seek(long seconds) {
            positionMs = Math.max(0, seconds) * 1000;
        }

        LocalDateTime time() {
            return record.start.plusSeconds(positionMs / 1000);
        }
    }

    private final class Connection implements Runnable {
        final Socket socket;
        final OutputStream out;
        volatile Session session;

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        synchronized void send(byte[] packet) {
            try {
                out.write(packet);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        @Override
        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] header = new byte[32];
                while (true) {
                    in.readFully(header);
                    int length = le32(header, 4);
                    if (length < 0 || length > (1 << 20)) {
                        break;
                    }
                    byte[] body = new byte[length];
                    in.readFully(body);
                    try {
                        handle(this, header, body);
                    } catch (RuntimeException e) {
                        // A request it can't read (e.g. an invalid date) gets no answer.
                    }
                }
            } catch (EOFException ignored) {
            } catch (IOException ignored) {
            } finally {
                close();
                Session s = session;
                if (s != null && s.main == this) {
                    endSession(s);
                }
            }
        }
    }

    public final Properties settings;
    private final ServerSocket server;
    private final ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor();
    private final Map<String, String> users = new HashMap<String, String>();
    private final Map<Integer, Session> sessions = new ConcurrentHashMap<Integer, Session>();
    private final List<Record> records = new ArrayList<Record>();
    private final Random random = new Random();
    private final int channels;
    private final int fps;
    private final int frameBytes;
    private final String mac;
    private volatile PtzCommand lastPtz;
    private volatile boolean stopped;

    public StandInDvr(int port, Properties settings) throws IOException {
        this.settings = settings;
        for (String user : setting("dvr.users", "admin:admin").split(",")) {
            int colon = user.indexOf(':');
            if (colon > 0) {
                users.put(user.substring(0, colon).trim(), user.substring(colon + 1).trim());
            }
        }
        channels = Integer.parseInt(setting("dvr.channels", "4"));
        fps = Math.max(1, Integer.parseInt(setting("dvr.fps", "10")));
        frameBytes = Math.max(16, Integer.parseInt(setting("dvr.frameBytes", "512")));
        mac = setting("dvr.mac", "02:00:5E:10:37:77");
        loadRecords();
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::acceptLoop, "StandInDvr-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        ticker.scheduleAtFixedRate(this::tick, 0, 1000 / fps, TimeUnit.MILLISECONDS);
    }

    public static StandInDvr start(int port, Properties settings) throws IOException {
        return new StandInDvr(port, settings);
    }

    public static void main(String[] args) throws IOException {
        Properties settings = new Properties();
        if (args.length > 1) {
            try (InputStream in = new FileInputStream(args[1])) {
                settings.load(in);
            }
        }
        StandInDvr dvr = start(args.length > 0 ? Integer.parseInt(args[0]) : 37777, settings);
        System.out.println("Stand-in DVR on 127.0.0.1:" + dvr.port() + ", " + dvr.channels + " channels, "
                + dvr.records.size() + " records");
    }

    public int port() {
        return server.getLocalPort();
    }

    public void stop() {
        stopped = true;
        ticker.shutdownNow();
        try {
            server.close();
        } catch (IOException ignored) {
        }
        for (Session s : sessions.values()) {
            endSession(s);
            s.main.close();
        }
    }

    public String setting(String key, String byDefault) {
        return settings.getProperty(key, byDefault);
    }

    public PtzCommand lastPtz() {
        return lastPtz;
    }

    /** Sessions logged in and not yet logged out. */
    public int sessionCount() {
        return sessions.size();
    }

    public synchronized List<Record> records() {
        return new ArrayList<Record>(records);
    }

    private void loadRecords() {
        LocalDateTime now = LocalDateTime.now();
        int days = Integer.parseInt(setting("dvr.days", "7"));
        String schedule = setting("dvr.schedule", "08:00-09:00,12:00-12:30");
        for (int d = days - 1; d >= 0; d--) {
            LocalDate day = now.toLocalDate().minusDays(d);
            for (String period : schedule.split(",")) {
                String[] ends = period.trim().split("-");
                if (ends.length != 2) {
                    continue;
                }
                LocalDateTime from = day.atTime(LocalTime.parse(ends[0].trim()));
                LocalDateTime to = day.atTime(LocalTime.parse(ends[1].trim()));
                for (int ch = 0; ch < channels && to.isBefore(now); ch++) {
                    records.add(new Record(records.size(), ch, from, to));
                }
            }
        }
        for (String entry : setting("dvr.records", "").split(";")) {
            String[] parts = entry.split(",");
            if (parts.length == 3) {
                records.add(new Record(records.size(), Integer.parseInt(parts[0].trim()) - 1,
                        LocalDateTime.parse(parts[1].trim(), TIME), LocalDateTime.parse(parts[2].trim(), TIME)));
            }
        }
        records.sort((a, b) -> a.start.compareTo(b.start));
    }

    private void acceptLoop() {
        while (!stopped) {
            try {
                Socket socket = server.accept();
                socket.setTcpNoDelay(true);
                Thread t = new Thread(new Connection(socket), "StandInDvr-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (stopped) {
                    return;
                }
            }
        }
    }

    private void handle(Connection c, byte[] h, byte[] body) {
        int command = h[0] & 0xFF;
        if (command == 0xA0) {
            login(c, body);
            return;
        }
        if (command == 0xF1) {
            Session s = sessions.get(le32(h, 8));
            if (s == null) {
                c.close();
                return;
            }
            c.session = s;
            s.subs.put((h[13] & 0xFF) - 1, c);
            c.send(packet(0xF1, new byte[0]));
            return;
        }
        Session s = c.session;
        if (s == null || s.main != c) {
            return;
        }
        switch (command) {
            case 0x0A:
                if (le32(h, 8) == s.id) {
                    endSession(s);
                }
                break;
            case 0xA4:
                systemInfo(c, h[8] & 0xFF);
                break;
            case 0xA3:
                if ((h[16] & 0xFF) == 0x27) {
                    String nic = "eth0,127.0.0.1,255.0.0.0," + mac + "&&eth0";
                    c.send(packet(0xB3, nic.getBytes(StandardCharsets.UTF_8)));
                }
                break;
            case 0x83:
                int mask = Boolean.parseBoolean(setting("dvr.subStream", "true")) ? 3 : 1;
                c.send(packet(0x83, new byte[]{(byte) mask, 0, 0, 0}));
                break;
            case 0x11:
                live(s, h, body);
                break;
            case 0x12:
                lastPtz = new PtzCommand(h);
                break;
            case 0xA5:
                search(c, h, body);
                break;
            case 0xCB:
                download(s, h);
                break;
            case 0xC9:
                s.downloads.remove((h[8] & 0xFF) - 1);
                break;
            case 0xCC:
                Download pause = s.downloads.get((h[8] & 0xFF) - 1);
                if (pause != null) {
                    pause.paused = h[1] == 0;
                }
                break;
            case 0xCA:
                Download seek = s.downloads.get((h[8] & 0xFF) - 1);
                if (seek != null) {
                    seek.seek(le32(h, 9));
                }
                break;
            default:
                break;
        }
    }

    private void login(Connection c, byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8);
        int split = text.indexOf("&&");
        int nul = text.indexOf('\0');
        String user = split < 0 ? "" : text.substring(0, split);
        String password = split < 0 || nul < split ? "" : text.substring(split + 2, nul);
        int randomAt = text.indexOf("Random:");
        String clientRandom = randomAt < 0 ? "" : text.substring(randomAt + 7).split("\r\n")[0];
        byte[] reply = new byte[32];
        if (!users.containsKey(user)) {
            reply[8] = 1;
            reply[9] = 1;
        } else if (!users.get(user).equals(password)) {
            reply[8] = 1;
            reply[9] = 0;
        }
        if (reply[8] != 0) {
            c.send(packet(0xB0, reply, new byte[0]));
            return;
        }
        int id;
        do {
            id = random.nextInt();
        } while (id == 0 || sessions.containsKey(id));
        Session s = new Session(id, c);
        sessions.put(id, s);
        c.session = s;
        reply[1] = 1;
        reply[3] = 0x50;
        reply[9] = 8;
        reply[10] = (byte) channels;
        reply[11] = 9;
        reply[14] = (byte) Integer.parseInt(setting("dvr.alarmIn", "4"));
        reply[15] = (byte) Integer.parseInt(setting("dvr.alarmOut", "2"));
        putLe32(reply, 16, id);
        reply[28] = (byte) (ntsc() ? 1 : 0);
        String proof = Boolean.parseBoolean(setting("dvr.authorization", "true"))
                ? "Authorization:" + proof(mac.replace(":", "").toUpperCase(), clientRandom) + "\r\n" : "";
        c.send(packet(0xB0, reply, proof.getBytes(StandardCharsets.UTF_8)));
    }

    /** The 64-bit FNV-1a hash of "<mac>:<random>" in hex, as the native check expects it. */
    static String proof(String mac, String clientRandom) {
        long h = 0xcbf29ce484222325L;
        for (byte b : (mac + ":" + clientRandom).getBytes(StandardCharsets.UTF_8)) {
            h ^= b & 0xFF;
            h *= 0x100000001b3L;
        }
        return String.format("%016x", h);
    }

    private boolean ntsc() {
        return Boolean.parseBoolean(setting("dvr.ntsc", "false"));
    }

    private void systemInfo(Connection c, int type) {
        byte[] body;
        switch (type) {
            case 0x1A:
                StringBuilder list = new StringBuilder();
                for (String name : setting("dvr.functions", "NTP,AUTOMAINTAIN,DEFAULTQUERY,DAHUA.MULTINET,LOG").split(",")) {
                    list.append(list.length() == 0 ? "" : "&&").append(name.trim()).append(":1:1");
                }
                body = list.toString().getBytes(StandardCharsets.UTF_8);
                break;
            case 7:
                // Without dvr.serial, the serial is SDVR0000 followed by the listening port, so
                // port 37777 gives SDVR000037777. A real DVR reports its own serial number, which
                // does not depend on the port.
                body = (setting("dvr.serial", "SDVR0000" + port()) + "\0").getBytes(StandardCharsets.UTF_8);
                break;
            case 8:
                body = (setting("dvr.version", "2.608.0000.0") + "\0").getBytes(StandardCharsets.UTF_8);
                break;
            case 4:
                body = new byte[]{(byte) (ntsc() ? 1 : 0)};
                break;
            case 0x19:
                body = new byte[]{0};
                break;
            default:
                return;
        }
        byte[] header = new byte[32];
        header[8] = (byte) type;
        c.send(packet(0xB4, header, body));
    }

    private void live(Session s, byte[] h, byte[] body) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        if (text.startsWith("ChannelName:")) {
            Map<String, String> values = new HashMap<String, String>();
            for (String line : text.split("\r\n")) {
                String[] kv = line.split(":", 2);
                if (kv.length == 2) {
                    values.put(kv[0], kv[1]);
                }
            }
            setLive(s, Integer.parseInt(values.get("ChannelName")), Integer.parseInt(values.get("Operate")),
                    Integer.parseInt(values.get("Stream")));
            return;
        }
        for (int ch = 0; ch < channels && ch < 16; ch++) {
            setLive(s, ch, h[8 + ch], ch < body.length ? body[ch] : 0);
        }
    }

    private void setLive(Session s, int channel, int operate, int stream) {
        if (channel < 0 || channel >= channels) {
            return;
        }
        if (operate == 1) {
            s.live.put(channel, stream);
        } else if (operate == 0) {
            s.live.remove(channel);
        }
    }

    private void search(Connection c, byte[] h, byte[] body) {
        int channel = h[8] & 0xFF;
        LocalDateTime from = time(h, 9);
        LocalDateTime to = body.length >= 7 ? time(body, 0) : from.toLocalDate().plusDays(1).atStartOfDay();
        List<Record> found = new ArrayList<Record>();
        for (Record r : records()) {
            if ((channel == 255 || r.channel == channel - 1) && r.end.isAfter(from) && r.start.isBefore(to)
                    && found.size() < 16) {
                found.add(r);
            }
        }
        byte[] list = new byte[24 * found.size()];
        for (int i = 0; i < found.size(); i++) {
            Record r = found.get(i);
            int at = 24 * i;
            putLe32(list, at, dhtime(r.start));
            putLe32(list, at + 4, dhtime(r.end));
            putLe32(list, at + 8, (int) (java.time.Duration.between(r.start, r.end).getSeconds() * fps * frameBytes / 1024));
            putLe32(list, at + 12, r.id);
            list[at + 20] = (byte) r.channel;
            list[at + 21] = 1;
        }
        c.send(packet(0xB6, list));
    }

    private void download(Session s, byte[] h) {
        int channel = (h[8] & 0xFF) - 1;
        int id = le32(h, 17);
        Record record = null;
        for (Record r : records()) {
            if (r.id == id && r.channel == channel) {
                record = r;
            }
        }
        if (record == null) {
            s.downloadConnection().send(packet(0xBB, channelHeader(channel + 1), new byte[0]));
            return;
        }
        LocalDateTime end = h[27] == 1 ? fromDhtime(le32(h, 28)) : record.end;
        s.downloads.put(channel, new Download(record, time(h, 9), end));
    }

    /** Sends one frame per live channel and per running download, every 1/fps second. */
    private void tick() {
        try {
            for (Session s : sessions.values()) {
                for (Map.Entry<Integer, Integer> live : s.live.entrySet()) {
                    int channel = live.getKey();
                    byte[] header = channelHeader(channel);
                    header[9] = live.getValue().byteValue();
                    s.liveConnection(channel).send(packet(0xBC, header, frame(channel, live.getValue(), LocalDateTime.now())));
                }
                for (Iterator<Map.Entry<Integer, Download>> it = s.downloads.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<Integer, Download> e = it.next();
                    Download d = e.getValue();
                    if (d.paused) {
                        continue;
                    }
                    byte[] header = channelHeader(e.getKey() + 1);
                    if (!d.time().isBefore(d.end)) {
                        it.remove();
                        s.downloadConnection().send(packet(0xBB, header, new byte[0]));
                        continue;
                    }
                    s.downloadConnection().send(packet(0xBB, header, frame(e.getKey(), 0, d.time())));
                    d.positionMs += 1000 / fps;
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private byte[] frame(int channel, int stream, LocalDateTime time) {
        byte[] f = new byte[frameBytes];
        boolean sub = stream != 0;
        int width = sub ? 352 : 704;
        int height = ntsc() ? (sub ? 240 : 480) : (sub ? 288 : 576);
        int rgb = COLOURS[channel % COLOURS.length];
        f[0] = 'S';
        f[1] = 'V';
        f[2] = 'F';
        f[3] = '0';
        f[4] = (byte) width;
        f[5] = (byte) (width >> 8);
        f[6] = (byte) height;
        f[7] = (byte) (height >> 8);
        f[8] = (byte) fps;
        f[9] = (byte) (rgb >> 16);
        f[10] = (byte) (rgb >> 8);
        f[11] = (byte) rgb;
        putLe32(f, 12, (int) time.atZone(ZoneId.systemDefault()).toEpochSecond());
        return f;
    }

    private void endSession(Session s) {
        if (sessions.remove(s.id) == null) {
            return;
        }
        s.live.clear();
        s.downloads.clear();
        for (Connection sub : s.subs.values()) {
            sub.close();
        }
    }

    private static byte[] channelHeader(int value) {
        byte[] header = new byte[32];
        header[8] = (byte) value;
        return header;
    }

    private static byte[] packet(int command, byte[] body) {
        return packet(command, new byte[32], body);
    }

    /** The header (32 bytes, command and length filled in here) followed by the body. */
    private static byte[] packet(int command, byte[] header, byte[] body) {
        byte[] p = new byte[32 + body.length];
        System.arraycopy(header, 0, p, 0, 32);
        p[0] = (byte) command;
        putLe32(p, 4, body.length);
        System.arraycopy(body, 0, p, 32, body.length);
        return p;
    }

    /** Year (LE16), month, day, hour, minute, second at offset. */
    private static LocalDateTime time(byte[] b, int at) {
        return LocalDateTime.of((b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8, b[at + 2], b[at + 3], b[at + 4], b[at + 5], b[at + 6]);
    }

    static int dhtime(LocalDateTime t) {
        return (t.getYear() - 2000) << 26 | t.getMonthValue() << 22 | t.getDayOfMonth() << 17 | t.getHour() << 12
                | t.getMinute() << 6 | t.getSecond();
    }

    static LocalDateTime fromDhtime(int t) {
        return LocalDateTime.of(2000 + (t >>> 26), (t >> 22) & 0x0F, (t >> 17) & 0x1F, (t >> 12) & 0x1F, (t >> 6) & 0x3F, t & 0x3F);
    }

    private static int le32(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
    }

    private static void putLe32(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
        b[at + 2] = (byte) (v >> 16);
        b[at + 3] = (byte) (v >> 24);
    }
}
