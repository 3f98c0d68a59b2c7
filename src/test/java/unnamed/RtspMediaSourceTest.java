/*
 * Exercises RtspMediaSource through connect, play, snapshot, channel close and release. It also
 * checks how the source turns the site's two URL lists into the primary and secondary URL of each
 * channel. Every URL points at a ServerSocket on a free local port, and closing that socket first
 * makes a camera that does not answer. connect reads its callback's result as soon as doConnect
 * returns, while play and snapshot results come from other threads and are polled with
 * TestSupport.waitFor.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.TestSupport.waitFor;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import veg.mediaplayer.sdk.MediaPlayer;

/**
 * RtspMediaSource, made as PeripheralFactory makes it for a generic RTSP/HLS site, playing through the
 * VXG player stand-in; a plain TCP server stands in for the camera.
 */
@RunWith(RobolectricTestRunner.class)
public class RtspMediaSourceTest {
    /**
     * Takes TCP connections into its backlog on a free port. Nothing in these tests calls accept
     * on it.
     */
    private ServerSocket camera;
    private String address;
    private Context context;

    @Before
    public void setUp() throws Exception {
        camera = new ServerSocket(0);
        address = "127.0.0.1:" + camera.getLocalPort();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        camera.close();
    }

    /**
     * urls1 and urls2 are the main and sub stream lists, with their entries joined by '_-_'.
     */
    private RtspMediaSource source(String login, String password, String urls1, String urls2) {
        return new RtspMediaSource(new SiteConfig(Generation.GENERIQUE, DeviceType2.IP_CAMERA, "Parking", null, null,
                554, login, password, urls1, urls2, null));
    }

    private static String connect(MediaSource source, Context context) {
        // A one-slot array the callback writes into. The method returns whatever it holds when
        // doConnect returns, or null.
        String[] result = new String[1];
        source.doConnect(context, true, new BaseCallback<Object>() {
            @Override
            public void onData(Object data) {
                result[0] = "data " + data;
            }

            @Override
            public void onError(String error) {
                result[0] = "error " + error;
            }
        });
        return result[0];
    }

    @Test
    public void connectsPlaysTheUrlWithTheSiteCredentialsSavesAThumbnailAndDisconnects() throws Exception {
        RtspMediaSource source = source("admin", "secret", "rtsp://" + address + "/main1_-_rtsp://" + address + "/main2",
                "rtsp://" + address + "/sub1_-_rtsp://" + address + "/sub2");
        // Two entries in each list give two channels, keyed from 1 and named Canal n. The
        // connection reports 0 as its data.
        assertEquals("data 0", connect(source, context));
        assertEquals(MediaSource.ConnectionState.CONNECTE, source.getConnectionState());
        assertEquals(2, source.getChannelNames().size());
        assertEquals("Canal 2", source.getChannelNames().get(2));

        MediaPlayer player = (MediaPlayer) source.createView(context, false);
        G2018VideoDeviceTest.Start start = new G2018VideoDeviceTest.Start();
        // Channel 2 on the SECONDAIRE tier plays the second entry of the sub list.
        source.startPlayback(context, 2, StreamTier.SECONDAIRE, player, start);
        // the player reports its first frame from its own thread, before or after startPlayback hands back the channel
        waitFor(() -> start.steps.contains("finish"));
        assertTrue(start.steps.contains("data 2"));
        assertEquals("rtsp://admin:secret@" + address + "/sub2", player.getConfig().getConnectionUrl());

        String[] saved = new String[1];
        // The snapshot of channel 2 is saved to a file named after the channel, 2.jpg, which must
        // not be empty.
        source.takeSnapshot(context, 2, 2, player, new BitmapCallback<String>() {
            @Override
            public void onBitmap(String path, Bitmap bitmap) {
                saved[0] = path;
            }

            @Override
            public void onError(String msg) {
                saved[0] = "error " + msg;
            }
        });
        waitFor(() -> saved[0] != null);
        File thumbnail = new File(saved[0]);
        assertEquals("2.jpg", thumbnail.getName());
        assertTrue(thumbnail.length() > 0);

        // Closing the channel closes its player. release then disconnects the source and empties
        // its channel names.
        assertTrue(source.closeChannel(context, 2));
        assertEquals(MediaPlayer.PlayerState.Closed, player.getState());
        source.release();
        assertEquals(MediaSource.ConnectionState.DECONNECTE, source.getConnectionState());
        assertEquals(0, source.getChannelNames().size());
    }

    @Test
    public void aCameraThatDoesNotAnswerEndsTheLiveWithAnError() throws Exception {
        // Closing the socket before connecting makes the port refuse connections, so the player
        // cannot open the stream.
        camera.close();
        RtspMediaSource source = source("admin", "secret", "rtsp://" + address + "/main1", "rtsp://" + address + "/sub1");
        connect(source, context);
        MediaPlayer player = (MediaPlayer) source.createView(context, false);
        G2018VideoDeviceTest.Start start = new G2018VideoDeviceTest.Start();
        source.startPlayback(context, 1, StreamTier.PRINCIPAL, player, start);
        // The failure comes back through the start callback as the error Lecture impossible, and
        // the player ends Closed.
        waitFor(() -> start.steps.contains("error Lecture impossible"));
        assertEquals(MediaPlayer.PlayerState.Closed, player.getState());
    }

    @Test
    public void credentialsGoOnlyIntoRtspUrlsThatHaveNone() {
        RtspMediaSource source = source("admin", "secret",
                "rtsp://" + address + "/a_-_rtsp://cam:pw@" + address + "/b_-_http://" + address + "/live.m3u8",
                "rtsp://" + address + "/a2_-__-_");
        connect(source, context);
        // Only URLs with no user part get the site credentials: channel 2 keeps cam:pw, and the
        // http URL of channel 3 is left as it is.
        assertEquals("rtsp://admin:secret@" + address + "/a", source.getPrimaryUrl(1));
        assertEquals("rtsp://cam:pw@" + address + "/b", source.getPrimaryUrl(2));
        assertEquals("http://" + address + "/live.m3u8", source.getPrimaryUrl(3));
        // The empty entries after '_-_' in the sub list give channel 3 an empty secondary URL, so
        // both lists still have three entries.
        assertEquals("", source.getSecondaryUrl(3));

        RtspMediaSource anonymous = source("", "", "rtsp://" + address + "/a", "rtsp://" + address + "/a2");
        connect(anonymous, context);
        // With an empty login and password, nothing is inserted.
        assertEquals("rtsp://" + address + "/a", anonymous.getPrimaryUrl(1));
    }

    @Test
    public void listsOfUnequalLengthGiveNoChannel() {
        RtspMediaSource source = source("admin", "secret", "rtsp://" + address + "/a_-_rtsp://" + address + "/b",
                "rtsp://" + address + "/a2");
        connect(source, context);
        // Two main URLs against one sub URL give no channel at all, so channel 1 has no name.
        assertEquals(0, source.getChannelNames().size());
        assertNull(source.getChannelNames().get(1));
    }
}
