/*
 * Stand-in for the Hikvision network SDK (com.hikvision.netsdk), which no registry serves: the SDK object with the
 * NET_DVR_* calls the app makes. Not the vendor's library: a plain client of the stand-in device
 * (standin.HikvisionRoute), reached over HTTP at the address and port given to NET_DVR_Login_V30
 * (http://ip:port/hik/...). The device checks the login and keeps its channels, records, presets and alarm
 * outputs; the SDK keeps the handles (user ids, streams, searches, talks) and hands stream data to the callbacks.
 * A failed call returns false or -1 and leaves its code for NET_DVR_GetLastError (per thread).
 */
package com.hikvision.netsdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class HCNetSDK {

    public static final int NET_DVR_GET_PICCFG_V30 = 1002;

    // Error codes left for NET_DVR_GetLastError; the device sends its own (1 = wrong user or password...).
    private static final int NOERROR = 0;
    private static final int NOINIT = 3;
    private static final int NETWORK_FAIL_CONNECT = 7;
    private static final int NETWORK_ERRORDATA = 11;
    private static final int PARAMETER_ERROR = 17;
    private static final int USERNOTEXIST = 47;

    // Answers of NET_DVR_FindNextFile_V30
    private static final int FILE_SUCCESS = 1000;
    private static final int FILE_NOFIND = 1001;
    private static final int NOMOREFILE = 1003;

    private static final int SYSHEAD = 1;
    private static final int STREAMDATA = 2;
    private static final int PLAYSTART = 1;
    /** The stand-in's own exception type: a stream whose device stopped answering. */
    private static final int EXCEPTION_STREAM_LOST = 0x8002;
    /** Talk audio is sent to the device in blocks of this size (one second of 8 kHz G.711). */
    private static final int TALK_BLOCK = 8000;

    private static final HCNetSDK INSTANCE = new HCNetSDK();

    private final ThreadLocal<Integer> lastError = ThreadLocal.withInitial(() -> NOERROR);
    private final AtomicInteger nextHandle = new AtomicInteger();
    private final Map<Integer, Session> sessions = new ConcurrentHashMap<>();
    private final Map<Integer, Stream> streams = new ConcurrentHashMap<>();
    private final Map<Integer, Search> searches = new ConcurrentHashMap<>();
    private final Map<Integer, Talk> talks = new ConcurrentHashMap<>();
    private volatile boolean initialized;
    private volatile int connectTime = 5000;
    private volatile ExceptionCallBack exceptionCallBack;
    private volatile AlarmCallBack_V30 alarmCallBack;

    /** A login: the device's address and the session it gave. */
    private static class Session {
        final String base;
        final String token;

        Session(String base, String token) {
            this.base = base;
            this.token = token;
        }
    }

    /** A live or playback stream, its data pumped from the device by its own thread. */
    private class Stream implements Runnable {
        final int handle;
        final int userId;
        final boolean playback;
        final String id;
        final byte[] header;
        final long interval;
        volatile RealPlayCallBack live;
        volatile PlaybackCallBack replay;
        volatile boolean running;

        Stream(int handle, int userId, boolean playback, Properties answer) {
            this.handle = handle;
            this.userId = userId;
            this.playback = playback;
            this.id = answer.getProperty("stream");
            this.header = answer.getProperty("header", "").getBytes(StandardCharsets.UTF_8);
            this.interval = Long.parseLong(answer.getProperty("interval", "200"));
        }

        void start() {
            running = true;
            Thread pump = new Thread(this, "hik-stream-" + handle);
            pump.setDaemon(true);
            pump.start();
        }

        private void deliver(int type, byte[] data) {
            if (playback && replay != null) {
                replay.fPlayDataCallBack(handle, type, data, data.length);
            } else if (!playback && live != null) {
                live.fRealDataCallBack(handle, type, data, data.length);
            }
        }

        @Override
        public void run() {
            deliver(SYSHEAD, header);
            Session session = sessions.get(userId);
            for (int seq = 0; running && session != null; seq++) {
                byte[] frame;
                try {
                    frame = fetch(session, "stream/data", "stream", id, "seq", String.valueOf(seq));
                } catch (IOException e) {
                    if (running && exceptionCallBack != null) {
                        exceptionCallBack.fExceptionCallBack(EXCEPTION_STREAM_LOST, userId, handle);
                    }
                    break;
                }
                if (frame == null || !running) {
                    break; // the device ended the stream (end of the playback range, reboot)
                }
                deliver(STREAMDATA, frame);
                try {
                    // Frames come one HTTP request at a time, each followed by a pause of the
                    // answer's interval (200 ms by default), so the callbacks get a fixed-rate
                    // series of chunks; in the Hikvision SDK, data reaches them as the device
                    // sends its stream.
                    Thread.sleep(interval);
                } catch (InterruptedException e) {
                    break;
                }
            }
            running = false;
        }
    }

    /** The records a search found, handed out one by one. */
    private static class Search {
        final Deque<String> records = new ArrayDeque<>();
        boolean foundAny;
    }

    /** A voice talk: audio gathered until a block is full, then sent to the device. */
    private static class Talk {
        final int userId;
        final String id;
        final ByteArrayOutputStream pending = new ByteArrayOutputStream();
        final VoiceDataCallBack callBack;

        Talk(int userId, String id, VoiceDataCallBack callBack) {
            this.userId = userId;
            this.id = id;
            this.callBack = callBack;
        }
    }

    public static HCNetSDK getInstance() {
        return INSTANCE;
    }

    public boolean NET_DVR_Init() {
        initialized = true;
        return ok();
    }

    public boolean NET_DVR_SetConnectTime(int milliseconds) {
        if (milliseconds <= 0) {
            return fail(PARAMETER_ERROR);
        }
        connectTime = milliseconds;
        return ok();
    }

    public boolean NET_DVR_SetExceptionCallBack(ExceptionCallBack callBack) {
        exceptionCallBack = callBack;
        return ok();
    }

    /** The stand-in devices raise no alarms: the callback is kept but never called. */
    public boolean NET_DVR_SetDVRMessageCallBack_V30(AlarmCallBack_V30 callBack) {
        alarmCallBack = callBack;
        return ok();
    }

    public int NET_DVR_GetLastError() {
        return lastError.get();
    }

    public int NET_DVR_Login_V30(String ip, int port, String user, String password, NET_DVR_DEVICEINFO_V30 info) {
        if (!initialized) {
            return failed(NOINIT);
        }
        if (ip == null || ip.isEmpty() || port <= 0 || port > 65535 || info == null) {
            return failed(PARAMETER_ERROR);
        }
        String base = "http://" + (ip.indexOf(':') >= 0 ? "[" + ip + "]" : ip) + ":" + port + "/hik/";
        Properties answer = call(new Session(base, ""), "login", "user", user == null ? "" : user,
                "password", password == null ? "" : password);
        if (answer == null) {
            return -1;
        }
        byte[] serial = answer.getProperty("serial", "").getBytes(StandardCharsets.UTF_8);
        Arrays.fill(info.sSerialNumber, (byte) 0);
        System.arraycopy(serial, 0, info.sSerialNumber, 0, Math.min(serial.length, info.sSerialNumber.length));
        info.byChanNum = number(answer, "channels");
        info.byStartChan = number(answer, "startchan");
        info.byIPChanNum = number(answer, "ipchannels");
        info.byDVRType = number(answer, "type");
        info.byAlarmInPortNum = number(answer, "alarmins");
        info.byAlarmOutPortNum = number(answer, "alarmouts");
        info.byDiskNum = number(answer, "disks");
        info.byAudioChanNum = number(answer, "audiochannels");
        int userId = nextHandle.getAndIncrement();
        sessions.put(userId, new Session(base, answer.getProperty("session")));
        ok();
        return userId;
    }

    /** Ends the login here even when the device no longer answers; its streams stop with it. */
    public boolean NET_DVR_Logout_V30(int userId) {
        Session session = sessions.remove(userId);
        if (session == null) {
            return fail(USERNOTEXIST);
        }
        for (Stream stream : streams.values()) {
            if (stream.userId == userId) {
                stream.running = false;
                streams.remove(stream.handle);
            }
        }
        call(session, "logout");
        return ok();
    }

    /** Fills the structure that matches the command: 1000 network, 1002 channel picture (name), 1060 IP
     *  channels, 1100 device, 1102 zero channel. */
    public boolean NET_DVR_GetDVRConfig(int userId, int command, int channel, Object config) {
        Session session = session(userId);
        if (session == null) {
            return false;
        }
        boolean matches = (command == 1000 && config instanceof NET_DVR_NETCFG_V30)
                || (command == NET_DVR_GET_PICCFG_V30 && config instanceof NET_DVR_PICCFG_V30)
                || (command == 1060 && config instanceof NET_DVR_IPPARACFG_V31)
                || (command == 1100 && config instanceof NET_DVR_DEVICECFG_V40)
                || (command == 1102 && config instanceof NET_DVR_ZEROCHANCFG);
        if (!matches) {
            return fail(PARAMETER_ERROR);
        }
        Properties answer = call(session, "config", "command", String.valueOf(command),
                "channel", String.valueOf(channel));
        if (answer == null) {
            return false;
        }
        if (config instanceof NET_DVR_NETCFG_V30) {
            String[] mac = answer.getProperty("mac", "").split(":");
            byte[] address = ((NET_DVR_NETCFG_V30) config).struEtherNet[0].byMACAddr;
            for (int i = 0; i < address.length && i < mac.length && !mac[i].isEmpty(); i++) {
                address[i] = (byte) Integer.parseInt(mac[i], 16);
            }
        } else if (config instanceof NET_DVR_PICCFG_V30) {
            text(answer.getProperty("name", ""), ((NET_DVR_PICCFG_V30) config).sChanName);
        } else if (config instanceof NET_DVR_IPPARACFG_V31) {
            NET_DVR_IPCHANINFO[] slots = ((NET_DVR_IPPARACFG_V31) config).struIPChanInfo;
            String[] enabled = answer.getProperty("enabled", "").split(",");
            for (int i = 0; i < slots.length; i++) {
                slots[i].byEnable = (byte) (i < enabled.length && "1".equals(enabled[i]) ? 1 : 0);
            }
        } else if (config instanceof NET_DVR_DEVICECFG_V40) {
            NET_DVR_DEVICECFG_V40 device = (NET_DVR_DEVICECFG_V40) config;
            text(answer.getProperty("name", ""), device.sDVRName);
            device.dwSoftwareVersion = (int) Long.parseLong(answer.getProperty("version", "0"));
            device.dwSoftwareBuildDate = Integer.parseInt(answer.getProperty("build", "0"));
        } else {
            ((NET_DVR_ZEROCHANCFG) config).byEnable = number(answer, "zero");
        }
        return ok();
    }

    /** Stream type 0 is the main stream, 1 the sub stream. */
    public int NET_DVR_RealPlay_V40(int userId, NET_DVR_PREVIEWINFO previewInfo, RealPlayCallBack callBack) {
        if (previewInfo == null) {
            return failed(PARAMETER_ERROR);
        }
        return startLive(userId, previewInfo.lChannel, previewInfo.dwStreamType == 0 ? 0 : 1, false, callBack);
    }

    /** The zero channel (the device's mosaic of all channels); the high bit of lLinkMode asks for the sub
     *  stream. */
    public int NET_DVR_ZeroStartPlay(int userId, NET_DVR_CLIENTINFO clientInfo, RealPlayCallBack callBack,
                                     boolean blocked) {
        if (clientInfo == null) {
            return failed(PARAMETER_ERROR);
        }
        return startLive(userId, clientInfo.lChannel, clientInfo.lLinkMode < 0 ? 1 : 0, true, callBack);
    }

    private int startLive(int userId, int channel, int streamType, boolean zero, RealPlayCallBack callBack) {
        Session session = session(userId);
        if (session == null) {
            return -1;
        }
        Properties answer = call(session, "live/start", "channel", String.valueOf(channel),
                "stream", String.valueOf(streamType), "zero", zero ? "1" : "0");
        if (answer == null) {
            return -1;
        }
        Stream stream = new Stream(nextHandle.getAndIncrement(), userId, false, answer);
        stream.live = callBack;
        streams.put(stream.handle, stream);
        stream.start();
        ok();
        return stream.handle;
    }

    public boolean NET_DVR_StopRealPlay(int handle) {
        return stop(handle, false);
    }

    public boolean NET_DVR_ZeroStopPlay(int handle) {
        return stop(handle, false);
    }

    public int NET_DVR_PlayBackByTime(int userId, int channel, NET_DVR_TIME start, NET_DVR_TIME end) {
        Session session = session(userId);
        if (session == null) {
            return -1;
        }
        if (start == null || end == null) {
            return failed(PARAMETER_ERROR);
        }
        Properties answer = call(session, "playback/start", "channel", String.valueOf(channel),
                "start", time(start), "end", time(end));
        if (answer == null) {
            return -1;
        }
        Stream stream = new Stream(nextHandle.getAndIncrement(), userId, true, answer);
        streams.put(stream.handle, stream);
        ok();
        return stream.handle;
    }

    public boolean NET_DVR_SetPlayDataCallBack(int handle, PlaybackCallBack callBack) {
        Stream stream = streams.get(handle);
        if (stream == null || !stream.playback) {
            return fail(PARAMETER_ERROR);
        }
        stream.replay = callBack;
        return ok();
    }

    /** Control 1 starts the playback's data; the stand-in knows no other control. */
    public boolean NET_DVR_PlayBackControl_V40(int handle, int control, byte[] inBuffer, int inLength,
                                               byte[] outBuffer) {
        Stream stream = streams.get(handle);
        if (stream == null || !stream.playback || control != PLAYSTART) {
            return fail(PARAMETER_ERROR);
        }
        if (!stream.running) {
            stream.start();
        }
        return ok();
    }

    public boolean NET_DVR_StopPlayBack(int handle) {
        return stop(handle, true);
    }

    private boolean stop(int handle, boolean playback) {
        Stream stream = streams.get(handle);
        if (stream == null || stream.playback != playback) {
            return fail(PARAMETER_ERROR);
        }
        stream.running = false;
        streams.remove(handle);
        Session session = sessions.get(stream.userId);
        if (session != null) {
            call(session, "stream/stop", "stream", stream.id);
        }
        return ok();
    }

    /** Moves the camera (command: the direction code, stop 0 = start moving, 1 = stop; speed 1-7). */
    public boolean NET_DVR_PTZControlWithSpeed_Other(int userId, int channel, int command, int stop, int speed) {
        return command(userId, "ptz", "channel", String.valueOf(channel), "command", String.valueOf(command),
                "stop", String.valueOf(stop), "speed", String.valueOf(speed));
    }

    /** Preset command 8 sets the preset, 9 clears it, 39 goes to it. */
    public boolean NET_DVR_PTZPreset_Other(int userId, int channel, int command, int preset) {
        return command(userId, "preset", "channel", String.valueOf(channel), "command", String.valueOf(command),
                "preset", String.valueOf(preset));
    }

    public boolean NET_DVR_GetAlarmOut_V30(int userId, NET_DVR_ALARMOUTSTATUS_V30 status) {
        Session session = session(userId);
        if (session == null) {
            return false;
        }
        if (status == null) {
            return fail(PARAMETER_ERROR);
        }
        Properties answer = call(session, "alarmout");
        if (answer == null) {
            return false;
        }
        Arrays.fill(status.Output, (byte) 0);
        String[] outputs = answer.getProperty("output", "").split(",");
        for (int i = 0; i < outputs.length && i < status.Output.length; i++) {
            status.Output[i] = (byte) ("1".equals(outputs[i]) ? 1 : 0);
        }
        return ok();
    }

    /** Output ports count from 0; value 1 turns the output on, 0 off. */
    public boolean NET_DVR_SetAlarmOut(int userId, int port, int value) {
        return command(userId, "alarmout/set", "port", String.valueOf(port), "value", String.valueOf(value));
    }

    public int NET_DVR_StartVoiceCom_MR_V30(int userId, int channel, VoiceDataCallBack callBack) {
        Session session = session(userId);
        if (session == null) {
            return -1;
        }
        Properties answer = call(session, "talk/start", "channel", String.valueOf(channel));
        if (answer == null) {
            return -1;
        }
        int handle = nextHandle.getAndIncrement();
        // The VoiceDataCallBack is stored in the Talk but never called, so no audio from the
        // device reaches the app; the Hikvision SDK hands the device's voice data to this
        // callback.
        talks.put(handle, new Talk(userId, answer.getProperty("talk"), callBack));
        ok();
        return handle;
    }

    public boolean NET_DVR_VoiceComSendData(int handle, byte[] data, int size) {
        Talk talk = talks.get(handle);
        if (talk == null || data == null || size < 0 || size > data.length) {
            return fail(PARAMETER_ERROR);
        }
        synchronized (talk) {
            talk.pending.write(data, 0, size);
            return talk.pending.size() < TALK_BLOCK || flush(talk);
        }
    }

    public boolean NET_DVR_StopVoiceCom(int handle) {
        Talk talk = talks.remove(handle);
        if (talk == null) {
            return fail(PARAMETER_ERROR);
        }
        synchronized (talk) {
            flush(talk);
        }
        Session session = sessions.get(talk.userId);
        if (session != null) {
            call(session, "talk/stop", "talk", talk.id);
        }
        return ok();
    }

    private boolean flush(Talk talk) {
        Session session = sessions.get(talk.userId);
        if (session == null) {
            return fail(USERNOTEXIST);
        }
        if (talk.pending.size() == 0) {
            return ok();
        }
        try {
            byte[] block = talk.pending.toByteArray();
            talk.pending.reset();
            Properties answer = parse(exchange(session, "talk/data", block, "talk", talk.id));
            return answer.containsKey("error") ? fail(Integer.parseInt(answer.getProperty("error"))) : ok();
        } catch (IOException e) {
            return fail(NETWORK_FAIL_CONNECT);
        }
    }

    /** Asks the device for the records of a channel over a time range (file type 0xFF: any). */
    public int NET_DVR_FindFile_V30(int userId, NET_DVR_FILECOND condition) {
        Session session = session(userId);
        if (session == null) {
            return -1;
        }
        if (condition == null || condition.struStartTime == null || condition.struStopTime == null) {
            return failed(PARAMETER_ERROR);
        }
        Properties answer = call(session, "records", "channel", String.valueOf(condition.lChannel),
                "start", time(condition.struStartTime), "end", time(condition.struStopTime),
                "type", String.valueOf(condition.dwFileType));
        if (answer == null) {
            return -1;
        }
        Search search = new Search();
        int count = Integer.parseInt(answer.getProperty("count", "0"));
        for (int i = 0; i < count; i++) {
            search.records.add(answer.getProperty("record." + i));
        }
        int handle = nextHandle.getAndIncrement();
        searches.put(handle, search);
        ok();
        return handle;
    }

    /** 1000: a record was put in data; 1001: the search found none; 1003: no more records. */
    public int NET_DVR_FindNextFile_V30(int findHandle, NET_DVR_FINDDATA_V30 data) {
        Search search = searches.get(findHandle);
        if (search == null || data == null) {
            return failed(PARAMETER_ERROR);
        }
        String record = search.records.poll();
        // Here the search is dropped as soon as the queue is empty, and the caller gets 1001 or
        // 1003 at once; the Hikvision SDK may first answer 1002 while it is still searching, and
        // it leaves ending the search to NET_DVR_FindClose_V30.
        if (record == null) {
            searches.remove(findHandle);
            ok();
            return search.foundAny ? NOMOREFILE : FILE_NOFIND;
        }
        search.foundAny = true;
        String[] fields = record.split(",");
        data.struStartTime = time(fields[0]);
        data.struStopTime = time(fields[1]);
        data.dwFileSize = Integer.parseInt(fields[2]);
        data.byFileType = Byte.parseByte(fields[3]);
        ok();
        return FILE_SUCCESS;
    }

    public boolean NET_DVR_RebootDVR(int userId) {
        return command(userId, "reboot");
    }

    // ---- the device side, over HTTP

    private boolean command(int userId, String operation, String... parameters) {
        Session session = session(userId);
        return session != null && call(session, operation, parameters) != null && ok();
    }

    private Session session(int userId) {
        Session session = sessions.get(userId);
        if (session == null) {
            fail(USERNOTEXIST);
        }
        return session;
    }

    /** The device's answer, or null with the error code kept when it refuses or cannot be reached. */
    private Properties call(Session session, String operation, String... parameters) {
        try {
            Properties answer = parse(exchange(session, operation, null, parameters));
            if (answer.containsKey("error")) {
                fail(Integer.parseInt(answer.getProperty("error").trim()));
                return null;
            }
            return answer;
        } catch (IOException e) {
            fail(NETWORK_FAIL_CONNECT);
            return null;
        } catch (NumberFormatException e) {
            fail(NETWORK_ERRORDATA);
            return null;
        }
    }

    /** Stream data, or null once the device has ended the stream (it then answers with no data). */
    private byte[] fetch(Session session, String operation, String... parameters) throws IOException {
        byte[] data = exchange(session, operation, null, parameters);
        return data.length == 0 ? null : data;
    }

    private byte[] exchange(Session session, String operation, byte[] body, String... parameters)
            throws IOException {
        StringBuilder url = new StringBuilder(session.base).append(operation)
                .append("?session=").append(URLEncoder.encode(session.token, "UTF-8"));
        for (int i = 0; i + 1 < parameters.length; i += 2) {
            url.append('&').append(parameters[i]).append('=').append(URLEncoder.encode(parameters[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
        try {
            connection.setConnectTimeout(connectTime);
            connection.setReadTimeout(Math.max(connectTime, 5000));
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream()
                    : connection.getErrorStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream input = in) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = input.read(buffer)) > 0; ) {
                        data.write(buffer, 0, n);
                    }
                }
            }
            return data.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    private static Properties parse(byte[] data) throws IOException {
        Properties answer = new Properties();
        answer.load(new StringReader(new String(data, StandardCharsets.UTF_8)));
        return answer;
    }

    // ---- helpers

    private boolean ok() {
        lastError.set(NOERROR);
        return true;
    }

    private boolean fail(int code) {
        lastError.set(code);
        return false;
    }

    private int failed(int code) {
        lastError.set(code);
        return -1;
    }

    private static byte number(Properties answer, String key) {
        return (byte) Integer.parseInt(answer.getProperty(key, "0").trim());
    }

    private static void text(String value, byte[] field) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        Arrays.fill(field, (byte) 0);
        System.arraycopy(bytes, 0, field, 0, Math.min(bytes.length, field.length));
    }

    /** NET_DVR_TIME as yyyyMMddHHmmss, the device's form. */
    private static String time(NET_DVR_TIME t) {
        return String.format(Locale.ROOT, "%04d%02d%02d%02d%02d%02d",
                t.dwYear, t.dwMonth, t.dwDay, t.dwHour, t.dwMinute, t.dwSecond);
    }

    private static NET_DVR_TIME time(String s) {
        NET_DVR_TIME t = new NET_DVR_TIME();
        t.dwYear = Integer.parseInt(s.substring(0, 4));
        t.dwMonth = Integer.parseInt(s.substring(4, 6));
        t.dwDay = Integer.parseInt(s.substring(6, 8));
        t.dwHour = Integer.parseInt(s.substring(8, 10));
        t.dwMinute = Integer.parseInt(s.substring(10, 12));
        t.dwSecond = Integer.parseInt(s.substring(12, 14));
        return t;
    }
}
