/*
 * Drives a Hikvision recorder or camera through the HCNetSDK and the PlayM4 player. The SDK and
 * player are static singletons set up once in initChannels, and doConnect then logs in on a worker
 * thread and keeps the returned userId that every later SDK call uses. Live preview and time-based
 * playback both reserve a player port, tag the TextureView with it and record the SDK handle
 * against that port in portByHandle. SDK data callbacks open the player stream on the header
 * packet and push later packets into that port, retrying and finally purging the port when the
 * player refuses data. Closing, pausing, snapshots and sound all find the port through that map,
 * and removing a handle from it is the signal that ends pending retries. initChannels must run
 * before doConnect, and doConnect must succeed before any playback, search, PTZ or alarm call.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.media.AudioRecord;
import android.os.AsyncTask;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.hikvision.netsdk.AlarmCallBack_V30;
import com.hikvision.netsdk.ExceptionCallBack;
import com.hikvision.netsdk.HCNetSDK;
import com.hikvision.netsdk.NET_DVR_ALARMER;
import com.hikvision.netsdk.NET_DVR_ALARMOUTSTATUS_V30;
import com.hikvision.netsdk.NET_DVR_BASE_ALARM;
import com.hikvision.netsdk.NET_DVR_CLIENTINFO;
import com.hikvision.netsdk.NET_DVR_DEVICECFG_V40;
import com.hikvision.netsdk.NET_DVR_ETHERNET_V30;
import com.hikvision.netsdk.NET_DVR_FILECOND;
import com.hikvision.netsdk.NET_DVR_FINDDATA_V30;
import com.hikvision.netsdk.NET_DVR_NETCFG_V30;
import com.hikvision.netsdk.NET_DVR_PREVIEWINFO;
import com.hikvision.netsdk.NET_DVR_TIME;
import com.hikvision.netsdk.PlaybackCallBack;
import com.hikvision.netsdk.RealPlayCallBack;
import com.hikvision.netsdk.VoiceDataCallBack;

import eu.dallevo.android.myvizeo.corelibrary.util.ViewDetachedException;
import eu.dallevo.android.view.widget.MyTextureView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.MediaPlayer.PlayM4.Player;

/**
 * Subclasses share the static sdk and player with every other instance, but each instance keeps
 * its own userId, handle-to-port map and zero-channel marks; zeroChannel starts false on each
 * initChannels.
 */
public abstract class HikvisionCamera extends MediaSource {

    // --------------------------------------------------------------------------------------------
    // Constants
    // --------------------------------------------------------------------------------------------

    static int noPort = -1;

    // --------------------------------------------------------------------------------------------
    // Classes intégrées
    // --------------------------------------------------------------------------------------------

    /**
     * Fonctions utilitaires générales aux différents matériels Hikvision.
     */
    public static class HikvisionHelpers {

        /**
         * True when an event has the file's size as its getDuration() and the file's start, to
         * the second. An empty list gives false.
         */
        protected static boolean containsFile(List<Event2> events, NET_DVR_FINDDATA_V30 fileData) {
            // The start is cut to whole seconds because toCalendar keeps the milliseconds of the
            // clock at creation time, so two Calendars for 10:00:05 built at different moments
            // differ in milliseconds but agree once divided by 1000.
            long debut = toCalendar(fileData.struStartTime).getTimeInMillis() / 1000;
            for (Event2 rf : events) {
                if (rf.getDuration() == fileData.dwFileSize
                        && rf.getDateDebut().getTimeInMillis() / 1000 == debut)
                    return true;
            }
            return false;
        }

        /**
         * Créer une date à partir d'un objet NET_DVR_TIME.
         *
         * @param netDvrTime Objet Hikvision fourni par les fonction de la librairie
         * @return Calendar représentant le même instant de temps
         */
        protected static Calendar toCalendar(NET_DVR_TIME netDvrTime) {

            // The calendar starts at the current instant, so set() below replaces year through
            // second but leaves the current milliseconds in place; the fields are read as Paris
            // wall-clock time.
            Calendar c = new GregorianCalendar(TimeZone
                    .getTimeZone("Europe/Paris"));

            // NET_DVR_TIME months run 1 to 12 while Calendar months are zero-based, so dwMonth 3
            // becomes Calendar.MARCH, which is 2.
            c.set(netDvrTime.dwYear, netDvrTime.dwMonth - 1,
                    netDvrTime.dwDay, netDvrTime.dwHour, netDvrTime.dwMinute,
                    netDvrTime.dwSecond);

            return c;
        }

        /**
         * Créer un objet NET_DVR_TIME à partir d'une Calendar
         *
         * @param cal Calendar représentant le moment dans le temps à sauvegarder.
         * @return Objet d'interopérabilité compatible avec les appels natifs
         */
        protected static NET_DVR_TIME toNetDvrTime(Calendar cal) {
            AppUtils.logInfo(cal.get(Calendar.YEAR) + "-"
                    + (cal.get(Calendar.MONTH) + 1) + "-"
                    + cal.get(Calendar.DAY_OF_MONTH) + " - "
                    + cal.get(Calendar.HOUR_OF_DAY) + "-"
                    + cal.get(Calendar.MINUTE) + "-" + cal.get(Calendar.SECOND));

            // Fields are read in the calendar's own time zone with no conversion to Paris,
            // milliseconds are dropped, and the month gets plus one as the inverse of toCalendar.
            NET_DVR_TIME netDvrTime = new NET_DVR_TIME();
            netDvrTime.dwYear = cal.get(Calendar.YEAR);
            netDvrTime.dwMonth = cal.get(Calendar.MONTH) + 1;
            netDvrTime.dwDay = cal.get(Calendar.DAY_OF_MONTH);
            netDvrTime.dwHour = cal.get(Calendar.HOUR_OF_DAY);
            netDvrTime.dwMinute = cal.get(Calendar.MINUTE);
            netDvrTime.dwSecond = cal.get(Calendar.SECOND);

            return netDvrTime;
        }

