/*
 * Connects the app to one multi-channel video device described by a SiteConfig and serves live
 * view, recorded replay, snapshots, audio, PTZ presets and moves, and record search for it. Every
 * method branches on the static playerType: VXG plays RTSP through the VXG MediaPlayer, S2 goes
 * through SdkG2018 and SurfaceViewG2018, S3 goes through SdkG2018LIB2 and MyTextureView, and S1
 * gets empty or default branches. A connect call stores an SDK handle in config and fills
 * channelNames. Live and replay calls then bind a view to a channel and record it in players,
 * g2018Views or textureViews, and the snapshot, mute, pause and close calls look views up there by
 * channel. The inherited connectionState is set by the connect paths, polled by playback, and
 * reset by release() before each reconnect. Several S3 paths block the calling thread for seconds
 * while they wait for a surface or a connection.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.Toast;

import eu.dallevo.android.g2018lib2.SdkG2018LIB2;
import eu.dallevo.android.g2018lib2.interfaces.ALARM_CB;
import eu.dallevo.android.g2018lib2.interfaces.ALARM_TYPE;
import eu.dallevo.android.g2018lib2.interfaces.PLAY_TIME_CB;
import eu.dallevo.android.g2018lib2.lib.ChnInfo;
import eu.dallevo.android.g2018lib2.lib.DevGeneralInfo;
import eu.dallevo.android.g2018lib2.lib.DevHwCapabilities;
import eu.dallevo.android.g2018lib2.lib.PTZ_OPERATION;
import eu.dallevo.android.g2018lib2.lib.Result_recherche;
import eu.dallevo.android.lib.SdkG2018;
import eu.dallevo.android.lib.SurfaceViewG2018;
import eu.dallevo.android.myvizeo.corelibrary.util.ViewDetachedException;
import eu.dallevo.android.view.widget.MyTextureView;

import java.io.File;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;

import veg.mediaplayer.sdk.MediaPlayer;
import veg.mediaplayer.sdk.MediaPlayerConfig;

/**
 * Fields such as connectionState, channelNames, handler, muted, modelName, serialNumber,
 * firmwareVersion, macAddress, portNumber, channelCount and currentChannel are inherited; the
 * connect, channel and release paths below all read and reset them.
 */
public class G2018VideoDevice extends UnsupportedDevice
{
    /**
     * Selects which backend each method uses; every public operation is an if/else chain over
     * these four values.
     */
    public enum PlayerType
    {
        VXG,
        S1,
        S2,
        S3
    }

    /**
     * Static, so one value steers every instance at once; the constructor switches it to VXG for
     * all instances as soon as any instance is built with enabled set.
     */
    public static PlayerType playerType = PlayerType.S3;
    public static PlayerType defaultPlayerType = PlayerType.S3;
    /**
     * Chooses between alias and host in getHost(). Each connect or doConnect call overwrites it
     * with its auto argument, and the reconnect paths pass it back unchanged.
     */
    private boolean autoReconnect = true;
    /**
     * Filled only by the S3 branch of doConnect, before setupChannels runs, because setupChannels
     * derives currentChannel from it; it stays null after connect() or under other player types.
     */
    private DevHwCapabilities deviceCapabilities;
    /**
     * Firmware V4.1
     */
    private boolean v41Firmware = false;

    /**
     * When non-null it replaces channel 0 in S2 preset and PTZ calls and in S3 PTZ moves;
     * release() sets it back to null.
     */
    private Integer ptzChannel = null;
    /**
     * S3 replay position, shared by the play-time callback, startLive, openChannel and
     * getPosition. setTime and getTimeInMillis work on the instant, so the Paris zone only matters
     * if calendar fields are read.
     */
    private Calendar playbackTime = GregorianCalendar.getInstance(AppUtils.parisTimeZone());
    /**
     * VXG players keyed by channel; an entry is added after Open() succeeds with a channel other
     * than -1 and is handed to forgetClosedPlayer when the player reports PLP_CLOSE_SUCCESSFUL.
     */
    protected SparseArray<MediaPlayer> players = new SparseArray<MediaPlayer>();
    protected SparseArray<SurfaceView> surfaceViews = new SparseArray<>();
    /**
     * S2 views keyed by channel; filled by createView and the playback methods, emptied by
     * closeChannel and openChannel.
     */
    protected SparseArray<SurfaceViewG2018> g2018Views = new SparseArray<SurfaceViewG2018>();
    /**
     * S3 views keyed by channel. An entry present for a channel is what makes the surface
     * listeners restart the stream when the surface comes back, so closeChannel and openChannel
     * remove it to prevent a restart.
     */
    protected SparseArray<MyTextureView> textureViews = new SparseArray<>();
    protected Set<Integer> activeChannels = new HashSet<Integer>();

    /**
     * super(config) must run first because enabled, read next, is set by the parent.
     */
    public G2018VideoDevice(SiteConfig config)
    {
        super(config);
        if (enabled) playerType = PlayerType.VXG;
    }

    //region Paramètres

    @Override
    public void initChannels()
    {
        // Replaces the map rather than clearing it, so an earlier reference held elsewhere keeps
        // its old entries.
        channelNames = new SparseArray<String>();
    }

    //endregion

    //region Vues

    @Override
    public View createView(Context context, boolean arriereplan, Object... args)
    {
        // Background and foreground differ only for VXG, which gets a MediaPlayer in the
        // foreground and null in the background. For S2, args[0] must be the Integer channel and
        // args[1] the StreamTier, or the casts fail; the view is put in g2018Views before any
        // playback, so lookups by channel already find it.
        if (arriereplan)
        {
            if (G2018VideoDevice.playerType == PlayerType.S2)
            {
                Integer canal = (Integer) args[0];
                StreamTier stream = (StreamTier) args[1];
                SurfaceViewG2018 surfaceView = new SurfaceViewG2018(context, getHost(), config.getModelCode(), config.getLogin(), config.getPassword(),canal, (stream == StreamTier.PRINCIPAL), config.getHandle());
                g2018Views.put(canal, surfaceView);
                return surfaceView;
            }
            else if (G2018VideoDevice.playerType == PlayerType.S3)
            {
                return new MyTextureView(context);
            }
            else
            {
                return null;
            }
        }
        else
        {
            if (G2018VideoDevice.playerType == PlayerType.S2)
            {
                Integer canal = (Integer) args[0];
                StreamTier stream = (StreamTier) args[1];
                SurfaceViewG2018 surfaceView = new SurfaceViewG2018(context, getHost(), config.getModelCode(), config.getLogin(), config.getPassword(),canal, (stream == StreamTier.PRINCIPAL), config.getHandle());
                g2018Views.put(canal, surfaceView);
                return surfaceView;
            }
            else if (G2018VideoDevice.playerType == PlayerType.S3)
            {
                return new MyTextureView(context);
            }
            else if (G2018VideoDevice.playerType == PlayerType.VXG)
            {
                return new MediaPlayer(context, true);
            }
        }
        return null;
    }

    /**
     * With autoReconnect true the alias is used, otherwise the plain host; a null result becomes
     * the empty string so the SDK calls and the RTSP URL never get null.
     */
    private String getHost()
    {
        String host;
        if (autoReconnect)
        {
            host = config.getAlias();
        }
        else
        {
            host = config.getHost();
        }
        return host == null?"":host;
    }

    //endregion

    //region Connexion

