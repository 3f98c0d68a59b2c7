package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Properties;

import standin.StandInServer;
import veg.mediaplayer.sdk.MediaPlayer;

/**
 * The ONVIF family (OnvifPlayer over SOAP through SoapEnvelope, playing through the VXG player stand-in)
 * against the ONVIF route of the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class OnvifPlayerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private StandInServer device;

    @After
    public void stopDevice() {
        if (device != null) device.stop();
    }

    /** Starts the stand-in device and returns the source made as PeripheralFactory makes it. */
    private MediaSource onvif(String password, String... settings) throws Exception {
        Properties p = new Properties();
        for (int i = 0; i + 1 < settings.length; i += 2) p.setProperty(settings[i], settings[i + 1]);
        device = StandInServer.start(0, p);
        return new OnvifPlayer(new SiteConfig(Generation.ONVIF, DeviceType2.IP_CAMERA, "Site", "127.0.0.1",
                "127.0.0.1", device.port(), "admin", password, null, null, null));
    }

    private String state(String key) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:" + device.port() + "/onvif/state").openStream()) {
            Properties state = new Properties();
            state.load(new StringReader(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            return state.getProperty(key);
        }
    }

    /** Waits until the device state has that value (PTZ and presets are sent from a thread of their own). */
    private void awaitState(String key, String expected) throws Exception {
        String value = null;
        for (int i = 0; i < 500 && !expected.equals(value); i++) {
            Thread.sleep(20);
            value = state(key);
        }
        assertEquals(key, expected, value);
    }

    private String connect(MediaSource source) throws InterruptedException {
        G2016DeviceTest.Calls calls = new G2016DeviceTest.Calls();
        source.connect(context, false, calls.connect());
        return calls.next();
    }

    @Test
    public void connectsPlaysLiveMovesAndDisconnects() throws Exception {
        MediaSource onvif = onvif("admin", "onvif.model", "DOME-3", "onvif.firmware", "5.4.1");
        assertEquals(Generation.ONVIF, onvif.getType());

        assertEquals("data:1", connect(onvif));
        assertEquals(MediaSource.ConnectionState.CONNECTE, onvif.getConnectionState());
        assertEquals("Canal 1", onvif.getChannelNames().get(1));
        assertEquals("Canal 2", onvif.getChannelNames().get(2));
        // the firmware and model, as the code files them
        assertEquals("5.4.1", onvif.getSerialNumber(context));
        assertEquals("DOME-3", onvif.getMacAddress(context));

        G2016DeviceTest.Calls calls = new G2016DeviceTest.Calls();
        View view = onvif.createView(context, false);
        onvif.startPlayback(context, 2, StreamTier.PRINCIPAL, view, calls.stream());
        calls.opened(2);
        assertEquals("rtsp://admin:admin@127.0.0.1:" + device.port() + "/onvif/Profile_2_main",
                ((MediaPlayer) view).getConfig().getConnectionUrl());

        onvif.startChannel(context, 2, CompassDirection.NO, false, 7);
        awaitState("ptz", "move Profile_2_main x -0.7 y 0.7 zoom 0");
        onvif.startChannel(context, 2, CompassDirection.NO, true, 7);
        awaitState("ptz", "stop Profile_2_main");

        onvif.closeChannel(context, 2);
        assertEquals(MediaPlayer.PlayerState.Closed, ((MediaPlayer) view).getState());
        onvif.release();
        assertEquals(MediaSource.ConnectionState.DECONNECTE, onvif.getConnectionState());
        assertEquals(0, onvif.getChannelNames().size());
    }

    @Test
    public void wrongPasswordIsAFailedConnection() throws Exception {
        MediaSource onvif = onvif("wrong");

        // the UsernameToken is refused, then the HTTP digest the code retries with
        assertEquals("error:" + context.getString(R.string.connexion_echoue), connect(onvif));
        assertEquals(MediaSource.ConnectionState.DECONNECTE, onvif.getConnectionState());
        assertEquals("4", state("refused"));
    }

    @Test
    public void theUsernameTokenFollowsTheDeviceClock() throws Exception {
        // an hour ahead, and no HTTP authentication to fall back on
        MediaSource onvif = onvif("admin", "onvif.clock_offset", "3600", "onvif.http_auth", "none");
        assertEquals("data:1", connect(onvif));
        assertEquals("0", state("refused"));
    }

    @Test
    public void withoutGetServicesTheMediaPathComesFromTheCapabilities() throws Exception {
        MediaSource onvif = onvif("admin", "onvif.services", "0", "onvif.sources", "1");
        assertEquals("data:1", connect(onvif));

        G2016DeviceTest.Calls calls = new G2016DeviceTest.Calls();
        View view = onvif.createView(context, false);
        onvif.startPlayback(context, 1, StreamTier.SECONDAIRE, view, calls.stream());
        calls.opened(1);
        assertEquals("rtsp://admin:admin@127.0.0.1:" + device.port() + "/onvif/Profile_1_sub",
                ((MediaPlayer) view).getConfig().getConnectionUrl());
        // no PTZ service was listed: PTZ commands are not sent
        onvif.startChannel(context, 1, CompassDirection.N, false, 5);
        Thread.sleep(200);
        assertNull(state("ptz"));
    }

    @Test
    public void presetsAreRetriedWithThePresetPrefix() throws Exception {
        MediaSource onvif = onvif("admin", "onvif.preset_prefix", "preset");
        assertEquals("data:1", connect(onvif));

        // setResolution saves the preset, setZoom goes to it; "4" is refused, "preset4" taken
        onvif.setResolution(context, 1, 4);
        awaitState("presets", "{Profile_1_main=[preset4]}");
        onvif.setZoom(context, 1, 4);
        awaitState("preset", "Profile_1_main preset4");
    }

    @Test
    public void rebootIsSentToTheDeviceService() throws Exception {
        MediaSource onvif = onvif("admin");
        G2016DeviceTest.Calls calls = new G2016DeviceTest.Calls();
        // not connected: nothing to reboot
        onvif.reportUnavailable(context, calls.<Void>result());
        assertEquals("error:" + context.getString(R.string.non_disponible), calls.next());

        assertEquals("data:1", connect(onvif));
        onvif.reportUnavailable(context, calls.<Void>result());
        assertEquals("data:null", calls.next());
        assertEquals("1", state("reboots"));
    }

    // Other devices word their replies and challenges differently from the stand-in.

    @Test
    public void aPrettyPrintedCapabilitiesReplyStillGivesTheMediaPath() {
        HashMap<OnvifService, String> paths = new HashMap<>();
        CapabilitiesRequest request = new CapabilitiesRequest(paths);
        request.setSkipMedia(false);
        assertTrue(request.parseResponse("<Capabilities>\n  <Media>\n    <XAddr>http://127.0.0.1/onvif/media_service</XAddr>\n"
                + "  </Media>\n</Capabilities>"));
        assertEquals("/onvif/media_service", paths.get(OnvifService.media));
    }

    @Test
    public void aDigestChallengeWithAQopListAndOpaqueIsAnsweredWithAuthAndTheOpaque() {
        String answer = new SoapEnvelope.DigestAuth("admin", "admin", "/onvif/device_service",
                "Digest realm=\"cam\", qop=\"auth, auth-int\", nonce=\"n1\", opaque=\"o1\"").toHeaderValue();
        assertTrue(answer, answer.contains("qop=\"auth\""));
        assertTrue(answer, answer.contains("opaque=\"o1\""));
    }
}