        /**
         * Binds the player's video window to the view when its texture becomes available and
         * unbinds it on destruction. The view's tag must hold the player port set by startPlayback
         * or startLive, otherwise both callbacks do nothing; a null view is ignored.
         */
        protected static void bindSurfaceListener(final MyTextureView surface, final HikvisionCamera parent) {

            if (surface == null)
                return;

            surface.setSurfaceTextureListener(
                    new TextureView.SurfaceTextureListener() {

                        @Override
                        public void onSurfaceTextureAvailable(SurfaceTexture surface_local, int width, int height) {
                            // Lorsque la surface est créée
                            // --
                            // Accrocher le port du player au handle de la surface si on en a un
                            Integer port = (Integer) surface.getTag();
                            AppUtils.logInfo("onSurfaceTexture Available " + port);
                            // With no tag no stream has been started on this view yet; the data
                            // callbacks bind the window themselves later through player.play.
                            if (port == null)
                                return;

                            // setVideoWindow is attempted only on a valid surface, and a false
                            // result is logged, not retried.
                            if (surface.getSurface().isValid() && !player.setVideoWindow(port, 0, surface.getHolder()))
                                AppUtils.logError("Player setVideoWindow failed! " + port);
                        }

                        @Override
                        public void onSurfaceTextureSizeChanged(SurfaceTexture surface_local, int width, int height) {
                            AppUtils.logInfo("onSurfaceTexture SizeChanged ");
                        }

                        @Override
                        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                            // Recueillir les ressources de la surface
                            Integer port = (Integer) surface.getTag();
                            AppUtils.logInfo("onSurfaceTexture Destroyed " + port);
                            // Returning true hands the SurfaceTexture back to TextureView for
                            // release, including on the early return with no port.
                            if (port == null)
                                return true;
                            Surface surface_l = surface.getSurface();
                            // The player's window is cleared before the Surface is released, so
                            // the port no longer points at a released surface.
                            if (surface_l.isValid() && !player.setVideoWindow(port, 0, null))
                                AppUtils.logError("Player setVideoWindow failed! " + port);
                            surface_l.release();
                            return true;
                        }

                        @Override
                        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
                        }
                    });
        }
    }

    // --------------------------------------------------------------------------------------------
    // Attributs statiques
    // --------------------------------------------------------------------------------------------

    public static HCNetSDK sdk;

    /**
     * Shared by every instance, so ports from getPort are global to the process; each port taken
     * here is given back with freePort on failure, close or purge.
     */
    public static Player player;

    /**
     * Vrai une fois la librairie Hikvision et le player initialisés.
     */
    static boolean libCharged;

    // --------------------------------------------------------------------------------------------
    // Champs
    // --------------------------------------------------------------------------------------------

    protected SparseIntArray portByHandle;

    /**
     * Handles started as zero-channel previews, which are stopped with NET_DVR_ZeroStopPlay.
     */
    private final SparseBooleanArray zeroChannelHandles = new SparseBooleanArray();

    /**
     * Vrai si ce modèle utilise le canal de lecture 0.
     */
    protected boolean zeroChannel;

    /**
     * Handle pour l'utilisation de l'API Hikvision
     */
    protected int userId = -1;

    // --------------------------------------------------------------------------------------------
    // Constructeurs
    // --------------------------------------------------------------------------------------------

    public HikvisionCamera(SiteConfig config) {
        super(config);
    }

    // --------------------------------------------------------------------------------------------
    // Propriétés
    // --------------------------------------------------------------------------------------------

    public boolean isZeroChannel() {
        return zeroChannel;
    }

    // --------------------------------------------------------------------------------------------
    // Méthodes image vidéo
    // --------------------------------------------------------------------------------------------

    @Override
    public void initChannels() {

        // SDK and player setup runs once per process because sdk, player and libCharged are
        // static; later calls only reset the per-instance maps below.
        if (!libCharged) {

            if (sdk == null) {

                sdk = HCNetSDK.getInstance();

                // Connection attempts, including the login in doConnect, give up after 15000 ms.
                sdk.NET_DVR_SetConnectTime(15000);

                // Both callbacks registered here only log; exceptions and alarm messages change no
                // state.
                sdk.NET_DVR_SetExceptionCallBack(
                        new ExceptionCallBack() {

                            public void fExceptionCallBack(int iType, int iUserID, int iHandle) {

                                AppUtils.logInfo("ExceptionCallBack : iType=0x" + Integer.toHexString(iType)
                                        + "    iUserID=" + iUserID
                                        + "    iHandle=" + iHandle);
                            }
                        });

                sdk.NET_DVR_SetDVRMessageCallBack_V30(
                        new AlarmCallBack_V30() {
                            public void fMSGCallBack(int iCommand, NET_DVR_ALARMER pAlarmer, NET_DVR_BASE_ALARM pAlarmInfo) {
                                AppUtils.logInfo("AlarmCallBack_V30");
                            }
                        });

                // Initialiser la librairie
                final boolean init = sdk.NET_DVR_Init();

                AppUtils.logInfoTagged("debug_2013","init : "+init);
            }

            if (player == null) {
                player = Player.getInstance();
            }
            // The flag is set whatever NET_DVR_Init returned, so later calls skip the setup block
            // either way.
            libCharged = true;
        }

        // A fresh map per call drops any earlier handle-to-port pairs, so this runs before
        // doConnect and playback, which read and write it; channelNames is reset the same way.
        portByHandle = new SparseIntArray();

        /*
            Marquer que l'on n'a pas (encore ?) découvert que c'est un canal zéro,
            quand on connait un appareil on l'initialise.
         */
        channelNames = new SparseArray<>();
        zeroChannel = false;
    }

    @Override
    public View createView(final Context context, boolean fromDB, Object... params) {
        AppUtils.logInfoTagged("debug_2013","initialiser_View");

        // The returned view is the one later passed to startPlayback or startLive, whose port tag
        // its listener reads.
        MyTextureView surface = new MyTextureView(context);
        HikvisionHelpers.bindSurfaceListener(surface, this);
        return surface;
    }

    // --------------------------------------------------------------------------------------------
    // Méthodes serveur d'enregistrements
    // --------------------------------------------------------------------------------------------

    public boolean isLoggedIn() {
        // userId is -1 before a successful login and after a successful logout in release.
        return userId != -1;
    }

    @Override
    public void doConnect(final Context context, final boolean useAlias, final BaseCallback<Object> callback) {

        // Si on est connecté déjà, ne pas relancer
        if (isLoggedIn() || connectionState == ConnectionState.CONNEXION_EN_COURS) {
            if (callback != null)
                callback.onError("Déja connecté");
            return;
        }

        // The state is set before the thread starts, so a second call made while the login is
        // pending is refused by the check above.
        connectionState = ConnectionState.CONNEXION_EN_COURS;

        try {

            // The login blocks for up to the connect time, so it runs on a separate thread; the
            // callback is therefore invoked on that thread, not on the UI thread.
            Thread t = new Thread() {

                @Override
                public void run() {

                    try {
                        // A null host is sent to the SDK as an empty string rather than null.
                        String host = (useAlias ? config.getAlias() : config.getHost());
                        if (host == null)
                            host = "";
                        AppUtils.logInfoTagged("debug_2013", "Connexion NVR:" + host + ":"
                                + config.getModelCode() + "     Login:"
                                + config.getLogin() + "  MDP:****");

                        // The login fills config.getDeviceInfo() in place and returns -1 on
                        // failure; the fields below are copied from that structure before success
                        // is checked.
                        userId = sdk.NET_DVR_Login_V30(host, config.getModelCode(), config.getLogin(), config.getPassword(), config.getDeviceInfo());

                        AppUtils.logInfoTagged("debug_2013", "Nom: " + getConfig().getName() + " id_con: " + userId
                                + " Cam: " + (int) config.getDeviceInfo().byChanNum
                                + " CamIP: " + (int) config.getDeviceInfo().byIPChanNum
                                + "   lecture=" + (int) config.getDeviceInfo().byStartChan
                                + " type=" + (int) config.getDeviceInfo().byDVRType);

                        // Traiter les infos renvoyées
                        modelName = new String(config.getDeviceInfo().sSerialNumber);
                        // portNumber takes byChanNum, channelCount byIPChanNum and currentChannel
                        // byAlarmOutPortNum; on a failed login the first two are reset to 0 below.
                        portNumber = config.getDeviceInfo().byChanNum;
                        channelCount = config.getDeviceInfo().byIPChanNum;
                        currentChannel = config.getDeviceInfo().byAlarmOutPortNum;

                        if (!isLoggedIn()) {
                            logLastError();
                            portNumber = 0;
                            channelCount = 0;
                            connectionState = ConnectionState.DECONNECTE;
                        } else {
                            // Device details and channels are set up before the state becomes
                            // CONNECTE and before onData receives the userId.
                            readDeviceInfo();
                            setupChannels(context);
                            connectionState = ConnectionState.CONNECTE;
                        }

                        if (callback != null) {
                            if (isLoggedIn())
                                callback.onData(userId);
                            else
                                callback.onError("Echec de connexion");
                        }

                    } catch (Exception e) {
                        // An exception in the worker sets DECONNECTE and reports the failure to
                        // the callback.
                        AppUtils.logInfoTagged("debug_2013", "Exception " + e);
                        connectionState = ConnectionState.DECONNECTE;
                        if (callback != null)
                            callback.onError("Echec de connexion");
                    }
                }
            };

            // Lancer dans un thread séparé
            t.start();

        } catch (Exception e) {
            // Only a failure to create or start the thread lands here, and the callback is not
            // told; the state stays CONNEXION_EN_COURS.
            AppUtils.logErrorTagged("debug_2013", "Exception " + e);
        }
    }

    /**
     * Reads two configuration blocks after login; a failing block is only logged and the other is
     * still read, and any exception is swallowed, leaving the fields as they were.
     */
    private void readDeviceInfo() {

        try {

            /*
                Obtenir les paramètres de réseau
             */
            NET_DVR_NETCFG_V30 struParam_NetConfig_V30 = new NET_DVR_NETCFG_V30();

            // Lire les paramètres réseau
            boolean resultat = sdk.NET_DVR_GetDVRConfig(userId, 1000, -1, struParam_NetConfig_V30);

            if (resultat) {
                NET_DVR_ETHERNET_V30[] struEtherNet = struParam_NetConfig_V30.struEtherNet;
                if (struEtherNet.length > 0) {
                    // Only the first Ethernet interface is used.
                    byte[] byMACAddr = struEtherNet[0].byMACAddr;
                    StringBuilder builder = new StringBuilder();
                    for (byte b : byMACAddr) {
                        // %02X on a byte prints its unsigned value, so a byte of -1 shows as FF;
                        // for bytes 0A and 1B the builder holds "0A 1B ".
                        builder.append(String.format("%02X ", b));
                    }
                    // Spaces become colons and the trailing colon is cut, so "0A 1B " becomes
                    // "0A:1B:" and then "0A:1B"; the result is kept in firmwareVersion.
                    firmwareVersion = builder.toString().replace(" ", ":");
                    if (firmwareVersion.endsWith(":"))
                        firmwareVersion = firmwareVersion.substring(0, firmwareVersion.length() - 1);
                    AppUtils.logInfo("MAC " + firmwareVersion);
                }
            } else
                logLastError();

            /*
                Obtenir les infos système
             */
            NET_DVR_DEVICECFG_V40 m_strDeviceCfg = new NET_DVR_DEVICECFG_V40();
            // Lire la configuration actuelle de l'unité

            resultat = sdk.NET_DVR_GetDVRConfig(userId, 1100, -1, m_strDeviceCfg);

            if (resultat) {

                // macAddress receives the device name bytes turned into a String.
                macAddress = new String(m_strDeviceCfg.sDVRName);

                AppUtils.logInfo("build date " + m_strDeviceCfg.dwSoftwareBuildDate);

                // Construire une version lisible du code représentant la version du logiciel
                String text = "" + Integer.toHexString(m_strDeviceCfg.dwSoftwareVersion);

                // Compléter à 8 chiffres hexadécimaux
                while (text.length() < 8)
                    text = "0" + text;

                // The eight hex digits split as 2, 2 and 4: for dwSoftwareVersion 0x03040005 the
                // text is "03040005" and serialNumber becomes "v3.4.5". A negative value already
                // prints eight digits, so padding only lengthens shorter ones.
                serialNumber = "v" + Integer.parseInt(text.substring(0, 2), 16) + "." + Integer.parseInt(text.substring(2, 4), 16) + "." + Integer.parseInt(text.substring(4, 8), 16);
            }
            else
                logLastError();
        } catch (Exception e) {

        }
    }

    /**
     * Starts live video for one channel into a MyTextureView. A player port is reserved and stored
     * as the view's tag, the SDK preview is opened with a data callback that feeds that port, and
     * on success the handle is mapped to the port. It is synchronized with takeSnapshot on the
     * same instance, and the view must be a MyTextureView or the cast throws.
     */
    @Override
    public synchronized void startPlayback(final Context context, int channel, final StreamTier streamTier, final View view, TypedCallback<Object> callback) {

        if (!isLoggedIn()) {
            if (callback != null)
                try {
                    callback.onError("Non connecté");
                } catch (ViewDetachedException e) {

                }
            return;
        }

        if (view == null) {
            if (callback != null)
                try {
                    callback.onError(" null");
                } catch (ViewDetachedException e) {

                }
            return;
        }

        // Obtenir un port pour le player
        int port = player.getPort(); // sur un port libre

        // Save port to the view
        view.setTag(port);

        AppUtils.logInfoTagged("debug_2013", "Get port " + port);

        // The tag already holds -1 at this point, and the method returns without calling the
        // callback.
        if (port == -1) {
            AppUtils.logError("Port = -1");
            return;
        }

        // Channel 0 on a zero-channel device always goes through the zero-channel preview with the
        // PRINCIPAL tier, whatever streamTier was passed.
        int handle;

        // Commencer la lecture, sur le canal zéro ou en aperçu classique
        if (zeroChannel && channel == 0)
            handle = startZeroChannelPreview(channel, port, StreamTier.PRINCIPAL, (MyTextureView) view, callback);
        else {
            // For a normal preview the stream type is 0 for PRINCIPAL and 1 for any other tier;
            // the remaining fields are fixed.
            NET_DVR_PREVIEWINFO netDvrPreviewInfo = new NET_DVR_PREVIEWINFO();
            netDvrPreviewInfo.lChannel = channel;
            netDvrPreviewInfo.dwStreamType = (streamTier == StreamTier.PRINCIPAL ? 0 : 1);
            netDvrPreviewInfo.dwLinkMode = 0;
            netDvrPreviewInfo.bBlocked = 1;
            netDvrPreviewInfo.bPassbackRecord = 0;
            netDvrPreviewInfo.byPreviewMode = 0;
            netDvrPreviewInfo.byProtoType = 0;
            // NET_DVR_RealPlay_V40 returns -1 on failure, otherwise a handle that later keys
            // portByHandle.
            handle = sdk.NET_DVR_RealPlay_V40(userId, netDvrPreviewInfo, createRealPlayCallback((MyTextureView) view, port, callback));
        }

        // Libérer le port du player si la lecture n'a pas pu démarrer
        if (handle == -1) {
            // The port is handed back so a preview that never started does not keep it reserved.
            logLastError();
            player.freePort(port);
            if (callback != null)
                try {
                    callback.onError("Lecture impossible");
                } catch (ViewDetachedException e) {

                }
        } else {
            // The callback's retry loop treats a handle missing from this map as closed, and
            // closeChannel, setAudio, snapshots and sound look the port up here.
            portByHandle.put(handle, port);
            // The zero-channel mark lets closeChannel choose NET_DVR_ZeroStopPlay for this handle.
            if (zeroChannel && channel == 0)
                zeroChannelHandles.put(handle, true);
            if (callback != null)
                try {
                    callback.onData(handle);
                } catch (ViewDetachedException e) {

                }
        }
    }

    /**
     * Opens the zero-channel preview. The request names channel 1, and the stream tier only
     * selects lLinkMode: 0 for PRINCIPAL, Integer.MIN_VALUE for SECONDAIRE or TERTIAIRE, and any
     * other tier leaves it as constructed.
     */
    private int startZeroChannelPreview(int channel, int port,
                                        final StreamTier streamTier,
                                        MyTextureView surface,
                                        TypedCallback<Object> callback) {

        AppUtils.logInfoTagged("debug_2013", "lecture g2013 canalzero");
        NET_DVR_CLIENTINFO lpPreviewInfo = new NET_DVR_CLIENTINFO();
        lpPreviewInfo.lChannel = 1;
        lpPreviewInfo.sMultiCastIP = null;

        switch (streamTier) {
            case PRINCIPAL:
                lpPreviewInfo.lLinkMode = 0;
                break;
            case SECONDAIRE:
            case TERTIAIRE:
                lpPreviewInfo.lLinkMode = Integer.MIN_VALUE;
                break;
            default:
                break;
        }

        // Returns the SDK handle, or -1 on failure, which startPlayback checks.
        return sdk.NET_DVR_ZeroStartPlay(userId, lpPreviewInfo, createRealPlayCallback(surface, port, callback), true);
    }

    /**
     * Builds the SDK data callback for live video. The header packet opens the player stream on
     * the given port and starts rendering into the view, and every later packet is pushed into the
     * player with inputData. The callback receives onError when play fails and onFinish once per
     * opened stream.
     */
    protected RealPlayCallBack createRealPlayCallback(final MyTextureView surface, final int port, final TypedCallback callback) {
        return new RealPlayCallBack() {

            // Reset by each header, so a reopened stream reports onFinish again.
            private boolean notified = false;

            @Override
            public void fRealDataCallBack(int iRealHandle, int iDataType, byte[] pDataBuffer, int iDataSize) {
                // Received stream data
                if (1 == iDataType && iDataSize > 0) {
                    // Init
                    notified = false;
                    // Mode 0 is used here for live and 1 in the playback callback; the stream is
                    // opened only when both this call and setSecretKey succeed.
                    boolean streamOpenMode = player.setStreamOpenMode(port, 0);
                    boolean cryptage = player.setSecretKey(port, 1, "STREAM_SECRET_KEY".getBytes(), 128);

                    if (cryptage && streamOpenMode) {
                        // Live
                        boolean openStream = player.openStream(port, pDataBuffer, iDataSize, 2 * 1024 * 1024);
                        if (openStream) {
                            Surface surface_l = surface.getHolder().getSurface();

                            // The surface is polled up to 15 times, 333 ms apart, so rendering
                            // waits at most about 5 s (15 × 333 = 4995 ms) for the view to become
                            // valid.
                            int essai = 0;
                            // Attendre une surface valide
                            while ((surface_l == null || !surface_l.isValid()) && essai < 15) {
                                surface_l = surface.getHolder().getSurface();
                                try {
                                    Thread.sleep(333);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                essai = essai + 1;
                            }

                            // When the surface never becomes valid, only a log entry is written
                            // and the callback is not told.
                            if (surface_l != null && surface_l.isValid()) {
                                boolean play = player.play(port, surface.getHolder());

                                if (!play && callback != null) // Erreur ? notifier
                                    try {
                                        callback.onError("Echec lecture, playerSDK.play retourne " + play);
                                    } catch (ViewDetachedException e) {

                                    }
                            } else {
                                AppUtils.logErrorTagged("debug_2013", "surface invalide");
                            }
                        }
                    }
                } else {

                    // The first packet after a header fires onFinish once; a type 1 packet of size
                    // 0 also lands in this branch.
                    if (!notified && callback != null) {
                        notified = true;
                        try {
                            callback.onFinish();
                        } catch (ViewDetachedException vde) {

                        }
                        // Respecter la SETTING d'écoute
                        if (muted) {
                            // Sound is started on this port only when the muted flag is true.
                            boolean playSound = player.playSound(port);
                            AppUtils.logInfoTagged("debug_2013", "play sound = " + playSound);
                        }
                    }

                    // When inputData fails, the same packet is retried up to 4001 times, 10 ms
                    // apart, which is about 40 s, and this call does not return meanwhile.
                    if (!player.inputData(port, pDataBuffer, iDataSize)) {
                        for (int i = 0; i <= 4000; i++) {

                            // -100 is the value returned for a missing key, so a handle removed by
                            // closeChannel, openChannel or purgePort ends the retries at once.
                            if (portByHandle.get(iRealHandle, -100) == -100) {
                                // Pas besoin de continuer, le port n'est plus valide
                                break;
                            }

                            if (Player.getInstance().inputData(port, pDataBuffer, iDataSize))
                                break;
                            // Only the first failure is logged, with the player's error code for
                            // the port.
                            if (i == 0) {
                                int code = player.getLastError(port);
                                AppUtils.logErrorTagged("debug_2013", "lecture inputData failed, port : " + port+"   code erreur: "+code);
                            } else if (i == 4000) {
                                AppUtils.logInfoTagged("debug_2013", "abandon...");
                                // On the last attempt (i = 4000) the port is stopped, closed and
                                // freed and the handle unmapped, which also stops any other retry
                                // loop waiting on this handle.
                                purgePort(iRealHandle, port);
                            }

                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        };
    }
    /**
     * Same scheme as the live callback, with some differences. It uses open mode 1, and any type 1
     * packet counts as a header whatever its size. The surface is polled only 6 times, and
     * onFinish with the sound start fires after the first packet the player accepts rather than
     * before feeding it.
     */
    protected PlaybackCallBack createPlaybackCallback(final MyTextureView surface, final int port, final TypedCallback<Object> callback) {
        return new PlaybackCallBack() {
            private boolean notified = false;
            // notifier une seule fois

            @Override
            public void fPlayDataCallBack(int iRealHandle, int iDataType, byte[] pDataBuffer, int iDataSize) {
                // Received stream data
                if (1 == iDataType) {
                    notified = false;
                    boolean streamOpenMode = player.setStreamOpenMode(port, 1);
                    AppUtils.logInfoTagged("debug_2013", "port player : " + port);
                    AppUtils.logInfoTagged("debug_2013", "streamOpenMode : " + streamOpenMode);
                    boolean cryptageConnexion = player.setSecretKey(port, 1, "STREAM_SECRET_KEY".getBytes(), 128);

                    AppUtils.logInfoTagged("debug_2013", "cryptageConnexion : " + cryptageConnexion);
                    if (cryptageConnexion && streamOpenMode) {
                        boolean openStream = player.openStream(port, pDataBuffer, iDataSize, 2 * 1024 * 1024);
                        AppUtils.logInfoTagged("debug_2013", "openStream : " + openStream);
                        if (openStream) {
                            Surface surface_l = surface.getHolder().getSurface();
                            // Up to 6 polls of 333 ms each, so about 2 s (1998 ms) at most.
                            int essai = 0;
                            // Attendre une surface valide
                            while ((surface_l == null || !surface_l.isValid()) && essai < 6) {
                                surface_l = surface.getHolder().getSurface();
                                try {
                                    Thread.sleep(333);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                essai = essai + 1;
                            }
                            if (surface_l != null && surface_l.isValid()) {
                                boolean play = player.play(port, surface.getHolder());
                                AppUtils.logInfoTagged("debug_2013", "play : " + play);
                                if (!play && callback != null) // Erreur ? notifier
                                    try {
                                        callback.onError("Echec relecture, playerSDK.play retourne " + play);
                                    } catch (ViewDetachedException e) {

                                    }
                            } else {
                                AppUtils.logErrorTagged("debug_2013", "surface invalide");
                            }
                        }
                    }
                } else {
                    // A rejected packet is retried as on the live path: up to 4001 tries 10 ms
                    // apart, stopping early when the handle leaves portByHandle, with purgePort on
                    // the last try.
                    boolean inputData = player.inputData(port, pDataBuffer, iDataSize);
                        if (!inputData) {
                            for (int i = 0; i <= 4000; i++) {
                            if (portByHandle.get(iRealHandle, -100) == -100)
                                break;
                            if (Player.getInstance().inputData(port, pDataBuffer, iDataSize))
                                break;
                            if (i == 0) {
                                player.getLastError(port);
                            } else if (i == 4000) {
                                AppUtils.logInfoTagged("debug_2013", "abandon...");
                                purgePort(iRealHandle, port);
                            }
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // onFinish and the optional sound start happen only once a packet has been
                        // accepted, and only once until the next header.
                        if (!notified && callback != null) {
                            notified = true;
                            try {
                                callback.onFinish();
                            } catch (ViewDetachedException vde) {

                            }
                            AppUtils.logInfoTagged("debug_2013", "2013 relecture , ecoute active =" + muted);
                            if (muted) {
                                boolean playSound = player.playSound(port);
                                AppUtils.logInfoTagged("debug_2013", "play sound = " + playSound);
                            }
                        }

                    }
                }
            }
        };
    }

    /**
     * Stops a live preview, choosing the zero-channel or the normal stop from the handle's mark.
     * Only when the SDK stop succeeds are sound, the talk-back flag, the player port and both map
     * entries released. Otherwise false is returned and everything stays in place.
     */
    @Override
    public boolean closeChannel(Context context, final Object handle) {

        int h = (int) handle;

        try {
            boolean stopRealPlay = zeroChannelHandles.get(h) ? sdk.NET_DVR_ZeroStopPlay(h) : sdk.NET_DVR_StopRealPlay(h);
            if (stopRealPlay) {
                // Retrouver le port et faire les arrêts et deallocations pour la librairie
                int port = portByHandle.get(h);
                // Sound is stopped on the shared player and muted cleared, whichever handle
                // started the sound.
                if (muted) {
                    player.stopSound();
                    muted = false;
                }
                // Clearing recording ends the microphone-sending loop started by setAudioEnabled.
                if (recording)
                    recording = false;

                // The port is stopped and its stream closed before freePort hands it back for
                // reuse by getPort.
                player.stop(port);
                player.closeStream(port);
                player.freePort(port);
                // Removing the handle also ends any inputData retry loop still running for it.
                portByHandle.delete(h);
                zeroChannelHandles.delete(h);
                return true;
            }
        } catch (Exception e) {
            AppUtils.logError("Stop G2013 Grosse erreur");
        }
        return false;
    }

    /**
     * Plays a recorded event back by time: the event's number is passed as the channel, and its
     * start and end dates bound the playback. The handle is mapped to the port before the data
     * callback is attached, so the callback's retry loop finds it. On any later failure the
     * mapping, the SDK playback and the port are undone.
     */
    @Override
    public void startLive(final Context context, Event2 event, final StreamTier streamTier, final View mTextureView, TypedCallback<Object> callback) {

        AppUtils.logInfoTagged("debug_2013", "relecture_reseau ");

        if (!isLoggedIn()) {
            if (callback != null)
                try {
                    callback.onError("Non connecté");
                } catch (ViewDetachedException e) {
                }
            return;
        }

        if (mTextureView == null) {
            if (callback != null)
                try {
                    callback.onError("Surface View null");
                } catch (ViewDetachedException e) {
                }
            return;
        }

        if (event == null) {
            if (callback != null)
                try {
                    callback.onError("Model video null");
                } catch (ViewDetachedException e) {
                }
            return;
        }

        // Obtenir un port pour le player
        int port = player.getPort(); // sur un port libre
        // Save port to the view
        mTextureView.setTag(port);

        AppUtils.logInfoTagged("debug_2013", "Get port " + port);

        // As in startPlayback, the tag already holds -1 and no callback is made.
        if (port == -1) {
            AppUtils.logError("Port = -1");
            return;
        }

        // Both dates pass through toNetDvrTime, so they are sent as the Calendars' own time zone
        // fields.
        int handle = sdk.NET_DVR_PlayBackByTime(userId, event.getNumber(), HikvisionHelpers
                .toNetDvrTime(event.getDateDebut()), HikvisionHelpers.toNetDvrTime(event
                .getDateFin()));
        if (handle == -1) {
            logLastError();
            player.freePort(port);
            AppUtils.logInfoTagged("debug_2013", "freePort " + port);
            if (callback != null)
                try {
                    callback.onError("Lecture impossible");
                } catch (ViewDetachedException e) {
                }
            return;
        }
        // append is tuned for a key larger than every stored key and otherwise inserts in order
        // like put.
        portByHandle.append(handle, port);

        boolean resultat;

        // Associer le callback à la lecture
        resultat = sdk.NET_DVR_SetPlayDataCallBack(handle, createPlaybackCallback((MyTextureView) mTextureView, port, callback));

        if (resultat) {

            // Control command 1 is sent through HCNetSDK.getInstance() with no input or output
            // buffer; only its success leads to onData with the handle.
            resultat = HCNetSDK.getInstance().NET_DVR_PlayBackControl_V40(handle, 1, null, 0, null);

            if (resultat) {
                if (callback != null)
                    try {
                        callback.onData(handle);
                    } catch (ViewDetachedException e) {
                    }
            } else {
                logLastError();
                // The mapping goes first, so a data callback still retrying stops before the port
                // is freed.
                portByHandle.delete(handle);
                sdk.NET_DVR_StopPlayBack(handle);
                player.freePort(port);
                if (callback != null)
                    try {
                        callback.onError("Lecture impossible");
                    } catch (ViewDetachedException e) {
                    }
            }

        } else {
            logLastError();
            // If the data callback cannot be attached, the playback is stopped, the port is
            // returned and an error is reported.
            portByHandle.delete(handle);
            sdk.NET_DVR_StopPlayBack(handle);
            player.freePort(port);
            AppUtils.logInfoTagged("debug_2013", "freePort " + port);
            if (callback != null)
                try {
                    callback.onError("Lecture impossible");
                } catch (ViewDetachedException e) {
                }
        }
    }

    /**
     * Pauses (1) or resumes (0) the player on the handle's port; it changes only the player's
     * pause state and does nothing when logged out.
     */
    @Override
    public void setAudio(Context context, int channel, Object handle, boolean pause) {

        AppUtils.logInfoTagged("debug_2013", "pause : ");
        if (isLoggedIn()) {
            int handleInt = (int) handle;

            // An unknown handle gives port 0.
            int port = portByHandle.get(handleInt);

            boolean pausePlayer = player.pause(port, pause ? 1 : 0);

            AppUtils.logInfoTagged("debug_2013", "pause 2 " + pausePlayer);
        }
    }

    /**
     * Ends a time-based playback started by startLive. When NET_DVR_StopPlayBack succeeds, the
     * port is stopped, closed, freed and unmapped and true is returned; otherwise false is
     * returned and nothing is freed.
     */
    @Override
    public boolean openChannel(Context context, Object handle) {

        int h = (int) handle;

        try {
            if (sdk.NET_DVR_StopPlayBack(h)) {
                // Libérer le port
                int port = portByHandle.get(h);
                player.stop(port);
                player.closeStream(port);

                player.freePort(portByHandle.get(h));
                AppUtils.logInfoTagged("debug_2013", "freePort " + port);

                // Ne pas laisser le numéro de port garbage en mémoire
                AppUtils.logInfoTagged("debug_2013", "Remove " + handle + " : " + port);
                portByHandle.delete(h);
                return true;
            }
        } catch (Exception e) {
            AppUtils.logError("Stop relecture G2013 Grosse erreur");
        }
        return false;
    }

    @Override
    public void startChannel(Context context, int channel, CompassDirection direction, boolean stop, int speed) {


        AppUtils.logInfoTagged("debug_2013"," PTZ  numCanal="+channel+" ");

        // Limiter la vitesse à 7 au maximum, une vitesse nulle ou négative arrête le mouvement
        if (speed > 7) {
            speed = 7;
        } else if (speed <= 0) {
            // A speed of -3, for example, is sent as 0 with stop set, whatever stop was passed, so
            // a non-positive speed always stops the move.
            speed = 0;
            stop = true;
        }

        // Nothing is sent when logged out; direction.labelRes is passed as the PTZ command and
        // stop as 1 or 0.
        if (isLoggedIn()) {
            sdk.NET_DVR_PTZControlWithSpeed_Other(userId, channel, direction.labelRes, stop ? 1 : 0, speed);
        }
    }

    /**
     * Logs out and clears the device details. userId and the channel names are reset only when the
     * logout succeeds, but the state becomes DECONNECTE and the four description fields are
     * cleared in every case.
     */
    @Override
    public void release() {
        AppUtils.logInfoTagged("debug_2013", "" + getConfig().getName() + " déconnexion...");
        // Libérer le serveur
        if (sdk.NET_DVR_Logout_V30(userId)) {
            userId = -1;
            channelNames.clear();
        }
        connectionState = ConnectionState.DECONNECTE;
        modelName = null;
        serialNumber = null;
        firmwareVersion = null;
        macAddress = null;
    }

    /**
     * Logs the SDK's last error code; it is called after SDK calls that report failure.
     */
    public void logLastError() {
        AppUtils.logErrorTagged("debug_2013", "G2013 erreur : " + sdk.NET_DVR_GetLastError());
    }

    // --------------------------------------------------------------------------------------------
    // Méthodes source média
    // --------------------------------------------------------------------------------------------

    @Override
    public Generation getType() {
        return Generation.G2013;
    }

    // --------------------------------------------------------------------------------------------
    // Méthodes sans serveur correspondant
    // --------------------------------------------------------------------------------------------

    @Override
    public synchronized void takeSnapshot(Context context, Object handle, int channel, View view, BitmapCallback<String> callback) {

        // Grabs a JPEG of the frame currently shown on the handle's port, saves it as
        // <channel>.jpg in a per-site thumbnail folder and hands the path and Bitmap to the
        // callback; h here is the player port, not the SDK handle.
        int h = portByHandle.get((int) handle);
        int x = 0;

        boolean getJPEG = false;
        byte[] nbuffer = null;
        try {
            do {
                Player.MPInteger width = new Player.MPInteger();
                Player.MPInteger height = new Player.MPInteger();
                AppUtils.logInfoTagged("capture", "nPort = " + h + "   numCanal = " + channel + " getPictureSize " + player.getPictureSize(h, width, height)
                        + "     w:" + width.value + "   h=" + height.value);

                // The buffer is width × height × 1.5 bytes, so 1920 × 1080 gives 3,110,400 bytes;
                // a 0 × 0 picture gives an empty buffer.
                int nBufSize = (int) (width.value * height.value * 3.0 / 2.0);
                nbuffer = new byte[nBufSize];
                Player.MPInteger imageCount = new Player.MPInteger();

                getJPEG = player.getJPEG(h, nbuffer, nBufSize, imageCount);
                AppUtils.logInfoTagged("capture", "tentative " + x + " Ok ? = " + getJPEG + "  taille reel image =" + imageCount.value);
                // There is no pause before the first attempt; every later attempt is followed by a
                // 2 s sleep.
                if (x != 0)
                    Thread.sleep(2000);
                x++;
            }
            // Up to five attempts (x = 0 to 4) with four 2 s sleeps, about 8 s at most; retrying
            // stops early once the handle is unmapped or maps to another port.
            while (!getJPEG && x <= 4
                    && portByHandle != null
                    && portByHandle.indexOfKey((int) handle) >= 0
                    && h == portByHandle.get((int) handle));
        } catch (Exception e) {
        }

        // getJPEG keeps the last attempt's result, even when an exception cut the loop short.
        if (getJPEG) {

            Bitmap bitmap = BitmapFactory.decodeByteArray(nbuffer, 0, nbuffer.length);
            // The folder is vignettes/<site db id> under the app files dir, and the file is named
            // after the channel, so each site keeps one image per channel.
            File dir = FileUtils.getSubDir(context, FileUtils.getAppFilesDir(context, false), "vignettes/" + config.getDbId(), false);
            File file = FileUtils.writeBytesToFile(context, dir, nbuffer, channel + ".jpg", true);
            if (file == null)
                callback.onError(context.getString(R.string.erreur));
            else {
                callback.onBitmap(file.getPath(), bitmap);
            }

        } else {

            AppUtils.logInfoTagged("capture", "G2013 erreur : " + player.getLastError(h));
            callback.onError(context.getString(R.string.erreur));
        }
    }

    @Override
    public void captureSnapshot(Context context, Object handle, View view, BitmapCallback<String> callback) {
        requestThumbnail(context, handle, view, callback);
    }

    /**
     * Single-attempt capture of the handle's current frame into the external captures folder,
     * named by buildFileName(""), with the same buffer sizing as takeSnapshot; unlike takeSnapshot
     * it is not synchronized and does not retry.
     */
    @Override
    public void requestThumbnail(Context context, Object handle, View view, BitmapCallback<String> callback) {

        int h = portByHandle.get((int) handle);
        Player.MPInteger width = new Player.MPInteger();
        Player.MPInteger height = new Player.MPInteger();
        player.getPictureSize(h, width, height);

        // Note, il faudrait une mutex sur ces opérations
        int nBufSize = (int) (width.value * height.value * 3.0 / 2.0);
        AppUtils.logInfoTagged("capture", "nBufSize =" + nBufSize);
        byte[] nbuffer = new byte[nBufSize];
        Player.MPInteger imageCount = new Player.MPInteger();

        boolean getJPEG = player.getJPEG(h, nbuffer, nBufSize, imageCount);

        AppUtils.logInfoTagged("capture", "taille reel image =" + imageCount.value);

        if (getJPEG) {

            Bitmap bitmap = BitmapFactory.decodeByteArray(nbuffer, 0, nbuffer.length);
            String printableDate = buildFileName("");
            File dir = FileUtils.getSubDir(context, FileUtils.getExternalDir(context, "MyCamViewer", false), "MyCamViewer-Captures", false);
            File file = FileUtils.writeBytesToFile(context, dir, nbuffer, printableDate, false);
            if (file == null)
                callback.onError(context.getString(R.string.erreur));
            else {
                callback.onBitmap(file.getPath(), bitmap);
            }
        } else {
            AppUtils.logInfoTagged("capture", "G2013 erreur : " + player.getLastError(portByHandle.get((int) handle)));
            callback.onError(context.getString(R.string.erreur));
        }
    }

    /**
     * Returns the Output array of the device's alarm output status, or null after logging when the
     * query fails.
     */
    @Override
    public byte[] getImageData() {
        NET_DVR_ALARMOUTSTATUS_V30 sAlarmOutStatus = new NET_DVR_ALARMOUTSTATUS_V30();
        if (sdk.NET_DVR_GetAlarmOut_V30(userId, sAlarmOutStatus))
            return sAlarmOutStatus.Output;
        logLastError();
        return null;
    }

    @Override
    public void setRecording(Context context, int channel, boolean enable) {
        // channel is used as the alarm output index and switched on or off by enable; a failure is
        // only logged.
        if (!sdk.NET_DVR_SetAlarmOut(userId, channel, AppUtils.booleanToInt(enable)))
            logLastError();
    }

    @Override
    public void setResolution(Context context, int param, int value) {
        // Sends PTZ preset command 8 with param in the channel position and value as the preset
        // index; a failure is only logged.
        if (!sdk.NET_DVR_PTZPreset_Other(userId, param, 8, value))
            logLastError();
    }

    @Override
    public void setZoom(Context context, int param, int value) {
        // Same call as setResolution, with command code 39.
        if (!sdk.NET_DVR_PTZPreset_Other(userId, param, 39, value))
            logLastError();
    }

    /**
     * When activated and muted is false, sound starts on the handle's port and muted becomes true,
     * and a repeat call does nothing. Turning off stops sound on the shared player only if muted
     * was true and always leaves muted false. The live and playback callbacks also start sound on
     * a new stream while muted is true.
     */
    @Override
    public void setMuted(Context context, Object handle, boolean activated) {

        AppUtils.logInfo("ouvrirCanalAudio active =" + activated);
        if (activated) {

            if (!muted) {

                // Accéder au numéro de port que ce canal a acquis
                int port = portByHandle.get((int) handle);
                player.playSound(port);
                muted = true;
            }
        } else {

            if (muted) {
                player.stopSound();
            }

            muted = false;
        }
    }

    /**
     * Starts or stops sending microphone audio to the device. Enabling while recording is already
     * true does nothing. Disabling only clears recording; the sending thread notices at its next
     * loop turn and then stops the recorder and the voice session.
     */
    @Override
    public void setAudioEnabled(Context context, Object handle, boolean active) {
        if (active) {
            if (!recording) {
                recording = true;
                new Thread() {

                    @Override
                    public void run() {

                        SparseArray<AudioRecord> audioRecordSparseArray = AppUtils.initAudioRecord();

                        if (audioRecordSparseArray == null)
                            return;

                        // Only the first AudioRecord in the returned array is used.
                        AudioRecord audioRecord = audioRecordSparseArray.valueAt(0);
                        audioRecord.startRecording();

                        // Voice talk is opened on channel 1 with a receive callback that ignores
                        // incoming data.
                        int handle = sdk.NET_DVR_StartVoiceCom_MR_V30(userId, 1, new VoiceDataCallBack() {

                            @Override
                            public void fVoiceDataCallBack(int iHandle, byte[] pRecvDataBuffer, int i, int i2) {
                                // inutilisée
                            }
                        });

                        // Each turn reads 160 samples and sends 160 encoded bytes, one byte per
                        // sample.
                        short[] buffer = new short[160];
                        byte[] nvrBuffer = new byte[160];
                        // recording is the stop signal shared with closeChannel and the disable
                        // branch below.
                        while (recording) {
                            // Enregistrer de l'audio
                            audioRecord.read(buffer, 0, 160);
                            // Coder pour transmettre

                            PcmEncoder.encode(buffer, 160, nvrBuffer, 0);

                            // Émettre
                            sdk.NET_DVR_VoiceComSendData(handle, nvrBuffer, 160);
                        }
                        audioRecord.stop();
                        audioRecord.release();
                        sdk.NET_DVR_StopVoiceCom(handle);
                    }
                }.start();
            }
        } else {
            recording = active;
        }
    }

    @Override
    public void searchRecords(final Context context, int channel, Calendar start,
                              Calendar end, ExtendedCallback<Void> callback) {
        AppUtils.logInfo("rechercherFichier numCanal = " + channel);
        // Running on the thread-pool executor lets several searches run in parallel instead of
        // queueing behind other AsyncTasks.
        new FileSearchTask(context, channel, start, end, callback, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public long getPosition(Object handle) {
        // The handle must be an Integer; an unmapped one reads as port 0.
        int port = portByHandle.get((Integer) handle);
        return player.getPlayedTimeEx(port);
    }

    /**
     * Searches the device's recordings for one channel between two Calendars on a background
     * thread. Each found file is published as an Event2 to the UI thread, and the final count is
     * delivered at the end. It uses the enclosing camera's userId, so the camera must be logged
     * in.
     */
    class FileSearchTask extends AsyncTask<Void, Event2, Integer> {

        private Context context;
        private int channel;
        private Calendar startTime, endTime;
        private ExtendedCallback<Void> callback;
        private MediaSource owner;

        public FileSearchTask(Context context, int channel, Calendar start,
                              Calendar end, ExtendedCallback<Void> callback, MediaSource owner) {

            this.context = context;
            this.channel = channel;
            this.startTime = start;
            this.endTime = end;
            this.callback = callback;
            this.owner = owner;
        }

        protected Integer doInBackground(Void... params) {

            AppUtils.logInfo("rechercherFichier  doInBackground");

            NET_DVR_TIME start = HikvisionHelpers.toNetDvrTime(startTime);
            NET_DVR_TIME fin = HikvisionHelpers.toNetDvrTime(endTime);

            // Créer la condition de recherche
            NET_DVR_FILECOND searchCond = new NET_DVR_FILECOND();
            searchCond.dwFileType = 0xFF;
            searchCond.dwIsLocked = 0xFF;
            searchCond.dwUseCardNo = 0;
            searchCond.struStartTime = start;
            searchCond.struStopTime = fin;
            searchCond.lChannel = channel;

            // Commencer la recherche
            int fileSearchHandle = sdk.NET_DVR_FindFile_V30(userId, searchCond);
            // On failure onError is called from this background thread and null is returned, which
            // deliverResult turns into 0.
            if (fileSearchHandle == -1) {
                logLastError();
                callback.onError(context.getString(R.string.msg_erreur_recherche));
                return null;
            }

            // Marquer notre confiance que l'appel a réussi, il va y avoir des résultats
            callback.onData(null);

            // Variable de l'algo
            NET_DVR_FINDDATA_V30 fileData = new NET_DVR_FINDDATA_V30();
            int found = 0;
            int resultat;
            // Found files are kept so that a repeat of one already returned can be spotted.
            final List<Event2> events = new ArrayList<>(100);

            while (true) {
                resultat = sdk.NET_DVR_FindNextFile_V30(fileSearchHandle, fileData);
                // Erreur, aucun fichier, plus de fichier ou exception : QUITTER
                if (resultat == -1 || resultat == 1001 || resultat == 1003 || resultat == 1004) {
                    break;
                }

                // Seul un fichier reçu est traité, sinon continuer la recherche
                if (resultat != 1000) {
                    continue;
                }

                // A file with the same size and start second as one already found ends the whole
                // search rather than being skipped.
                if (HikvisionHelpers.containsFile(events, fileData)) {
                    AppUtils.logInfo("Déja dans la liste");
                    break; // QUITTER
                }

                byte type = fileData.byFileType;
                // Types above 2 are folded into 2 before RecordMode.fromCode, so 5 becomes 2.
                if (type > 2) // Hors borne
                    type = 2; // Autres

                // Construire un enregistrement
                Event2 record = new Event2(
                        HikvisionHelpers.toCalendar(fileData.struStartTime),
                        HikvisionHelpers.toCalendar(fileData.struStopTime),
                        fileData.dwFileSize, owner, channel, RecordMode.fromCode(type));
                events.add(record);
                found++;

                // Each record is posted on its own, so onProgressUpdate receives one Event2 per
                // call.
                publishProgress(record);
            }

            AppUtils.logInfo("FIN result = " + resultat);
            // The count is the number of distinct files added, not the number of SDK calls.
            return found;
        }

        protected void onProgressUpdate(Event2... params) {
            publishFile(params);
        }

        protected void onPostExecute(Integer result) {
            deliverResult(result);
        }

        /**
         * Only the first record of a batch reaches onDeviceInfo; null or empty batches are
         * ignored.
         */
        protected void publishFile(Event2... records) {
            if (records == null || records.length == 0 || records[0] == null)
                return;
            Event2 foundRecord = records[0];
            // Note, cet appel passe le message tel quel sur le thread UI
            callback.onDeviceInfo(foundRecord);
        }

        protected void deliverResult(Integer result) {

            // null means the search could not start, and it is reported as 0 files.
            if (result == null)
                result = 0;

            callback.onIntResult(result);
            // The Context reference is dropped after the final result, so the finished task no
            // longer holds it.
            context = null;
        }
    }

    /**
     * Reboots the device only when connected; otherwise it returns without calling the callback.
     * After a successful reboot the session is released, and userId and the channel names are
     * cleared even if the logout itself failed; then onData(null) is called.
     */
    @Override
    public void reportUnavailable(Context context, BaseCallback<Void> callback) {

        if (connectionState != ConnectionState.CONNECTE) {
            return;
        }

        boolean rebootOK = sdk.NET_DVR_RebootDVR(userId);

        AppUtils.logInfoTagged("debug_2013", "redemarrer ok = " + rebootOK);

        if (!rebootOK) {
            logLastError();
            callback.onError(context.getString(R.string.erreur));
        } else {
            release();
            userId = -1;
            channelNames.clear();

            callback.onData(null);
        }
    }

    @Override
    public boolean hasPlaybackControl() {
        return true;
    }

    @Override
    public boolean isPlaying() {
        return true;
    }

    /**
     * Gives up a port whose data could not be delivered: it is stopped, closed and freed and the
     * handle unmapped, but only while logged in; otherwise nothing is released.
     */
    public void purgePort(int iRealHandle, int port) {

        AppUtils.logInfoTagged("purge", "Purge... port " + port);

        if (isLoggedIn()) {
            boolean stop = player.stop(port);
            boolean close = player.closeStream(port);
            boolean free = player.freePort(port);
            AppUtils.logInfo("port :" + port + "    stop:" + stop + "   close:" + close + "  libéré-délivré:" + free);
            // Unmapping the handle is what makes other inputData retry loops for it stop.
            portByHandle.delete(iRealHandle);
        }
    }
}
