/*
 * Drives AVNetSDK end to end against a DVR that StandInDvr.start serves on a local port. A fresh
 * DVR is started before each test, with four channels, two accounts and a list of recordings, and
 * stopped after it. Each test logs in through the SDK, runs one job (live stream, record listing,
 * playback by time, PTZ, or a failing call) and checks what the SDK returns or reports through its
 * listeners, and what the device received. Work that finishes on other threads is awaited with
 * waitFor polling or a CountDownLatch. TestView and Events are minimal implementations of the
 * SDK's view and listener interfaces that the tests observe.
 */
package com.mm.android.avnetsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Login;
import com.mm.android.avnetsdk.param.AV_IN_PTZ;
import com.mm.android.avnetsdk.param.AV_IN_PlayBackByTime;
import com.mm.android.avnetsdk.param.AV_IN_QueryRecordInfo;
import com.mm.android.avnetsdk.param.AV_IN_RealPlay;
import com.mm.android.avnetsdk.param.AV_Login_ErrorCode;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.avnetsdk.param.AV_OUT_PTZ;
import com.mm.android.avnetsdk.param.AV_OUT_PlayBackByTime;
import com.mm.android.avnetsdk.param.AV_OUT_QueryRecordInfo;
import com.mm.android.avnetsdk.param.AV_OUT_RealPlay;
import com.mm.android.avnetsdk.param.AV_PlayPosInfo;
import com.mm.android.avnetsdk.param.AV_Time;
import com.mm.android.avnetsdk.param.IAV_PlayerEventListener;
import com.mm.android.avnetsdk.param.RecordFileInfo;
import com.mm.android.avnetsdk.param.RecordInfo;
import com.mm.android.avnetsdk.protocolstack.ProtocolDefine;
import com.mm.android.avplaysdk.AVPlayer;
import com.mm.android.avplaysdk.IPlayView;
import com.mm.android.avplaysdk.IViewListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.StandInDvr;

