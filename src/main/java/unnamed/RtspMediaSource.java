/*
 * Plays streams described entirely by the site configuration: the two extra fields list primary
 * and secondary stream URLs, and connecting only splits them into numbered channels without
 * contacting any device. startPlayback opens a stream on a MediaPlayer view, registers that player
 * under its channel number in players, and reacts to the player's status codes. closeChannel,
 * setMuted and captureSnapshot then act on the registered player. A player leaves players only
 * once it reports a successful close, through forgetClosedPlayer. Recording search, live events
 * and thumbnails are reported as unavailable, and the camera controls do nothing.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.View;

import androidx.annotation.NonNull;

import eu.dallevo.android.myvizeo.corelibrary.util.ViewDetachedException;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.text.StringsKt;

import veg.mediaplayer.sdk.MediaPlayer;
import veg.mediaplayer.sdk.MediaPlayerConfig;

public class RtspMediaSource extends MediaSource {

    /**
     * Parallel lists taken from the config's extra fields; channel i uses index i - 1 of each.
     */
    private List<String> primaryUrls, secondaryUrls;
    /**
     * Active players keyed by channel number; an entry stays until its player reports
     * PLP_CLOSE_SUCCESSFUL.
     */
    private SparseArray<MediaPlayer> players;
    /**
     * Set only by createView, so the error text that requestThumbnail, searchRecords and startLive
     * pass on is null until a view has been created.
     */
    private String unavailableText;

    public RtspMediaSource(SiteConfig config) {
        super(config);
    }

    @Override
    public void initChannels() {
        channelNames = new SparseArray<>();
        players = new SparseArray<>();
    }

    @Override
    public View createView(final Context context, boolean primaryConn, Object... args) {
        unavailableText = context.getString(R.string.non_disponible);
        // Each call returns a new player view, which startPlayback later opens and registers.
        return new MediaPlayer(context, true);
    }

    @Override
    public void doConnect(final Context context, boolean primaryConn, final BaseCallback<Object> callback_id) {
        // No network exchange takes place: the source counts as connected at once and reports 0
        // through onData.
        connectionState = ConnectionState.CONNECTE;
        setupChannels(context);
        callback_id.onData(0);
    }

    @Override
    protected void setupChannels(Context context) {
        String extra1 = config.getExtra1();
        String extra2 = config.getExtra2();
        // Both fields are split on the _-_ separator; for example, a_-_b gives two URLs, so
        // channels 1 and 2 are named with the channel label followed by the number.
        primaryUrls = StringsKt.split(extra1, new String[]{"_-_"}, false, 0);
        secondaryUrls = StringsKt.split(extra2, new String[]{"_-_"}, false, 0);
        AppUtils.logInfo("size 1 = " + primaryUrls.size() + "   et size 2 = " + secondaryUrls.size());
        // Channels are named only when both lists have the same length; otherwise no name is
        // added.
        if (primaryUrls.size() != secondaryUrls.size()) {
            return;
        }
        // Channel numbers start at 1, matching the i - 1 lookup in getPrimaryUrl and
        // getSecondaryUrl.
        for (int i = 1; i <= secondaryUrls.size(); i++) {
            channelNames.put(i, context.getString(R.string.canal) + " " + i);
        }
    }

    @Override
    public boolean closeChannel(Context context, Object id) {
        // A null id maps to 0 but is then skipped by the check below, so it closes nothing.
        int event_id = id != null ? (int) id : 0;
        if (id != null && players.get(event_id) != null) {
            MediaPlayer.PlayerState state = players.get(event_id).getState();
            // Close is requested only once, and a player that is already closing or closed is left
            // alone. The entry itself is removed later, when the close status arrives.
            if (state != MediaPlayer.PlayerState.Closing && state != MediaPlayer.PlayerState.Closed) {
                players.get(event_id).Close();
                AppUtils.logInfoTagged("stop", id + " : close  appelé");
            }
        }
        // Returns true whether or not a player was found.
        return true;
    }

    @Override
    public void startPlayback(final Context context, int id, StreamTier streamTier, View view, final TypedCallback<Object> callback_id) {
        // Without a view there is nothing to open. The error goes to the callback, and a
        // ViewDetachedException from it is swallowed, as in the other callback calls below.
        if (view == null) {
            try {
                if (callback_id != null) callback_id.onError("SurfaceView null");
                return;
            } catch (ViewDetachedException e) {
                return;
            }
        }
        final int event_id = id;
        MediaPlayer player = (MediaPlayer) view;
        // An id of -1 is refused: the callback gets the playback error and no stream is opened.
        if (id == -1) {
            stopPlayback();
            if (callback_id != null) {
                try {
                    callback_id.onError("Lecture impossible");
                } catch (ViewDetachedException e) {
                }
            }
            return;
        }
        // PRINCIPAL takes the primary URL list and any other tier takes the secondary one; both
        // helpers add the site's credentials when needed.
        String source_url = streamTier == StreamTier.PRINCIPAL ? getPrimaryUrl(id) : getSecondaryUrl(id);
        MediaPlayerConfig config = (MediaPlayerConfig) buildConfig(source_url);
        player.Open(config, new MediaPlayer.MediaPlayerCallback() {
            @Override
            public int OnReceiveData(ByteBuffer data, int info_ID, long timestamp) {
                return 0;
            }

            @Override
            public int Status(int status) {
                final MediaPlayer.PlayerNotifyCodes state = MediaPlayer.PlayerNotifyCodes.forValue(status);
                // Codes that forValue does not map are ignored.
                if (state == null) {
                    return 0;
                }
                AppUtils.logErrorTagged("status", " status : " + state.name() + "    code:" + state.ordinal() + ((player != null) ? "    etat=" + player.getState() : ""));

                switch (state) {
                    // The first decoded frame marks playback as started, so the callback's
                    // onFinish fires here.
                    case VRP_FIRSTFRAME:
                        if (callback_id != null) {
                            try {
                                callback_id.onFinish();
                            } catch (ViewDetachedException e) {
                            }
                        }
                        break;
                    case CP_CONNECT_FAILED:
                        // The close and the error report are posted to the handler, so they run on
                        // the main thread whichever thread delivers the status.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                closeChannel(context, event_id);
                                AppUtils.logErrorTagged("status", "stop");
                                if (callback_id != null) {
                                    AppUtils.logErrorTagged("status", "callback_id.onFaillure");
                                    try {
                                        callback_id.onError("Lecture impossible");
                                    } catch (ViewDetachedException e) {
                                    }
                                }
                            }
                        });
                        break;
                    case PLP_CLOSE_SUCCESSFUL:
                        // This is the only place where the player leaves players, and only if the
                        // entry still points to this player.
                        forgetClosedPlayer(players, event_id, player);
                        break;
                    // A stream that stops delivering data is handled like a failed connection: it
                    // is closed on the main thread, then the playback error is reported.
                    case CP_ERROR_NODATA_TIMEOUT:
                        AppUtils.logError("TIME OUT => stop()");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                closeChannel(context, event_id);
                                AppUtils.logErrorTagged("status", "stop");
                                if (callback_id != null) {
                                    AppUtils.logErrorTagged("status", "callback_id.onFaillure");
                                    try {
                                        callback_id.onError("Lecture impossible");
                                    } catch (ViewDetachedException e) {
                                    }
                                }
                            }
                        });
                        break;
                }
                return 0;
            }
        });
        // The player is registered before setMuted, because setMuted acts only on a player found
        // in players; a newer player for the same id replaces the older entry.
        players.put(id, player);
        setMuted(context, event_id, false);
        if (callback_id != null) {
            try {
                // onData receives the channel number under which the player is registered.
                callback_id.onData(event_id);
            } catch (ViewDetachedException e) {
            }
        }
    }


    @Override
    public void release() {
        // Clears the channel names and marks the source disconnected; the entries in players are
        // left as they are.
        channelNames.clear();
        connectionState = ConnectionState.DECONNECTE;
    }

    @Override
    public Generation getType() {
        return Generation.GENERIQUE;
    }

    @Override
    public void captureSnapshot(@NonNull final Context context, Object id, View snapView,
                                final BitmapCallback<String> callback_id) {
        // The id is the channel number registered by startPlayback; if no player is registered
        // under it, nothing is reported.
        final int event_id = (int) id;
        if (players.get(event_id) != null) {
            try {
                // The frame is grabbed at the stream's video size and copied into an ARGB_8888
                // bitmap of the same size.
                MediaPlayer.VideoShot videoShot = players.get(event_id).getVideoShot(players.get(event_id).getVideoWidth(),
                        players.get(event_id).getVideoHeight());
                Bitmap picture = Bitmap.createBitmap(players.get(event_id).getVideoWidth(),
                        players.get(event_id).getVideoHeight(), Bitmap.Config.ARGB_8888);
                picture.copyPixelsFromBuffer(videoShot.getData());
                File dossier = FileUtils.getSubDir(context,
                        FileUtils.getExternalDir(context, "CamViewer", false),
                        "CamViewer-Captures", false);

                // An empty prefix names the file after the current timestamp alone.
                String filename = buildFileName("");
                FileUtils.saveBitmapAsync(context.getApplicationContext(),
                        dossier, false, picture, filename, reportSaved(context, callback_id));
            } catch (Exception e) {
                callback_id.onError(context.getString(R.string.erreur));
            }
        }
    }

    @Override
    public void requestThumbnail(@NonNull Context context, Object id, View view,
                                 BitmapCallback<String> callback_id) {
        callback_id.onError(unavailableText);
    }

    @Override
    public synchronized void takeSnapshot(final Context context, Object id, final int camera, View snapView, final BitmapCallback<String> callback_id) {
        // The method is synchronized, so calls on one source run one at a time, and each may wait
        // through the retries below.
        MediaPlayer view = (MediaPlayer) snapView;
        if (view != null) {
            try {
                int w = view.getVideoWidth();
                int h = view.getVideoHeight();
                AppUtils.logInfo("w = " + w + "   h = " + h);

                // Waits for the stream to report a video size: while both width and height are 0
                // it sleeps 2 seconds and checks again, up to five times (tour 0 to 4), so for
                // about 10 seconds at most on the calling thread.
                int tour = 0;
                while (w == 0 && h == 0 && tour <= 4) {
                    AppUtils.logInfo("je recommence w = " + w + "   h = " + h);
                    Thread.sleep(2000);
                    w = view.getVideoWidth();
                    h = view.getVideoHeight();
                    tour++;
                }
                // If both are still 0, the view's own size is used instead; a size where only one
                // side is 0 passes straight through.
                if (w == 0 && h == 0) {
                    w = view.getWidth();
                    h = view.getHeight();
                    AppUtils.logInfo("bon ben  w = " + w + "   h = " + h);
                }
                MediaPlayer.VideoShot videoShot = view.getVideoShot(w, h);
                Bitmap picture = Bitmap.createBitmap(w,
                        h, Bitmap.Config.ARGB_8888);
                picture.copyPixelsFromBuffer(videoShot.getData());
                File dossier = FileUtils.getSubDir(context,
                        FileUtils.getAppFilesDir(context, false),
                        "vignettes/" + config.getDbId(), false);

                // Named after the camera number inside vignettes/<dbId>, so each camera has one
                // fixed file name per site.
                String filename = camera + ".jpg";
                FileUtils.saveBitmapAsync(context,
                        dossier, false, picture, filename, reportSaved(context, callback_id));
            } catch (Exception e) {
                AppUtils.logException("Erreur capture", e);
                callback_id.onError(context.getString(R.string.erreur));
            }
        }
    }

    /**
     * No position is tracked; this always returns 0.
     */
    @Override
    public long getPosition(Object id) {
        return 0;
    }

    @Override
    public void setMuted(Context context, Object id, boolean mu) {
        // A null id is ignored; otherwise only a registered player is changed, and muted records
        // the new setting.
        if (id == null) {
            return;
        }
        int camera = (int) id;
        if (players.get(camera) != null) {
            // toggleMute receives the opposite of mu.
            players.get(camera).toggleMute(!mu);
            muted = mu;
        }
    }

    @Override
    public void searchRecords(@NonNull Context context, int i, Calendar startTime, Calendar endTime,
                              ExtendedCallback<Void> callback_id) {
        callback_id.onError(unavailableText);
    }

    @Override
    public void startLive(@NonNull Context context, Event2 event, StreamTier streamTier, View view,
                          TypedCallback<Object> callback_id) {
        try {
            callback_id.onError(unavailableText);
        } catch (ViewDetachedException e) {
        }
    }

    @Override
    public void setResolution(@NonNull Context context, int channel, int mode) {
        //Not implemented
    }

    @Override
    public void setZoom(@NonNull Context context, int channel, int value) {
        //Not implemented
    }

    @Override
    public void setAudioEnabled(@NonNull Context context, Object id, boolean enable) {
        //Not implemented
    }

    @Override
    public void startChannel(Context context, int id, CompassDirection direction, boolean start, int duration) {
        //Not implemented
    }

    @Override
    public void setAudio(Context context, int channel, Object choice, boolean mute) {
        //Not implemented
    }

    @Override
    public void setRecording(@NonNull Context context, int id, boolean enable) {
        //Not implemented
    }

    public String getPrimaryUrl(int i) {
        // Channel numbers are 1-based, so channel i reads index i - 1.
        String url = primaryUrls.get(i - 1);
        // credentials embedded in the URL are masked before logging
        AppUtils.logInfo("avant URL1 = " + (url != null ? url.replaceFirst("://[^/]*@", "://***@") : null));
        // Matches an rtsp URL that already carries user:password@ before the host.
        Pattern pattern = Pattern.compile("^rtsp:\\/\\/.+:.+@.+");
        if (config.getLogin() != null && !config.getLogin().isEmpty() && config.getPassword() != null && !config.getPassword().isEmpty() && url != null && !url.isEmpty()) {
            if (url.startsWith("rtsp://")) {
                Matcher matcher = pattern.matcher(url);

                if (!matcher.find()) {
                    int index = url.indexOf("://") + 3;
                    String a = url.substring(0, index);
                    String c = config.getLogin() + ":" + config.getPassword();
                    String b = url.substring(index, url.length());
                    url = a + c + "@" + b;
                }
            }
        }
        AppUtils.logInfo("URL1 = " + (url != null ? url.replaceFirst("://[^/]*@", "://***@") : null));
        return url;
    }

    public String getSecondaryUrl(int i) {
        // Same rules as getPrimaryUrl, applied to the secondary list.
        String url2 = secondaryUrls.get(i - 1);
        // credentials embedded in the URL are masked before logging
        AppUtils.logInfo("avant URL2 = " + (url2 != null ? url2.replaceFirst("://[^/]*@", "://***@") : null));
        Pattern pattern = Pattern.compile("^rtsp:\\/\\/.+:.+@.+");
        if (config.getLogin() != null && !config.getLogin().isEmpty() && config.getPassword() != null && !config.getPassword().isEmpty() && url2 != null && !url2.isEmpty()) {
            if (url2.startsWith("rtsp://")) {
                Matcher matcher = pattern.matcher(url2);

                if (!matcher.find()) {
                    int index = url2.indexOf("://") + 3;
                    String a = url2.substring(0, index);
                    String c = config.getLogin() + ":" + config.getPassword();
                    String b = url2.substring(index, url2.length());
                    url2 = a + c + "@" + b;
                }
            }
        }
        AppUtils.logInfo("URL2 = " + (url2 != null ? url2.replaceFirst("://[^/]*@", "://***@") : null));
        return url2;
    }

    @Override
    public boolean openChannel(Context context, Object event_id) {
        return false;
    }

    @Override
    public byte[] getImageData() {
        return null;
    }

    /**
     * Returned as Object and cast back by startPlayback. The protocol, detection time and decoding
     * type come from the three static getters below; the other settings are fixed here.
     */
    public static Object buildConfig(final String url) {
        MediaPlayerConfig config = new MediaPlayerConfig();
        config.setConnectionUrl(url);
        config.setConnectionNetworkProtocol(getNetworkProtocol());
        config.setConnectionDetectionTime(getDetectionTime());
        config.setConnectionBufferingTime(0);
        // isHardwareDecoding returns false, so decoding type 0 is set.
        config.setDecodingType(isHardwareDecoding() ? 1 : 0);
        config.setRendererType(1);
        config.setSynchroEnable(1);
        config.setSynchroNeedDropVideoFrames(0);
        config.setEnableColorVideo(1);
        config.setEnableAspectRatio(0);
        config.setDataReceiveTimeout(30000);
        config.setNumberOfCPUCores(4);
        config.setEnableAudio(1);
        config.setStartPreroll(0);
        config.setAspectRatioMode(0);
        config.setDecoderLatency(1);

        return config;
    }

    public static boolean isHardwareDecoding() {
        return false;
    }

    public static int getDetectionTime() {
        return 5000;
    }

    public static int getNetworkProtocol() {
        return -1;
    }

    public void stopPlayback(){

    }
}
