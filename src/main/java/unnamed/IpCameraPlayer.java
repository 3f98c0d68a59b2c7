/*
 * Drives an IP camera over its HTTP CGI endpoints (param.cgi, video.cgi, ptz.cgi, record.cgi,
 * operate.cgi) and shows its video in the native MediaPlayer view. doConnect runs a chain of
 * asynchronous requests: AVStream parameters choose H264 or H265, video.cgi returns the RTSP URL,
 * deviceInfo gives channels and model, and for the FE360HD model dewarpParam sets the view names.
 * isConnected is true only while rtspUrl is set, and startLive and startPlayback check it first.
 * Each opened player is stored in the inherited mediaPlayers map under an int id, and the close,
 * mute, audio and position methods look it up by that id. PTZ, preset, reboot and record-search
 * requests get their URLs from UrlBuilder, using the legacy variants when deviceInfo had no
 * cameraNum; TimeCodec converts 14-digit timestamps in both directions.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import eu.dallevo.android.myvizeo.corelibrary.util.ViewDetachedException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import veg.mediaplayer.sdk.MediaPlayer;
import veg.mediaplayer.sdk.MediaPlayerConfig;

/**
 * Caméra IP pilotée par les CGI HTTP (param.cgi, video.cgi, ptz.cgi, record.cgi) et lue en RTSP.
 */
public class IpCameraPlayer extends G2016Device {

    /**
     * Constant names are the wire values: ptzMoveUrl sends name() as the action parameter, and
     * ptzActionUrl parses it back with valueOf and sends it unchanged in its default branch, so
     * renaming a constant changes the request the camera receives.
     */
    enum PtzAction {
        stop,
        rotateUp,
        rotateDown,
        rotateLeft,
        rotateRight,
        rotateLeftUp,
        rotateLeftDown,
        rotateRightUp,
        rotateRightDown,
        zoomIn,
        zoomOut,
        FocusFar,
        FocusNear,
        irisIncrease,
        irisDecrease
    }

    /**
     * Optional PTZID that ptzActionUrl adds to legacy stop, rotate and zoom requests when it is
     * non-null; only setPtzId sets it and release clears it.
     */
    private Integer ptzId;
    /**
     * Type de caméra
     */
    private CameraType cameraType = CameraType.Normale;
    /**
     * Mode de dewarp de la caméra
     */
    private DewarpMode dewarpMode = DewarpMode.FishEye;
    /**
     * Mode d'affichage de la caméra
     */
    private ViewMode viewMode = ViewMode.SIMPLE;
    /**
     * Vrai si le deviceInfo ne contient pas de cameraNum
     */
    private boolean legacyApi = false;
    /**
     * Main-stream RTSP URL with login and password inserted after the scheme; isConnected tests it
     * for null, so release clearing it is what marks the device disconnected.
     */
    private String rtspUrl;
    /**
     * Sub-stream URL, made from rtspUrl by replacing "/live/1/1" with "/live/1/2"; startPlayback
     * uses it for any tier other than PRINCIPAL.
     */
    private String rtspSubUrl;
    // Fichier en cours de lecture
    private Event2 currentRecording;

    /**
     * Counter that startLive resets to 0 and that getPosition raises by 1000 on each call while
     * the player is Started.
     */
    private long playbackPosition = 0;

    // Préférants externe ou local (par défaut external).
    boolean useExternalAddress = true;

    /**
     * Changes the passed SiteConfig itself by setting its technology to IP_CAMERA, so the caller's
     * config object is marked as well.
     */
    public IpCameraPlayer(SiteConfig config) {
        super(config);
        config.setTechnology(DeviceType2.IP_CAMERA);
    }

    /**
     * On success the callback gets onData("1"), and on failure onError with msg_connexion_echoue;
     * connectionState tracks progress (CONNEXION_EN_COURS, then CONNECTE or DECONNECTE), and the
     * early return stops a second, overlapping connect.
     */
    @Override
    public void doConnect(final Context context, boolean externalAddr, final BaseCallback<Object> callback) {
        // Vérification que l'utilisateur n'est pas déjà en cours de connexion
        if (connectionState == ConnectionState.CONNEXION_EN_COURS) {
            if (callback != null) {
                callback.onError(context.getString(R.string.connexion_en_cours));
            }
            return;
        }
        // Set before any request so that a concurrent call stops at the guard above; the failure
        // branches below reset it to DECONNECTE, and a branch that left it unchanged would block
        // every later doConnect.
        connectionState = ConnectionState.CONNEXION_EN_COURS;
        // Kept so that later requests (dewarp, PTZ, presets, reboot, record search, playback) go
        // to the same host this connection used.
        useExternalAddress = externalAddr;

        // One listener is shared by every request in the chain, loadDewarpConfig included, so any
        // network failure at any step ends in DECONNECTE and msg_connexion_echoue.
        final Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                //Si la méthode getMessage() n'est pas en erreur
                try {
                    // The logging sits in a try block because Volley leaves networkResponse null
                    // for errors with no HTTP reply, such as timeouts; without the catch, reading
                    // statusCode would throw before the state reset below.
                    AppUtils.logErrorTagged("Erreur", "Erreur de connexion => " + error.getMessage());
                    AppUtils.logErrorTagged("Erreur", "Code : " + error.networkResponse.statusCode);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                connectionState = ConnectionState.DECONNECTE;
                if (callback != null)
                    callback.onError(context.getString(R.string.msg_connexion_echoue));
            }
        };