/**
 * The DVR jobs through AVNetSDK, as G2008Device calls it, against the stand-in DVR.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AVNetSDKTest {
    private StandInDvr dvr;

    @Before
    public void startDvr() throws Exception {
        // The SDK is started before each test, before any login uses it.
        AVNetSDK.AV_Startup("avnetsdk-test");
        // Port 0 lets the DVR take a free port, which login reads back through port(). Each record
        // entry is "channel,start,end", and entries are separated by ';'.
        dvr = StandInDvr.start(0, settings("02:00:5E:10:37:77",
                "1,2024-05-02 08:00:00,2024-05-02 08:30:00;1,2024-05-02 10:00:00,2024-05-02 10:00:02;"
                        + "2,2024-05-02 09:00:00,2024-05-02 09:10:00;1,2024-05-03 08:00:00,2024-05-03 09:00:00"));
    }

    @After
    public void stopDvr() {
        dvr.stop();
    }

    /**
     * Builds the device configuration. Only the MAC and the records vary between tests, so the
     * login, record and failure tests can each shape the device they need.
     */
    private static Properties settings(String mac, String records) {
        Properties p = new Properties();
        p.setProperty("dvr.users", "admin:secret,guest:guest");
        p.setProperty("dvr.channels", "4");
        p.setProperty("dvr.mac", mac);
        p.setProperty("dvr.days", "0");
        p.setProperty("dvr.records", records);
        return p;
    }

    private AV_HANDLE login(StandInDvr device, String user, String password, AV_OUT_Login out) {
        AV_IN_Login in = new AV_IN_Login();
        in.strDevIP = "127.0.0.1";
        in.nDevPort = device.port();
        in.strUsername = user;
        in.strPassword = password;
        // Returns null on refusal. The reason is left in out.emErrorCode for the caller to assert.
        return AVNetSDK.AV_Login(in, out);
    }

    private AV_HANDLE login() {
        AV_OUT_Login out = new AV_OUT_Login();
        AV_HANDLE handle = login(dvr, "admin", "secret", out);
        // The message carries the error code, so a failing setup shows why the login was refused.
        assertNotNull("login refused: " + out.emErrorCode, handle);
        return handle;
    }

    /**
     * Covers the whole of the given day of the month, from 00:00:00 to 23:59:59, on one SDK
     * channel.
     */
    private static AV_IN_QueryRecordInfo day(int channel, int day) {
        AV_IN_QueryRecordInfo in = new AV_IN_QueryRecordInfo();
        in.nChannelID = channel;
        in.stuStartTime = new AV_Time(2024, 5, day, 0, 0, 0, 0);
        in.stuEndTime = new AV_Time(2024, 5, day, 23, 59, 59, 0);
        return in;
    }

    @Test
    public void loginReadsTheDeviceAndLogoutEndsTheSession() {
        AV_OUT_Login out = new AV_OUT_Login();
        AV_HANDLE handle = login(dvr, "admin", "secret", out);

        assertNotNull(handle);
        assertEquals(AV_Login_ErrorCode.AV_Login_OK, out.emErrorCode);
        assertEquals(4, out.nChannelCount);
        assertEquals(5, out.nProtocolVersion);
        assertEquals(0, out.nVideoStandard);
        // The device counts one open session for this login.
        assertEquals(1, dvr.sessionCount());

        AVNetSDK.AV_Logout(handle);
        assertEquals(0, AVNetSDK.AV_GetLastError());
        // The device closes the session on its own thread, so the count is polled rather than
        // checked right after logout.
        waitFor(() -> dvr.sessionCount() == 0);
        // Logging out the same handle twice is not an error that throws; it is reported through
        // AV_GetLastError as AV_DEV_HAVE_LOGOUT.
        AVNetSDK.AV_Logout(handle);
        assertEquals(AVNetSDK.AV_DEV_HAVE_LOGOUT, AVNetSDK.AV_GetLastError());
    }

    @Test
    public void logoutEndsALoginThatOpenedNoSubConnections() {
        AV_IN_Login in = new AV_IN_Login();
        in.strDevIP = "127.0.0.1";
        in.nDevPort = dvr.port();
        in.strUsername = "admin";
        in.strPassword = "secret";
        // Only nSpecCap differs from the default login. The test checks that logout still ends the
        // single session opened this way.
        in.nSpecCap = 2;
        AV_HANDLE handle = AVNetSDK.AV_Login(in, new AV_OUT_Login());
        assertNotNull(handle);
        assertEquals(1, dvr.sessionCount());

        AVNetSDK.AV_Logout(handle);
        assertEquals(0, AVNetSDK.AV_GetLastError());
        waitFor(() -> dvr.sessionCount() == 0);
    }

    @Test
    public void secondsBetweenTwoTimesAcrossAMonthEnd() {
        // From 23:59:00 on the last day of one month to 00:00:00 on the first day of the next is
        // 60 seconds, so the day and month roll over correctly.
        assertEquals(60, ProtocolDefine.getDifSeconds(new AV_Time(2024, 6, 1, 0, 0, 0, 0),
                new AV_Time(2024, 5, 31, 23, 59, 0, 0)));
    }

    @Test
    public void wrongPasswordIsRefused() {
        AV_OUT_Login out = new AV_OUT_Login();
        assertNull(login(dvr, "admin", "wrong", out));
        assertEquals(AV_Login_ErrorCode.AV_Login_Error_Password, out.emErrorCode);
        // A refused login leaves no session open on the device.
        assertEquals(0, dvr.sessionCount());
    }

    @Test
    public void liveChannelStreamsItsFramesUntilStopped() throws Exception {
        AV_HANDLE handle = login();
        List<byte[]> packets = new CopyOnWriteArrayList<byte[]>();
        AV_IN_RealPlay in = new AV_IN_RealPlay();
        in.nChannelID = 2;
        in.dataListener = (play, data, type, len, info, user) -> {
            // The SDK may reuse its buffer, so only the first len bytes are copied.
            packets.add(java.util.Arrays.copyOf(data, len));
            return 0;
        };
        AV_HANDLE live = AVNetSDK.AV_RealPlay(handle, in, new AV_OUT_RealPlay());
        assertNotNull(live);
        waitFor(() -> packets.size() >= 3);
        for (byte[] p : packets) {
            assertEquals((byte) 0xBC, p[0]);
            // Byte 8 of every packet must equal 2, the channel that was asked for.
            assertEquals(2, p[8]);
        }

        assertTrue(AVNetSDK.AV_StopRealPlay(live));
        // The first pause lets packets already in flight arrive. The count must then stay the same
        // for another 400 ms to prove the stream has stopped.
        Thread.sleep(300);
        int stopped = packets.size();
        Thread.sleep(400);
        assertEquals(stopped, packets.size());
        AVNetSDK.AV_Logout(handle);
    }

    @Test
    public void liveInAViewReportsTheStreamSizeAndDrawsIt() throws Exception {
        AV_HANDLE handle = login();
        CountDownLatch resized = new CountDownLatch(1);
        int[] size = new int[2];
        AV_IN_RealPlay in = new AV_IN_RealPlay();
        in.nChannelID = 0;
        in.playView = new TestView();
        in.playerEventListener = new Events() {
            @Override
            public void onResolutionChange(AV_HANDLE h, int width, int height) {
                size[0] = width;
                size[1] = height;
                resized.countDown();
            }
        };
        AV_HANDLE live = AVNetSDK.AV_RealPlay(handle, in, new AV_OUT_RealPlay());
        assertNotNull(live);
        // The size is reported from the player's thread, so the latch is awaited for up to 30
        // seconds.
        assertTrue(resized.await(30, TimeUnit.SECONDS));
        assertEquals(704, size[0]);
        assertEquals(576, size[1]);

        TestView view = (TestView) in.playView;
        waitFor(() -> view.renders > 0);
        int[] frame = new int[3];
        // The buffer allows four bytes per pixel of a 704×576 frame. The call returns 1 for one
        // decoded frame and writes the width into frame[0].
        assertEquals(1, view.player.decodeOneVideoFrame(new byte[704 * 576 * 4], frame, true));
        assertEquals(704, frame[0]);
        assertTrue(AVNetSDK.AV_StopRealPlay(live));
        AVNetSDK.AV_Logout(handle);
    }

    @Test
    public void recordsOfADayAreListedForTheChannel() {
        AV_HANDLE handle = login();
        AV_OUT_QueryRecordInfo out = new AV_OUT_QueryRecordInfo();
        // SDK channel 0 matches record entries marked 1, so this call asks for those on day 2.
        assertTrue(AVNetSDK.AV_GetPlayBackRecordList(handle, day(0, 2), out));

        // Only the two channel-1 entries of that day come back. The channel-2 entry and the next
        // day's entry are left out.
        assertEquals(2, out.recordFileList.size());
        RecordFileInfo first = out.recordFileList.get(0);
        assertEquals("20240502080000", first.startTime.toString());
        assertEquals("20240502083000", first.endTime.toString());
        // The second record is just two seconds long and still ends where the settings put it.
        assertEquals("20240502100002", out.recordFileList.get(1).endTime.toString());
        AVNetSDK.AV_Logout(handle);
    }

    @Test
    public void recordListsLongerThanOneReplyArePaged() throws Exception {
        StringBuilder records = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            // Twenty 30-second records, one per minute from 10:00. Entry i runs from 10:i:00 to
            // 10:i:30.
            records.append(String.format("1,2024-05-04 10:%02d:00,2024-05-04 10:%02d:30;", i, i));
        }
        StandInDvr busy = StandInDvr.start(0, settings("02:00:5E:10:37:77", records.toString()));
        try {
            AV_HANDLE handle = login(busy, "admin", "secret", new AV_OUT_Login());
            AV_OUT_QueryRecordInfo out = new AV_OUT_QueryRecordInfo();
            assertTrue(AVNetSDK.AV_GetPlayBackRecordList(handle, day(0, 4), out));
            // All twenty come back in order, even across more than one device reply. The last one
            // ends at 10:19:30.
            assertEquals(20, out.recordFileList.size());
            assertEquals("20240504101930", out.recordFileList.get(19).endTime.toString());
            AVNetSDK.AV_Logout(handle);
        } finally {
            busy.stop();
        }
    }

    @Test
    public void playbackByTimePlaysTheRecordToItsEnd() throws Exception {
        AV_HANDLE handle = login();
        List<Integer> seconds = new CopyOnWriteArrayList<Integer>();
        List<RecordInfo> listed = new CopyOnWriteArrayList<RecordInfo>();
        CountDownLatch finished = new CountDownLatch(1);
        AV_IN_PlayBackByTime in = new AV_IN_PlayBackByTime();
        in.nChannelID = 0;
        in.stuStartTime = new AV_Time(2024, 5, 2, 9, 59, 0, 0);
        // The window 09:59 to 10:01 overlaps only the two-second record at 10:00:00 of channel 1.
        // The record from 08:00 to 08:30 stays outside it.
        in.stuEndTime = new AV_Time(2024, 5, 2, 10, 1, 0, 0);
        in.playView = new TestView();
        in.playerEventListener = new Events() {
            @Override
            public void onRecordInfo(Object user, AV_Time start, AV_Time end, List<RecordInfo> records) {
                listed.addAll(records);
            }

            @Override
            public int onPlayPos(AV_HANDLE h, AV_PlayPosInfo pos, Object user) {
                // The position is turned into seconds of the day, so 10:00:01 becomes 36001.
                seconds.add(pos.curTime.nHour * 3600 + pos.curTime.nMinute * 60 + pos.curTime.nSecond);
                return 0;
            }

            @Override
            public void playBackFinish(AV_HANDLE h) {
                finished.countDown();
            }
        };
        AV_HANDLE playback = AVNetSDK.AV_PlayBackByTime(handle, in, new AV_OUT_PlayBackByTime());
        assertNotNull(playback);
        // No wait comes before this check: the record list must already have been reported when
        // AV_PlayBackByTime returns.
        assertEquals(1, listed.size());
        assertEquals("20240502100000", listed.get(0).m_startTime.toString());

        assertTrue(finished.await(30, TimeUnit.SECONDS));
        // Both seconds of the record were played, 36000 and 36001, before playBackFinish fired.
        assertTrue(seconds.contains(10 * 3600));
        assertTrue(seconds.contains(10 * 3600 + 1));
        AVNetSDK.AV_StopPlayBack(playback);
        AVNetSDK.AV_Logout(handle);
    }

    @Test
    public void ptzCommandReachesTheDevice() {
        AV_HANDLE handle = login();
        AV_IN_PTZ in = new AV_IN_PTZ();
        in.nChannelID = 1;
        in.nType = (byte) 3;
        in.nParam1 = 5;
        in.nParam2 = 5;
        // AV_ControlPTZ only reports that the command was sent. The device records it on its own
        // thread, hence the waitFor below.
        assertTrue(AVNetSDK.AV_ControlPTZ(handle, in, new AV_OUT_PTZ()));

        waitFor(() -> dvr.lastPtz() != null);
        StandInDvr.PtzCommand ptz = dvr.lastPtz();
        assertEquals(1, ptz.channel);
        assertEquals(3, ptz.type);
        assertEquals(5, ptz.param1);
        assertEquals(5, ptz.param2);
        // The command reached the device as a move, not as a stop.
        assertFalse(ptz.stop);
        AVNetSDK.AV_Logout(handle);
    }

    @Test
    public void failuresAreReportedWithTheirErrorCodes() throws Exception {
        AV_OUT_Login out = new AV_OUT_Login();
        AV_IN_Login nowhere = new AV_IN_Login();
        nowhere.strDevIP = "127.0.0.1";
        // Opening and then closing a server socket on port 0 gives a local port with nothing
        // listening, so the connect must fail.
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        nowhere.nDevPort = closed.getLocalPort();
        closed.close();
        nowhere.strUsername = "admin";
        nowhere.strPassword = "secret";
        assertNull(AVNetSDK.AV_Login(nowhere, out));
        assertEquals(AV_Login_ErrorCode.AV_Login_Error_Connect, out.emErrorCode);

        AV_HANDLE handle = login();
        AV_IN_RealPlay badChannel = new AV_IN_RealPlay();
        badChannel.nChannelID = 4;
        // The device has four channels, numbered 0 to 3, so channel 4 is out of range.
        assertNull(AVNetSDK.AV_RealPlay(handle, badChannel, new AV_OUT_RealPlay()));
        assertEquals(AVNetSDK.AV_Illegal_Param, AVNetSDK.AV_GetLastError());

        // SDK channel 3 matches entries marked 4, and the settings hold none of those.
        assertFalse(AVNetSDK.AV_GetPlayBackRecordList(handle, day(3, 2), new AV_OUT_QueryRecordInfo()));
        assertEquals(AVNetSDK.AV_NO_Record, AVNetSDK.AV_GetLastError());

        AVNetSDK.AV_Logout(handle);
        // The handle is still passed after logout. The call fails with AV_DEV_DISCONNECT and does
        // not throw.
        assertFalse(AVNetSDK.AV_ControlPTZ(handle, new AV_IN_PTZ(), new AV_OUT_PTZ()));
        assertEquals(AVNetSDK.AV_DEV_DISCONNECT, AVNetSDK.AV_GetLastError());
    }

    @Test
    public void deviceWhoseAddressFailsTheCheckIsRefused() throws Exception {
        // Only the MAC differs from the normal device, and the login check refuses it with the
        // wrong-version code.
        StandInDvr multicast = StandInDvr.start(0, settings("01:00:5E:10:37:77", ""));
        try {
            AV_OUT_Login out = new AV_OUT_Login();
            assertNull(login(multicast, "admin", "secret", out));
            assertEquals(AV_Login_ErrorCode.AV_Login_Error_Wrong_Version, out.emErrorCode);
        } finally {
            multicast.stop();
        }
    }

    /**
     * Polls every 20 ms and fails with "timed out" after 5 seconds. An interrupt also fails the
     * test instead of being swallowed.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The play view a player draws in: it only counts the frames it is asked to draw. */
    static class TestView implements IPlayView {
        /**
         * Both fields are written on the player's threads and read on the test thread, hence
         * volatile.
         */
        volatile AVPlayer player;
        volatile int renders;

        @Override public boolean init(IViewListener listener) { return true; }
        @Override public void render() { renders++; }
        @Override public void setPlayer(AVPlayer player) { this.player = player; }
        @Override public boolean stop() { return true; }
        @Override public boolean snapPicture(String fileName, int type) { return false; }
        @Override public void enableRender(boolean enable) { }
        @Override public boolean start() { return true; }
        @Override public void uninit() { }
    }

    /**
     * Every callback does nothing, so each test overrides only the events it checks.
     */
    static class Events implements IAV_PlayerEventListener {
        @Override public void onRecordInfo(Object u, AV_Time s, AV_Time e, List<RecordInfo> r) { }
        @Override public int onPlayPos(AV_HANDLE h, AV_PlayPosInfo p, Object u) { return 0; }
        @Override public void onNotSupportedEncode(AV_HANDLE h) { }
        @Override public void onFrameRateChange(AV_HANDLE h, int rate) { }
        @Override public void onFrameLost(AV_HANDLE h) { }
        @Override public void playBackFinish(AV_HANDLE h) { }
        @Override public void onResolutionChange(AV_HANDLE h, int width, int height) { }
    }
}
