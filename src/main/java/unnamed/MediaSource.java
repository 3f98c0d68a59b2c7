/*
 * Defines the common base for a connection to a video surveillance site. It holds the site's
 * SiteConfig, a Handler bound to the main looper, device details and channel state, and declares
 * the live, playback, snapshot and control operations that each kind of source must implement. The
 * constructor builds the handler and then calls initChannels, so a subclass sets up its channel
 * containers before its own constructor body runs. Callers go through connect, which hands off to
 * doConnect. Helpers turn a bitmap save into a callback result and drop a closed player's entry on
 * the main thread.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Interface de communication avec un site de vidéosurveillance.
 */
public abstract class MediaSource {

    /**
     * Connection lifecycle shown to the user; each state carries the string resource used as its
     * label.
     */
    public enum ConnectionState {
        DECONNECTE(R.string.deconnecte),
        CONNEXION_EN_COURS(R.string.connexion_en_cours),
        CONNECTE(R.string.connecte);
        public final int labelRes;
        ConnectionState(@StringRes int labelRes) { this.labelRes = labelRes; }
    }

    public static boolean enabled;

    protected SiteConfig config;
    /**
     * Bound to the main looper, so work posted here, such as forgetClosedPlayer's removal, runs on
     * the main thread whichever thread posted it.
     */
    protected Handler handler;

    /**
     * Device details stay null until a subclass fills them; the getters below then return the
     * not-available text instead.
     */
    protected String modelName = null;
    protected String serialNumber = null;
    protected String firmwareVersion = null;
    protected String macAddress = null;
    protected int portNumber = 0;
    protected int channelCount = 0;
    protected int currentChannel = 0;
    /**
     * Maps a channel number to its display name; the subclass's initChannels creates it.
     */
    protected SparseArray<String> channelNames;
    protected boolean muted = false;
    protected boolean recording = false;
    protected boolean playing = false;
    protected boolean ptzAvailable = false;
    protected boolean audioAvailable = false;
    /**
     * Starts disconnected; subclasses move it through the states in doConnect and release.
     */
    protected MediaSource.ConnectionState connectionState = MediaSource.ConnectionState.DECONNECTE;

    public MediaSource(SiteConfig config) {
        this.config = config;
        // The field has no initializer, so it is still null here and a main-thread handler is
        // created on every construction.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        // initChannels is overridden, so it runs before the subclass's field initializers; a
        // subclass field with an initializer would replace what initChannels stored.
        initChannels();
    }

    /**
     * Public entry point; all of the connection work happens in the subclass's doConnect.
     */
    public void connect(Context context, final boolean primaryConn, final BaseCallback<Object> callback_id) {
        doConnect(context, primaryConn, callback_id);
    }

    /**
     * Hands a saved image's path to callback, or the error text when the save failed and the file
     * is null.
     */
    protected static ImageSaveCallback reportSaved(final Context context, final BitmapCallback<String> callback) {
        return new ImageSaveCallback() {
            @Override
            public void onSaved(File file, Bitmap bitmap) {
                if (file != null) {
                    callback.onBitmap(file.getPath(), bitmap);
                } else {
                    callback.onError(context.getString(R.string.erreur));
                }
            }
        };
    }

    /**
     * For a player's close report, from whatever thread it comes: on the main thread, key leaves
     * players only while it still maps to that player, so a newer player keeps its entry.
     */
    protected void forgetClosedPlayer(final SparseArray<?> players, final int key, final Object player) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (players.get(key) == player) {
                    players.remove(key);
                    playerForgotten(key);
                }
            }
        });
    }

    /**
     * What leaves along with a closed player's entry; nothing here.
     */
    protected void playerForgotten(int key) {
    }

    protected abstract void setupChannels(Context context);

    public abstract void initChannels();

    public abstract void release();

    /**
     * Defaults to false; a source with playback controls overrides it.
     */
    public boolean hasPlaybackControl() { return false; }

    public abstract Generation getType();

    public abstract View createView(Context context, boolean primaryConn, Object... args);

    public abstract void captureSnapshot(@NonNull Context context, Object id, View snapView, BitmapCallback<String> callback_id);

    public abstract void requestThumbnail(@NonNull Context context, Object id, View view, BitmapCallback<String> callback_id);

    /**
     * Does nothing by default; a subclass overrides it to grab a still from the given view.
     */
    public synchronized void takeSnapshot(Context context, Object id, int camera, View snapView, BitmapCallback<String> callback_id) {}


    public abstract void doConnect(Context context, final boolean primaryConn, final BaseCallback<Object> callback_id);

    public abstract void startLive(@NonNull Context context, Event2 event, StreamTier streamTier, View view,
                                   TypedCallback<Object> callback_id);

    public abstract long getPosition(Object id);

    public abstract void setMuted(Context context, Object id, boolean mu);

    public abstract void searchRecords(@NonNull Context context, int i, Calendar startTime, Calendar endTime,
                                       ExtendedCallback<Void> callback_id);

    public abstract void startPlayback(@NonNull Context context, int id, StreamTier streamTier,
                                       View view,
                                       TypedCallback<Object> callback_id);

    public abstract boolean closeChannel(Context context, Object id);

    public abstract void setResolution(@NonNull Context context, int channel, int mode);

    public abstract void setZoom(@NonNull Context context, int channel, int value);

    public abstract void setAudioEnabled(@NonNull Context context, Object id, boolean enable);

    public abstract void startChannel(Context context, int channel, CompassDirection direction, boolean start, int value);

    public abstract void setAudio(Context context, int id, Object choice, boolean mute);

    public abstract void setRecording(@NonNull Context context, int id, boolean enable);

    public abstract boolean openChannel(Context context, Object event_id);

    public abstract byte[] getImageData();

    public SiteConfig getConfig() { return config; }

    public int getPortNumber() { return portNumber; }

    public int getChannelCount() { return channelCount; }

    public int getCurrentChannel() { return currentChannel; }

    public SparseArray<String> getChannelNames() {
        return channelNames;
    }
    public boolean isPlaying() { return playing; }
    public boolean isPtzAvailable() { return ptzAvailable; }
    public boolean isAudioAvailable() { return audioAvailable; }

    public ConnectionState getConnectionState() { return connectionState; }

    /**
     * Returns the stored model name, or the localized not-available text while it is null; the
     * three getters below follow the same rule.
     */
    public String getModelName(@NonNull Context context) {
        return modelName != null ? modelName : context.getString(R.string.non_disponible);
    }

    public String getSerialNumber(@NonNull Context context) {
        return serialNumber != null ? serialNumber : context.getString(R.string.non_disponible);
    }

    public String getFirmwareVersion(@NonNull Context context) {
        return firmwareVersion != null ? firmwareVersion : context.getString(R.string.non_disponible);
    }

    public String getMacAddress(@NonNull Context context) {
        return macAddress != null ? macAddress : context.getString(R.string.non_disponible);
    }

    /**
     * Lets a caller report an unsupported request through the callback's error path, using the
     * not-available text.
     */
    public void reportUnavailable(@NonNull Context context, BaseCallback<Void> callback_id) {
        callback_id.onError(context.getString(R.string.non_disponible));
    }

    /**
     * Builds the prefix, then the current time in the Paris time zone formatted by
     * AppUtils.fileTimestampFormat, then .jpg; an empty prefix leaves only the timestamp.
     */
    protected String buildFileName(String prefix) {
        Date date = GregorianCalendar.getInstance(AppUtils.parisTimeZone()).getTime();
        return prefix + AppUtils.fileTimestampFormat.format(date) + ".jpg";
    }
}