    @Override
    public void doConnect(final Context context, boolean auto, final BaseCallback<Object> callback_id)
    {
        // Full connection: besides obtaining a handle it loads channel names and, for S3,
        // capabilities, PTZ and alarms. connect() below only obtains the handle. Results reach
        // callback_id on the worker thread, not the caller's.
        if (G2018VideoDevice.playerType == PlayerType.S2)
        {
            // Set before the thread starts, so isConnected() is false and playback code waiting on
            // CONNEXION_EN_COURS sees the attempt from the first instant.
            connectionState = MediaSource.ConnectionState.CONNEXION_EN_COURS;
            this.autoReconnect = auto;
            new Thread()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // SdkG2018.connect reports failure as -1, unlike the S3 SDK which uses 0.
                        int handleConnexion = SdkG2018.connect(getHost(), config.getModelCode(), config.getLogin(), config.getPassword());
                        if (handleConnexion != -1)
                        {
                            // The handle must be stored before setupChannels, because
                            // setupChannels reads config.getHandle() to query the device.
                            config.setHandle(handleConnexion);
                            setupChannels(context);
                            // An empty channel list is treated as a failed connection: the catch
                            // closes and clears the handle and reports onError.
                            if (channelNames.size() == 0)
                            {
                                connectionState = MediaSource.ConnectionState.DECONNECTE;
                                AppUtils.logError("mapping_nom.size() == 0");
                                throw new Exception("Erreur recup nom caméra");
                            }
                            connectionState = MediaSource.ConnectionState.CONNECTE;
                            if (callback_id != null) callback_id.onData(config.getHandle());
                        }
                        else
                        {
                            connectionState = MediaSource.ConnectionState.DECONNECTE;
                            throw new Exception("Handle -1");
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        // A handle is set only after a successful connect, so disconnect runs only
                        // when one was opened; the handle is then cleared so other methods treat
                        // the device as disconnected.
                        if (config.getHandle() != null) SdkG2018.disconnect(config.getHandle());
                        connectionState = MediaSource.ConnectionState.DECONNECTE;
                        config.setHandle(null);
                        if (callback_id != null) callback_id.onError("Echec de connexion");
                    }
                }
            }.start();
        }
        else if (G2018VideoDevice.playerType == PlayerType.S3)
        {
            connectionState = MediaSource.ConnectionState.CONNEXION_EN_COURS;
            this.autoReconnect = auto;
            new Thread()
            {
                @Override
                public void run()
                {
                    int handleConnexion = 0;
                    try
                    {
                        // The S3 SDK reports failure as 0. The handle is kept in a local as well
                        // so the catch block can close it even after config has been changed.
                        handleConnexion = SdkG2018LIB2.sdksDevConn(getHost(), config.getModelCode(), config.getLogin(), config.getPassword(), null);
                        if (handleConnexion != 0)
                        {
                            // Order matters: the handle goes into config first for setupChannels,
                            // and capabilities are fetched before setupChannels because it derives
                            // currentChannel from them. PTZ and alarm reception are opened before
                            // the state becomes CONNECTE.
                            config.setHandle(handleConnexion);
                            // Récupération des caps
                            deviceCapabilities = SdkG2018LIB2.sdksDevGetHwCap(handleConnexion);
                            // Recup nom canaux
                            setupChannels(context);
                            // Démarrage PTZ
                            SdkG2018LIB2.sdksDevOpenPtz(handleConnexion);
                            // Démarrage réception alarmes
                            SdkG2018LIB2.sdksDevStartAlarm(handleConnexion, new ALARM_CB()
                            {
                                @Override
                                public void alarm_cb(int size, String data) throws JSONException
                                {
                                    // extract(data) fills the main and sub type and the source id
                                    // that the getters below return, so it must run before them.
                                    if (context == null) return;
                                    this.extract(data);
                                    // An alarm is forwarded only when the type pair is known to
                                    // ALARM_TYPE and the PREF_DEV_ALERTES_42 preference is true;
                                    // otherwise nothing is sent.
                                    ALARM_TYPE type = ALARM_TYPE.Companion.getType(this.getMain_type(), this.getSub_type());
                                    if (type != null && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PREF_DEV_ALERTES_42", false))
                                    {
                                        // Null when the source id has no named channel, in which
                                        // case the text below holds only the site name; for
                                        // example site "Site A" and channel "Gate" give "Site A,
                                        // Gate".
                                        String canal = getChannelNames().get(this.getSrc_id());
                                        AppUtils.logErrorTagged("ALARME!","data = "+data);
                                        Bundle bundle = new Bundle();
                                        // Compares display-language names, so the French alarm
                                        // name is used whenever the default locale's language is
                                        // French, whatever its country; any other language gets
                                        // the English name.
                                        if(Locale.getDefault().getDisplayLanguage().equals(Locale.FRANCE.getDisplayLanguage()))
                                        {
                                            bundle.putString("alarm_type",type.getNom());
                                        }
                                        else
                                        {
                                            bundle.putString("alarm_type",type.getNomAnglais());
                                        }
                                        bundle.putString("text", config.getName() + (canal == null?"":(", " + canal)));
                                        bundle.putString("id", modelName);
                                        bundle.putInt("type1",this.getMain_type());
                                        bundle.putInt("type2",this.getSub_type());
                                        // Offset from the site's database id, for example 7
                                        // becomes 10007.
                                        bundle.putInt("id_notif", config.getDbId() + 10000);
                                        bundle.putInt("canal",this.getSrc_id());
                                        bundle.putSerializable("date",new Date());
                                        AppUtils.sendBroadcast(context, "ACTION_NOTIFICATION_2018", null, bundle);
                                    }
                                }
                            });
                            connectionState = MediaSource.ConnectionState.CONNECTE;
                            if (callback_id != null) callback_id.onData(config.getHandle());
                        }
                        else
                        {
                            connectionState = MediaSource.ConnectionState.DECONNECTE;
                            throw new Exception("Handle 0");
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        // Closes the handle obtained in this attempt, so a failure during caps,
                        // channels, PTZ or alarm setup still releases the device connection before
                        // reporting onError.
                        if (handleConnexion != 0) SdkG2018LIB2.sdksDevConnClose(handleConnexion);
                        connectionState = MediaSource.ConnectionState.DECONNECTE;
                        config.setHandle(null);
                        AppUtils.logError("Echec de connexion");
                        if (callback_id != null) callback_id.onError("Echec de connexion");
                    }
                }
            }.start();
        }
        else if (G2018VideoDevice.playerType == PlayerType.VXG)
        {
            // No network test and no thread: the state is set to CONNECTE at once, the fixed
            // channel list is built, and onData receives config.getHandle(), which may be null.
            connectionState = MediaSource.ConnectionState.CONNECTE;// pas de test de connexion en VXG
            this.autoReconnect = auto;
            setupChannels(context);
            if (callback_id != null) callback_id.onData(config.getHandle());
        }
    }
    /**
     * Obtains only a handle: unlike doConnect it loads no channel names for S2 or S3, and S3 opens
     * neither PTZ nor alarms. On failure the handle in config is cleared and onError reports it.
     */
    @Override
    public void connect(final Context context, boolean auto, final BaseCallback<Object> callback_id)
    {
        if (G2018VideoDevice.playerType == PlayerType.S2)
        {
            connectionState = MediaSource.ConnectionState.CONNEXION_EN_COURS;
            this.autoReconnect = auto;
            new Thread()
            {
                @Override
                public void run()
                {
                    try
                    {
                        int handleConnexion = SdkG2018.connect(getHost(), config.getModelCode(), config.getLogin(), config.getPassword());
                        if (handleConnexion != -1)
                        {
                            config.setHandle(handleConnexion);
                            connectionState = MediaSource.ConnectionState.CONNECTE;
                            if (callback_id != null) callback_id.onData(config.getHandle());
                        }
                        else
                        {
                            connectionState = MediaSource.ConnectionState.DECONNECTE;
                            throw new Exception("Handle -1");
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        config.setHandle(null);
                        if (callback_id != null) callback_id.onError("Echec de connexion");
                    }
                }
            }.start();
        }
        else if (G2018VideoDevice.playerType == PlayerType.S3)
        {
            connectionState = MediaSource.ConnectionState.CONNEXION_EN_COURS;
            this.autoReconnect = auto;
            new Thread()
            {
                @Override
                public void run()
                {
                    try
                    {
                        int handleConnexion = SdkG2018LIB2.sdksDevConn(getHost(), config.getModelCode(), config.getLogin(), config.getPassword(), null);
                        if (handleConnexion != 0)
                        {
                            config.setHandle(handleConnexion);
                            connectionState = MediaSource.ConnectionState.CONNECTE;
                            if (callback_id != null) callback_id.onData(config.getHandle());
                        }
                        else
                        {
                            connectionState = MediaSource.ConnectionState.DECONNECTE;
                            throw new Exception("Handle 0");
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        config.setHandle(null);
                        AppUtils.logError("Echec de connexion");
                        if (callback_id != null) callback_id.onError("Echec de connexion");
                    }
                }
            }.start();
        }
        else if (G2018VideoDevice.playerType == PlayerType.VXG)
        {
            connectionState = MediaSource.ConnectionState.CONNECTE;// pas de test de connexion en VXG
            this.autoReconnect = auto;
            setupChannels(context);
            if (callback_id != null) callback_id.onData(config.getHandle());
        }
    }

    //endregion

    //region Lecture vidéo (temps réel)

    /**
     * Lecture vidéo en direct d'un canal.
     */
    @Override
    public void startPlayback(final Context context, final int channel, final StreamTier stream, final View view, final TypedCallback<Object> callback_id)
    {
        // Starts live video of one channel into a view made by createView. Not connected or a null
        // view ends with onError; otherwise the path depends on playerType, and success is
        // reported through onData(channel) and onFinish.
        AppUtils.logInfoTagged("debug", "" + channel + " : lecture");
        if (!isConnected())
        {
            if (callback_id != null)
            {
                try
                {
                    callback_id.onError("Non connecté");
                }
                catch (ViewDetachedException e)
                {
                }
            }
            return;
        }
        if (view == null)
        {
            if (callback_id != null)
            {
                try
                {
                    callback_id.onError("SurfaceView null");
                }
                catch (ViewDetachedException e)
                {
                }
            }
            return;
        }
        if (G2018VideoDevice.playerType == PlayerType.VXG)
        {
            // The device model code is placed as the port and the stream tier as the last path
            // element: channel 3 on the PRINCIPAL tier ends in "/3/1", on any other tier in
            // "/3/2".
            final String url = "rtsp://" + config.getLogin() + ":" + config.getPassword() + "@" + getHost() + ":" + config.getModelCode() + "/" + channel + "/" + (stream == StreamTier.PRINCIPAL?"1":"2");
            // The view must be the MediaPlayer that createView returns for VXG; any other view
            // type makes this cast throw.
            MediaPlayer player = (MediaPlayer) view;

            // Build config for the player
            MediaPlayerConfig config = buildPlayerConfig(url, channel);
            // identifiants retirés de l'URL journalisée
            Log.i("info", "Open " + url.replaceFirst("//.*@", "//"));
            // From the declaration just above to the end of this branch the name config means this
            // player configuration, shadowing the site configuration field, which is why the URL
            // is built first.
            player.Open(config, new MediaPlayer.MediaPlayerCallback()
            {
                @Override
                public int Status(int statusCode)
                {
                    // Codes the player enum does not know map to null and are ignored with a 0
                    // return.
                    MediaPlayer.PlayerNotifyCodes status = MediaPlayer.PlayerNotifyCodes.forValue(statusCode);
                    if (status == null)
                        return 0;
                    Log.e("SIDBB_status", "canal =" + channel + "  status : " + status.name() + "    code:" + status.ordinal());

                    if (players.get(channel) != null)
                        AppUtils.logErrorTagged("SIDBB", "Form Native Player status: " + statusCode + " = " + status + "    etat=" + players.get(channel).getState());
                    else
                        AppUtils.logErrorTagged("SIDBB", "Form Native Player status: " + statusCode + " = " + status);

                    switch (status)
                    {
                        // The first decoded frame is the point where playback counts as started,
                        // so onFinish is sent here and not when Open returns.
                        case VRP_FIRSTFRAME:
                            // lecture démarrée
                            if (view != null && callback_id != null)
                            {
                                try
                                {
                                    callback_id.onFinish();
                                }
                                catch (ViewDetachedException e)
                                {
                                }
                            }
                            break;
                        // Raised when no data arrives within the receive timeout set in
                        // buildPlayerConfig; the channel is then closed and the caller told
                        // playback failed.
                        case CP_ERROR_NODATA_TIMEOUT:
                            // lecture échouée, arrêt du canal
                            AppUtils.logError("TIME OUT => stop()");
                            // Acts only for a channel already in players; a status that arrives
                            // before players.put below runs is ignored. Closing is posted through
                            // handler instead of running inside the native callback.
                            if (players.get(channel) != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        closeChannel(context, channel);
                                        AppUtils.logErrorTagged("status", "stop");
                                        if (callback_id != null)
                                        {
                                            AppUtils.logErrorTagged("status", "callback_id.onFaillure");
                                            try
                                            {
                                                callback_id.onError("Lecture impossible");
                                            }
                                            catch (ViewDetachedException e)
                                            {
                                            }
                                        }
                                    }
                                });
                            }
                            break;
                        case CP_CONNECT_FAILED:
                            // lecture échouée, arrêt du canal
                            if (players.get(channel) != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        closeChannel(context, channel);
                                        AppUtils.logErrorTagged("status", "stop");
                                        if (callback_id != null)
                                        {
                                            AppUtils.logErrorTagged("status", "callback_id.onFaillure");
                                            try
                                            {
                                                callback_id.onError("Lecture impossible");
                                            }
                                            catch (ViewDetachedException e)
                                            {
                                            }
                                        }
                                    }
                                });
                            }
                            break;
                        // Passes the closing player to forgetClosedPlayer along with the map and
                        // channel; closeChannel itself leaves the entry in players until this
                        // status arrives.
                        case PLP_CLOSE_SUCCESSFUL:
                            forgetClosedPlayer(players, channel, player);
                            Log.i("Decode delete", "Hardware -" + channel);
                            break;
                        default:
                            break;
                    }
                    return 0;
                }

                @Override
                public int OnReceiveData(ByteBuffer bb, int dataSize, long reserved)
                {
                    return 0;
                }
            });

            // Channel -1 is never registered; the state is cleared and the caller gets onError
            // even though Open has already been called on the player.
            if (channel == -1)
            {
                clearState();
                if (callback_id != null)
                {
                    try
                    {
                        callback_id.onError("Lecture impossible");
                    }
                    catch (ViewDetachedException e)
                    {
                    }
                }
            }
            else
            {
                // The player must be registered before setMuted, which looks it up in players and
                // does nothing for an unknown channel.
                players.put(channel, player);
                setMuted(context, channel, false);
                if (callback_id != null)
                {
                    try
                    {
                        callback_id.onData(channel);
                    }
                    catch (ViewDetachedException e)
                    {
                    }
                }
            }
        }
        else if (G2018VideoDevice.playerType == PlayerType.S1)
        {
        }
        else if (G2018VideoDevice.playerType == PlayerType.S2)
        {
            // The S2 view plays by itself once given channel, stream and handle; errors come back
            // later through HandleReleaseListener codes.
            AppUtils.logInfo("lecture canal " + channel);
            SurfaceViewG2018 surfaceView = (SurfaceViewG2018) view;
            surfaceView.setCanalEtFlux(channel, (stream == StreamTier.PRINCIPAL), config.getHandle());
            surfaceView.play(new SurfaceViewG2018.HandleReleaseListener()
            {
                @Override
                public void onHandleRelease(int code)
                {
                    AppUtils.logError("ERREUR CODE " + code);
                    if (callback_id != null)
                    {
                        // Code 2: release if connected, and since release() leaves the state
                        // DECONNECTE, reconnect and retry after 500 ms; if the state was
                        // CONNEXION_EN_COURS it only retries. Code 3 retries after 500 ms. Any
                        // other code goes to onError. Nothing is done when callback_id is null.
                        switch (code)
                        {
                            case 2:
                                if (connectionState == MediaSource.ConnectionState.CONNECTE)
                                {
                                    release();
                                }
                                if (connectionState == MediaSource.ConnectionState.DECONNECTE)
                                {
                                    doConnect(context, autoReconnect, null);
                                    if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PREF_DEV_DEBUG", false))
                                    {
                                        handler.post(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                Toast.makeText(context, "Reconnexion...", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                    // The retry is delayed on the view so doConnect, which runs on
                                    // its own thread, has time to restore a handle; if it has not,
                                    // the retry meets the not-connected check and reports onError.
                                    view.postDelayed(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            startPlayback(context, channel, stream, view, callback_id);
                                        }
                                    }, 500);
                                }
                                else
                                {
                                    view.postDelayed(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            startPlayback(context, channel, stream, view, callback_id);
                                        }
                                    }, 500);
                                }
                                break;
                            case 3:
                                // attendre la libération
                                view.postDelayed(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        startPlayback(context, channel, stream, view, callback_id);
                                    }
                                }, 500);
                                break;
                            default:
                                try
                                {
                                    callback_id.onError("(code:" + code + ")");
                                }
                                catch (ViewDetachedException e)
                                {
                                }
                                break;
                        }
                    }
                }
            });
            // onFinish and onData are sent right after play() is requested, not on a first frame;
            // failures only surface later through the listener above.
            g2018Views.put(channel, surfaceView);
            if (callback_id != null)
            {
                try
                {
                    callback_id.onFinish();
                    callback_id.onData(channel);
                }
                catch (ViewDetachedException e)
                {
                }
            }
        }
        else if (G2018VideoDevice.playerType == PlayerType.S3)
        {
            // The listener is set before waiting for the surface so that later surface loss and
            // recovery stop and restart the stream for this channel.
            AppUtils.logInfo("lecture canal " + channel);
            final MyTextureView myTextureView = (MyTextureView) view;
            myTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener()
            {

                // Per-listener flag set while a stream stop is running on its worker thread; the
                // restart path waits on it so a new stream does not start before the old one is
                // stopped.
                private boolean destroying = false;

                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
                {
                    AppUtils.logInfoTagged("debug", "" + channel + " : onSurfaceTextureAvailable  je vais relancer le thread " + (textureViews.get(channel) != null));
                    // Restarts only for a channel still registered in textureViews; after
                    // closeChannel or openChannel removed it, a returning surface starts nothing.
                    if (textureViews.get(channel) != null)
                    {
                        new Thread()
                        {
                            @Override
                            public void run()
                            {
                                // attendre la fin de l'arrêt en cours
                                int compteur = 0;
                                // Waits at most 10 passes of 500 ms, 5 s in all, for the stop to
                                // finish, then starts anyway.
                                while (destroying && compteur < 10)
                                {
                                    compteur++;
                                    try
                                    {
                                        Thread.sleep(500);
                                    }
                                    catch (InterruptedException e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                                Integer handleConnexion = config.getHandle();
                                if (handleConnexion != null)
                                {
                                    // Tier PRINCIPAL is sent as 1, any other tier as 2. A negative
                                    // return is a failed start.
                                    int stream_id = SdkG2018LIB2.sdksMdLiveStart(handleConnexion, channel, (stream == StreamTier.PRINCIPAL) ? 1 : 2, false, myTextureView.getSurface());
                                    AppUtils.logInfoTagged("debug", "" + channel + " : je sdksMdLiveStart ");
                                    myTextureView.setStream_id(stream_id);
                                    textureViews.put(channel, myTextureView);
                                    AppUtils.logInfoTagged("MyTextureView", "nouveau stream ID");
                                    // The negative id is stored and the view stays registered
                                    // before this check, so a later surface recovery tries again.
                                    if (stream_id < 0 && callback_id != null)
                                    {
                                        AppUtils.logError("ERREUR stream_id = " + stream_id);
                                        try
                                        {
                                            callback_id.onError("(code:2)");
                                        }
                                        catch (ViewDetachedException e)
                                        {
                                        }
                                        AppUtils.logInfoTagged("debug", "" + channel + " : onfaillure");
                                        return;
                                    }
                                }
                                else
                                {
                                    if (callback_id != null)
                                    {
                                        try
                                        {
                                            callback_id.onError("(code:2)");
                                        }
                                        catch (ViewDetachedException e)
                                        {
                                        }
                                    }
                                    AppUtils.logInfoTagged("debug", "" + channel + " : onfaillure");
                                }
                            }
                        }.start();
                    }
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
                {
                    AppUtils.logInfoTagged("MyTextureView", "onSurfaceTextureSizeChanged");
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
                {
                    AppUtils.logInfoTagged("debug", "" + channel + " : onSurfaceTextureDestroyed");

                    // Returning false below means the SurfaceTexture is not released by the view
                    // itself, so it is released here.
                    if (surface != null) surface.release();
                    if (context != null)
                    {
                        destroying = true;
                        new Thread()
                        {
                            @Override
                            public void run()
                            {
                                if (context != null)
                                {
                                    final Integer handleConnexion = config.getHandle();
                                    int my_strem_id = myTextureView.getStream_id();

                                    // A stream id of -1 means no stream is running; after the stop
                                    // the id is reset to -1 so closeChannel and the restart path
                                    // do not stop it twice.
                                    if (handleConnexion != null && my_strem_id != -1)
                                    {
                                        SdkG2018LIB2.sdksMdLiveStop(handleConnexion, my_strem_id);
                                        myTextureView.setStream_id(-1);
                                        AppUtils.logInfoTagged("MyTextureView", "onSurfaceTextureDestroyed Thread terminé");
                                    }
                                }
                                destroying = false;
                            }
                        }.start();
                    }
                    return false;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface)
                {
                }
            });
            // Blocks the calling thread for up to 10 s until the TextureView has a surface.
            if (!attendreSurface(myTextureView, callback_id))
            {
                return;
            }
            else
            {
                // Read once; the same handle value is used for the status check and the start
                // below.
                final Integer handleConnexion = config.getHandle();

                // A status of -1 means the connection is lost, which leads to the reconnect branch
                // below instead of a stream start.
                if (handleConnexion != null && SdkG2018LIB2.sdksDevGetConSta(handleConnexion) != -1)
                {
                    AppUtils.logInfo("canal " + channel + "   connexion valide");
                    int stream_id = -1;

                    AppUtils.logInfoTagged("debug", "" + channel + " :  myTextureView.isAttachedToWindow() " + myTextureView.isAttachedToWindow());
                    // A detached view gets no stream; stream_id stays -1, the error path below
                    // reports onError, and the view is still registered so surface recovery can
                    // start it later.
                    if (myTextureView.isAttachedToWindow())
                    {
                        stream_id = SdkG2018LIB2.sdksMdLiveStart(config.getHandle(), channel, (stream == StreamTier.PRINCIPAL) ? 1 : 2, false, myTextureView.getSurface());
                        AppUtils.logInfoTagged("debug", "" + channel + " :  sdksMdLiveStart stream_id= " + stream_id);
                    }
                    myTextureView.setStream_id(stream_id);
                    textureViews.put(channel, myTextureView);

                    if (stream_id < 0)
                    {
                        AppUtils.logError("ERREUR stream_id = " + stream_id);
                        if (callback_id != null)
                        {
                            try
                            {
                                callback_id.onError("(code:2)");
                            }
                            catch (ViewDetachedException e)
                            {
                            }
                        }
                        return;
                    }
                    else
                    {
                        if (callback_id != null)
                        {
                            try
                            {
                                callback_id.onData(channel);
                                callback_id.onFinish();
                            }
                            catch (ViewDetachedException e)
                            {
                            }
                        }
                    }
                }
                else
                {
                    AppUtils.logError("canal " + channel + "   connexion invalide");
                    // If the state is still CONNECTE the handle is dead: release() resets it to
                    // DECONNECTE, so the nested check holds and doConnect runs with a callback
                    // that reposts this call on the view.
                    if (connectionState == MediaSource.ConnectionState.CONNECTE)
                    {
                        release();
                        if (connectionState == MediaSource.ConnectionState.DECONNECTE)
                        {
                            // Reco
                            doConnect(context, autoReconnect, new BaseCallback<Object>()
                            {
                                @Override
                                public void onData(Object data)
                                {
                                    view.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            startPlayback(context, channel, stream, view, callback_id);
                                        }
                                    });
                                }

                                @Override
                                public void onError(String message)
                                {
                                    if (callback_id != null)
                                    {
                                        try
                                        {
                                            callback_id.onError("Non connecté");
                                        }
                                        catch (ViewDetachedException e)
                                        {
                                        }
                                    }
                                }
                            });
                            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PREF_DEV_DEBUG", false))
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        Toast.makeText(context, "Reconnexion...", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (connectionState == MediaSource.ConnectionState.CONNEXION_EN_COURS || connectionState == MediaSource.ConnectionState.DECONNECTE)
                        {
                            // While another connect is running or the device is down, this polls
                            // up to 30 times every 500 ms, 15 s in all, on the calling thread,
                            // then retries only if the state became CONNECTE.
                            long temps = System.currentTimeMillis();
                            int compteur = 0;
                            while ((connectionState == MediaSource.ConnectionState.CONNEXION_EN_COURS || connectionState == MediaSource.ConnectionState.DECONNECTE) && compteur < 30)
                            {
                                compteur++;
                                try
                                {
                                    Thread.sleep(500);
                                }
                                catch (InterruptedException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                            AppUtils.logInfo("canal " + channel + "    etat = " + connectionState + "    apres  = " + (System.currentTimeMillis() - temps) / 1000.0 + " secondes");
                            if (connectionState == MediaSource.ConnectionState.CONNECTE)
                            {

                                // Reco
                                view.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        startPlayback(context, channel, stream, view, callback_id);
                                    }
                                });
                            }
                            else
                            {
                                if (callback_id != null)
                                {
                                    try
                                    {
                                        callback_id.onError("Non connecté");
                                    }
                                    catch (ViewDetachedException e)
                                    {
                                    }
                                }
                            }
                        }
                        else
                        {
                            // Any other state gets only a log line; the caller receives no
                            // callback.
                            AppUtils.logInfo("canal " + channel + "   je ne sais pas quoi faire : etat = " + connectionState);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void setRecording(Context context, int channel, boolean enregistrer)
    {
        // Only S3 acts; the call drives a manual alarm output on the device with 1 to record and 0
        // to stop, and other player types ignore it.
        if (G2018VideoDevice.playerType == PlayerType.S3)
        {
            Integer handleConnexion = config.getHandle();
            if (handleConnexion == null) return;
            SdkG2018LIB2.sdksDevManualAlarmout(handleConnexion, 0, 1, (enregistrer) ? 1 : 0);
        }
    }

    @Override
    public synchronized void takeSnapshot(Context context, Object canal, int numero, View view, final BitmapCallback<String> instance)
    {
        // Synchronized, so snapshots on this instance run one at a time; with the waits below one
        // call can hold the lock for about 10 s.
        if (G2018VideoDevice.playerType == PlayerType.VXG)
        {
            MediaPlayer player = players.get(((Integer) canal));
            if (player != null)
            {
                try
                {
                    int w = player.getVideoWidth();
                    int h = player.getVideoHeight();
                    AppUtils.logInfo("w = " + w + "   h = " + h);
                    int tentative = 0;
                    // Retries while both sizes are 0: tentative 0 to 4 gives at most 5 waits of 2
                    // s. A video that never reports a size falls back to the view's own width and
                    // height.
                    while (w == 0 && h == 0 && tentative <= 4)
                    {
                        AppUtils.logInfo("je recommence w = " + w + "   h = " + h);
                        Thread.sleep(2000);
                        w = player.getVideoWidth();
                        h = player.getVideoHeight();
                        tentative++;
                    }
                    if (w == 0 && h == 0)
                    {
                        w = player.getWidth();
                        h = player.getHeight();
                        AppUtils.logInfo("bon ben  w = " + w + "   h = " + h);
                    }
                    MediaPlayer.VideoShot shot = player.getVideoShot(w, h);
                    // ARGB_8888 uses 4 bytes per pixel, so the shot buffer must hold w*h*4 bytes,
                    // 1,228,800 for 640 by 480; a shorter buffer makes copyPixelsFromBuffer throw,
                    // which the catch reports as onError.
                    Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    bmp.copyPixelsFromBuffer(shot.getData());
                    // Saved as thumbnails/<database id>/<numero>.jpg under the app files
                    // directory, with the result passed through reportSaved to instance.
                    FileUtils.saveBitmapAsync(context, FileUtils.getSubDir(context, FileUtils.getAppFilesDir(context, false), "vignettes/" + config.getDbId(), false), false, bmp, numero + ".jpg", reportSaved(context, instance));
                }
                catch (Exception e)
                {
                    AppUtils.logException("Erreur capture", e);
                    instance.onError(context.getString(R.string.erreur));
                }
            }
        }
        else if (G2018VideoDevice.playerType == PlayerType.S2)
        {
            try
            {
                // S2 views capture by themselves: setCredentials gives the view a directory and
                // file name, and the expected path is reported right away with a null bitmap,
                // without waiting for the file.
                File repertoire_de_miniatures = FileUtils.getSubDir(context, FileUtils.getAppFilesDir(context, false), "vignettes/" + config.getDbId(), false);
                AppUtils.logInfo("repertoire vignettes crée = " + repertoire_de_miniatures.exists());
                String nom = numero + ".jpg";
                g2018Views.get(((Integer) canal)).setCredentials(repertoire_de_miniatures.getPath(), nom);
                instance.onBitmap(repertoire_de_miniatures + "/" + nom, null);
            }
            catch (Exception e)
            {
                AppUtils.logException("Erreur capture", e);
                instance.onError(context.getString(R.string.erreur));
            }
        }
        else if (G2018VideoDevice.playerType == PlayerType.S3)
        {
            try
            {
                File repertoire_de_miniatures = FileUtils.getSubDir(context, FileUtils.getAppFilesDir(context, false), "vignettes/" + config.getDbId(), false);
                AppUtils.logInfo("repertoire vignettes crée = " + repertoire_de_miniatures.exists());
                String nom = numero + ".jpg";
                // A channel with no registered view makes this lookup return null and the call
                // throw; the catch turns that into onError.
                Bitmap data = textureViews.get(((Integer) canal)).getBitmap();
                if (data != null)
                {
                    FileUtils.saveBitmapAsync(context.getApplicationContext(), repertoire_de_miniatures, false, data, nom, reportSaved(context, instance));
                }
                else
                {
                    instance.onError(context.getString(R.string.erreur));
                }
            }
            catch (Exception e)
            {
                AppUtils.logException("Erreur capture", e);
                instance.onError(context.getString(R.string.erreur));
            }
        }
    }

    @Override
    public void requestThumbnail(Context context, Object canal, View view, BitmapCallback<String> instance)
    {
        final String error_msg = context.getString(R.string.erreur);
        // VXG has no thumbnail path and always reports non_disponible.
        if (G2018VideoDevice.playerType == PlayerType.VXG)
        {
            // les SnapShot ne fonctionnent pas en VXG
            instance.onError(context.getString(R.string.non_disponible));
        }
        else if (G2018VideoDevice.playerType == PlayerType.S2)
        {
            try
            {
                SurfaceViewG2018 surfaceViewG2018 = g2018Views.get(((Integer) canal));
                final Bitmap bmp = surfaceViewG2018.getBitmap();
                File repertoire_de_captures = FileUtils.getSubDir(context, FileUtils.getExternalDir(context, "CamViewer", false), "CamViewer-Captures", false);
                FileUtils.saveBitmapAsync(context, repertoire_de_captures, false, bmp, buildFileName(""), reportSaved(context, instance));
            }
            catch (Exception e)
            {
                AppUtils.logException("Erreur capture", e);
                instance.onError(error_msg);
            }
        }
        else if (G2018VideoDevice.playerType == PlayerType.S3)
        {
            try
            {
                File repertoire_de_miniatures = FileUtils.getSubDir(context, FileUtils.getExternalDir(context, "CamViewer", false), "CamViewer-Captures", false);
                String nom = buildFileName("");

                Bitmap data = textureViews.get(((Integer) canal)).getBitmap();
                if (data != null)
                {
                    final Context c = context;
                    final BitmapCallback<String> instance_callback_id = instance;
                    // Unlike reportSaved, this callback forwards a null path when no file was
                    // written and does nothing when instance is null.
                    FileUtils.saveBitmapAsync(c.getApplicationContext(),repertoire_de_miniatures ,false, data, nom,new ImageSaveCallback()
                    {
                        @Override
                        public void onSaved(File fichier, Bitmap bitmap)
                        {
                            if(instance_callback_id != null)
                            {
                                String path = null;
                                if(fichier != null) path = fichier.getPath();
                                instance_callback_id.onBitmap(path, bitmap);
                            }
                        }
                    });
                }
                else
                {
                    instance.onError(error_msg);
                }
            }
            catch (Exception e)
            {
                AppUtils.logException("Erreur capture", e);
                instance.onError(error_msg);
            }
        }
    }

    @Override
    public void captureSnapshot(Context context, Object canal, View view, BitmapCallback<String> instance)
    {
        // Captures from the player's TextureView into CamViewer/CamViewer-Captures; if no player
        // is registered for the channel, no branch runs and instance gets no callback.
        if (G2018VideoDevice.playerType == PlayerType.VXG)
        {
            MediaPlayer player = players.get(((Integer) canal));
            if (player != null)
            {
                try
                {
                    Bitmap data = player.getTextureView().getBitmap();

                    final Context c = context;

                    final File repertoire_parent = FileUtils.getExternalDir(c, "CamViewer", false);

                    File repertoire_de_captures = FileUtils.getSubDir(c, repertoire_parent, "CamViewer-Captures", false);
                    String nom =buildFileName("");
                    FileUtils.saveBitmapAsync(context,repertoire_de_captures , false, data, nom, reportSaved(context, instance));
                }
                catch (Exception e)
                {
                    AppUtils.logException("Erreur capture", e);
                    instance.onError(context.getString(R.string.erreur));
                }
            }
        }
        else if (G2018VideoDevice.playerType == PlayerType.S2)
        {
            try
            {
                final File repertoire_parent = FileUtils.getExternalDir(context, "CamViewer", false);
                File repertoire_de_captures = FileUtils.getSubDir(context, repertoire_parent, "CamViewer-Captures", false);
                String nom = buildFileName("");
                SurfaceViewG2018 surfaceViewG2018 = g2018Views.get(((Integer) canal));
                // As in takeSnapshot, the S2 view writes the capture itself and the expected path
                // is reported at once.
                surfaceViewG2018.setCredentials(repertoire_de_captures.getPath(), nom);
                instance.onBitmap(repertoire_de_captures + "/" + nom, null);
            }
            catch (Exception e)
            {
                AppUtils.logException("Erreur capture", e);
                instance.onError(context.getString(R.string.erreur));
            }
        }
        else if (G2018VideoDevice.playerType == PlayerType.S3)
        {
            try
            {
                File repertoire_de_captures = FileUtils.getSubDir(context, FileUtils.getExternalDir(context, "CamViewer", false), "CamViewer-Captures", false);
                String nom = buildFileName("");

                Bitmap data = textureViews.get(((Integer) canal)).getBitmap();
                if (data != null)
                {
                    FileUtils.saveBitmapAsync(context.getApplicationContext(),repertoire_de_captures ,false, data, nom,reportSaved(context, instance));
                }
                else
                {
                    instance.onError(context.getString(R.string.erreur));
                }
            }
            catch (Exception e)
            {
                AppUtils.logException("Erreur capture", e);
                instance.onError(context.getString(R.string.erreur));
            }
        }
    }

    @Override
    public void setMuted(Context context, Object canal, boolean sourdine)
    {
        // A null channel is ignored; in every branch muted is updated only when a player or view
        // exists for the channel.
        if (canal == null) return;
        if (G2018VideoDevice.playerType == PlayerType.VXG)
        {
            MediaPlayer player = players.get((Integer) canal);
            if (player != null)
            {
                player.toggleMute(!sourdine);
                muted = sourdine;
            }
        }
        else if (G2018VideoDevice.playerType == PlayerType.S2)
        {
            SurfaceViewG2018 surfaceViewG2018 = g2018Views.get(((Integer) canal));
            if (surfaceViewG2018 != null)
            {
                surfaceViewG2018.setMute(sourdine);
                muted = sourdine;
            }
        }
        else if (G2018VideoDevice.playerType == PlayerType.S3)
        {
            // The S3 branch starts or stops SDK audio on the channel's stream id and returns early
            // without a handle.
            Integer handleConnexion = config.getHandle();
            if (handleConnexion == null) return;
            MyTextureView player = textureViews.get((Integer) canal);
            if (player != null){
                if(sourdine)
                {
                   SdkG2018LIB2.sdksMdAudioStart(handleConnexion,  player.getStream_id());
                }
                else
                {
                    SdkG2018LIB2.sdksMdAudioStop(handleConnexion, player.getStream_id());
                }
                muted = sourdine;
            }
        }
    }

    @Override
    public void setAudioEnabled(Context context, Object canal, boolean enabled)
    {

    }

    @Override
    public byte[] getImageData()
    {
        return null;
    }

    /**
     * Configuration du lecteur VXG pour l'URL donnée.
     */
    protected MediaPlayerConfig buildPlayerConfig(String url, int channel)
    {
        MediaPlayerConfig config_id = new MediaPlayerConfig();

        // The data receive timeout set below is what produces the CP_ERROR_NODATA_TIMEOUT status
        // that makes startPlayback close the channel.
        config_id.setConnectionUrl(url);
        config_id.setConnectionNetworkProtocol(1);
        config_id.setConnectionDetectionTime(500);
        config_id.setConnectionBufferingTime(0);

        config_id.setDecodingType(0);

        config_id.setRendererType(1);

        //
        // settings for sync video frames with sound. Set enable parameter = 0 for disable sync video frames with sound
        //
        config_id.setSynchroEnable(0);
        config_id.setSynchroNeedDropVideoFrames(0);

        //
        // settings to enable yuv->rgb color convertion
        //
        config_id.setEnableColorVideo(1);

        //
        // settings for maintain video aspect ratio to initial config params.
        //
        config_id.setEnableAspectRatio(1);

        //
        // settings for receive timeout. If player receive no data from camera in last timeout milliseconds, notification message will send
        //
        config_id.setDataReceiveTimeout(30 * 1000); // 30 seconds

        //
        // settings for number of cpu cores to decoding.
        //
        config_id.setNumberOfCPUCores(4);

        //
        // settings for enable/disable audio.
        //
        config_id.setEnableAudio(1);

        // start decoder with preroll
        config_id.setStartPreroll(0);

        // Set aspect ratio mode
        config_id.setAspectRatioMode(0);

        config_id.setDecoderLatency(1);

        return config_id;
    }

    @Override
    public boolean closeChannel(Context context, Object canal)
    {
        AppUtils.logInfoTagged("debug", "" + canal + " : stop");
        // Close is issued only when the player is not already closing or closed, so repeated calls
        // do not close twice; the player stays in players until its close status arrives.
        if (G2018VideoDevice.playerType == PlayerType.VXG)
        {
            MediaPlayer player = players.get(((Integer) canal));
            if (player != null)
            {
                MediaPlayer.PlayerState state = player.getState();
                AppUtils.logInfoTagged("stop", "" + canal + " : state  "+state);
                if (state != MediaPlayer.PlayerState.Closing && state != MediaPlayer.PlayerState.Closed)
                {
                    Log.i("info", "close");
                    player.Close();
                    AppUtils.logInfoTagged("stop", ""+canal+" : close  appelé");
                }
            }
            return true;
        }
        else if (G2018VideoDevice.playerType == PlayerType.S1)
        {
            return true;
        }
        else if (G2018VideoDevice.playerType == PlayerType.S2)
        {
            // The S2 view is released and removed at once; a later call for the same channel finds
            // no view and does nothing.
            SurfaceViewG2018 surfaceViewG2018 = g2018Views.get(((Integer) canal));
            if (surfaceViewG2018 != null)
            {
                surfaceViewG2018.release();
            }
            g2018Views.remove((Integer) canal);
            return true;
        }
        else if (G2018VideoDevice.playerType == PlayerType.S3)
        {
            // The stream stop runs on a worker thread, while the entry is removed at once so the
            // surface listener no longer restarts this channel.
            int canaux = (Integer) canal;
            final MyTextureView myTextureView = textureViews.get(((Integer) canaux));
            if (myTextureView != null)
            {
                new Thread()
                {
                    @Override
                    public void run()
                    {
                        if (config != null)
                        {
                            Integer handleConnexion = config.getHandle();
                            if (handleConnexion != null)
                            {
                               SdkG2018LIB2.sdksMdLiveStop(handleConnexion, myTextureView.getStream_id());
                            }
                        }
                        myTextureView.setStream_id(-1);
                    }
                }.start();
                textureViews.remove(canaux);
            }
            return true;
        }
        // Reached only when playerType matches none of the four values, i.e. when it is null.
        return false;
    }

    /**
     * Blocks the calling thread, polling every 100 ms for up to 10 s, until the TextureView has a
     * surface. Without one by then, reports onError and returns false.
     */
    private boolean attendreSurface(MyTextureView myTextureView, TypedCallback<Object> callback_id)
    {
        long temps_demarrage = System.currentTimeMillis();
        while (!myTextureView.isAvailable() && System.currentTimeMillis()-temps_demarrage<10000)
        {
            AppUtils.logInfoTagged("MyTextureView", "myTextureView.isCreating() " + myTextureView.isCreating());
            AppUtils.logInfoTagged("MyTextureView", "myTextureView.isAvailable() " + myTextureView.isAvailable());
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
        // Checked again after the loop so a surface that appears at the deadline still counts as
        // available.
        if (!myTextureView.isAvailable())
        {
            AppUtils.logError("ERREUR myTextureView is Not Available");
            if (callback_id != null)
            {
                try
                {
                    callback_id.onError("TextureView is Not Available");
                }
                catch (ViewDetachedException e)
                {
                }
            }
            return false;
        }
        return true;
    }

    //endregion

    //region Lecture vidéo (replay)

    /**
     * Relecture vidéo, à partir d'un évènement sélectionné dans la liste retournée par la méthode searchRecords.
     */
    @Override
    public synchronized void startLive(Context context,Event2 ev, StreamTier stream, final View view,final TypedCallback<Object> callback_id)
    {
        // Replays one recorded event chosen from searchRecords results. Synchronized, so replay
        // starts on this instance run one at a time, including the up-to-10 s surface wait in the
        // S3 branch.
        if (!isConnected())
        {
            if (callback_id != null)
            {
                try
                {
                    callback_id.onError("Non connecté");
                }
                catch (ViewDetachedException e)
                {
                }
            }
            return;
        }
        if (view == null)
        {
            if (callback_id != null)
            {
                try
                {
                    callback_id.onError("SurfaceView null");
                }
                catch (ViewDetachedException e)
                {
                }
            }
            return;
        }
        if (ev == null)
        {
            if (callback_id != null)
            {
                try
                {
                    callback_id.onError("Model video null");
                }
                catch (ViewDetachedException e)
                {
                }
            }
            return;
        }
        // VXG has no replay; the caller is told it is unavailable.
        if (G2018VideoDevice.playerType == PlayerType.VXG)
        {
            if (callback_id != null)
            {
                try
                {
                    callback_id.onError(context.getString(R.string.non_disponible));
                }
                catch (ViewDetachedException e)
                {
                }
            }
        }
        else if (G2018VideoDevice.playerType == PlayerType.S1)
        {
        }
        else if (G2018VideoDevice.playerType == PlayerType.S2)
        {

            // Channel, stream and the event's start and end dates must be set on the view before
            // startPlayback, which uses them.
            SurfaceViewG2018 mSur = (SurfaceViewG2018) view;
            mSur.setCanalEtFlux(ev.getNumber(),stream == StreamTier.PRINCIPAL,config.getHandle());
            mSur.setDateRelecture(ev.getDateDebut(),ev.getDateFin());

            mSur.startPlayback(new SurfaceViewG2018.HandleReleaseListener()
            {
                @Override
                public void onHandleRelease(int code)
                {
                    AppUtils.logError("ERREUR CODE " + code);
                    if (callback_id != null)
                    {
                        // Same code handling as live playback: code 2 may release and reconnect,
                        // codes 2 and 3 retry this replay after 500 ms, others go to onError.
                        switch (code)
                        {
                            case 2:
                                if (connectionState == MediaSource.ConnectionState.CONNECTE)
                                {
                                    release();
                                }
                                if (connectionState == MediaSource.ConnectionState.DECONNECTE)
                                {
                                    doConnect(context, autoReconnect, null);
                                    if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PREF_DEV_DEBUG", false))
                                    {
                                        handler.post(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                Toast.makeText(context, "Reconnexion...", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                    view.postDelayed(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            startLive(context, ev, stream, view, callback_id);
                                        }
                                    }, 500);
                                }
                                else
                                {
                                    view.postDelayed(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            startLive(context, ev, stream, view, callback_id);
                                        }
                                    }, 500);
                                }
                                break;
                            case 3:
                                // attendre la libération
                                view.postDelayed(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        startLive(context, ev, stream, view, callback_id);
                                    }
                                }, 500);
                                break;
                            default:
                                try
                                {
                                    callback_id.onError("(code:" + code + ")");
                                }
                                catch (ViewDetachedException e)
                                {
                                }
                                break;
                        }
                    }
                }
            });
            // As in live view, onFinish and onData follow the start request at once.
            g2018Views.put(ev.getNumber(), mSur);
            try
            {
                if (callback_id != null)
                {
                    callback_id.onFinish();
                    callback_id.onData(ev.getNumber());
                }
            }
            catch (ViewDetachedException e)
            {
            }
        }
        else if (G2018VideoDevice.playerType == PlayerType.S3)
        {
            AppUtils.logInfo("relecture canal " + ev.getNumber());
            // Each reported play time moves playbackTime, which getPosition returns and which the
            // surface listener uses as the resume point.
            PLAY_TIME_CB play_time_cb_id = new PLAY_TIME_CB()
            {
                // Parses in the device default time zone; a string that does not match yyyy-MM-dd
                // HH:mm:ss is logged and leaves playbackTime unchanged.
                DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                @Override
                public void play_time_cb(int canal, int enpause, String pas_sur_de)
                {
                    try
                    {
                        Date date = format.parse(pas_sur_de);
                        playbackTime.setTime(date);
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
            };
            final MyTextureView myTextureView = (MyTextureView) view;
            myTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener()
            {

                // Resume point captured when the surface is destroyed; it is 0 until the first
                // destruction.
                long playbackMillis = 0;
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
                {
                    AppUtils.logInfoTagged("MyTextureView", "onSurfaceTextureAvailable");
                    if (G2018VideoDevice.playerType == PlayerType.S3)
                    {
                        // Restarts replay only while the channel is registered, so a closed or
                        // opened channel is not resumed.
                        if (textureViews.get(ev.getNumber()) != null)
                        {
                            // Relecture à la position mémorisée
                            final Integer handleConnexion = config.getHandle();
                            int stream_id ;
                            if (handleConnexion != null)
                            {
                                // The Calendar only turns the saved millis into a Date for the
                                // SDK; replay restarts at the last reported play time.
                                Calendar firstdata = GregorianCalendar.getInstance(AppUtils.parisTimeZone());
                                firstdata.setTimeInMillis(playbackMillis);
                                stream_id = SdkG2018LIB2.sdksMdPbStart(handleConnexion, ev.getNumber(), (stream == StreamTier.PRINCIPAL) ? 1 : 2, firstdata.getTime(), false, myTextureView.getSurface(),play_time_cb_id);
                                AppUtils.logInfoTagged("debug", " :  onSurfaceTextureAvailable stream_id ="+stream_id);

                                textureViews.put(ev.getNumber(), myTextureView);

                            }
                            else
                            {
                                if (callback_id != null)
                                {
                                    AppUtils.logError("ERREUR getHandleConnexion = null");
                                    try
                                    {
                                        callback_id.onError("(code:2)");
                                    }
                                    catch (ViewDetachedException e)
                                    {
                                    }
                                }
                                return;
                            }
                            // With no callback a negative id is still stored, and nothing is
                            // reported.
                            if (stream_id < 0 && callback_id != null)
                            {
                                AppUtils.logError("ERREUR stream_id = "+stream_id);
                                try
                                {
                                    callback_id.onError("(code:2)");
                                }
                                catch (ViewDetachedException e)
                                {
                                }
                                return;
                            }
                            myTextureView.setStream_id(stream_id);
                        }
                    }

                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
                {
                    AppUtils.logInfoTagged("MyTextureView", "onSurfaceTextureSizeChanged");

                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
                {
                    AppUtils.logInfoTagged("MyTextureView", "onSurfaceTextureDestroyed");
                    // The position is taken before the stream is stopped, so a later surface
                    // recovery resumes from the last reported play time.
                    playbackMillis = playbackTime.getTimeInMillis();

                    surface.release();
                    if (context != null && config != null)
                    {
                        final Integer handleConnexion = config.getHandle();

                        if (handleConnexion != null && myTextureView != null)
                        {
                            SdkG2018LIB2.sdksMdPbStop(handleConnexion, myTextureView.getStream_id());
                            myTextureView.setStream_id(-1);
                        }
                    }
                    return false;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface)
                {
                }
            });
            // As in live playback, this waits up to 10 s for the surface.
            if (!attendreSurface(myTextureView, callback_id))
            {
                return;
            }
            // The event start is stored first so getPosition returns it before the first play-time
            // callback arrives.
            playbackTime.setTime(ev.getDateDebut().getTime());

            final Integer handleConnexion = config.getHandle();
            int stream_id;
            if (handleConnexion != null)
            {
                AppUtils.logInfoTagged("debug", " :  myTextureView.isAttachedToWindow() " + myTextureView.isAttachedToWindow());
                if (myTextureView.isAttachedToWindow())
                {
                    // A detached view gets stream_id -1, which leads to the error path below; the
                    // view is registered either way.
                    stream_id = SdkG2018LIB2.sdksMdPbStart(config.getHandle(), ev.getNumber(), (stream == StreamTier.PRINCIPAL) ? 1 : 2, ev.getDateDebut().getTime(), false, myTextureView.getSurface(),play_time_cb_id);

                    AppUtils.logInfoTagged(SdkG2018LIB2.TAG, " :  relecture a "+AppUtils.dateTimeFormat.format(ev.getDateDebut().getTime()));
                    AppUtils.logInfoTagged("debug", " :  stream_id ="+stream_id);
                }
                else
                {
                    stream_id = -1;
                }
                myTextureView.setStream_id(stream_id);
                textureViews.put(ev.getNumber(), myTextureView);
            }
            else
            {
                if (callback_id != null)
                {
                    AppUtils.logError("ERREUR getHandleConnexion = null");
                    try
                    {
                        callback_id.onError("(code:2)");
                    }
                    catch (ViewDetachedException e)
                    {
                    }
                }
                return;
            }
            if (stream_id < 0 )
            {
                if (callback_id != null)
                {
                    AppUtils.logError("ERREUR stream_id = "+stream_id);
                    try
                    {
                        callback_id.onError("(code:2)");
                    }
                    catch (ViewDetachedException e)
                    {
                    }
                }
                return;
            }
            try
            {
                if (callback_id != null)
                {
                    callback_id.onData(ev.getNumber());
                    callback_id.onFinish();
                }
            }
            catch (ViewDetachedException e)
            {
                // If the caller's view is gone, the replay just started is stopped again and its
                // id reset to -1.
                AppUtils.logError("ViewDetachedException  sdksMdPbStop ");
                SdkG2018LIB2.sdksMdPbStop(config.getHandle(), stream_id);
                myTextureView.setStream_id(-1);
            }
        }
    }

    /**
     * Switches a running S3 stream between tiers, 1 for PRINCIPAL and 2 otherwise; nothing happens
     * for a null channel, an unregistered view, a missing handle or stream id -1.
     */
    public void changeStream(Integer channel, StreamTier stream)
    {
        if (channel == null) return;
        MyTextureView vue = textureViews.get(channel);
        if(vue != null)
        {
            int id = vue.getStream_id();
            if(config.getHandle() != null && id != -1)
            {
                SdkG2018LIB2.sdksMdChgStream(config.getHandle(),id,(stream == StreamTier.PRINCIPAL)?1:2);
            }
        }
    }

    @Override
    public void setAudio(Context context, int canal, Object data, boolean pause)
    {
        // In the S2 branch the pause flag is not read: the view's pause() is called either way.
        // The S3 branch pauses or resumes replay on the registered stream.
        if (G2018VideoDevice.playerType == PlayerType.S2)
        {
            SurfaceViewG2018 surfaceViewG2018 = g2018Views.get(canal);
            if (surfaceViewG2018 != null)
            {
                surfaceViewG2018.pause();
            }
        }
        else if (G2018VideoDevice.playerType == PlayerType.S3)
        {
            MyTextureView mtv = textureViews.get(canal);
            if(mtv != null && config.getHandle() != null && mtv.getStream_id() != -1)
            {
                if (pause)
                {
                    SdkG2018LIB2.sdksMdPbPause(config.getHandle(), mtv.getStream_id());
                }
                else
                {
                    SdkG2018LIB2.sdksMdPbResume(config.getHandle(), mtv.getStream_id());
                }
            }
        }
    }

    @Override
    public boolean openChannel(Context context, Object number)
    {
        // Ends replay on a channel before a new one is opened; a null channel has nothing to stop.
        if (number == null)
        {
            // Sans canal (service de notifications) : aucune relecture à arrêter
            return true;
        }
        int numero = 0;
        if (G2018VideoDevice.playerType == PlayerType.VXG)
        {
        }
        else if (G2018VideoDevice.playerType == PlayerType.S2)
        {
            numero = (Integer) number;
            SurfaceViewG2018 surfaceViewG2018 = g2018Views.get(numero);
            if (surfaceViewG2018 != null)
            {
                surfaceViewG2018.release();
            }
            g2018Views.remove(numero);
        }
        else if (G2018VideoDevice.playerType == PlayerType.S3)
        {
            // Stops S3 replay on the channel, removes its view so surface listeners do not restart
            // it, and resets playbackTime to 0, so getPosition then returns 0.
            numero = (Integer) number;
            final MyTextureView myTextureView = textureViews.get(numero);
            if (myTextureView != null)
            {
                if (config != null)
                {
                    Integer handleConnexion = config.getHandle();
                    if (handleConnexion != null)
                    {
                        SdkG2018LIB2.sdksMdPbStop(handleConnexion, myTextureView.getStream_id());
                    }
                }
                myTextureView.setStream_id(-1);
            }
            textureViews.remove((Integer) number);
            playbackTime.setTimeInMillis(0);
        }
        return true;
    }



    //endregion

    //region Lecteur vidéo : méthodes globales

    public void clearState()
    {
    }

    @Override
    protected void setupChannels(Context context)
    {
        // VXG cannot query the device, so the list is fixed: channel 0 plus channels 1 to 16, 17
        // entries in all.
        if (G2018VideoDevice.playerType == PlayerType.VXG)
        {
            channelNames.put(0, context.getString(R.string.chaine_zero));
            for(int i = 1 ; i <= 16 ; i++)
            {
                channelNames.put(i, context.getString(R.string.canal) + " " + i);
            }
        }
        else if (G2018VideoDevice.playerType == PlayerType.S3)
        {
            // Device info and the channel list are read from the current handle, so config must
            // hold a valid handle; v41Firmware is derived from the software info string.
            DevGeneralInfo infos = SdkG2018LIB2.sdksDevGetGeneralInfo(config.getHandle());
            if (infos != null)
            {
                modelName = infos.getDev_id();
                firmwareVersion = infos.getDev_mac();
                serialNumber = infos.getSw_info();
                macAddress = infos.getProd_model();
                v41Firmware = serialNumber.startsWith("v4.1");
            }
            List<ChnInfo> chnlist = SdkG2018LIB2.sdksDevGetChnInfo(config.getHandle());
            // The channel list is used only when the device type is 10; otherwise a single channel
            // 1 is recorded.
            if (chnlist != null && infos != null && infos.getDev_type() == 10)
            {
                // Counts every listed channel, active or not, so a generated name is the list
                // position: for the list active "Gate", inactive, active "", the third entry is
                // named canal 3.
                int compteur = 1;
                for(ChnInfo chn:chnlist)
                {
                    if (chn.isActif())
                    {
                        int cannal = chn.getChn();
                        String nom_canal = chn.getName();
                        // Only an empty name is replaced; a null name is stored as null.
                        if (nom_canal != null && nom_canal.isEmpty()) nom_canal = context.getString(R.string.canal) + " " + (compteur);
                        channelNames.put(cannal, nom_canal);
                    }
                    compteur ++;
                }
                portNumber = 0;
                // Counts every listed channel, including inactive ones that got no name.
                channelCount = chnlist.size();
                if (v41Firmware)
                {
                    channelNames.put(0, context.getString(R.string.chaine_zero));
                }
            }
            else
            {
                channelNames.put(1,context.getString(R.string.canal) + " 1");
                portNumber = 0;
                channelCount = 1;
            }
            // Taken from the alarm output count in the capabilities, or 0 when doConnect fetched
            // none.
            currentChannel = (deviceCapabilities != null)?deviceCapabilities.getAlarm_out_num():0;
        }
        else if (G2018VideoDevice.playerType == PlayerType.S2)
        {
            // S2 reads the main info and channel list from the handle; only online channels get
            // names, and channel 0 is added whenever a list comes back.
            DeviceInfo deviceInfo = SdkG2018.getMainInfo(config.getHandle());
            ChannelList channelList;
            modelName = deviceInfo.serialNumber;
            serialNumber = deviceInfo.softwareVersion;
            firmwareVersion = deviceInfo.devMac;
            macAddress = deviceInfo.productModel;
            channelList = SdkG2018.getChannelInfos(config.getHandle());
            if (channelList != null)
            {
                for(ChannelList.Channel chn:channelList.getChannels())
                {
                    if (chn.isOnline())
                    {
                        int cannal = chn.getChannel();
                        String nom_canal = chn.getName();
                        channelNames.put(cannal, nom_canal);
                    }
                }
                portNumber = 0;
                channelCount = channelList.getChannels().size();
                currentChannel = 0;
                channelNames.put(0,context.getString(R.string.chaine_zero));
            }
        }
        else if (G2018VideoDevice.playerType == PlayerType.S1)
        {
        }
    }

    @Override
    public Generation getType()
    {
        // Always reports the G2018 generation, whatever the player type.
        return Generation.G2018;
    }

    @Override
    public void setResolution(Context context, int canal, int position)
    {
        // S2 saves the position as a preset and S3 sets it as a PTZ preset; both return early
        // without a handle.
        if (G2018VideoDevice.playerType == PlayerType.S2)
        {
            if (config.getHandle() == null) return;
            // Mémoriser la position du zoom/focus
            if (canal == 0)
            {
                if (ptzChannel != null)
                {
                    canal = ptzChannel;
                }
            }
            SdkG2018.savePreset(config.getHandle(), canal, position);
        }
        else if(G2018VideoDevice.playerType == PlayerType.S3)
        {
            if (config.getHandle() == null) return;
            // The S3 branch sends the channel as given, without the ptzChannel substitution.
            SdkG2018LIB2.sdksDevPtzPreset(config.getHandle(), canal, position, PTZ_OPERATION.PTZ_PRESET_SET);
        }
    }

    @Override
    public void setZoom(Context context, int canal, int position)
    {
        // Recalls a stored preset position; S2 redirects channel 0 to ptzChannel, S3 sends the
        // channel as given.
        if (G2018VideoDevice.playerType == PlayerType.S2)
        {
            if (config.getHandle() == null) return;
            if (canal == 0)
            {
                if (ptzChannel != null)
                {
                    canal = ptzChannel;
                }
            }
            SdkG2018.gotoPreset(config.getHandle(), canal, position);
        }
        else if (G2018VideoDevice.playerType == PlayerType.S3)
        {
            if (config.getHandle() == null) return;
            SdkG2018LIB2.sdksDevPtzPreset(config.getHandle(), canal, position, PTZ_OPERATION.PTZ_PRESET_CALL);
        }
    }

    @Override
    public void startChannel(Context context, int canal, CompassDirection origine, boolean fin, int echelle_10)
    {
        // The speed is clamped to 0 to 10, and 0 or less also forces fin, turning the call into a
        // stop: 15 becomes 10, -3 becomes 0 with fin true.
        int type = 0;
        if (echelle_10 > 10)
        {
            echelle_10 = 10;
        }
        else if (echelle_10 <= 0)
        {
            echelle_10 = 0;
            fin = true;
        }

        if (G2018VideoDevice.playerType == PlayerType.S2)
        {
            String cmd = "";
            String comp = "";
            // Each direction maps to a command and modifier pair; an unmapped direction returns
            // without sending anything.
            switch (origine)
            {
                case N:
                    cmd = "up";
                    comp = "relative";
                    break;
                case S:
                    cmd = "down";
                    comp = "relative";
                    break;
                case E:
                    cmd = "right";
                    comp = "relative";
                    break;
                case O:
                    cmd = "left";
                    comp = "relative";
                    break;
                case NE:
                    cmd = "right_up";
                    comp = "relative";
                    break;
                case NO:
                    cmd = "left_up";
                    comp = "relative";
                    break;
                case SE:
                    cmd = "right_down";
                    comp = "relative";
                    break;
                case SO:
                    cmd = "left_down";
                    comp = "relative";
                    break;
                case Zplus:
                    cmd = "zoom";
                    comp = "in";
                    break;
                case Zmoins:
                    cmd = "zoom";
                    comp = "out";
                    break;
                case FOCUSplus:
                    cmd = "focus";
                    comp = "in";
                    break;
                case FOCUSmoins:
                    cmd = "focus";
                    comp = "out";
                    break;
                case IRISplus:
                    cmd = "iris";
                    comp = "in";
                    break;
                case IRISmoins:
                    cmd = "iris";
                    comp = "out";
                    break;
                default:
                    return;
            }

            // The substitution runs before the handle check, so ptzChannel applies to every
            // command sent.
            if (canal == 0)
            {
                if (ptzChannel != null)
                {
                    canal = ptzChannel;
                }
            }

            if (config.getHandle() == null) return;

            SdkG2018.ptzControl(config.getHandle(), canal, cmd, comp, fin, echelle_10);
        }
        else if (G2018VideoDevice.playerType == PlayerType.S3)
        {
            // type groups the directions: 1 moves, 2 zoom, 3 focus, 4 iris. The channel
            // substitution and handle check run before the switch.
            PTZ_OPERATION operation;
            if (canal == 0)
            {
                if (ptzChannel != null)
                {
                    canal = ptzChannel;
                }
            }

            if (config.getHandle() == null) return;

            switch (origine)
            {
                case N:
                    type = 1;
                    operation = PTZ_OPERATION.PTZ_UP;
                    break;
                case S:
                    type = 1;
                    operation = PTZ_OPERATION.PTZ_DOWN;
                    break;
                case E:
                    type = 1;
                    operation = PTZ_OPERATION.PTZ_RIGHT;
                    break;
                case O:
                    type = 1;
                    operation = PTZ_OPERATION.PTZ_LEFT;
                    break;
                case NE:
                    type = 1;
                    operation = PTZ_OPERATION.PTZ_RIGHT_UP;
                    break;
                case NO:
                    type = 1;
                    operation = PTZ_OPERATION.PTZ_LEFT_UP;
                    break;
                case SE:
                    type = 1;
                    operation = PTZ_OPERATION.PTZ_RIGHT_DOWN;
                    break;
                case SO:
                    type = 1;
                    operation = PTZ_OPERATION.PTZ_LEFT_DOWN;
                    break;
                case Zplus:
                    type = 2;
                    operation = PTZ_OPERATION.PTZ_ZOOM_IN;
                    break;
                case Zmoins:
                    type = 2;
                    operation = PTZ_OPERATION.PTZ_ZOOM_OUT;
                    break;
                case FOCUSplus:
                    type = 3;
                    operation = PTZ_OPERATION.PTZ_FOCUS_NEAR;
                    break;
                case FOCUSmoins:
                    type = 3;
                    operation = PTZ_OPERATION.PTZ_FOCUS_FAR;
                    break;
                case IRISplus:
                    type = 4;
                    operation = PTZ_OPERATION.PTZ_IRIS_INC;
                    break;
                case IRISmoins:
                    type = 4;
                    operation = PTZ_OPERATION.PTZ_IRIS_DEC;
                    break;
                default:
                    return;
            }
            // A stop covers every type, iris included, and ignores the speed.
            if (fin)
            {
                SdkG2018LIB2.sdksDevPtzStop(config.getHandle(), canal);
            }
            else
            {
                // The 0 to 10 scale is multiplied by 6.4 and truncated: 10 gives 64, 5 gives 32, 3
                // gives 19.
                int vitesse = (int) (echelle_10*6.4);
                switch (type)
                {
                    case 1:
                        //PTZ caméra
                        SdkG2018LIB2.sdksDevPtzRotate(config.getHandle(), canal, operation, vitesse);
                        break;
                    case 2:
                        //Zoom
                        SdkG2018LIB2.sdksDevPtzZoom(config.getHandle(), canal, operation, vitesse);
                        break;
                    case 3:
                        // Focus
                        SdkG2018LIB2.sdksDevPtzFocus(config.getHandle(), canal, operation);
                        break;
                    // Iris types build an operation but send no command.
                    case 4:
                        //IRIS : aucune commande envoyée
                        break;
                }
            }
        }
    }

    //endregion

    //region Recherche sur appareil

    @Override
    public void searchRecords(Context context, int channel, Calendar datedebut, Calendar datefin, ExtendedCallback<Void> callback_id)
    {
        // Runs the search as an AsyncTask on the shared thread pool, so several searches can run
        // at once; with no handle the S2 and S3 branches return without any callback.
        if (G2018VideoDevice.playerType == PlayerType.VXG)
        {
            callback_id.onError(context.getString(R.string.non_disponible));
        }
        else if (G2018VideoDevice.playerType == PlayerType.S2)
        {
            if (config.getHandle() == null) return;
            new SimpleSearchTask(context, config.getHandle(), channel, datedebut, datefin, callback_id, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else if(G2018VideoDevice.playerType == PlayerType.S3)
        {
            if (config.getHandle() == null) return;
            new RecordSearchTask(context, config.getHandle(), channel, datedebut, datefin, callback_id, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Searches S2 recordings for one channel and time range. Background results go to onData and
     * per-record onDeviceInfo; the count goes to onIntResult on completion.
     */
    class SimpleSearchTask extends AsyncTask<Void, Event2, Integer>
    {
        private Context context;
        private int deviceId;
        private int channel;
        private Calendar startTime;
        private Calendar endTime;
        private ExtendedCallback<Void> callback;
        private MediaSource session;

        public SimpleSearchTask(Context context, int deviceId, int channel, Calendar startTime, Calendar endTime, ExtendedCallback<Void> callback, MediaSource session)
        {
            this.context = context;
            this.deviceId = deviceId;
            this.channel = channel;
            this.startTime = startTime;
            this.endTime = endTime;
            this.callback = callback;
            this.session = session;
        }

        @Override
        protected Integer doInBackground(Void... params)
        {
            // Stays 0 when the device id is -1 or the SDK returns null.
            int success = 0;

            if (deviceId != -1)
            {
                RecordTimeSlots infosEnregistrements = SdkG2018.searchRecords(context, deviceId, channel, startTime.getTime(), endTime.getTime());

                if (infosEnregistrements != null)
                {
                    List<Calendar[]> listePeriodes = infosEnregistrements.getRanges();
                    success = listePeriodes.size();
                    // Called from the background thread, before any record is published.
                    callback.onData(null);
                    for (Calendar[] datesPeriode : listePeriodes)
                    {
                        // One Event2 per publishProgress call, which is why publishRecords reads
                        // only the first element.
                        publishProgress(new Event2(datesPeriode[0], datesPeriode[1], -1L, session, channel, RecordMode.NORMAL));
                    }
                }
            }
            else
            {
                // This onError also runs on the background thread; onPostExecute still follows
                // with a count of 0.
                callback.onError(context.getString(R.string.msg_connexion_echoue));
            }
            return success;
        }

        @Override
        protected void onProgressUpdate(Event2... values)
        {
            publishRecords(values);
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            onSearchFinished(result);
        }

        /**
         * Runs on the UI thread through onProgressUpdate; empty or null batches are ignored.
         */
        protected void publishRecords(Event2... enregistrements)
        {
            if (enregistrements == null || enregistrements.length == 0 || enregistrements[0] == null)
                return;
            Event2 ev = enregistrements[0];
            callback.onDeviceInfo(ev);
        }

        /**
         * A null result counts as 0. The context is dropped afterwards so the finished task keeps
         * no reference to it.
         */
        protected void onSearchFinished(Integer success)
        {
            if (success == null) success = 0;
            callback.onIntResult(success);
            context = null;
        }
    }
    /**
     * Searches S3 recordings one day at a time and marks each period NORMAL or DM; results are
     * delivered as in SimpleSearchTask.
     */
    class RecordSearchTask extends AsyncTask<Void, Event2, Integer>
    {
        private Context context;
        private int deviceId;
        private int channel;
        private Calendar startTime;
        private Calendar endTime;
        private ExtendedCallback<Void> callback;
        private MediaSource session;

        public RecordSearchTask(Context context, int deviceId, int channel, Calendar startTime, Calendar endTime, ExtendedCallback<Void> callback, MediaSource session)
        {
            this.context = context;
            this.deviceId = deviceId;
            this.channel = channel;
            this.startTime = startTime;
            this.endTime = endTime;
            this.callback = callback;
            this.session = session;
        }

        @Override
        protected Integer doInBackground(Void... params)
        {

            int success = 0;

            if (deviceId != -1)
            {
                // Copies the start time into a new Calendar so stepping by days never modifies the
                // caller's startTime.
                Calendar calendar_compteur = GregorianCalendar.getInstance(AppUtils.parisTimeZone());
                calendar_compteur.setTimeInMillis(startTime.getTimeInMillis());
                // une recherche par jour jusqu'à la date de fin
                while (calendar_compteur.before(endTime) || calendar_compteur.equals(endTime))
                {
                    AppUtils.logInfo("calendar_compteur.before(datefin) ? "+ calendar_compteur.before(endTime));
                    // Each query runs from the current day's start to the end time, not to the end
                    // of that day. A start on day one at 10:00 and an end on day three at 09:00
                    // makes two queries, at day one 10:00 and day two 10:00.
                    Result_recherche donnees_partielles = SdkG2018LIB2.sdksDevPbGetRecList(deviceId, channel, calendar_compteur.getTime(), endTime.getTime());
                    if (donnees_partielles != null)
                    {
                        List<Calendar[]> maRecherche = donnees_partielles.getMaRecherche();
                        List <Boolean>mesBools = donnees_partielles.getMesBools();
                        int rangee = 0;
                        // Reassigned on every non-null result, so the count sent to onIntResult is
                        // the size of the last non-null result.
                        success = maRecherche.size();

                        callback.onData(null);
                        for (Calendar[] datesPeriode : maRecherche)
                        {
                            // mesBools is read by index alongside maRecherche; true marks the
                            // period RecordMode.DM, false RecordMode.NORMAL.
                            publishProgress(new Event2(datesPeriode[0], datesPeriode[1], -1L, session, channel, mesBools.get(rangee)?RecordMode.DM:RecordMode.NORMAL));
                            rangee++;
                        }
                    }
                    // Moves on one calendar day; the loop ends once the counter passes endTime.
                    calendar_compteur.add(Calendar.DAY_OF_MONTH,1);
                }
            }
            else
            {
                callback.onError(context.getString(R.string.msg_connexion_echoue));
            }
            return success;
        }

        @Override
        protected void onProgressUpdate(Event2... values)
        {
            publishRecords(values);
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            onSearchFinished(result);
        }

        protected void publishRecords(Event2... enregistrements)
        {
            if (enregistrements == null || enregistrements.length == 0 || enregistrements[0] == null)
                return;
            Event2 ev = enregistrements[0];
            callback.onDeviceInfo(ev);
        }

        protected void onSearchFinished(Integer success)
        {
            if (success == null) success = 0;
            callback.onIntResult(success);
            context = null;
        }
    }

    @Override
    public long getPosition(Object canal)
    {
        // S2 asks the view for its replay position, or 0 with no view; S3 returns playbackTime,
        // which is the last reported play time, the event start, or 0 after openChannel.
        if (G2018VideoDevice.playerType == PlayerType.S2)
        {
            SurfaceViewG2018 surfaceViewG2018 = g2018Views.get(((Integer) canal));
            if (surfaceViewG2018 != null)
            {
                return surfaceViewG2018.getPositionRelecture();
            }
            return 0;
        }
        else if (G2018VideoDevice.playerType == PlayerType.S3)
        {
            return playbackTime.getTimeInMillis();
        }
        return 0;
    }

    //endregion

    //region Divers : connectivité, capacités...

    @Override
    public boolean isPtzAvailable()
    {
        // True for S2 and S3 only.
        if (G2018VideoDevice.playerType == PlayerType.S2) return true;
        if (G2018VideoDevice.playerType == PlayerType.S3) return true;
        return false;
    }

    @Override
    public boolean isAudioAvailable()
    {
        // True only for S2.
        if (G2018VideoDevice.playerType == PlayerType.S2) return true;
        if (G2018VideoDevice.playerType == PlayerType.S3) return false;
        return false;
    }

    @Override
    public boolean hasPlaybackControl()
    {
        // True for S2 and S3 only.
        if (G2018VideoDevice.playerType == PlayerType.S2) return true;
        if (G2018VideoDevice.playerType == PlayerType.S3) return true;
        return false;
    }

    public Integer getPtzChannel()
    {
        return ptzChannel;
    }

    public void setPtzChannel(Integer ptzChannel)
    {
        // Null turns off the channel 0 substitution in the preset and PTZ methods.
        this.ptzChannel = ptzChannel;
    }

    @Override
    public void reportUnavailable(Context context, BaseCallback<Void> callback)
    {
        // For S3 this closes the device connection and always reports onError; config still holds
        // the handle afterwards. Other types use the parent's behaviour.
        if (G2018VideoDevice.playerType == PlayerType.S3)
        {
            if (config.getHandle() != null)
            {
                SdkG2018LIB2.sdksDevConnClose(config.getHandle());
            }
            callback.onError("Handle invalidé (pour test de connexion)");

        }
        else
        {
            super.reportUnavailable(context, callback);
        }
    }

    public boolean isV41Firmware()
    {
        return v41Firmware;
    }

    @Override
    public void release()
    {
        // The state is set first, so isConnected() is false while the handle is being closed.
        connectionState = MediaSource.ConnectionState.DECONNECTE;
        if (G2018VideoDevice.playerType == PlayerType.S2)
        {
            if (config.getHandle() != null)
            {
                SdkG2018.disconnect(config.getHandle());
            }
        }
        else if (G2018VideoDevice.playerType == PlayerType.S3)
        {
            // The handle is cleared from config before PTZ, alarm and connection close, so readers
            // of config.getHandle() from then on get null.
            final Integer handleConnexion = config.getHandle();
            config.setHandle(null);
            if (handleConnexion != null)
            {
                SdkG2018LIB2.sdksDevClosePtz(handleConnexion);
                SdkG2018LIB2.sdksDevStopAlarm(handleConnexion);
                SdkG2018LIB2.sdksDevConnClose(handleConnexion);
            }
        }
        // Runs for every player type, so device identity, channel names and ptzChannel must be
        // reloaded by a new doConnect.
        config.setHandle(null);
        channelNames.clear();
        ptzChannel = null;
        modelName = null;
        serialNumber = null;
        firmwareVersion = null;
        macAddress = null;
    }

    public boolean isConnected()
    {
        // Only CONNECTE counts; CONNEXION_EN_COURS is treated as not connected.
        return connectionState == MediaSource.ConnectionState.CONNECTE;
    }

    /**
     * Returns true when a reconnection was started, not when it finished; its result arrives
     * through callback.
     */
    public boolean reconnectIfNeeded(Context context, BaseCallback<Object> callback){
        boolean v = false;
        Integer handleConnexion = config.getHandle();
        // && binds tighter than ||, so this holds when S3 has no handle, or when any player type
        // has a handle whose SdkG2018LIB2 status is -1.
        if(G2018VideoDevice.playerType == PlayerType.S3 && handleConnexion == null
                || (handleConnexion != null && SdkG2018LIB2.sdksDevGetConSta(handleConnexion) == -1)
                )
        {
            // statuts : -1=déconnecté
            AppUtils.logInfo("verifierEtReconnecter");
            // Reconnects only from CONNECTE; a connection already in progress or down is left
            // alone and false is returned.
            if (connectionState == MediaSource.ConnectionState.CONNECTE)
            {
                release();
                // release() always leaves DECONNECTE, so this check holds and doConnect always
                // runs here.
                if(connectionState == MediaSource.ConnectionState.DECONNECTE)
                {
                    // Reco
                    doConnect(context, autoReconnect, callback);
                    if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PREF_DEV_DEBUG", false))
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Toast.makeText(context, "Reconnexion...", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    v = true;
                }
            }
            else
            {
                v = false;
            }
        }

        return v;
    }
    //endregion
}