        // Requête des paramètres AVStream sous forme de texte brut
        NetworkManager.getInstance(context).sendPlainTextRequest(context,
            UrlBuilder.avStreamUrl(this.config, externalAddr),
            0,
            null,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // A null or empty AVStream reply stops the chain here; the RTSP and deviceInfo
                    // requests are never sent.
                    if (response == null || response.isEmpty()) {
                        connectionState = ConnectionState.DECONNECTE;
                        if (callback != null)
                            callback.onError(context.getString(R.string.msg_connexion_echoue));
                        return;
                    }

                    // Stays H264 when videoEncoderType is missing or not numeric: parseInt(null)
                    // throws and the catch leaves the flag false. For example, videoEncoderType=7
                    // or higher selects H265, while videoEncoderType=1 selects H264.
                    boolean isH265 = false;
                    try {
                        Map<String, String> result = parseKeyValues(response);
                        Integer videoType = Integer.parseInt(result.get("videoEncoderType"));
                        isH265 = videoType >= 7;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // On recherche cette fois le chemin rstp correspondant sous forme de texte
                    NetworkManager.getInstance(context).sendPlainTextRequest(context,
                        UrlBuilder.rtspUrl(config, isH265, externalAddr),
                        0,
                        null,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // Here only null counts as failure; an empty or other non-RTSP
                                // body is rejected by the prefix test below.
                                if (response == null) {
                                    connectionState = ConnectionState.DECONNECTE;
                                    if (callback != null)
                                    {
                                        callback.onError(context.getString(R.string.msg_connexion_echoue));
                                    }
                                } else {
                                    // Attendu : un chemin RTSP
                                    if (!response.startsWith("rtsp://")) {
                                        connectionState = ConnectionState.DECONNECTE;
                                        if (callback != null)
                                            callback.onError(context.getString(R.string.msg_connexion_echoue));
                                    } else {
                                        // Ajout de l'information utilisateur à l'url rstp

                                        // En accès externe, l'adresse IP renvoyée dans l'url RTSP
                                        // est remplacée par l'adresse externe configurée.

                                        Pattern ipAddres = Pattern.compile("(?:[0-9]{1,3}\\.){3}[0-9]{1,3}");
                                        // Finds the first dotted-quad address in the returned URL;
                                        // the pattern does not check each part's range, so any
                                        // 1-to-3-digit groups match.
                                        Matcher ipMatch = ipAddres.matcher(response);

                                        // find() runs first and must succeed before group() is
                                        // called; in local mode the camera's own address is kept
                                        // as is.
                                        if (ipMatch.find() && externalAddr) {
                                            String addrIP = ipMatch.group();
                                            AppUtils.logInfo("NVR = " + addrIP);
                                            // replace changes every occurrence of the address text
                                            // in the URL, not just the host part, when it differs
                                            // from the configured alias.
                                            if (!config.getAlias().equals(addrIP)) {
                                                response = response.replace(addrIP, config.getAlias());
                                            }
                                        }

                                        rtspUrl = response.replace("rtsp://", "rtsp://" + config.getLogin() + ":" + config.getPassword() + "@");
                                        // Flux secondaire
                                        rtspSubUrl = rtspUrl.replace("/live/1/1", "/live/1/2");
                                        portNumber = 0;
                                        // Récupération du deviceinfo

                                        channelCount = 1;
                                        // Defaults that stay in force when deviceInfo is missing
                                        // or cannot be parsed: one channel, audio on, channel 0
                                        // current.
                                        audioEnabled = true;
                                        currentChannel = 0;

                                        NetworkManager.getInstance(context).sendPlainTextRequest(context,
                                            UrlBuilder.deviceInfoUrl(config, externalAddr),
                                            0,
                                            null,
                                            new Response.Listener<String>() {
                                                @Override
                                                public void onResponse(String response) {
                                                    // Sans deviceInfo : un seul canal
                                                    final String canal = context.getString(R.string.canal);
                                                    // With no deviceInfo the device is still marked
                                                    // connected, with a single channel named "<canal>
                                                    // 1".
                                                    if (response == null) {
                                                        channelNames.put(1, canal + " 1");
                                                        connectionState = ConnectionState.CONNECTE;
                                                        if (callback != null)
                                                            ((BaseCallback) callback).onData("1");
                                                        return;
                                                    }
                                                    try {
                                                        Map<String, String> result = parseKeyValues(response);
                                                        String cameraName;

                                                        // The legacy flag chooses ptzActionUrl over
                                                        // ptzMoveUrl, the Alt preset URLs, and the mirrored
                                                        // diagonal mapping in toPtzAction.
                                                        legacyApi = !result.containsKey("cameraNum");

                                                        // A non-numeric channelNum throws here and goes to
                                                        // the catch below, which still connects with one
                                                        // generic channel.
                                                        if (result.containsKey("channelNum")) {
                                                            channelCount = Integer.parseInt(result.get("channelNum"));
                                                        }
                                                        if (result.containsKey("softwareVer")) {
                                                            serialNumber = result.get("softwareVer");
                                                        }
                                                        if (result.containsKey("MACAddress")) {
                                                            firmwareVersion = result.get("MACAddress");
                                                        }
                                                        if (result.containsKey("productModel")) {
                                                            macAddress = result.get("productModel");
                                                            // Only the exact productModel value FE360HD marks
                                                            // the camera as fisheye, and that later sends
                                                            // connection through loadDewarpConfig.
                                                            if (macAddress.equals("FE360HD"))
                                                                cameraType = CameraType.FishEye;
                                                        }


                                                        // One channel takes deviceName, or else
                                                        // "manufacturerName - productModel" (just
                                                        // productModel if there is no manufacturer); if both
                                                        // deviceName and productModel are missing, channel 1
                                                        // gets no name.
                                                        if (channelCount == 1) {
                                                            if (result.get("deviceName") != null) {
                                                                channelNames.put(1, result.get("deviceName"));
                                                            } else if (result.get("productModel") != null) {
                                                                String man = result.get("manufacturerName") != null ? result.get("manufacturerName") + " - " : "";
                                                                cameraName = man + result.get("productModel");
                                                                channelNames.put(1, cameraName);
                                                            }
                                                        } else {
                                                            // With several channels, names are "<canal> 1" up to
                                                            // "<canal> N", for example three names when
                                                            // channelNum=3.
                                                            for (int i = 1; i <= channelCount; i++) {
                                                                channelNames.put(i, canal + " " + i);
                                                            }
                                                        }

                                                        // Set before the dewarp request; if that request
                                                        // then fails at network level, the shared
                                                        // errorListener sets DECONNECTE again and reports
                                                        // onError.
                                                        connectionState = ConnectionState.CONNECTE;
                                                        AppUtils.logInfo("nbr_canaux_ip : " + channelCount);

                                                        // For a fisheye camera, onData is delayed until
                                                        // loadDewarpConfig has received dewarpParam and
                                                        // renamed the views.
                                                        if (cameraType == CameraType.FishEye) {
                                                            // Récupération des canaux simulés.
                                                            loadDewarpConfig(context, callback, errorListener);
                                                        } else if (callback != null) {
                                                            ((BaseCallback) callback).onData("1");
                                                        }

                                                    } catch (Exception e) {
                                                        // A parsing failure still ends connected with
                                                        // channel 1 named generically; channelCount keeps
                                                        // any value parsed before the exception.
                                                        channelNames.put(1, canal + " 1");
                                                        connectionState = ConnectionState.CONNECTE;
                                                        if (callback != null)
                                                            ((BaseCallback) callback).onData("1");
                                                    }
                                                }
                                            },
                                            errorListener);
                                    }
                                }
                            }
                        },
                        errorListener);
                }
            },
            errorListener);
    }

    /**
     * Reads dewarpParam to set dewarpMode and viewMode and, in multiple view mode, rebuilds
     * channelNames. Once a reply arrives, onData("1") is called whether parsing succeeds or not;
     * only a network error goes to the errorListener passed in from doConnect.
     */
    private void loadDewarpConfig(Context context,
                                  final BaseCallback<Object> callback,
                                  Response.ErrorListener errorListener) {
        NetworkManager.getInstance(context).sendPlainTextRequest(context,
            UrlBuilder.dewarpParamUrl(config, useExternalAddress),
            0,
            null,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        // Extraction du dewarpParam
                        Map<String, String> result = parseKeyValues(response);

                        // Extraction de mode dewarp
                        int dewarpModeValue = Integer.parseInt(result.get("dewarpMode"));
                        // The number is used as an index into the DewarpMode declaration order: 11
                        // gives MC_FishEye_Pano_3PTZ, 12 MC_FishEye_MAINSUB_3PTZ and 13
                        // MC_FISHEYE_4PTZ. A value outside 0..13 throws, the catch keeps the
                        // previous mode, and onData is still called.
                        dewarpMode = DewarpMode.values()[dewarpModeValue];

                        // A missing videoMode throws here, after dewarpMode has already been
                        // updated; "0" means one view, and any other value means several.
                        if (result.get("videoMode").equals("0")) {
                            viewMode = ViewMode.SIMPLE;
                        } else {
                            viewMode = ViewMode.MULTIPLE;

                            // Génération des noms de canaux multiples.
                            channelNames.clear();
                            String canal = context.getString(R.string.canal);
                            String fisheye = context.getResources().getString(R.string.fisheye);
                            String panorama = context.getResources().getString(R.string.panorama);

                            for (int i = 1; i <= channelCount; i++) {
                                // Mode 11 gives fisheye, panorama, then "<canal> i"; modes 12 and
                                // 13 give fisheye, then "<canal> i". With mode 11 and channelCount
                                // 4: fisheye, panorama, "<canal> 3", "<canal> 4". Any other mode
                                // leaves channelNames empty after the clear.
                                if (dewarpModeValue == 11) {
                                    if (i == 1) {
                                        channelNames.put(i, fisheye);
                                    } else if (i == 2) {
                                        channelNames.put(i, panorama);
                                    } else {
                                        channelNames.put(i, canal + " " + i);
                                    }
                                } else if (dewarpModeValue == 12) {
                                    if (i == 1) {
                                        channelNames.put(i, fisheye);
                                    } else {
                                        channelNames.put(i, canal + " " + i);
                                    }
                                } else if (dewarpModeValue == 13) {
                                    if (i == 1) {
                                        channelNames.put(i, fisheye);
                                    } else {
                                        channelNames.put(i, canal + " " + i);
                                    }
                                }
                            }
                        }
                        ((BaseCallback) callback).onData("1");
                    } catch (Exception e) {
                        ((BaseCallback) callback).onData("1");
                        e.printStackTrace();
                    }
                }
            },
            errorListener);
    }

    /**
     * Plays a recorded event: the URL is record.cgi playBack limited to the event's start and end
     * times, and the event becomes currentRecording. The player is stored under the event number,
     * and onData reports that number as the handle for closeChannel, setMuted and getPosition.
     */
    @Override
    public void startLive(final Context context, final Event2 modele_video, StreamTier streamTier,
                          View mSurfaceView, final TypedCallback<Object> callback) {

        if (!isConnected()) {
            // On n'est pas connecté
            if (callback != null) {
                try {
                    callback.onError("Non connecté");
                } catch (ViewDetachedException ignored) {}
            }
            return;
        }
        if (mSurfaceView == null) {
            if (callback != null) {
                try {
                    callback.onError("SurfaceView null");
                } catch (ViewDetachedException ignored) {}
            }
            return;
        }
        if (modele_video == null) {
            if (callback != null) {
                try {
                    callback.onError("Model video null");
                } catch (ViewDetachedException ignored) {}
            }
            return;
        }

        playbackPosition = 0;
        currentRecording = modele_video;

        // The playback URL carries login and password in its query string; hidePassword replaces
        // the password value before logging.
        final String rtspLive = UrlBuilder.playbackUrl(config, modele_video, useExternalAddress);

        AppUtils.logInfo("relecture G2016 IPC  " + hidePassword(rtspLive));

        // The event number is the key that the status callback uses to find or close this player
        // in mediaPlayers.
        final int playChannelId = modele_video.getNumber();
        // The view passed in must be the SDK's MediaPlayer; any other View type throws
        // ClassCastException here.
        final MediaPlayer ultraPlayer = (MediaPlayer) mSurfaceView;

        // Status codes from the SDK player: the first frame signals onFinish, and a timeout or
        // failed connection closes the channel and reports "Lecture impossible". That work is
        // posted to the inherited handler rather than done inside the callback.
        final MediaPlayer.MediaPlayerCallback ultraCallback = new MediaPlayer.MediaPlayerCallback() {
            @Override
            public int Status(int status) {
                MediaPlayer.PlayerNotifyCodes statusCode = MediaPlayer.PlayerNotifyCodes.forValue(status);
                // Codes the SDK cannot map return early instead of reaching the switch below.
                if (statusCode == null) {
                    return 0;
                }
                Log.e("SIDBB", "Form Native Player status: " + status + " = " + statusCode);
                switch (MediaPlayer.PlayerNotifyCodes.forValue(status)) {
                    // The first decoded frame is the success signal; callers learn that video is
                    // visible through onFinish, not through onData.
                    case VRP_FIRSTFRAME:
                        if (mSurfaceView != null && callback != null) {
                            try {
                                callback.onFinish();
                            } catch (ViewDetachedException ignored) {
                            }
                        }
                        break;
                    case PLP_CLOSE_SUCCESSFUL: {
                        // The inherited helper gets the map, the id and this exact player, so the
                        // entry can be matched against the player that closed.
                        forgetClosedPlayer(mediaPlayers, playChannelId, ultraPlayer);
                        Log.i("Decode delete", "Hardware -" + playChannelId);
                        break;
                    }
                    case CP_ERROR_NODATA_TIMEOUT:
                        AppUtils.logError("TIME OUT => stop()");
                        // Acts only while a player is still registered under the id, so a channel
                        // that is already gone is not closed a second time.
                        if (mediaPlayers.get(playChannelId) != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    closeChannel(context, playChannelId);
                                    AppUtils.logErrorTagged("status", "stop");
                                    if (callback != null) {
                                        AppUtils.logErrorTagged("status", "callback_id.onFaillure");
                                        try {
                                            callback.onError("Lecture impossible");
                                        } catch (ViewDetachedException ignored) {}
                                    }
                                }
                            });
                        }
                        break;
                    case CP_CONNECT_FAILED:
                        if (mediaPlayers.get(playChannelId) != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    closeChannel(context, playChannelId);
                                    AppUtils.logErrorTagged("status", "stop");
                                    if (callback != null) {
                                        AppUtils.logErrorTagged("status", "callback_id.onFaillure");
                                        try {
                                            callback.onError("Lecture impossible");
                                        } catch (ViewDetachedException ignored) {}
                                    }
                                }
                            });
                        }
                        break;
                    default:
                        break;
                }
                return 0;
            }

            @Override
            public int OnReceiveData(java.nio.ByteBuffer buf, int type, long timestamp) {
                return 0;
            }
        };

        // Open starts the connection; the SDK's status callbacks arrive after this, so the
        // registration below normally happens before them.
        final MediaPlayerConfig ultraConfiguration = createPlayerConfig(rtspLive, modele_video.getNumber());
        ultraPlayer.Open(ultraConfiguration, ultraCallback);

        int identifiant_lecture = modele_video.getNumber();

        // An event number of -1 resets the device and reports an error instead of registering the
        // player.
        if (identifiant_lecture == -1) {
            reset();
            if (callback != null) {
                try {
                    callback.onError("Lecture impossible");
                } catch (ViewDetachedException ignored) {}
            }
        } else {

            // Registration makes the player reachable by closeChannel, setMuted, setAudio and
            // getPosition under the same id.
            mediaPlayers.put(identifiant_lecture, ultraPlayer);

            if (callback != null) {
                try {
                    callback.onData(identifiant_lecture);
                } catch (ViewDetachedException ignored) {}
            }
        }
    }

    /**
     * Plays the live RTSP stream of one channel; the channel id is put into the URL path and used
     * as the mediaPlayers key. Unlike startLive, it unmutes the player once it is registered.
     */
    @Override
    public void startPlayback(final Context context, final int identifiant_lecture,
                              StreamTier streamTier, View mSurfaceView,
                              final TypedCallback<Object> callback) {
        if (!isConnected()) {
            // On n'est pas connecté
            if (callback != null) {
                try {
                    callback.onError("Non connecté");
                } catch (ViewDetachedException ignored) {}
            }
            return;
        }
        if (mSurfaceView == null) {
            if (callback != null) {
                try {
                    callback.onError("SurfaceView null");
                } catch (ViewDetachedException ignored) {}
            }
            return;
        }

        final int playChannelId = identifiant_lecture;
        final MediaPlayer ultraPlayer = (MediaPlayer) mSurfaceView;

        // Fisheye en vues multiples : flux principal, sauf pour la vue 1 en mode MAINSUB
        StreamTier tier = streamTier;
        // Fisheye cameras in multiple view mode always use the main stream, except view 1 in
        // MC_FishEye_MAINSUB_3PTZ mode, which keeps the requested tier. For example, view 1 in
        // that mode with the sub tier stays on the sub stream, while view 2 switches to the main
        // one.
        if (cameraType == CameraType.FishEye
                && (dewarpMode != DewarpMode.MC_FishEye_MAINSUB_3PTZ || playChannelId != 1)
                && viewMode == ViewMode.MULTIPLE) {
            tier = StreamTier.PRINCIPAL;
        }

        // The "/live/1/" segment is rewritten with the id: for id 3, ".../live/1/1" becomes
        // ".../live/3/1" and the sub URL ".../live/1/2" becomes ".../live/3/2". The isConnected
        // check above ensures that rtspUrl is not null here.
        String rtspLive = tier == StreamTier.PRINCIPAL
                ? rtspUrl.replace("/live/1/", "/live/" + identifiant_lecture + "/")
                : rtspSubUrl.replace("/live/1/", "/live/" + identifiant_lecture + "/");

        AppUtils.logInfo("Lecture: " + hidePassword(rtspLive));

        // Création de la config
        final MediaPlayerConfig ultraConfiguration = createPlayerConfig(rtspLive, identifiant_lecture);

        // Callback de chrgement
        final MediaPlayer.MediaPlayerCallback ultraCallback = new MediaPlayer.MediaPlayerCallback() {
            @Override
            public int Status(int status) {
                MediaPlayer.PlayerNotifyCodes statusCode = MediaPlayer.PlayerNotifyCodes.forValue(status);
                // Unknown status codes are dropped before any logging or switch.
                if(statusCode==null)
                    return 0;
                // The state is read from the registered player when there is one, since a status
                // can arrive before registration or after removal.
                if (mediaPlayers.get(identifiant_lecture) != null) {
                    AppUtils.logErrorTagged("SIDBB", "Form Native Player status: " + status + " = " + statusCode + "    etat=" + mediaPlayers.get(identifiant_lecture).getState());
                }
                else {
                    AppUtils.logErrorTagged("SIDBB", "Form Native Player status: " + status + " = " + statusCode);
                }
                AppUtils.logInfo("Lecture: " + identifiant_lecture + "    status " + statusCode);
                switch (statusCode) {
                    case VRP_FIRSTFRAME:
                        if (mSurfaceView != null && callback != null) {
                            try{
                                callback.onFinish();
                            }
                            catch (ViewDetachedException e){

                            }
                        }
                        break;
                    case PLP_CLOSE_SUCCESSFUL: {
                        forgetClosedPlayer(mediaPlayers, identifiant_lecture, ultraPlayer);
                        Log.i("Decode delete", "Hardware -" + identifiant_lecture);
                        break;
                    }
                    // A timeout posts a close of this channel and an error to the caller; nothing
                    // happens if the id is no longer registered.
                    case CP_ERROR_NODATA_TIMEOUT:
                        AppUtils.logError("TIME OUT => stop()");
                        if (mediaPlayers.get(identifiant_lecture) != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    closeChannel(context, identifiant_lecture);
                                    AppUtils.logErrorTagged("status", "stop");
                                    if (callback != null) {
                                        AppUtils.logErrorTagged("status", "callback_id.onFaillure");
                                        try {
                                            callback.onError("Lecture impossible");
                                        } catch (ViewDetachedException ignored) {
                                        }
                                    }
                                }
                            });
                        }
                        break;
                    case CP_CONNECT_FAILED:
                        if (mediaPlayers.get(identifiant_lecture) != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    closeChannel(context, identifiant_lecture);
                                    AppUtils.logErrorTagged("status", "stop");
                                    if (callback != null) {
                                        AppUtils.logErrorTagged("status", "callback_id.onFaillure");
                                        try {
                                            callback.onError("Lecture impossible");
                                        } catch (ViewDetachedException ignored) {
                                        }
                                    }
                                }
                            });
                        }
                        break;
                    default:
                        break;
                }
                return 0;
            }

            @Override
            public int OnReceiveData(java.nio.ByteBuffer buf, int type, long timestamp) {
                return 0;
            }
        };

        // Chargement de la lecture
        ultraPlayer.Open(ultraConfiguration, ultraCallback);
        AppUtils.logInfo("Lecture: " + identifiant_lecture + "    01");
        // Checked only after Open, so for id -1 a player is opened but never registered, and
        // reset() runs instead.
        if (identifiant_lecture == -1) {
            AppUtils.logInfo("Lecture: " + identifiant_lecture + "    00");
            reset();
            if (callback != null) {
                AppUtils.logInfo("Lecture: " + identifiant_lecture + "    000");
                try {
                    callback.onError("Lecture impossible");
                } catch (ViewDetachedException ignored) {}
            }
        } else {
            AppUtils.logInfo("Lecture: " + identifiant_lecture + "    02");
            mediaPlayers.put(identifiant_lecture, ultraPlayer);
            // Must come after the put above, because setMuted finds the player through
            // mediaPlayers and does nothing when the id is missing.
            setMuted(context, identifiant_lecture, false);

            if (callback != null) {
                AppUtils.logInfo("Lecture: " + identifiant_lecture + "    03");
                try {
                    callback.onData(identifiant_lecture);
                } catch (ViewDetachedException ignored) {}
            }
        }
    }

    /**
     * The id must be an Integer, since the cast throws on other types and on null. It returns
     * false when no player is registered; otherwise it calls Close only if the player is not
     * already Closing or Closed. The map entry is left in place for the PLP_CLOSE_SUCCESSFUL
     * handling to remove.
     */
    @Override
    public boolean closeChannel(final Context context, Object identifiant_lecture) {
        AppUtils.logInfo("G2016 camera_ip stop()");
        MediaPlayer mediaPlayer = mediaPlayers.get((int) identifiant_lecture);
        if (mediaPlayer == null) {
            AppUtils.logError("G2016 camera_ip  mapPlayer ne contien pas identifiant_lecture");
            return false;
        } else {
            AppUtils.logInfo("G2016 camera_ip stop() 0");
        }
        final MediaPlayer.PlayerState etat = mediaPlayer.getState();
        AppUtils.logInfo("G2016 state=" + etat);
        if (etat != MediaPlayer.PlayerState.Closing && etat != MediaPlayer.PlayerState.Closed) {
            AppUtils.logInfo("G2016 camera_ip stop() 1");
            mediaPlayer.Close();
            AppUtils.logInfo("G2016 camera_ip   " + identifiant_lecture + " : close appelé");
        }

        return true;
    }

    /**
     * Sends the camera's restart command through operate.cgi, and does nothing unless
     * connectionState is CONNECTE. release() runs right after the request is queued, so the device
     * is already disconnected before the reply comes back.
     */
    @Override
    public void reportUnavailable(Context context, final BaseCallback<Void> callback) {
        if (connectionState != ConnectionState.CONNECTE)
            return;

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any request error is reported with the generic erreur string; release has
                // already run by then.
                callback.onError(context.getString(R.string.erreur));
            }
        };

        NetworkManager.sendPlainTextRequest(context,
            IpCameraPlayer.UrlBuilder.rebootUrl(config, useExternalAddress),
            1,
            null,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // The reboot reply body is ignored; success is reported with onData(null).
                    callback.onData(null);
                }
            },
            errorListener);

        release();
    }

    /**
     * Does not open anything itself: it closes and forgets any player already under the id,
     * together with its sessionKeys entry "<dbId>_<id>", so a new player can take its place. It
     * always returns true.
     */
    @Override
    public boolean openChannel(final Context context, Object identifiant_lecture) {
        if (mediaPlayers.get((int) identifiant_lecture) != null) {
            MediaPlayer ultraPlayer = mediaPlayers.get((int) identifiant_lecture);
            // Fermeture du channel précédentent
            ultraPlayer.Close();
            mediaPlayers.remove((int) identifiant_lecture);
            sessionKeys.remove(config.getDbId() + "_" + identifiant_lecture);
        }

        return true;
    }

    /**
     * Sends one PTZ command. The speed is clamped to 0..10, and a speed of 0 or less becomes a
     * stop. For example, vitesse 15 is sent as 10, and vitesse -3 becomes 0 with isStop forced to
     * true.
     */
    @Override
    public void startChannel(final Context context, int identifiant_lecture, CompassDirection ptz_Direction,
                             boolean isStop, int vitesse) {
        if (vitesse > 10)
            vitesse = 10;
        else if (vitesse <= 0) {
            vitesse = 0;
            isStop = true;
        }

        PtzAction ptz_control = toPtzAction(ptz_Direction, isStop);
        AppUtils.logInfo("vitesse = " + vitesse + "   isStop = " + isStop + "   ptz_Direction=" + ptz_Direction + "  ptz_control=" + ptz_control);

        String url;
        // Legacy cameras get signed pan/tilt values with an optional PTZID through ptzActionUrl;
        // others get the action name with pan and tilt speeds through ptzMoveUrl.
        if (legacyApi) {
            url = UrlBuilder.ptzActionUrl(config, ptz_control.name(), vitesse, useExternalAddress, ptzId);
            AppUtils.logInfo("url = " + hidePassword(url));
        } else {
            url = UrlBuilder.ptzMoveUrl(config, ptz_control.name(), vitesse, useExternalAddress);
        }

        NetworkManager.getInstance(context).sendPlainTextRequest(
            context,
            url,
            0,
            null,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    AppUtils.logInfo("response : " + response);
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    AppUtils.logError("onFaillure raison : " + error);
                }
            });
    }

    /**
     * direction must not be null unless isStop is true, because the switch on a null enum throws.
     * In legacy mode the diagonals are mirrored, because ptzActionUrl gives rotateLeftUp a
     * positive pan. For example, NE in legacy mode becomes rotateLeftUp, which is sent as pan=+64,
     * tilt=+64 at speed 10.
     */
    private PtzAction toPtzAction(CompassDirection direction, boolean isStop) {
        if (isStop)
            return PtzAction.stop;

        switch (direction) {
            case N:
                return PtzAction.rotateUp;
            case NE:
                return legacyApi ? PtzAction.rotateLeftUp : PtzAction.rotateRightUp;
            case E:
                return PtzAction.rotateRight;
            case SE:
                return legacyApi ? PtzAction.rotateLeftDown : PtzAction.rotateRightDown;
            case S:
                return PtzAction.rotateDown;
            case SO:
                return legacyApi ? PtzAction.rotateRightDown : PtzAction.rotateLeftDown;
            case O:
                return PtzAction.rotateLeft;
            case NO:
                return legacyApi ? PtzAction.rotateRightUp : PtzAction.rotateLeftUp;
            case Zplus:
                return PtzAction.zoomIn;
            case Zmoins:
                return PtzAction.zoomOut;
            // FOCUSmoins maps to FocusFar and FOCUSplus to FocusNear; ptzActionUrl turns these
            // into focusFar and focusNear.
            case FOCUSmoins:
                return PtzAction.FocusFar;
            case FOCUSplus:
                return PtzAction.FocusNear;
            case IRISmoins:
                return PtzAction.irisDecrease;
            case IRISplus:
                return PtzAction.irisIncrease;
            default:
                return PtzAction.stop;
        }
    }

    @Override
    public void release() {
        rtspUrl = null;
        connectionState = ConnectionState.DECONNECTE;
        channelNames.clear();
        ptzId = null;
        modelName = null;
        serialNumber = null;
        firmwareVersion = null;
        macAddress = null;
    }

    public boolean isConnected() {
        return rtspUrl != null;
    }

    /**
     * Despite the name, it saves the current PTZ position as a preset whose number is the
     * resolution value, named "Preset_<n>", using the Alt URL for legacy cameras.
     */
    @Override
    public void setResolution(final Context context, int identifiant_lecture, int resolution) {
        String url = legacyApi
                ? UrlBuilder.presetAddUrlAlt(config, resolution, useExternalAddress)
                : UrlBuilder.presetAddUrl(config, resolution, useExternalAddress);

        NetworkManager.getInstance(context).sendPlainTextRequest(
                context,
                url,
                0,
                null,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        AppUtils.logInfo("response : " + response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        AppUtils.logError("onFaillure raison : " + error);
                    }
                });
    }

    /**
     * Muting here pauses the whole player and unmuting calls Play; ids with no registered player
     * are ignored, and chanelId is not used.
     */
    @Override
    public void setAudio(Context context, int chanelId, Object identifiant_lecture, boolean isMuet) {
        if (mediaPlayers.get((int) identifiant_lecture) != null) {
            if (isMuet)
                mediaPlayers.get((int) identifiant_lecture).Pause();
            else
                mediaPlayers.get((int) identifiant_lecture).Play();
        }
    }

    @Override
    public void setAudioEnabled(Context context, Object identifiant_lecture, boolean disabled) {
        // Rien à faire
    }

    /**
     * Moves the camera to the preset numbered by variable (presetInvoke); the reply is only logged
     * and errors are only logged.
     */
    @Override
    public void setZoom(final Context context, int chanelId, int variable) {
        String url = legacyApi
                ? UrlBuilder.presetInvokeUrlAlt(config, variable, useExternalAddress)
                : UrlBuilder.presetInvokeUrl(config, variable, useExternalAddress);

        NetworkManager.getInstance(context).sendPlainTextRequest(
                context,
                url,
                0,
                null,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        AppUtils.logInfo("response : " + response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        AppUtils.logError("onFaillure raison : " + error);
                    }
                });
    }

    /**
     * A null id or an id with no player changes nothing, including the muted field, which is
     * updated only when a player was found.
     */
    @Override
    public void setMuted(Context context, Object identifiant_lecture, boolean muted) {
        if (identifiant_lecture == null) {
            return;
        }

        MediaPlayer mediaPlayer = mediaPlayers.get((int) identifiant_lecture);
        if (mediaPlayer != null) {
            mediaPlayer.toggleMute(!muted);
            this.muted = muted;
        }
    }

    @Override
    public void setRecording(final Context context, int chanelId, boolean toStart) {
        // Non géré
    }

    @Override
    protected void setupChannels(Context context) {
        // Rien à initialiser
    }

    /**
     * Queries record.cgi for recordings between from and to. The request is started from a new
     * thread, and most results are posted to the main looper. onData(null) is called once a
     * non-zero count has been read, then onDeviceInfo once for each event in ascending start
     * order, and finally onIntResult with the count.
     */
    @Override
    public void searchRecords(final Context context, final int channel, final Calendar from, final Calendar to,
                              final ExtendedCallback<Void> callback) {
        AppUtils.logInfo("url= " + hidePassword(UrlBuilder.recordSearchUrl(config, from, to, useExternalAddress)));
        // Posts to the main thread, so onIntResult and onDeviceInfo run on the UI looper whatever
        // thread delivers the Volley reply.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(){
            @Override
            public void run() {
                NetworkManager.getInstance(context).sendPlainTextRequest(context,
                        UrlBuilder.recordSearchUrl(config, from, to, useExternalAddress),
                        0,
                        null,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // An empty reply is reported as zero results, not as an error.
                                if (response == null || response.isEmpty()) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() { 
                                            callback.onIntResult(0);
                                        }
                                    });

                                    return;
                                }
        
                                // Parcours du résultat
                                BufferedReader reader = new BufferedReader(new StringReader(response));
                                try {
                                    String line = reader.readLine();
                                    // Only the first line is parsed, and it is expected to be
                                    // "resultCount=N"; without that key, parseInt(null) throws and
                                    // the catch reports erreur.
                                    String[] tokens = line.split("=");
                                    Map<String, String> result = new HashMap<String, String>();
                                    result.put(tokens[0], tokens.length > 1 ? tokens[1] : null);
        
                                    int resultCount = Integer.parseInt(result.get("resultCount"));
        
                                    if (resultCount == 0) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() { 
                                                callback.onIntResult(0);
                                            }
                                        });
                                        return;
                                    }
        
                                    // Called directly rather than through handler, as a signal
                                    // that events follow, before any event has been parsed.
                                    callback.onData(null);
        
                                    // The TreeMap keyed by start milliseconds sorts events by
                                    // start time; two records with the same start keep only the
                                    // later one.
                                    final Map<Long, Event2> events_map = new TreeMap<Long, Event2>();
        
                                    Calendar startTime = null;
                                    Calendar endTime = null;
        
                                    // Reading is line by line: startTime and endTime lines set the
                                    // current bounds, and each resultNext or resultEnd line makes
                                    // one event from the latest bounds.
                                    while (true) {
                                        line = reader.readLine();
        
                                        if (line == null)
                                            break;
        
                                        if (line.equals("resultBegin")) {
                                            // Nothing.
                                        } else if (line.startsWith("startTime")) {
                                            startTime = TimeCodec.parseTimestamp(line.replace("startTime=", ""));
                                        } else if (line.startsWith("endTime")) {
                                            endTime = TimeCodec.parseTimestamp(line.replace("endTime=", ""));
                                        } else if (line.startsWith("dataLength")) {
                                            // Nothing.
                                        } else if (line.startsWith("resultNext") || line.startsWith("resultEnd")) {
                                            // Creates a new event.
                                            long length = endTime.getTimeInMillis() - startTime.getTimeInMillis();
                                            Event2 event = new Event2(startTime, endTime, length, IpCameraPlayer.this, channel, RecordMode.NORMAL);
                                            events_map.put(event.getDateDebut().getTimeInMillis(), event);
                                        }
                                    }
        
                                    // Flush recorded video.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            for (Map.Entry<Long, Event2> entry : events_map.entrySet()) {
                                                callback.onDeviceInfo(entry.getValue());
                                            }
        
                                            final int size = events_map.size();
        
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() { 
                                                    callback.onIntResult(size);
                                                }
                                            });
                                        }
                                    });
        
                                } catch (Exception e) {
                                    // Parse failures are reported with the generic erreur string;
                                    // a network failure uses msg_erreur_recherche instead.
                                    callback.onError(context.getString(R.string.erreur));
                                } finally {
                                    try {
                                        reader.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                callback.onError(context.getString(R.string.msg_erreur_recherche));
                            }
                        });
            }
        }.start();
    }

    /**
     * The position is not read from the player: while the registered player is Started, each call
     * adds 1000 to playbackPosition, so three calls return 1000, 2000 and 3000. In any other case
     * it returns 0 and keeps the counter as it is.
     */
    @Override
    public long getPosition(Object identifiant_lecture) {
        MediaPlayer mediaPlayer = mediaPlayers.get((int) identifiant_lecture);
        if (mediaPlayer != null && mediaPlayer.getState() == MediaPlayer.PlayerState.Started) {
            AppUtils.logInfo("getPositionRelecture " + mediaPlayer + "            mediaPlayer.getState() " + mediaPlayer.getState());

            AppUtils.logInfo("livestreamPosition getCurrent : " + mediaPlayer.getLiveStreamPosition().getCurrent
                    ());
            AppUtils.logInfo("livestreamPosition getDuration : " + mediaPlayer.getLiveStreamPosition()
                    .getDuration());
            AppUtils.logInfo("livestreamPosition getStreamType : " + mediaPlayer.getLiveStreamPosition().getStreamType
                    ());

            AppUtils.logInfo("streamPosition : " + mediaPlayer.getStreamPosition());
            AppUtils.logInfo("streamDuration : " + mediaPlayer.getStreamDuration());
            AppUtils.logInfo("streamPrebufferTime : " + mediaPlayer.getStreamPrebufferTime());
            // FIXME : prendre en compte la vitesse
            playbackPosition += 1000;
            return playbackPosition;
        }

        return 0;
    }

    @Override
    public byte[] getImageData() {
        // Snapshots are not supported; callers always get null.
        return null;
    }

    @Override
    public boolean hasPlaybackControl() {
        return true;
    }

    /**
     * Every stream gets the same SDK settings, and only the URL changes; the id parameter is not
     * used.
     */
    @Override
    protected MediaPlayerConfig createPlayerConfig(String url, int id) {
        MediaPlayerConfig playerConfig = new MediaPlayerConfig();
        playerConfig.setConnectionUrl(url);
        playerConfig.setConnectionNetworkProtocol(1);
        playerConfig.setConnectionDetectionTime(100);
        playerConfig.setConnectionBufferingTime(0);
        playerConfig.setDecodingType(1);
        playerConfig.setRendererType(1);
        playerConfig.setSynchroEnable(1);
        playerConfig.setSynchroNeedDropVideoFrames(0);
        playerConfig.setEnableColorVideo(1);
        playerConfig.setEnableAspectRatio(1);
        playerConfig.setDataReceiveTimeout(10000);
        playerConfig.setNumberOfCPUCores(4);
        playerConfig.setEnableAudio(1);
        playerConfig.setStartPreroll(0);
        playerConfig.setAspectRatioMode(0);
        playerConfig.setDecoderLatency(1);
        return playerConfig;
    }

    // NIVEAU DE REQUETES

    /**
     * Analyse une clef-valeur.
     */
    private Map<String, String> parseKeyValues(String response) throws IOException {
        // Each line is split on "=": "a=b" gives a→b, "a=b=c" keeps only b, and a line with no "="
        // maps to null. A later duplicate key overwrites an earlier one, and an empty reply gives
        // an empty map.
        BufferedReader reader = new BufferedReader(new StringReader(response));
        Map<String, String> result = new HashMap();

        String line;
        while ((line = reader.readLine()) != null) {
            String[] tokens = line.split("=");
            result.put(tokens[0], tokens.length > 1 ? tokens[1] : null);
        }
        reader.close();
        return result;
    }

    /**
     * Masque le mot de passe d'une url avant de la journaliser.
     */
    private static String hidePassword(String url) {
        if (url == null) {
            return null;
        }
        return url.replaceAll("password=[^&]*", "password=***")
                .replaceAll("(rtsp://[^:/@]*):[^@]*@", "$1:***@");
    }

    public Integer getPtzId() {
        return ptzId;
    }

    /**
     * Used only by the legacy ptzActionUrl path; a null value leaves PTZID out of the request.
     */
    public void setPtzId(Integer ptzId) {
        this.ptzId = ptzId;
    }

    public CameraType getCameraType() {
        return cameraType;
    }

    public DewarpMode getDewarpMode() {
        return dewarpMode;
    }

    /**
     * Type de modèle
     *
     */
    public enum CameraType {
        Normale,
        FishEye,
        Dome
    }

    /**
     * Mode de dewarp des caméras fisheye
     *
     */
    public enum DewarpMode {
        /**
         * Declaration order is significant: loadDewarpConfig turns the camera's dewarpMode number
         * into a constant by its ordinal, so inserting or reordering constants changes which mode
         * each number selects. The constructor argument is the number of views for the mode.
         */
        FishEye(1),
        Normale(1),
        Double_Panorama(1),
        PTZ(1),
        FishEye_3PTZ(3),
        FishEye_5PTZ(5),
        FishEye_7PTZ(7),
        FishEye_8PTZ(8),
        _4PTZ(4),
        _inconnu(1),
        Simple_Panorama(1),
        MC_FishEye_Pano_3PTZ(3),
        MC_FishEye_MAINSUB_3PTZ(3),
        MC_FISHEYE_4PTZ(4);

        public int channelCount = 0;

        DewarpMode(int channelCount) {
            this.channelCount = channelCount;
        }
    }

    static class UrlBuilder {

        /**
         * Formats search bounds as 14 digits: 14:05:09 ends with "140509". It is shared static
         * state for all calls.
         */
        private static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.FRANCE);

        /**
         * A missing alias or host becomes an empty string, so the URL is still built, though with
         * no host.
         */
        private static String resolveHost(boolean useExternal, SiteConfig config) {
            String host = useExternal ? config.getAlias() : config.getHost();
            if (host == null) {
                host = "";
            }
            return host;
        }

        public static String avStreamUrl(SiteConfig config, boolean useExternal) {
            String host = resolveHost(useExternal, config);
            return "http://" + host + ":" + config.getModelCode() + "/cgi-bin/param.cgi?"
                    + "userName=" + config.getLogin()
                    + "&password=" + config.getPassword()
                    + "&action=get"
                    + "&type=AVStream"
                    + "&cameraID=1"
                    + "&streamID=1";
        }

        public static String rtspUrl(SiteConfig config, boolean isH265, boolean useExternal) {
            String host = resolveHost(useExternal, config);
            String encoder = isH265 ? "H265" : "H264";

            return "http://" + host + ":" + config.getModelCode() + "/cgi-bin/video.cgi?"
                    + "userName=" + config.getLogin()
                    + "&password=" + config.getPassword()
                    + "&type=RTSP"
                    + "&cameraID=1"
                    + "&streamID=1"
                    + "&EncoderType=" + encoder;
        }

        public static String ptzMoveUrl(SiteConfig config, String action, int speed, boolean useExternal) {
            // Compound assignment truncates back to int: speed 10 becomes 63, and 5 becomes 31
            // (31.5 truncated).
            speed *= 6.3;

            String host = resolveHost(useExternal, config);
            StringBuilder url = new StringBuilder();
            url.append("http://" + host + ":" + config.getModelCode() + "/cgi-bin/ptz.cgi");
            url.append("?userName=" + config.getLogin());
            url.append("&password=" + config.getPassword());
            url.append("&cameraID=1");
            url.append("&action=" + action);
            // Only rotate actions carry panSpeed and tiltSpeed; stop, zoom, focus and iris send
            // the action alone.
            if (action.startsWith("rotate")) {
                url.append("&panSpeed=" + speed);
                url.append("&tiltSpeed=" + speed);
            }
            return url.toString();
        }

        /**
         * Apart from the parameter name camera=1 here versus cameraID=1 in presetAddUrlAlt, the
         * two preset-add URLs are the same.
         */
        public static String presetAddUrl(SiteConfig config, int presetID, boolean useExternal) {
            String host = resolveHost(useExternal, config);
            return "http://" + host + ":" + config.getModelCode() + "/cgi-bin/ptz.cgi?"
                    + "userName=" + config.getLogin()
                    + "&password=" + config.getPassword()
                    + "&camera=1"
                    + "&action=presetAdd"
                    + "&presetID=" + presetID
                    + "&presetName=Preset_" + presetID;
        }

        public static String presetInvokeUrl(SiteConfig config, int presetID, boolean useExternal) {
            String host = resolveHost(useExternal, config);
            return "http://" + host + ":" + config.getModelCode() + "/cgi-bin/ptz.cgi?"
                    + "userName=" + config.getLogin()
                    + "&password=" + config.getPassword()
                    + "&camera=1"
                    + "&action=presetInvoke"
                    + "&presetID=" + presetID;
        }

        public static String deviceInfoUrl(SiteConfig config, boolean useExternal) {
            String host = resolveHost(useExternal, config);
            return "http://" + host + ":" + config.getModelCode() + "/cgi-bin/param.cgi?"
                    + "userName=" + config.getLogin()
                    + "&password=" + config.getPassword()
                    + "&action=get"
                    + "&type=deviceInfo";
        }

        public static String recordSearchUrl(SiteConfig config, Calendar from, Calendar to, boolean useExternal) {
            String host = resolveHost(useExternal, config);
            return "http://" + host + ":" + config.getModelCode() + "/cgi-bin/record.cgi?"
                    + "userName=" + config.getLogin()
                    + "&password=" + config.getPassword()
                    + "&action=query"
                    + "&cameraID=1"
                    + "&startTime=" + timestampFormat.format(from.getTime())
                    + "&endTime=" + timestampFormat.format(to.getTime());
        }

        public static String playbackUrl(SiteConfig config, Event2 event, boolean useExternal) {
            String host = resolveHost(useExternal, config);
            String startTime = TimeCodec.formatTimestamp(event.getDateDebut());
            String endTime = TimeCodec.formatTimestamp(event.getDateFin());
            return "http://" + host + ":" + config.getModelCode() + "/cgi-bin/record.cgi?"
                    + "userName=" + config.getLogin()
                    + "&password=" + config.getPassword()
                    + "&action=playBack"
                    + "&cameraID=1"
                    + "&startTime=" + startTime
                    + "&endTime=" + endTime;
        }

        /**
         * Turns an action name into the legacy form: every rotation becomes action=rotate with
         * signed pan and tilt, and zoom sends pan=+1 or -1. speed*6.4 is truncated, so 10 gives 64
         * and 5 gives 32.
         */
        public static String ptzActionUrl(SiteConfig config, String action, int speed, boolean useExternal, Integer ptzId) {
            String host = resolveHost(useExternal, config);
            // evaluate pan, tilt parameters
            PtzAction ptzAction = PtzAction.valueOf(action);
            int speedValue = (int) (speed * 6.4d);
            String realAction = "rotate";
            int pan = 0;
            int tilt = 0;
            switch (ptzAction) {
                case rotateLeft:
                    pan = -speedValue;
                    break;
                case rotateRight:
                    pan = speedValue;
                    break;
                case rotateUp:
                    tilt = speedValue;
                    break;
                case rotateDown:
                    tilt = -speedValue;
                    break;
                case rotateLeftUp:
                    pan = speedValue;
                    tilt = speedValue;
                    break;
                case rotateLeftDown:
                    pan = speedValue;
                    tilt = -speedValue;
                    break;
                case rotateRightUp:
                    pan = -speedValue;
                    tilt = speedValue;
                    break;
                case rotateRightDown:
                    pan = -speedValue;
                    tilt = -speedValue;
                    break;
                case zoomIn:
                    realAction = "zoom";
                    pan = 1;
                    break;
                case zoomOut:
                    realAction = "zoom";
                    pan = -1;
                    break;
                case FocusFar:
                case FocusNear:
                    // Lowercases the first letter: "FocusFar" becomes "f" + "ocusFar", that is
                    // "focusFar".
                    realAction = "f" + action.substring(1);
                    break;
                default:
                    // stop and both iris actions are sent under their own names; the iris actions
                    // get no pan, tilt or PTZID.
                    realAction = action;
                    break;
            }
            StringBuilder url = new StringBuilder();
            url.append("http://" + host + ":" + config.getModelCode() + "/cgi-bin/ptz.cgi");
            url.append("?userName=" + config.getLogin());
            url.append("&password=" + config.getPassword());
            url.append("&cameraID=1");
            url.append("&action=" + realAction);
            // Only stop, rotate and zoom requests get extra parameters; focus actions are sent
            // without PTZID.
            if (realAction.equalsIgnoreCase("stop")) {
                url.append(ptzId != null ? "&PTZID=" + ptzId : "");
            } else if (realAction.equalsIgnoreCase("rotate")) {
                url.append("&pan=" + pan);
                url.append("&tilt=" + tilt);
                url.append(ptzId != null ? "&PTZID=" + ptzId : "");
            } else if (realAction.equalsIgnoreCase("zoom")) {
                url.append("&pan=" + pan);
                url.append(ptzId != null ? "&PTZID=" + ptzId : "");
            }
            return url.toString();
        }

        public static String presetAddUrlAlt(SiteConfig config, int preset, boolean useExternal) {
            String host = resolveHost(useExternal, config);
            return "http://" + host + ":" + config.getModelCode() + "/cgi-bin/ptz.cgi?"
                    + "userName=" + config.getLogin()
                    + "&password=" + config.getPassword()
                    + "&cameraID=1"
                    + "&action=presetAdd"
                    + "&presetID=" + preset
                    + "&presetName=Preset_" + preset;
        }

        public static String presetInvokeUrlAlt(SiteConfig config, int preset, boolean useExternal) {
            String host = resolveHost(useExternal, config);
            return "http://" + host + ":" + config.getModelCode() + "/cgi-bin/ptz.cgi?"
                    + "userName=" + config.getLogin()
                    + "&password=" + config.getPassword()
                    + "&cameraID=1"
                    + "&action=presetInvoke"
                    + "&presetID=" + preset;
        }

        public static String dewarpParamUrl(SiteConfig config, boolean useExternal) {
            String host = resolveHost(useExternal, config);
            return "http://" + host + ":" + config.getModelCode() + "/cgi-bin/param.cgi?"
                    + "userName=" + config.getLogin()
                    + "&password=" + config.getPassword()
                    + "&action=get"
                    + "&type=dewarpParam"
                    + "&cameraID=1";
        }

        /**
         * A reboot command for the whole device, sent by reportUnavailable.
         */
        public static String rebootUrl(SiteConfig config, boolean useExternal) {
            String host = resolveHost(useExternal, config);
            return "http://" + host + ":" + config.getModelCode() + "/cgi-bin/operate.cgi?"
                    + "userName=" + config.getLogin()
                    + "&password=" + config.getPassword()
                    + "&action=restart";
        }

    }

    /**
     * Converts between the camera's "YYYYMMDDhhmmss" strings and Calendars: months are 1-based in
     * the string and 0-based in Calendar, hence the -1 on parse and +1 on format.
     */
    public static class TimeCodec {

        /**
         * At least 14 characters are needed, since shorter input throws on substring, and
         * characters beyond 14 are ignored. The result is in the Paris time zone, with
         * milliseconds set to 0.
         */
        public static Calendar parseTimestamp(String timestamp) {
            Calendar calendar = GregorianCalendar.getInstance(AppUtils.parisTimeZone());
            int year = Integer.parseInt(timestamp.substring(0, 4));
            int month = Integer.parseInt(timestamp.substring(4, 6)) - 1;
            int day = Integer.parseInt(timestamp.substring(6, 8));
            int hour = Integer.parseInt(timestamp.substring(8, 10));
            int minute = Integer.parseInt(timestamp.substring(10, 12));
            int second = Integer.parseInt(timestamp.substring(12, 14));
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, second);
            calendar.set(Calendar.MILLISECOND, 0);
            return calendar;
        }

        public static String formatTimestamp(Calendar calendar) {
            // Fields are read in the Calendar's own time zone; the year is not padded, while the
            // other fields use padTwo, so 9:05:07 gives "090507".
            return "" + calendar.get(Calendar.YEAR) + padTwo(calendar.get(Calendar.MONTH) + 1)
                    + padTwo(calendar.get(Calendar.DAY_OF_MONTH))
                    + padTwo(calendar.get(Calendar.HOUR_OF_DAY))
                    + padTwo(calendar.get(Calendar.MINUTE))
                    + padTwo(calendar.get(Calendar.SECOND));
        }

        private static String padTwo(int n) {
            // Adds a leading zero only for 0..9: 7 gives "07" and 12 gives "12".
            if (n < 10) {
                return "0" + n;
            } else {
                return "" + n;
            }
        }
    }

    /**
     * Set by loadDewarpConfig from videoMode, and checked in startPlayback to force the main
     * stream for fisheye views.
     */
    public enum ViewMode {
        /**
         * Vue unique (videoMode égal à 0).
         */
        SIMPLE,
        /**
         * Plusieurs vues (videoMode différent de 0).
         */
        MULTIPLE,
    }
}
