/*
 * Connects to an ONVIF camera or recorder and plays, steers and captures its video channels.
 * doConnect runs a chain of SOAP requests on a worker thread: it reads the device clock, then
 * services, alarm outputs, device info, network protocols, profiles and stream URIs, and finally
 * builds the channel names. Channels are numbered from 1 in the iteration order of the
 * device.getProfiles() keys, and the stream URL getters and the PTZ and preset methods walk those
 * keys the same way to find a channel's profile list. Each playing channel's MediaPlayer view is
 * kept in mediaPlayers, where closeChannel, setMuted and captureSnapshot find it. device and
 * session are set by doConnect and cleared by release.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.View;

import eu.dallevo.android.myvizeo.corelibrary.util.ViewDetachedException;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Pattern;

import veg.mediaplayer.sdk.MediaPlayer;
import veg.mediaplayer.sdk.MediaPlayerConfig;

public class OnvifPlayer extends MediaSource {

    /**
     * Assigned on the connect thread and read by the PTZ, preset and URL methods. It is null
     * before a connect attempt and after release.
     */
    private OnvifDevice device;

    /**
     * Built from the login, the password and the measured clock offset. Every request after the
     * first clock read is sent with it.
     */
    private OnvifSecurityHeader session;

    /**
     * Chooses between the configured alias (true) and host (false) in getHost. Each doConnect call
     * overwrites it.
     */
    private boolean useDefaultAddress = true;

    /**
     * Maps a channel number to the player view registered for it in startPlayback. Created by
     * initChannels, which must run before any method that reads this map.
     */
    private SparseArray<MediaPlayer> mediaPlayers;
    /**
     * Cached by createView and returned through the callbacks of startLive, requestThumbnail and
     * searchRecords. It stays null until createView has run.
     */
    private String unavailableText;

    public OnvifPlayer(SiteConfig config) {
        super(config);
    }

    @Override
    public void initChannels() {
        channelNames = new SparseArray<>();
        mediaPlayers = new SparseArray<>();
    }

    @Override
    public View createView(Context appContext, boolean isLive, Object... params) {
        // Read here because later callers of unavailableText get no Context of their own to look
        // the string up.
        unavailableText = appContext.getString(R.string.non_disponible);
        return new MediaPlayer(appContext, true);
    }

    private String getHost() {
        // Both getters can return null, so null is turned into "". For example, with
        // useDefaultAddress true and no alias configured, the result is "".
        String address = useDefaultAddress ? config.getAlias() : config.getHost();
        return address != null ? address : "";
    }

    @Override
    public void doConnect(final Context appContext, boolean useDefaultAddress, final BaseCallback<Object> callback) {
        // Rejects a second connect while one is in progress, so two workers never overwrite device
        // and session at the same time.
        if (connectionState == MediaSource.ConnectionState.CONNEXION_EN_COURS) {
            if(callback != null){
                callback.onError(appContext.getString(R.string.connexion_en_cours));
            }
            return;
        }

        // Set before the worker starts, so a call that arrives during the SOAP sequence hits the
        // guard above.
        connectionState = MediaSource.ConnectionState.CONNEXION_EN_COURS;

        this.useDefaultAddress = useDefaultAddress;

        // getHost never returns null, so in practice this branch depends only on the address being
        // non-empty.
        if(getHost() != null && (!getHost().isEmpty())) {
            // Every network request runs on this new thread, so the callback is invoked from it
            // and not from the caller's thread.
            new Thread() {
                public void run() {
                    try {
                        AppUtils.logInfoTagged("ONVIF", config.getName() + ": Connexion a = " + getHost() + ":" + config.getModelCode() + "     " + config.getLogin() + ":****");

                        device = new OnvifDevice(getHost(), config.getModelCode(), config.getLogin(), config.getPassword());
                        // Sent with a null security header, because the clock offset that the
                        // header needs is not known yet.
                        final SoapEnvelope.OnvifResult getTimeResult = SoapEnvelope.Companion.sendRequest(device, device.getDeviceHelper(), null, false);
                        long decalageHeure = 0L;
                        // A failed time request leaves the offset at 0, and the connection still
                        // goes on.
                        if (!getTimeResult.getSuccess()) {
                            decalageHeure = 0L;
                        } else {
                            Calendar cal = device.getDeviceHelper().getDeviceTime();
                            TimeZone tz = TimeZone.getTimeZone("UTC");
                            Calendar gc = new GregorianCalendar(tz);
                            // getTimeInMillis is measured from the epoch whatever the zone, so the
                            // zone does not change the result. It is the local current time minus
                            // the device time: phone at 12:00:05 and device at 12:00:00 gives
                            // 5000.
                            decalageHeure = gc.getTimeInMillis() - cal.getTimeInMillis();
                        }
                        AppUtils.logInfoTagged("ONVIF", config.getName() + ": decalage = " + decalageHeure);


                        // Created only after the offset is known, so all requests from here on
                        // carry it.
                        session = new OnvifSecurityHeader(config.getLogin(), config.getPassword(), decalageHeure);

                        SoapEnvelope.OnvifResult serviceResponse;

                        boolean eventSupport = true;
                        // A failure here does not abort the connection. It only clears
                        // eventSupport, which is then passed to setSkipMedia on the imaging
                        // helper.
                        serviceResponse = SoapEnvelope.Companion.sendRequest(device, device.getEventHelper(), session, false);
                        if (!serviceResponse.getSuccess()) {
                            AppUtils.logInfoTagged("ONVIF", "get services non dispo");
                            // le NVR  ne supporte pas les requetes communes aux services
                            eventSupport = false;
                        }

                        AppUtils.logInfoTagged("ONVIF", config.getName() + ": " + device.getEventHelper().getServicePaths().size() + " Services Mis a jour ");
                        device.getImagingHelper().setSkipMedia(eventSupport);

                        // This request is required: if it fails, the worker reports failure and
                        // stops before any later request.
                        final SoapEnvelope.OnvifResult getAlarmOutputsResult = SoapEnvelope.Companion.sendRequest(device, device.getImagingHelper(), session, false);
                        if (!getAlarmOutputsResult.getSuccess()) {
                            fail(getAlarmOutputsResult.getMessage());
                            return;
                        } else {

                            AppUtils.logInfoTagged("ONVIF", config.getName() + ": nombre de sorties alarme = " + device.getImagingHelper().getRelayOutputs());
                        }

                        // The result is ignored, so a device without this information still
                        // connects.
                        SoapEnvelope.Companion.sendRequest(device, device.getDeviceInfoHelper(), session, false);

                        AppUtils.logInfoTagged("ONVIF", config.getName() + ": ModelName = " + device.getDeviceInfoHelper().getModel());

                        // Stores the firmware version in serialNumber and the model name in
                        // macAddress. setupChannels later uses macAddress as the name of a
                        // single-channel device.
                        serialNumber = device.getDeviceInfoHelper().getFirmwareVersion();
                        macAddress = device.getDeviceInfoHelper().getModel();


                        SoapEnvelope.Companion.sendRequest(device, device.getStreamingHelper(), session, false);

                        // If the protocol map has no "RTSP" entry, np is null and getPort throws.
                        // The catch below turns that into a connection failure.
                        NetworkProtocolsRequest.NetworkProtocol np = (NetworkProtocolsRequest.NetworkProtocol) device.getStreamingHelper().getProtocols().get("RTSP");
                        AppUtils.logInfoTagged("ONVIF", config.getName() + ": PORT RTSP = " + np.getPort());


                        // The profile list is required, and failing to fetch it ends the attempt.
                        final SoapEnvelope.OnvifResult getProfilesResult = SoapEnvelope.Companion.sendRequest(device, device.getProfileHelper(), session, false);
                        if (!getProfilesResult.getSuccess()) {
                            fail(getProfilesResult.getMessage());
                            return;
                        } else {
                            AppUtils.logInfoTagged("ONVIF", config.getName() + ": il y a " + device.getProfileHelper().getChannels().size() + " canaux");

                        }

                        SoapEnvelope.OnvifResult getTagsResult = SoapEnvelope.Companion.sendRequest(device, device.getProfileStore(), session, false);
                        if (!getTagsResult.getSuccess()) {
                            fail(getTagsResult.getMessage());
                            return;
                        } else {
                            AppUtils.logInfoTagged("ONVIF", config.getName() + ": j'ai trouvé  " + device.getProfileStore().getCount() + " profiles");
                        }

                        // Getting zero profiles counts as a failed connection even when the
                        // request itself succeeded.
                        if (device.getProfileStore().getCount() == 0) {
                            fail("");
                            return;
                        }
                        // Fills device.getStreamUris(), keyed by profile, which the URL getters
                        // read later. If no URI is resolved, the attempt fails.
                        device.resolveStreamUris(session);
                        if (device.getStreamUris().isEmpty()) {
                            fail("");
                            return;
                        }
                        // Channel names are built before the state becomes CONNECTE, so a caller
                        // reacting to onData sees them already filled.
                        setupChannels(appContext);


                        connectionState = MediaSource.ConnectionState.CONNECTE;
                        if (callback != null) {
                            // The value 1 only signals success. It is not a channel count.
                            callback.onData(1);
                        }
                    } catch (Exception e) {
                        // Any exception in the chain, including a null result from a helper, ends
                        // in the same generic failure report.
                        fail("");
                    }
                }

                // Marks the source DECONNECTE and reports the connexion_echoue string whatever
                // the cause; s is not passed on.
                private void fail(String s) {
                    connectionState = MediaSource.ConnectionState.DECONNECTE;
                    if (callback != null) callback.onError(appContext.getString(R.string.connexion_echoue));
                }
            }.start();

        }
        else{
            // An empty address is reported at once on the caller's thread, with no worker started.
            connectionState = MediaSource.ConnectionState.DECONNECTE;
            if (callback != null) callback.onError(appContext.getString(R.string.adresse_ip_ou_domaine) + " null");
            return;
        }

    }


    @Override
    public void startPlayback(final Context context, final int channel, final StreamTier streamType, View surface, final TypedCallback<Object> callback) {
        if (surface == null) {
            if (callback != null) {
                try {
                    callback.onError("SurfaceView null");
                } catch (ViewDetachedException ignored) {
                }
            }
            return;
        }
        final MediaPlayer player = (MediaPlayer) surface;
        // PRINCIPAL selects the channel's first profile, and any other tier selects its
        // sub-stream. Either getter returns null when device is null or the channel has no
        // profile, and that null is passed on to createConfig.
        String uri = streamType == StreamTier.PRINCIPAL ? getStreamUrl(channel) : getSubStreamUrl(channel);
        player.Open(createConfig(uri), new MediaPlayer.MediaPlayerCallback() {

            @Override
            public int OnReceiveData(ByteBuffer byteBuffer, int i, long l) {
                // Raw frame data is not used, and 0 is returned for every buffer.
                return 0;
            }

            public int Status(int status){
                MediaPlayer.PlayerNotifyCodes code=MediaPlayer.PlayerNotifyCodes.forValue(status);
                // Status codes that PlayerNotifyCodes does not know are ignored.
                if (code == null){
                    return 0;
                }
                String message = "";
                if (player != null) message = "    etat=" + player.getState();
                AppUtils.logErrorTagged("status", " status : " + code.name() +  "    code:" + code.ordinal() + message);
                switch (code){
                    // The first rendered frame is the point at which playback counts as started
                    // for the caller.
                    case VRP_FIRSTFRAME:
                        if (callback != null){
                            try {
                                callback.onFinish();
                            } catch (ViewDetachedException ignored) {
                            }
                        }
                        break;
                    case PLP_CLOSE_SUCCESSFUL:
                        // A finished close is handed to forgetClosedPlayer along with the channel
                        // and this player instance.
                        forgetClosedPlayer(mediaPlayers, channel, player);
                        break;
                    case CP_ERROR_NODATA_TIMEOUT:
                        AppUtils.logError("TIME OUT => stop()");
                        // The close and the error report are posted to handler instead of running
                        // inside this player callback. The connect-failure case below does the
                        // same.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                OnvifPlayer.this.closeChannel(context, channel);
                                AppUtils.logErrorTagged("status", "stop");
                                if (callback != null){

                                    AppUtils.logErrorTagged("status", "callback_id.onFaillure");
                                    try {
                                        callback.onError("Lecture impossible");
                                    } catch (ViewDetachedException ignored) {
                                    }

                                }
                            }
                        });
                        break;
                    case CP_CONNECT_FAILED:
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                OnvifPlayer.this.closeChannel(context, channel);
                                AppUtils.logErrorTagged("status", "stop");
                                if (callback != null){
                                    AppUtils.logErrorTagged("status", "callback_id.onFaillure");
                                    try {
                                        callback.onError("Lecture impossible");
                                    } catch (ViewDetachedException ignored) {
                                    }
                                }
                            }
                        });
                        break;
                    default:
                        break;
                }


                return 0;
            }
        });

        // Channel -1 is reported as a failure, and its player is never put into mediaPlayers.
        if (channel == -1) {
            onFailure();
            if (callback != null) {
                try {
                    callback.onError("Lecture impossible");
                } catch (ViewDetachedException ignored) {
                }
            }
            return;
        }

        // Replaces any player already stored for this channel. The earlier one is not closed here.
        mediaPlayers.put(channel, player);
        // Records the channel as unmuted through setMuted, which now finds the player just stored.
        setMuted(context, Integer.valueOf(channel), false);
        if (callback != null) {
            try {
                callback.onData(channel);
            } catch (ViewDetachedException ignored) {
            }
        }
    }

    @Override
    public boolean openChannel(final Context context, Object channelObj){
        // Channels are opened only through startPlayback, so this always reports false.
        return false;
    }

    @Override
    public boolean closeChannel(Context context, Object channelObj) {

        if (channelObj == null) {
            return true;
        }
        int channel = (int) channelObj;
        if (mediaPlayers.get(channel) == null) {
            return true;
        }

        MediaPlayer.PlayerState playerState = mediaPlayers.get(channel).getState();
        // Close is called only when the player is not already Closing or Closed. A timeout close
        // followed by a user close therefore calls Close once. The entry stays in mediaPlayers
        // here.
        if (playerState != MediaPlayer.PlayerState.Closing && playerState != MediaPlayer.PlayerState.Closed) {
            mediaPlayers.get(channel).Close();
            AppUtils.logInfoTagged("stop", channelObj + " : close  appelé");

        }
        return true;
    }

    /**
     * Empty hook called when startPlayback is given channel -1.
     */
    public void onFailure() {
    }

    @Override
    public void startLive(Context context, Event2 event, StreamTier streamType, View surface, TypedCallback<Object> callback) {
        // callback must not be null. Live playback by event is not offered, so it always reports
        // unavailableText.
        try {
            callback.onError(unavailableText);
        } catch (ViewDetachedException ignored) {
        }
    }

    @Override
    protected void setupChannels(Context context) {
        if (device == null) return;

        if(device.getProfiles().size() == 1 && macAddress != null){
            //Cas du flux unique
            channelNames.put(1, macAddress);

        } else {

            int i = 1;
            for (String sCleEnCours : device.getProfiles().keySet()) {
                channelNames.put(i, context.getString(R.string.canal) + " " + i);
                i++;
            }
        }

    }

    @Override
    public void startChannel(final Context context, final int channel, final CompassDirection direction, final boolean stop, final int speed) {
        if (device == null) return;
        //teste le support du PTZ
        if(device.getServicePaths().get(OnvifService.ptz) == null){
            return;
        }

        new Thread(){
            public void run(){
                OnvifProfile chosenProfile = null;
                try {

                    AppUtils.logInfoTagged("ONVIF", "ptz sur canal " + channel);
                    int i = 1;

                    ArrayList<OnvifProfile> profiles = null;
                    // Channel numbers count keys from 1. For example, channel 2 takes the first
                    // profile of the second key.
                    for(String sCleEnCours  : device.getProfiles().keySet()){
                        if (channel == i) {
                            profiles = device.getProfiles().get(sCleEnCours);
                            chosenProfile = profiles.get(0);
                            break;
                        }
                        i += 1;
                    }

                    // For a channel past the last key chosenProfile is null. The exception lands
                    // in the empty catch, so nothing is sent.
                    AppUtils.logInfoTagged("ONVIF", "ptz sur profile " + chosenProfile.getToken());

                    String request;
                    float PTx = 0f;
                    float PTy = 0f;
                    float Z = 0f;

                    boolean doStop = stop;
                    // Speed is capped at 10 and scaled to 0..1. Speed 15 gives 1.0 and speed 3
                    // gives 0.3. Speed 0 or below always forces a Stop.
                    int theSpeed = speed > 10 ? 10 : speed;
                    if (speed <= 0) {
                        doStop = true;
                        theSpeed = 0;
                    }
                    float fSpeed = theSpeed/10.0f;

                    switch (direction) {
                        // NO has no break. It sets x to -speed and then falls into N, which sets y
                        // to +speed, giving a diagonal like NE but with x negated.
                        case NO:
                            PTx = -fSpeed;
                        case N:
                            PTy = fSpeed;
                            break;
                        case NE:
                            PTx = fSpeed;
                            PTy = fSpeed;
                            break;
                        case E:
                            PTx = fSpeed;
                            break;
                        case SE:
                            PTx = fSpeed;
                            PTy = -fSpeed;
                            break;
                        case S:
                            PTy = -fSpeed;
                            break;
                        case SO:
                            PTx = -fSpeed;
                            PTy = -fSpeed;
                            break;
                        case O:
                            PTx = -fSpeed;
                            break;
                        case Zplus:
                            Z = fSpeed;
                            break;
                        case Zmoins:
                            Z = -fSpeed;
                            break;
                    }
                    // Stop halts both pan/tilt and zoom, whatever direction was asked for.
                    if (doStop) {
                        request = "<Stop xmlns=\""
                                + OnvifService.ptz.getNamespace()
                                + "\">"
                                + "<ProfileToken>"
                                + chosenProfile.getToken()
                                + "</ProfileToken>"
                                + "<PanTilt>true</PanTilt>"
                                + "<Zoom>true</Zoom>"
                                + "</Stop>";
                        SoapEnvelope.Companion.sendServiceRequest(device, OnvifService.ptz, "/Stop", request, session, false);
                    } else {
                        // A zero axis is written as "0" instead of "0.0". With speed 3 and
                        // direction E, x is "0.3" while y and zoom are "0".
                        String strX = PTx == 0f ? "0" : "" + PTx;
                        String strY = PTy == 0f ? "0" : "" + PTy;
                        String strZ = Z == 0f ? "0" : "" + Z;

                        request = "<ContinuousMove xmlns=\""
                                + OnvifService.ptz.getNamespace()
                                + "\">"
                                + "<ProfileToken>"
                                + chosenProfile.getToken()
                                + "</ProfileToken>"
                                + "<Velocity>"
                                + "<PanTilt x=\"" + strX + "\" y=\"" + strY + "\" xmlns=\"http://www.onvif.org/ver10/schema\"/>"
                                + "<Zoom x=\"" + strZ + "\" xmlns=\"http://www.onvif.org/ver10/schema\"/>"
                                + "</Velocity>"
                                +
                                "</ContinuousMove>";

                        // The move has no timeout element, so it lasts until a Stop request is
                        // sent.
                        SoapEnvelope.Companion.sendServiceRequest(device, OnvifService.ptz, "/ContinuousMove", request, session, false);
                    }
                } catch (Exception e) {
                }
            }
        }.start();
    }


    @Override
    public void release() {
        channelNames.clear();
        device = null;
        session = null;
        connectionState = MediaSource.ConnectionState.DECONNECTE;
        modelName = null;
        serialNumber = null;
        firmwareVersion = null;
        macAddress = null;
    }

    @Override
    public Generation getType() {
        return Generation.ONVIF;
    }

    @Override
    public void captureSnapshot(final Context context, Object channelObj, View surface, BitmapCallback<String> callback) {
        int channel = (int)channelObj;

        if (mediaPlayers.get(channel) == null) {
            return;
        }
        try {
            // Takes the frame currently shown by the player's texture view and saves it under
            // CamViewer-Captures. reportSaved builds the completion callback for the save.
            Bitmap bitmap = mediaPlayers.get(channel).getTextureView().getBitmap();
            File dir = FileUtils.getSubDir(context, FileUtils.getExternalDir(context, "CamViewer", false), "CamViewer-Captures", false);
            String filename = buildFileName("");
            FileUtils.saveBitmapAsync(context.getApplicationContext(), dir, false, bitmap, filename, reportSaved(context, callback));
        } catch (Exception e) {
            callback.onError(context.getString(R.string.erreur));
        }
    }

    @Override
    public void requestThumbnail(Context context, Object channelObj, View player, BitmapCallback<String> callback) {
        // Thumbnails are not offered: the callback always gets unavailableText.
        callback.onError(unavailableText);
    }

    @Override
    public synchronized void takeSnapshot(final Context context, Object channelObj, final int canal, View player, final BitmapCallback<String> callback) {
        final MediaPlayer mediaPlayer = (MediaPlayer)player;
        if (mediaPlayer != null) {
            try {
                int w = mediaPlayer.getVideoWidth();
                int h = mediaPlayer.getVideoHeight();

                AppUtils.logInfo("w = " + w + "   h = " + h);
                int cpt = 0;
                // attend que le lecteur connaisse la taille de la video
                while (w == 0 && h == 0 && cpt <= 4)
                {
                    AppUtils.logInfo("je recommence w = " + w + "   h = " + h);
                    Thread.sleep(2000);
                    w = mediaPlayer.getVideoWidth();
                    h = mediaPlayer.getVideoHeight();
                    cpt += 1;
                }
                // If the stream size is still unknown, the view's own size is used.
                if (w == 0 && h == 0) {
                    w = mediaPlayer.getWidth();
                    h = mediaPlayer.getHeight();
                    AppUtils.logInfo("bon ben  w = " + w + "   h = " + h);

                }
                MediaPlayer.VideoShot videoShot = mediaPlayer.getVideoShot(w, h);

                // copyPixelsFromBuffer needs at least w*h*4 bytes, so 1280×720 needs 3,686,400. A
                // shorter shot buffer throws, and the catch reports erreur.
                Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                bitmap.copyPixelsFromBuffer(videoShot.getData());
                // Named after the channel number, so each new capture replaces the channel's
                // earlier thumbnail in vignettes/<dbId>.
                String filename = "" + canal + ".jpg";
                File dirToSave = FileUtils.getSubDir(context, FileUtils.getAppFilesDir(context, false), "vignettes" + "/" + config.getDbId(), false);
                FileUtils.saveBitmapAsync(context, dirToSave, false, bitmap, filename, reportSaved(context, callback));
            } catch (Exception e) {
                AppUtils.logException("Erreur capture", e);
                callback.onError(context.getString(R.string.erreur));
            }
        }
    }

    @Override
    public void setAudio(final Context context, int channel, Object player, boolean active) {

    }

    @Override
    public long getPosition(Object channelObj) {
        // The player's position is not tracked, so 0 is always returned.
        return 0;
    }

    @Override
    public void searchRecords(Context context, int activityId, Calendar start, Calendar end, ExtendedCallback<Void> callback) {
        // Recording search is not offered, and the callback always gets unavailableText.
        callback.onError(unavailableText);
    }

    /**
     * Sends a PTZ SetPreset on a worker thread, using the resolution value as the preset token and
     * the channel's first profile. It does nothing without a device or a PTZ service path.
     */
    @Override public void setResolution(final Context context, final int channel, final int resolution) {
        if (device == null) return;
        //teste le support du PTZ
        if(device.getServicePaths().get(OnvifService.ptz) == null){
            return;
        }

        new Thread(){
            public void run(){
                OnvifProfile chosenProfile = null;
                try {

                    int i = 1;


                    ArrayList<OnvifProfile> profiles = null;
                    for(String sCleEnCours  : device.getProfiles().keySet()){
                        if (channel == i) {
                            profiles = device.getProfiles().get(sCleEnCours);
                            chosenProfile = profiles.get(0);
                            break;
                        }
                        i += 1;
                    }

                    String request;
                    SoapEnvelope.OnvifResult serviceResponse;
                    request = "<SetPreset xmlns=\""
                            + OnvifService.ptz.getNamespace()
                            + "\">"
                            + "<ProfileToken>"
                            + chosenProfile.getToken()
                            + "</ProfileToken>"
                            + "<PresetToken>"
                            + resolution
                            + "</PresetToken>"
                            + "</SetPreset>";
                    serviceResponse = SoapEnvelope.Companion.sendServiceRequest(device, OnvifService.ptz, "/SetPreset", request, session, true);
                    // certains appareils attendent un jeton de la forme "presetN"
                    if(!serviceResponse.getSuccess() && serviceResponse.getCode() == 400){
                        // Example: resolution 3 is first sent as token "3" and, after an HTTP 400
                        // answer, sent again as "preset3". The second answer is not checked.
                        request = "<SetPreset xmlns=\""
                                + OnvifService.ptz.getNamespace()
                                + "\">"
                                + "<ProfileToken>"
                                + chosenProfile.getToken()
                                + "</ProfileToken>"
                                + "<PresetToken>preset"
                                + resolution
                                + "</PresetToken>"
                                + "</SetPreset>";
                        SoapEnvelope.Companion.sendServiceRequest(device, OnvifService.ptz, "/SetPreset", request, session, true);
                    }


                } catch (Exception e) {
                }
            }

        }.start();
    }

    /**
     * Sends a PTZ GotoPreset on a worker thread, with the resolution value as the preset token. It
     * is resolved to a profile the same way as setResolution.
     */
    @Override public void setZoom(final Context context, final int channel, final int resolution) {
        if (device == null) return;
        //teste le support du PTZ
        if(device.getServicePaths().get(OnvifService.ptz) == null){
            return;
        }

        new Thread(){
            public void run(){
                OnvifProfile chosenProfile = null;
                try {

                    int i = 1;


                    ArrayList<OnvifProfile> profiles = null;
                    for(String sCleEnCours  : device.getProfiles().keySet()){
                        if (channel == i) {
                            profiles = device.getProfiles().get(sCleEnCours);
                            chosenProfile = profiles.get(0);
                            break;
                        }
                        i += 1;
                    }

                    String request;
                    SoapEnvelope.OnvifResult serviceResponse;

                    request = "<GotoPreset xmlns=\""
                            + OnvifService.ptz.getNamespace()
                            + "\">"
                            + "<ProfileToken>"
                            + chosenProfile.getToken()
                            + "</ProfileToken>"
                            + "<PresetToken>"
                            + resolution
                            + "</PresetToken>"
                            + "</GotoPreset>";

                    serviceResponse = SoapEnvelope.Companion.sendServiceRequest(device, OnvifService.ptz, "/GotoPreset", request, session, false);
                    // certains appareils attendent un jeton de la forme "presetN"
                    if(!serviceResponse.getSuccess() && serviceResponse.getCode() == 400){

                        // Retry with the "preset" prefix. Any failure, including a channel with no
                        // profile, ends silently in the empty catch.
                        request = "<GotoPreset xmlns=\""
                                + OnvifService.ptz.getNamespace()
                                + "\">"
                                + "<ProfileToken>"
                                + chosenProfile.getToken()
                                + "</ProfileToken>"
                                + "<PresetToken>preset"
                                + resolution
                                + "</PresetToken>"
                                + "</GotoPreset>";

                        SoapEnvelope.Companion.sendServiceRequest(device, OnvifService.ptz, "/GotoPreset", request, session, false);

                    }


                } catch (Exception e) {
                }
            }

        }.start();
    }


    @Override public void setMuted(Context context, Object channelObj, boolean muted) {
            // channelObj must be null or an Integer. muted is recorded only when a player exists
            // for the channel, and the player is given the inverse flag through
            // toggleMute(!muted).
            if (channelObj == null){
                return;
            }
            int channel = (int)channelObj;

            if (mediaPlayers.get(channel) != null) {
                mediaPlayers.get(channel).toggleMute(!muted);
                this.muted = muted;
            }

    }


    @Override
    public void setRecording(final Context context, final int canal, final boolean enabled) {
    }

    @Override
    public void setAudioEnabled(Context context, Object channelObj, boolean paused) {
    }

    public boolean isRecording(Context context, Object channelObj) {
        // Always false, matching the empty setRecording.
        return false;
    }


    /**
     * Returns the main-stream URI of the channel's first profile, with credentials inserted when
     * needed, or null when device is null, the channel has no profile or an exception occurs.
     */
    public String getStreamUrl(int canal) {
        String strStreamUrl = null;
        if (device == null) return strStreamUrl;
        {
            int i = 1;
            ArrayList<OnvifProfile> profiles = null;
            OnvifProfile chosenProfile = null;
            for(String sCleEnCours  : device.getProfiles().keySet()){
                if (canal == i) {
                    profiles = device.getProfiles().get(sCleEnCours);
                    break;
                }
                i += 1;
            }
            try {
                // A channel past the last key leaves profiles null. The exception is caught below
                // and null is returned.
                chosenProfile = profiles.get(0);
                strStreamUrl = device.getStreamUris().get(chosenProfile);
                AppUtils.logInfo("avant URL1 = " + strStreamUrl);

                // ajoute les identifiants dans l'URL RTSP s'ils n'y sont pas deja
                Pattern pattern = Pattern.compile("^rtsp:\\/\\/.+:.+@.+");
                if (config.getLogin() != null
                        && (!config.getLogin().isEmpty())
                        && config.getPassword() != null
                        && (!config.getPassword().isEmpty())
                        && strStreamUrl != null
                        && (!strStreamUrl.isEmpty())
                        && strStreamUrl.startsWith("rtsp://")
                        && !pattern.matcher(strStreamUrl).find())
                {
                    int pos = strStreamUrl.indexOf("://");
                    strStreamUrl = strStreamUrl.substring(0, pos + 3) + config.getLogin() + ":" + config.getPassword() +"@" + strStreamUrl.substring(pos + 3, strStreamUrl.length());
                }
                AppUtils.logInfo("URL1 = " + (strStreamUrl == null ? null : strStreamUrl.replaceFirst("//[^/@]+@", "//****@")));
            } catch (Exception e) {
                return null;
            }

        }
        return strStreamUrl;
    }

    /**
     * Same as getStreamUrl, except that it picks the channel's second profile when the list has
     * more than one, and the first profile otherwise.
     */
    public String getSubStreamUrl(int canal) {
        String strStreamUrl = null;
        if (device == null) return strStreamUrl;
        {
            int i = 1;
            ArrayList<OnvifProfile> profiles = null;
            OnvifProfile chosenProfile = null;
            for(String sCleEnCours  : device.getProfiles().keySet()){
                if (canal == i) {
                    profiles = device.getProfiles().get(sCleEnCours);
                    break;
                }
                i += 1;
            }
          try {
              // A channel with a single profile therefore returns the same URI for the sub-stream
              // as for the main stream.
              if(profiles.size()>1){
                  chosenProfile = profiles.get(1);
              } else {
                  chosenProfile = profiles.get(0);
              }
              strStreamUrl = device.getStreamUris().get(chosenProfile);
              AppUtils.logInfo("avant URL2 = " + strStreamUrl);

              // ajoute les identifiants dans l'URL RTSP s'ils n'y sont pas deja
              Pattern pattern = Pattern.compile("^rtsp:\\/\\/.+:.+@.+");
              if (config.getLogin() != null
                      && (!config.getLogin().isEmpty())
                      && config.getPassword() != null
                      && (!config.getPassword().isEmpty())
                      && strStreamUrl != null
                      && (!strStreamUrl.isEmpty())
                      && strStreamUrl.startsWith("rtsp://")
                      && !pattern.matcher(strStreamUrl).find())
              {
                  int pos = strStreamUrl.indexOf("://");
                  strStreamUrl = strStreamUrl.substring(0, pos + 3) + config.getLogin() + ":" + config.getPassword() +"@" + strStreamUrl.substring(pos + 3, strStreamUrl.length());
              }

              AppUtils.logInfo("URL2 = " + (strStreamUrl == null ? null : strStreamUrl.replaceFirst("//[^/@]+@", "//****@")));
            } catch (Exception e) {
                return null;
            }

        }
        return strStreamUrl;
    }

    /**
     * Sends SystemReboot to the device service on a worker thread. The callback gets onData(null)
     * on success and erreur otherwise, and is called from that worker thread.
     */
    @Override public void reportUnavailable(final Context context, final BaseCallback<Void> callback) {
        //teste le support du PTZ
        if(device == null || device.getServicePaths().get(OnvifService.ptz) == null){
            callback.onError(context.getString(R.string.non_disponible));
            return;
        }

        new Thread(){
            public void run(){
                String request;
                SoapEnvelope.OnvifResult serviceResponse;

                request = "<SystemReboot xmlns=\""
                    + OnvifService.ptz.getNamespace()
                        + "\"/>";


                // A thrown exception here is not caught, so the callback is not called in that
                // case.
                serviceResponse = SoapEnvelope.Companion.sendServiceRequest(device, OnvifService.device, "/SystemReboot", request, session, true);
                if (serviceResponse.getSuccess()){
                    callback.onData(null);
                    return;
                }

                callback.onError(context.getString(R.string.erreur));


            }

        }.start();
    }


    /**
     * Builds the player settings for one URI: buffering time 0, a 30000 ms data-receive timeout
     * and a 5000 ms detection time. Because isHardwareDecoding returns false, the decoding type is
     * always 0.
     */
    public static MediaPlayerConfig createConfig(String uri) {
        MediaPlayerConfig config = new MediaPlayerConfig();
        config.setConnectionUrl(uri);
        config.setConnectionNetworkProtocol(getProtocol());
        config.setConnectionDetectionTime(getDetectionTime());
        config.setConnectionBufferingTime(0);
        config.setDecodingType(isHardwareDecoding() ? 1 : 0);
        config.setRendererType(1);
        config.setSynchroEnable(1);//Active or desactive la synchronisation
        config.setSynchroNeedDropVideoFrames(0);
        config.setEnableColorVideo(1);
        config.setEnableAspectRatio(0);
        config.setDataReceiveTimeout(30000);
        config.setNumberOfCPUCores(4);
        config.setEnableAudio(1);
        config.setStartPreroll(0); //Flag indicating if start prebuffering is enabled or disabled
        config.setAspectRatioMode(0);
        config.setDecoderLatency(1);
        return config;
    }
    /**
     * Fixed at false, which makes createConfig always set decoding type 0.
     */
    public static boolean isHardwareDecoding(){
        return false;
    }
    /**
     * Fixed at -1, which is passed as the connection network protocol.
     */
    public static int getProtocol(){
        return -1;
    }
    /**
     * Fixed detection time in milliseconds, used by createConfig.
     */
    public static int getDetectionTime(){
        return 5000;
    }

    @Override
    public byte[] getImageData() {
        return null;
    }

}
