/*
 * Drives a networked video recorder through CGI requests and RTSP playback. doConnect logs in,
 * stores the returned link info on the shared config and fires follow-up requests. isConnected is
 * simply whether that link info is set, and release clears it again; startPlayback, startLive and
 * startChannel refuse to act without it. Live and recorded playback build RTSP URLs from the same
 * host and port, open a MediaPlayer cast from the given view, and register it in mediaPlayers
 * under the channel number. closeChannel, setMuted, setAudio and getPosition then look players up
 * there. searchRecords walks day by day through the device's recording segments and streams them
 * out as events before reporting the total.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import eu.dallevo.android.myvizeo.corelibrary.util.ViewDetachedException;

import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

import veg.mediaplayer.sdk.MediaPlayer;
import veg.mediaplayer.sdk.MediaPlayerConfig;

public class NvrPlayerSource extends G2016Device {


    //--- Variables -------------------------------------------------------------------------------

    /**
     * Mode de déploiment (plutôt par défaut l'adresse remote)
     */
    private boolean useRemoteAddress = true;

    /**
     * Abonnement au Flux secondaire
     */
    private boolean secondaryFlux = false;

    /**
     * Infos sur l'enregistrement courant
     */
    private Event2 recording2;

    /**
     * Tags the passed config itself as NVR technology, so the caller's config object is modified.
     */
    public NvrPlayerSource(SiteConfig config) {
        super(config);
        config.setTechnology(DeviceType2.NVR);
    }

    //--- Gestion de la connexion -----------------------------------------------------------------

    /**
     * Renvoie l'adresse à utiliser selon le mode de connexion
     */
    private String getHost() {
        // Remote mode reads the alias and local mode the plain host; a missing value becomes an
        // empty string, so URLs and CGI requests are still built, only with no host part.
        String host = useRemoteAddress ? config.getAlias() : config.getHost();
        return host == null ? "" : host;
    }

    /**
     * Connection runs in stages: login, then on success a channel-name request that alone decides
     * the callback outcome, plus three parameter requests that only fill fields and are not waited
     * for. The state goes to in-progress first and ends as connected or disconnected when the
     * channel-name request answers.
     */
    @Override
    public void doConnect(final Context context, boolean remoteAddress, final BaseCallback<Object> callback) {

        AppUtils.logInfo("connexion ");

        connectionState = ConnectionState.CONNEXION_EN_COURS;
        // Stored before getHost is read, so this call and every later request use the chosen
        // address mode.
        this.useRemoteAddress = remoteAddress;

        String host = getHost();
        CgiClient.getInstance(context).login(context, host, config.getModelCode(), config.getLogin(), config.getPassword(), new ResultCallback3<LoginResponse2>() {
            @Override
            public void onSuccess(final LoginResponse2 data) {

                AppUtils.logInfo("connexion onSuccess");

                // If the callback or context is gone, the response is dropped: no link info is
                // stored, so isConnected stays false and the state stays in progress.
                if (callback == null || context == null) {
                    return;
                }

                // Storing link info is what makes isConnected true; channel count, current channel
                // and the port used in playback URLs all come from it.
                config.setLinkInfo(data);
                portNumber = 0;
                channelCount = config.getLinkInfo().getChannelCount();
                audioEnabled = true;
                currentChannel = config.getLinkInfo().getCurrentChannel();
                // channelIndex holds the RTSP port and is placed after the host in both live and
                // recording URLs.
                channelIndex = config.getLinkInfo().getRtspPort();

                AppUtils.logInfo("nbr_canaux_ip : "+channelCount);

                String host = getHost();
                CgiClient.getInstance(context).getChannelList(context, host, config.getModelCode(), config.getLogin(), config.getPassword(), new ResultCallback3<String[]>() {
                    @Override
                    public void onSuccess(String[] names) {

                        // Names are keyed from 1, matching channel numbers; a null entry gets the
                        // camera label plus its position, so a null third entry becomes the label
                        // followed by 3.
                        for (int i = 0; i < names.length; ++i) {
                            String name = names[i];
                            if (name == null) {
                                name = context.getResources().getString(R.string.camera) + " " + (i + 1);
                            }

                            channelNames.put(i + 1, name);
                        }

                        // The link info is rechecked here; if release cleared it while the request
                        // was pending, the connection is reported as failed.
                        if (isConnected()) {
                            connectionState = ConnectionState.CONNECTE;
                            callback.onData(data);
                        } else {
                            connectionState = ConnectionState.DECONNECTE;
                            callback.onError(context.getString(R.string.connexion_echoue));
                        }
                    }


                    @Override
                    public void onError(String error) {

                        // A failed name request does not fail the connection: if still linked,
                        // every channel from 1 to channelCount gets the default camera label and
                        // the callback sees success.
                        if (isConnected()) {

                            for (int i = 0; i < channelCount; i++) {
                                channelNames.put(i + 1, context.getResources().getString(R.string.camera) + " " + (i + 1));
                            }

                            connectionState = ConnectionState.CONNECTE;
                            callback.onData(data);

                        } else {
                            connectionState = ConnectionState.DECONNECTE;
                            callback.onError(context.getString(R.string.connexion_echoue));
                        }
                    }

                });

                //------ Récupération du flux secondaire
                CgiClient.getInstance(context).getDeviceParams(context, host, config.getModelCode(), config.getLogin(), config.getPassword(), new ResultCallback3<DeviceParamsResponse>() {
                    @Override
                    public void onSuccess(DeviceParamsResponse response) {
                        // Only a value of exactly 1 enables the secondary stream, which later
                        // selects stream=1 in recording URLs.
                        secondaryFlux = response.getAuxRecordEnabled() == 1;
                        modelName = response.getSerialNumber();
                        macAddress = response.getDvrName();
                        AppUtils.logInfo("Flux secondaire active " + secondaryFlux);
                    }
                    // Failures of these three follow-up requests are ignored; the fields they fill
                    // simply keep their previous values.
                    @Override
                    public void onError(String errorMessage) {

                    }
                });

                //------ Récupération de l'adresse mac
                CgiClient.getInstance(context).getStreamParams(context, host, config.getModelCode(), config.getLogin(), config.getPassword(), new ResultCallback3<NetSettingCgi>() {
                    @Override
                    public void onSuccess(NetSettingCgi responseto) {
                        firmwareVersion = responseto.getMacAddress();
                    }
                    @Override
                    public void onError(String errorMessage) {

                    }
                });




                //------ Récupération du numero de la version logiciel
                CgiClient.getInstance(context).getSystemInfo(context, host, config.getModelCode(), config.getLogin(), config.getPassword(), new ResultCallback3<FactoryInfoCgi>() {
                    @Override
                    public void onSuccess(FactoryInfoCgi infoCgi) {
                        serialNumber = infoCgi.getSoftwareVersion();
                    }

                    @Override
                    public void onError(String errorMessage) {

                    }
                });

    }

            // Login failure always marks the device disconnected, even when no callback is left to
            // be told.
            @Override
            public void onError(String error) {

                AppUtils.logInfo("connexion onFaillure " + error);

                connectionState = ConnectionState.DECONNECTE;

                if (callback != null && context != null) {
                    callback.onError(context.getString(R.string.connexion_echoue));
                }
            }

        });
    }

    @Override
    protected void setupChannels(Context context) {

        if (!isConnected()) {
            return;
        }

       }

    /**
     * Acts only when fully connected. It sends a getConfig request and reports success or a
     * generic error through the callback, but release runs as soon as the request call returns,
     * not from its callback.
     */
    @Override
    public void reportUnavailable(Context context, final BaseCallback<Void> callback) {
        if (connectionState != ConnectionState.CONNECTE) {
            return;
        }

        CgiClient.getInstance(context).getConfig(context, getHost(), config.getModelCode(), config.getLogin(), config.getPassword(), new ResultCallback3<DeviceRebootCgi>() {
            @Override
            public void onSuccess(DeviceRebootCgi flashVideoQuery) {
                callback.onData(null);
            }


            @Override
            public void onError(String message) {
                callback.onError(context.getString(R.string.erreur));
            }
        });
        release();
    }

    /**
     * Opens live video for one channel on a view that must be a MediaPlayer, since the cast fails
     * for any other view type. Connection and view are checked first, each failure reported
     * through the callback, and ViewDetachedException from the callback is swallowed throughout.
     */
    @Override
    public void startPlayback(final Context context, final int channel,final StreamTier profile, final View surfaceView, final TypedCallback<Object> callback) {

        if (!isConnected()) {

            if (callback != null) {
                try {
                    callback.onError( "Non connecté");
                } catch (ViewDetachedException e) {
                }
            }
            return;

        } else if (surfaceView == null) {

            if (callback != null) {
                try {
                    callback.onError("SurfaceView null");
                } catch (ViewDetachedException e) {
                }
            }
            return;

        }
        MediaPlayer mediaPlayer = (MediaPlayer) surfaceView;

        //Construction de l'URL

        String host = getHost();

        // Example: channel 3 with a non-principal tier ends in /ch03_sub.264 after login,
        // password, host and RTSP port; channel 12 principal ends in /ch12.264. Only channels
        // below 10 get the leading zero.
        String url = "rtsp://" + config.getLogin() + ":" + config.getPassword() + "@" + host + ":" + channelIndex + "/ch" + (channel < 10 ? "0" + channel : channel) + ((profile == StreamTier.PRINCIPAL) ?  "" : "_sub" ) + ".264";

        // Lecture du live
        mediaPlayer.Open(createPlayerConfig(url, channel), new MediaPlayer.MediaPlayerCallback() {
            @Override
            public int OnReceiveData(ByteBuffer mbuf, int dataSize, long timeStamp) {
                return 0;
            }

            @Override
            public int Status(int code) {

                // Codes the player library cannot map are ignored and acknowledged with 0.
                final MediaPlayer.PlayerNotifyCodes enumCode = MediaPlayer.PlayerNotifyCodes.forValue(code);
                if (enumCode == null) {
                    return 0;
                }

                AppUtils.logErrorTagged("status", "canal =" + channel + "  status : " + enumCode.name() + "    code:" + enumCode.ordinal()
                        + (mediaPlayers.get(channel) != null ? "    etat=" + mediaPlayers.get(channel).getState() : ""));

                switch (enumCode){
                    // The first rendered frame is what signals completion through onFinish,
                    // separate from the earlier onData.
                    case VRP_FIRSTFRAME:
                        if (surfaceView != null && callback != null) {
                            try {
                                callback.onFinish();
                            } catch (ViewDetachedException e) {
                            }
                        }
                        break;
                    // A finished close hands the player map, channel and view to
                    // forgetClosedPlayer.
                    case PLP_CLOSE_SUCCESSFUL:
                        forgetClosedPlayer(mediaPlayers, channel, surfaceView);
                        Log.i("Decode delete", "Hardware -" + channel);
                        break;
                    // Timeouts and connect failures are handled only while a player is still
                    // registered for the channel; the close and the error report are posted to
                    // handler so they run there rather than inside this status callback.
                    case CP_ERROR_NODATA_TIMEOUT:

                        AppUtils.logError("TIME OUT => stop()");
                        if (mediaPlayers.get(channel) != null) {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {

                                    closeChannel(context, channel);

                                    AppUtils.logErrorTagged("status", "stop");
                                    if (callback != null) {

                                        AppUtils.logErrorTagged("status", "callback_id.onFaillure");

                                        try {
                                            callback.onError("Lecture impossible");
                                        } catch (ViewDetachedException e) {
                                        }
                                    }
                                }

                            });
                        }
                        break;
                    // Same recovery as a timeout, without the timeout log line.
                    case CP_CONNECT_FAILED:

                        if (mediaPlayers.get(channel) != null) {

                            handler.post(new Runnable() {
                                @Override
                                public void run() {

                                    closeChannel(context, channel);

                                    AppUtils.logErrorTagged("status", "stop");
                                    if (callback != null) {

                                        AppUtils.logErrorTagged("status", "callback_id.onFaillure");

                                        try {
                                            callback.onError("Lecture impossible");
                                        } catch (ViewDetachedException e) {
                                        }
                                    }
                                }
                            });
                        }
                        break;
                }

                return 0;
            }
        });

        //Mise à jour de l'état
        if (channel == -1) {
            // Channel -1 is treated as a failed start: state is reset and an error is reported
            // instead of registering the player.
            reset();
            if (callback != null) {
                try {
                    callback.onError("Lecture impossible");
                } catch (ViewDetachedException e) {
                }
            }
        } else {

            // Envoi de la réponse
            mediaPlayers.put(channel, mediaPlayer);
            // Registration must come before setMuted, which looks the player up in mediaPlayers;
            // each new live stream starts unmuted and the callback receives the channel as its
            // session id.
            setMuted(context, channel, false);

            if (callback != null) {
                try {
                    callback.onData(channel);
                } catch (ViewDetachedException e) {
                }
            }
        }

    }

    /**
     * Plays back a recorded event on its channel, with the same checks as live playback plus a
     * null-event check; the event is remembered in recording2 before the stream opens.
     */
    @Override
    public void startLive(final Context context, final Event2 event, final StreamTier profile, final View surfaceView, final TypedCallback<Object> callback) {

        if (!isConnected()) {
            if (callback != null) {
                try {
                    callback.onError("Non connecté");
                } catch (ViewDetachedException e) {
                }
            }
            return;
        } else if (surfaceView == null) {
            if (callback != null) {
                try {
                    callback.onError("SurfaceView null");
                } catch (ViewDetachedException e) {
                }
            }
            return;
        } else if (event == null) {
            if (callback != null) {
                try {
                    callback.onError("Model video null");
                } catch (ViewDetachedException e) {
                }
            }
            return;
        }

        String host = getHost();
        // Both bounds use formatTimestamp's fourteen-digit form, taken from each event calendar's
        // own fields.
        String start = formatTimestamp(event.getDateDebut());
        String end = formatTimestamp(event.getDateFin());
        recording2 = event;
        // This URL carries no credentials; stream=1 is requested only when the device reported the
        // secondary stream and the caller asked for SECONDAIRE, otherwise stream=0.
        String url = "rtsp://" + host + ":" + channelIndex + "/recording?ch=" + event.getNumber() +"&stream="+ ((secondaryFlux && profile == StreamTier.SECONDAIRE) ? 1 : 0) + "&start="+start+"&stop="+end;
        AppUtils.logInfo("relecture G2016  " + url);

        // Lecture de l'enregistrement
        MediaPlayer mediaPlayer = (MediaPlayer) surfaceView;
        // The URL is also written into the player's current config before Open receives a fresh
        // one built from the same URL.
        mediaPlayer.getConfig().setConnectionUrl(url);
        mediaPlayer.Open(createPlayerConfig(url, event.getNumber()), new MediaPlayer.MediaPlayerCallback() {

            // Created together with this callback object, so the no-argument Handler binds to the
            // looper of the thread running startLive.
            private Handler statusHandler = new Handler();

            @Override
            public int OnReceiveData(ByteBuffer mBuf, int dataSize, long timeStamp) {
                return 0;
            }

            @Override
            public int Status(final int code) {

                if (statusHandler != null) {

                    final MediaPlayer.PlayerNotifyCodes enumCode = MediaPlayer.PlayerNotifyCodes.forValue(code);
                    if (enumCode == null) {
                        return 0;
                    }

                    // Status events are keyed by the event's channel number, the same key used to
                    // register the player below.
                    final int channel = event.getNumber();
                    Log.e("SIDBB", "From Native Player status: " + code + " = " + enumCode);

                    switch (enumCode){
                        case PLP_CLOSE_SUCCESSFUL:
                            forgetClosedPlayer(mediaPlayers, channel, surfaceView);
                            Log.i("Decode delete", "Hardware -" + channel);
                            break;
                        case CP_CONNECT_FAILED:

                            if (mediaPlayers.get(channel) != null) {

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        closeChannel(context, channel);

                                        AppUtils.logErrorTagged("status", "stop");
                                        if (callback != null) {

                                            AppUtils.logErrorTagged("status", "callback_id.onFaillure");

                                            try {
                                                callback.onError("Lecture impossible");
                                            } catch (ViewDetachedException e) {
                                            }
                                        }
                                    }
                                });
                            }
                            break;
                        case CP_ERROR_NODATA_TIMEOUT:

                            AppUtils.logError("TIME OUT => stop()");
                            if (mediaPlayers.get(channel) != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {

                                        closeChannel(context, channel);

                                        AppUtils.logErrorTagged("status", "stop");
                                        if (callback != null) {

                                            AppUtils.logErrorTagged("status", "callback_id.onFaillure");

                                            try {
                                                callback.onError("Lecture impossible");
                                            } catch (ViewDetachedException e) {
                                            }
                                        }
                                    }

                                });
                            }
                            break;

                        case VRP_FIRSTFRAME:
                            if (surfaceView != null && callback != null) {
                                try {
                                    callback.onFinish();
                                } catch (ViewDetachedException e) {
                                }
                            }
                            break;
                    }
                }

                return 0;
            }
        });

        //Mise à jour de l'état
        if (event.getNumber() == -1) {
            // An event numbered -1 is a failed start: reset and error, no registration.
            reset();
            if (callback != null) {
                try {
                    callback.onError("Lecture impossible");
                } catch (ViewDetachedException e) {
                }
            }
        } else {

            // Envoi de la réponse
            mediaPlayers.put(event.getNumber(), mediaPlayer);
            // Unlike live playback, audio is turned back on only when the device-wide muted flag,
            // last set by setMuted, is false.
            if(muted == false) {
                setMuted(context, event.getNumber(), false);
            }
            if (callback != null) {
                try {
                    callback.onData(event.getNumber());
                } catch (ViewDetachedException e) {
                }
            }
        }

    }

    /**
     * Closes the player for the given Integer id unless it is already closing or closed, so
     * repeated calls don't issue a second Close. The map entry stays in place here, and the result
     * is true in every case, including an unknown or null id.
     */
    @Override
    public boolean closeChannel(Context context, Object id) {

        if (id != null && mediaPlayers.get((Integer) id) != null) {
            if (mediaPlayers.get((Integer) id).getState() != MediaPlayer.PlayerState.Closing &&
                    mediaPlayers.get((Integer) id).getState() != MediaPlayer.PlayerState.Closed) {
                mediaPlayers.get((Integer) id).Close();
                Log.i("info", "close");

            }
        }

        return true;


    }

    /**
     * Looks the player up by SessionId. Muting pauses the stream and unmuting resumes play.
     */
    @Override
    public void setAudio(Context context, int id, Object SessionId, boolean mute) {

        if (mediaPlayers.get((Integer) SessionId) != null) {

            if (mute) {
                MediaPlayer mediaplayer=mediaPlayers.get((Integer) SessionId);
                mediaplayer.Pause();
            }
            else {
                MediaPlayer mediaplayer=mediaPlayers.get((Integer) SessionId);
                mediaplayer.Play();
            }

        }
    }

    /**
     * Tears down any existing player for the id: closes it, drops it from mediaPlayers and removes
     * its session key, built as the config's database id, an underscore and the id. Returns true
     * whether or not a player existed.
     */
    @Override
    public boolean openChannel(Context context, Object id) {
       if (mediaPlayers.get((Integer) id) != null){
           mediaPlayers.get((Integer) id).Close();
           mediaPlayers.remove((Integer)id);
           sessionKeys.remove(config.getDbId() + "_" + id);

       }
        return true;
    }

    @Override
    public void startChannel(Context context, final int camera, CompassDirection direction, boolean stop, int speed) {

        // Speed is clamped to 0 to 10, and a zero or negative speed also forces stop. Example: 15
        // becomes 10; -3 becomes 0 with stop set, so the request goes out with its start flag
        // false.
        if (speed > 10) {
            speed = 10;
        } else if (speed <= 0) {
            speed = 0;
            stop = true;
        }

        if (isConnected()) {
            String host = getHost();

            // Nothing is sent while disconnected; the direction's iconRes value is what goes to
            // the device.
            CgiClient.getInstance(context).setVideoParams(context, host, config.getModelCode(), config.getLogin(), config.getPassword(), camera, !stop, direction.iconRes, speed);
        }
    }

    @Override
    public void release() {
        // Clearing link info is what flips isConnected to false; device identity fields and
        // channel names are wiped too, while players in mediaPlayers are not touched here.
        config.setLinkInfo(null);
        channelNames.clear();
        connectionState = ConnectionState.DECONNECTE;
        modelName = null;
        serialNumber = null;
        firmwareVersion = null;
        macAddress=null;

    }

    public boolean isConnected() {
        // Connection is judged only by stored link info, not by connectionState.
        return config.getLinkInfo() != null;
    }

    @Override
    public void setResolution(Context context, int camera, int value) {
        String host = getHost();
        // Resolution and zoom use the same OSD request, told apart only by the final flag: true
        // here, false in setZoom.
        CgiClient.getInstance(context).setOsdParams(context, host, config.getModelCode(), config.getLogin(), config.getPassword(), camera, value, true);
    }

    @Override
    public void setZoom(Context context, int camera, int value) {
        String host = getHost();
        CgiClient.getInstance(context).setOsdParams(context, host, config.getModelCode(), config.getLogin(), config.getPassword(), camera, value, false);
    }

    @Override
    public void setMuted(Context context, Object id, boolean muted) {
        // A null id is ignored. The muted flag is updated only when a player exists for the id,
        // and it is one flag for the whole device, later read by startLive.
        if (id == null) return;

        MediaPlayer mediaPlayer = mediaPlayers.get(((Integer)id));
        if (mediaPlayer != null) {
            mediaPlayer.toggleMute(!muted);
            this.muted = muted;
        }
    }

    @Override
    public void setRecording(Context context, int camera, boolean enable) {

    }

    @Override
    public void setAudioEnabled(Context context, Object id, boolean onOff) {

    }

    //--- Recherche des records -------------------------------------------------------------------

    @Override
    public void searchRecords(final Context context, final int channel, final Calendar start, final Calendar end,final ExtendedCallback<Void> callback) {
        // Day span is the difference of day-of-month values, capped at 2. Example: start on the
        // 10th and end on the 14th gives 4, capped to 2, so days 10, 11 and 12 are queried; start
        // on the 30th and end on the 2nd gives -28 and only one day is queried.
        int day = end.get(Calendar.DAY_OF_MONTH)-start.get(Calendar.DAY_OF_MONTH);
        searchRecords(true, day>2?2:day, context, channel, start, end, 0, callback);
    }

    /**
     * Queries one day, emits its segments, then recurses with days minus 1 and the running count
     * until days reaches 0. The start calendar is advanced in place, so the caller's Calendar ends
     * up on the last day searched.
     */
    private void searchRecords(final boolean firstDay, final int days, final Context context, final int channel, final Calendar start, final Calendar end, final int count, final ExtendedCallback<Void> callback) {
        String host = getHost();
        CgiClient.getInstance(context).controlPtz(context, host, config.getModelCode(), config.getLogin(), config.getPassword(), channel, start.get(Calendar.YEAR), start.get(Calendar.MONTH) + 1, start.get(Calendar.DAY_OF_MONTH), new ResultCallback3<FlashVideoQueryCgi>() {
            @Override
            public void onSuccess(FlashVideoQueryCgi flashVideoQuery) {
                int newCount = count;

                // onData(null) is sent once, on the first day's answer, before any events.
                if (firstDay) {
                    callback.onData(null);
                }

                SparseArray<List<int[]>> channelSegments = flashVideoQuery.getChannelSegments();
                // Keyed by the channel number the device answers for; a channel it left out has no segments.
                List<int[]> segments = channelSegments.get(channel);
                if (segments == null) {
                    segments = Collections.emptyList();
                }

                Calendar calendar = GregorianCalendar.getInstance(AppUtils.parisTimeZone());
                calendar.set(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH), 0, 0, 0);

                for (int[] segment : segments) {


                    // Each segment holds mode, start second and end second counted from midnight
                    // of the current day; segments with equal bounds are empty and skipped.
                    if (segment[1] == segment[2]) {
                        continue;
                    }

                    Calendar recStartTime = GregorianCalendar.getInstance(AppUtils.parisTimeZone());
                    recStartTime.set(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
                    // The start is pushed one second past the segment's value. Example: segment
                    // {0, 3600, 7200} gives 01:00:01 to 02:00:00 as a NORMAL record.
                    recStartTime.add(Calendar.SECOND, segment[1] + 1);

                    // Segments starting outside the requested window are dropped; on later days
                    // start sits at midnight, so only the end bound can filter them.
                    if (recStartTime.before(start) || recStartTime.after(end)) {
                        continue;
                    }

                    Calendar recEndTime = GregorianCalendar.getInstance(AppUtils.parisTimeZone());
                    recEndTime.set(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
                    recEndTime.add(Calendar.SECOND, segment[2]);

                    RecordMode modeEnregistrement = null;

                    // Mode codes other than 0, 1 and 2 leave the event's mode null.
                    switch (segment[0]) {
                        case 0:
                            modeEnregistrement = RecordMode.NORMAL;
                            break;

                        case 1:
                            modeEnregistrement = RecordMode.DM;
                            break;

                        case 2:
                            modeEnregistrement = RecordMode.ALARME;
                            break;
                    }

                    // Events carry -1 as their long id and this device as source, and each one is
                    // streamed out through onDeviceInfo as soon as it is built.
                    Event2 event = new Event2(recStartTime,recEndTime,-1L,NvrPlayerSource.this,channel,modeEnregistrement);
                    newCount++;
                    callback.onDeviceInfo(event);
                }

                // Un écart de jours négatif (changement de mois) termine aussi la recherche
                if (days <= 0) {
                    // The total over all queried days is reported only once, after the last day.
                    callback.onIntResult(newCount);
                } else {

                    // Moving to the next day at 00:00:00 widens the window to the whole day for
                    // every day after the first.
                    start.add(Calendar.DAY_OF_MONTH, 1);
                    start.set(Calendar.HOUR_OF_DAY, 0);
                    start.set(Calendar.MINUTE, 0);
                    start.set(Calendar.SECOND, 0);
                    searchRecords(false, days - 1, context, channel, start, end, newCount, callback);
                }
            }

            @Override
            public void onError(String message) {
                // Any failed day stops the whole search with one error, and no total is reported.
                callback.onError(context.getString(R.string.msg_erreur_recherche));
            }
        });
    }

    @Override
    public long getPosition(Object id) {

        // Returns the player's stream position, or 0 when no player is registered for the id.
        MediaPlayer mediaPlayer = mediaPlayers.get(((Integer)id));

        if (mediaPlayer != null) {
            long position = mediaPlayer.getStreamPosition();
            return position;

        }
        return 0;
    }

    @Override
    public boolean hasPlaybackControl() {
        return true;
    }
    @Override
    public boolean isPtzAvailable() {
        return secondaryFlux;
    }

    @Override
    public byte[] getImageData() {
        return null;
    }

    private String formatTimestamp(Calendar calendar) {
        // Builds yyyyMMddHHmmss, padding each field below 10 with a zero and adding 1 to the
        // zero-based month. Example: month index 2, day 5, 09:04:03 becomes the year followed by
        // 0305090403.
        return "" + calendar.get(Calendar.YEAR) + (calendar.get(Calendar.MONTH)+1<10?"0":"") + (calendar.get(Calendar.MONTH)+1)
                + (calendar.get(Calendar.DAY_OF_MONTH)<10?"0":"") + (calendar.get(Calendar.DAY_OF_MONTH))
                + (calendar.get(Calendar.HOUR_OF_DAY)<10?"0":"") + (calendar.get(Calendar.HOUR_OF_DAY))
                + (calendar.get(Calendar.MINUTE)<10?"0":"") + (calendar.get(Calendar.MINUTE))
                + (calendar.get(Calendar.SECOND)<10?"0":"") + (calendar.get(Calendar.SECOND));
    }

    @Override
    protected MediaPlayerConfig createPlayerConfig(String host,int channel) {


        // A new config is built for each Open, so no settings carry over between streams; the host
        // parameter receives the full RTSP URL.
        MediaPlayerConfig cfg = new MediaPlayerConfig();

        cfg.setConnectionUrl(host);
        cfg.setConnectionNetworkProtocol(1);
        //Durée d'attente pour détecter le signal
        cfg.setConnectionDetectionTime(4000);
        cfg.setConnectionBufferingTime(0);

        cfg.setDecodingType(0);
        cfg.setRendererType(1);

        cfg.setSynchroEnable(0);
        cfg.setSynchroNeedDropVideoFrames(0);

        cfg.setEnableColorVideo(1);
        cfg.setEnableAspectRatio(0);
        cfg.setDataReceiveTimeout(30000);
        cfg.setNumberOfCPUCores(4);

        cfg.setEnableAudio(1);
        cfg.setStartPreroll(0);
        cfg.setAspectRatioMode(0);

        cfg.setDecoderLatency(1);

        return cfg;
    }
}
