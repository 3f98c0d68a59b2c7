/*
 * Starts the native video SDKs, turns stored SiteConfig rows into MediaSource objects held in the
 * shared PtzGlobalState peripheral map, and connects them. Site creation, edits and soft deletes
 * are written through the Sites content provider. Favorites are kept as ChannelGroup rows and
 * mirrored as launcher shortcuts. The account web calls go through CryptoConfig with Volley
 * listeners, and syncPeripheralsWithServer reconciles local sites with the server copy. State
 * shared between the methods lives in PtzGlobalState: the peripheral map keyed by database id, the
 * PlayerController channel array, the current account, and the paused and recording-enabled flags,
 * which the methods use as busy markers.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.hikvision.netsdk.AlarmCallBack_V30;
import com.hikvision.netsdk.ExceptionCallBack;
import com.hikvision.netsdk.HCNetSDK;
import com.hikvision.netsdk.NET_DVR_ALARMER;
import com.hikvision.netsdk.NET_DVR_BASE_ALARM;
import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avplaysdk.AVPlaySDK;

import eu.dallevo.android.g2018lib2.SdkG2018LIB2;
import eu.dallevo.android.myvizeo.corelibrary.model.provider.Provider_Sites;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.MediaPlayer.PlayM4.Player;
import org.json.JSONArray;
import org.json.JSONObject;

import veg.mediaplayer.sdk.MediaPlayer;

/**
 * Every member is static, so callers use it without an instance. The two Handler fields are its
 * only state; everything else it reads or writes sits in PtzGlobalState, the DAOs or the content
 * provider.
 */
public class PeripheralController {



    /**
     * Created on first use by getMainHandler and bound to the main looper. The field is public and
     * may still be null, so read it through the getter.
     */
    public static Handler mainHandler ;
    /**
     * Created by getBackgroundHandler with the no-argument Handler constructor, so it binds to the
     * looper of whichever thread calls the getter first. That thread must have a Looper, or
     * construction throws.
     */
    public static Handler backgroundHandler;

    /**
     * With avoid false, starts AVNetSDK and AVPlaySDK under the package name, creates the HCNetSDK
     * and Player singletons on HikvisionCamera once, and initialises SdkG2018LIB2 if it is not yet
     * set up. NET_DVR_Init runs on every call, even when the singleton already exists. The
     * TextureView switch on MediaPlayer is set whatever avoid is.
     */
    protected static void initSdks(boolean avoid, Context context) {
        if (!avoid ) {
            AppUtils.logInfo("Dahua init : " +AVNetSDK.AV_Startup(context.getPackageName())+"    ("+context.getPackageName()+")");
            AppUtils.logInfo("Dahua initPlaySDK : " +AVPlaySDK.startup(context.getPackageName())+"    ("+context.getPackageName()+")");

            // The callbacks are registered only when the singleton is first created, so repeated
            // calls do not stack handlers.
            if(HikvisionCamera.sdk ==null){
                HikvisionCamera.sdk = HCNetSDK.getInstance();
                // Set before NET_DVR_Init runs at the end of this block, so the value is in place
                // for every later device login through this SDK.
                HikvisionCamera.sdk.NET_DVR_SetConnectTime(15000);
                HikvisionCamera.sdk.NET_DVR_SetExceptionCallBack(new ExceptionCallBack() {
                    @Override
                    public void fExceptionCallBack(int iType, int iUserID, int iHandle) {
                        // The type is logged in hex next to the user id and handle. No reconnect
                        // or state change happens here; the exception is only reported.
                        String szInfo = "ExceptionCallBack : iType=0x"+Integer.toHexString(iType)+"    iUserID="+iUserID+"    iHandle="+iHandle;
                        AppUtils.logError(szInfo);
                    }
                });
                // configuration de la callback des messages
                HikvisionCamera.sdk.NET_DVR_SetDVRMessageCallBack_V30(new AlarmCallBack_V30() {
                    @Override
                    public void fMSGCallBack(int lCommand, NET_DVR_ALARMER pAlarmer, NET_DVR_BASE_ALARM pAlarmInfo) {
                        // Alarm messages are only logged; the command code and alarm payload are
                        // ignored.
                        AppUtils.logError("AlarmCallBack_V30");
                    }
                });
            }
            AppUtils.logInfo("HIK init : " +HikvisionCamera.sdk.NET_DVR_Init());
            if(HikvisionCamera.player==null){
                HikvisionCamera.player = Player.getInstance();
            }


            // Same guard as in initSunellAndPrefs, so calling both methods initialises this SDK
            // only once.
            if(!SdkG2018LIB2.isInit()) {
                SdkG2018LIB2.sdksDevInit(null);
                AppUtils.logInfo("Sunell 4.2 init : " + SdkG2018LIB2.isInit());
            }
        }
        // Sits outside the avoid check, so it applies even when the native SDKs are skipped.
        MediaPlayer.USE_TEXTUREVIEW = true;
    }
    /**
     * Does the SdkG2018LIB2 part of initSdks on its own and touches the default SharedPreferences.
     * Nothing happens when avoid is true.
     */
    protected static void initSunellAndPrefs(boolean avoid, Context context) {
        if (!avoid ) {
            if(!SdkG2018LIB2.isInit()) {
                SdkG2018LIB2.sdksDevInit(null);
                AppUtils.logInfo("Sunell 4.2 init : " + SdkG2018LIB2.isInit());
            }

            // The returned instance is discarded. The call only makes the framework load or create
            // the default preferences file.
            PreferenceManager.getDefaultSharedPreferences(context);
        }
    }

    /**
     * Plain delegate to searchAndAutoConnect, which both builds the missing sources and connects
     * them.
     */
    public static void autoConnect(Context context) {
        searchAndAutoConnect(context);
    }
    /**
     * Builds sources only for active rows of generation G2018 that have no entry in the peripheral
     * map yet, and stores them keyed by database id. It does not connect them. Rows already in the
     * map are left untouched, so calling it twice creates no duplicates.
     */
    public static void autoConnect2018(Context context) {
        AppUtils.logInfo("recherchePeripherique2018 et connexion auto");
        // While paused is true, syncPeripheralsWithServer polls every 100 ms before reading sites,
        // so a sync started now waits until the map has been filled at the end of this method.
        PtzGlobalState.companion.setPaused(true);
        for(SiteConfig p : DatabaseProvider.getPreferenceDao(context).selectActive()){
            if(PtzGlobalState.companion.getPeripherals().get(p.getDbId())==null) {
                // Decrypts the row before the factory sees it, so the source is built from the
                // decrypted login and address fields.
                p.decryptFields();
                if (p.getPeripheralType() == Generation.G2018) {
                    MediaSource periph = PeripheralFactory.companion.createPeripheral(p);
                    if (periph != null) {
                        PtzGlobalState.companion.getPeripherals().put(p.getDbId(), periph);
                    }
                }
            }
        }
        PtzGlobalState.companion.setPaused(false);
    }
    /**
     * Adds a source for each active row missing from the map, then connects every map entry that
     * is disconnected, including entries that existed before this call. Paused stays true from the
     * start until the connect loop has finished, which keeps syncPeripheralsWithServer waiting for
     * the whole search.
     */
    public static void searchAndAutoConnect(Context context) {
        AppUtils.logInfo("recherchePeripherique et connexion auto");
        PtzGlobalState.companion.setPaused(true);
        for(SiteConfig p : DatabaseProvider.getPreferenceDao(context).selectActive()){
            if(PtzGlobalState.companion.getPeripherals().get(p.getDbId())==null) {
                p.decryptFields();
                MediaSource periph = PeripheralFactory.companion.createPeripheral(p);
                if (periph != null) {
                    PtzGlobalState.companion.getPeripherals().put(p.getDbId(), periph);
                }
            }
        }
        // The connect loop and the reset of the paused flag run together, so the flag is cleared
        // only after every connectPeripheral call has been started.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for(int i=0;i<PtzGlobalState.companion.getPeripherals().size();i++){
                    MediaSource periph  = PtzGlobalState.companion.getPeripherals().valueAt(i);
                    // Only DECONNECTE sources are passed on; connectPeripheral checks the same
                    // state again and ignores anything else.
                    if(periph !=null && periph.getConnectionState() == MediaSource.ConnectionState.DECONNECTE){
                        connectPeripheral(context,periph,null);
                    }
                }
                PtzGlobalState.companion.setPaused(false);
            }
        };

        // On the main thread the runnable is posted to a Handler on the main looper, so the
        // connect attempts start after the current message finishes. On any other thread it runs
        // inline, and this method returns only after the loop.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Handler().post(runnable);
        } else {
            runnable.run();
        }

    }

    /**
     * Connects one disconnected source and reports through result: onResult with 1 when the first
     * attempt (doConnect with true) succeeds, 2 when the attempt with false succeeds, onError
     * otherwise. A null source, or one that is not DECONNECTE, is ignored and result is not
     * called. Every path except the muted refusal broadcasts ACTION_RAFRAICHIR_LIST_PERIPH.
     */
    public static void connectPeripheral(Context context,MediaSource periph, ResultCallback4 result){
        if(periph!= null && periph.getConnectionState() == MediaSource.ConnectionState.DECONNECTE){
            DevicePreset model = PeripheralFactory.companion.playerModelFor(periph.getType() ,periph.getConfig().getTechnology());
            // When the global muted flag is set and the model for the source's type and technology
            // has LEVEL_LOW, the connection is refused with msg_error_x86. No broadcast is sent in
            // this case.
            if(model!=null && PtzGlobalState.companion.isMuted() && model.level ==DevicePreset.LEVEL_LOW){
                if(result!=null){
                    result.onError(context.getString(R.string.msg_error_x86 ));
                }
            }else {
                // The first branch is taken when the alias is non-empty (modifyPeripheral fills it
                // from its ip argument) or the generation is ONVIF or GENERIQUE. It tries
                // doConnect with true and, on error, falls back to doConnect with false before
                // giving up.
                if ((periph.getConfig().getAlias() != null && !periph.getConfig().getAlias().isEmpty()) || periph.getConfig().getPeripheralType() == Generation.ONVIF || periph.getConfig().getPeripheralType() == Generation.GENERIQUE) {
                    final MediaSource peripherique = periph ;
                    peripherique.doConnect(context, true, new BaseCallback<Object>(){
                        @Override
                        public void onData(Object data) {
                            AppUtils.logInfo("Connexion reussi a " + peripherique.getConfig().getAlias() + ":" + peripherique.getConfig().getModelCode());
                            AppUtils.sendBroadcast(context, "ACTION_RAFRAICHIR_LIST_PERIPH", null, null);
                            if (result != null) {
                                // Code 1 tells the caller the first attempt worked; the fallback
                                // and host-only paths report 2.
                                result.onResult(data, 1);
                            }
                        }

                        @Override
                        public void onError(String error) {
                            AppUtils.logError("Connexion erreur a " + peripherique.getConfig().getAlias() + ":" + peripherique.getConfig().getModelCode() + "  " + error);
                            // The second attempt starts from inside the first one's error
                            // callback, so the two attempts never overlap.
                            peripherique.doConnect(context, false, new BaseCallback<Object>(){
                                @Override
                                public void onData(Object data) {
                                    AppUtils.logInfo("Connexion reussi a " + peripherique.getConfig().getHost() + ":" + peripherique.getConfig().getModelCode());
                                    AppUtils.sendBroadcast(context, "ACTION_RAFRAICHIR_LIST_PERIPH", null, null);
                                    if (result != null) {
                                        result.onResult(data, 2);
                                    }
                                }

                                @Override
                                public void onError(String error) {
                                    AppUtils.logError("Connexion erreur a " + peripherique.getConfig().getHost() + ":" + peripherique.getConfig().getModelCode() + "  " + error);
                                    // Failure also refreshes the list, so the UI shows the final
                                    // state after both attempts have failed.
                                    AppUtils.sendBroadcast(context, "ACTION_RAFRAICHIR_LIST_PERIPH", null, null);
                                    if (result != null) {
                                        result.onError(error);
                                    }
                                }
                            });
                        }
                    });
                } else if (periph.getConfig().getHost() != null && (!periph.getConfig().getHost().isEmpty()||periph.getConfig().getPeripheralType() == Generation.ONVIF || periph.getConfig().getPeripheralType() == Generation.GENERIQUE)) {
                    final MediaSource peripherique = periph ;
                    // Used when only the host field holds an address, so only the doConnect with
                    // false is tried.
                    peripherique.doConnect(context, false, new BaseCallback<Object>(){
                        @Override
                        public void onData(Object data) {
                            AppUtils.logInfo("Connexion reussi a " + peripherique.getConfig().getHost() + ":" + peripherique.getConfig().getModelCode());
                            AppUtils.sendBroadcast(context, "ACTION_RAFRAICHIR_LIST_PERIPH", null, null);
                            if (result != null) {
                                result.onResult(data, 2);
                            }
                        }

                        @Override
                        public void onError(String error) {
                            AppUtils.logError("Connexion erreur a " + peripherique.getConfig().getHost() + ":" + peripherique.getConfig().getModelCode() + "  " + error);
                            AppUtils.sendBroadcast(context, "ACTION_RAFRAICHIR_LIST_PERIPH", null, null);
                            if (result != null) {
                                result.onError(error);
                            }
                        }
                    });
                } else {
                    // Neither field holds an address. The caller gets onError with a null message,
                    // so any handler that shows the text must accept null.
                    AppUtils.logError("Connexion erreur a " + periph.getConfig().getName() + "  Aucune IP renseigné");
                    AppUtils.sendBroadcast(context, "ACTION_RAFRAICHIR_LIST_PERIPH", null, null);
                    if (result != null) {
                        result.onError(null);
                    }
                }
            }
        }
    }






    /**
     * Passes stop and keepRecording to setVolumeState on every non-null controller in the channel
     * array. A null array makes it return at once.
     */
    public static void applyToAllWindows(Context context, boolean stop, boolean keepRecording) {
        if(PtzGlobalState.companion.getChannels()==null) return;
        for (PlayerController playerController : PtzGlobalState.companion.getChannels()) {
            if(playerController!=null){
                playerController.setVolumeState(stop,keepRecording) ;
            }
        }
    }

    /**
     * Returns true as soon as one controller's state ordinal is above ATTENTE, which relies on the
     * declaration order of PlaybackState: every state declared after ATTENTE counts as active. An
     * empty array, or one holding only nulls, gives false.
     */
    public static boolean isAnyInProgress() {
        boolean lecture =false;
        for(int i= PtzGlobalState.companion.getChannels().length-1;i>=0;i--){
            PlayerController viewHolder = PtzGlobalState.companion.getChannels()[i];
            if(viewHolder!=null){
                if(viewHolder.getEtat().ordinal() >PlaybackState.ATTENTE.ordinal()){
                    lecture =true ;break;
                }
            }
        }
        return lecture;
    }

    /**
     * Releases each CONNECTE source. With preserveNetwork true, G2018VideoDevice sources stay
     * connected. The sources remain in the map, so a later searchAndAutoConnect can reconnect
     * them.
     */
    public static void disconnectAll(boolean preserveNetwork) {
        if(PtzGlobalState.companion.getPeripherals()==null) return;
        MediaSource periph ;

        for(int i=0;i<PtzGlobalState.companion.getPeripherals().size();i++){
            periph  = PtzGlobalState.companion.getPeripherals().valueAt(i);
            if(periph !=null && periph.getConnectionState() == MediaSource.ConnectionState.CONNECTE){
                if(!(periph instanceof G2018VideoDevice) || !preserveNetwork) {
                    periph.release();
                }
            }
        }
    }



    /**
     * Uses the same activity test as isAnyInProgress and then pushes the result to every
     * controller through setRecording. Both loops read indices 0 to 127, so the channel array must
     * hold at least 128 slots.
     */
    public static boolean refreshActiveState(Context context) {
        boolean lecture =false;
        for(int i=0;i<128;i++){
            PlayerController viewHolder = PtzGlobalState.companion.getChannels()[i];
            if(viewHolder!=null){
                if(viewHolder.getEtat().ordinal() >PlaybackState.ATTENTE.ordinal()){
                    lecture =true ;break;
                }
            }
        }
        for(int i=0;i<128;i++){
            PlayerController viewHolder = PtzGlobalState.companion.getChannels()[i];
            if(viewHolder!=null){
                viewHolder.setRecording( lecture) ;
            }
        }
        return lecture;
    }



    /**
     * Stops all windows without keeping recordings. Sources and SDKs stay as they are.
     */
    public static void closeApp(final Context context){
        AppUtils.logInfo("Fermeture app");
        applyToAllWindows(context,true,false);
    }



    /**
     * Inserts a new site and registers its source. A row with the same ip and port, or with the
     * same ip, ip2, port, login, password, urls and params, is refused with msg_periph_existe. The
     * row is inserted through the provider and read back so the stored id is known, then
     * decrypted, built into a source and put in the map before callback.onData. Every failure, a
     * null context or a null model included, goes to the catch and is reported only when callback
     * is non-null.
     */
    public static void addPeripheral(Context context, String nom, String ip, String ip2, int port, String identifiant, String mdp, DevicePreset model, String url1, String url2, String params,int serveurId,int serveurState, Integer userId, Date lastModified, final BaseCallback<MediaSource> callback) {
        try {

            if (context != null) {
                SiteDao db = DatabaseProvider.getPreferenceDao(context);
                if(db.exists(ip,port)){
                    throw new Exception(context.getString(R.string.msg_periph_existe));
                }
                if(db.findSite(ip, ip2, port, identifiant, mdp, url1, url2,params)!=null){
                    throw new Exception(context.getString(R.string.msg_periph_existe));
                }
                SiteConfig p = new SiteConfig( model.generation,model.deviceType , nom, ip, ip2, port, identifiant, mdp,url1, url2,params,serveurId,serveurState, userId, lastModified);
                ContentResolver db2 = context.getContentResolver();
                // The insert returns the URI of the new row. Querying that URI gives back the row
                // as stored, with the id assigned by the provider.
                Uri siteUri = db2.insert(Provider_Sites.SitesContract.CONTENT_URI, SiteConfig.mapper.toContentValues(p)  );

                AppUtils.logInfo("Ajout model, URI :" + siteUri.toString());
                Cursor cursor = db2.query(siteUri, null, null, null, null);
                try {
                AppUtils.logInfo("nombre de résultat : " + cursor.getCount());
                // If the URI yields several rows, the last one is used. An empty cursor becomes
                // the "Pas de resultat" error.
                if (cursor.moveToLast()) {
                    p = new SiteConfig(cursor);
                    AppUtils.logInfo("Création model OK : id:" + p.getDbId() + "   nom:" + p.getName() + "   ip:" + p.getAlias());
                    p.decryptFields();
                    AppUtils.logInfo("Création model OK : id:" + p.getDbId() + "   nom:" + p.getName() + "   ip:" + p.getAlias());
                    MediaSource periph = PeripheralFactory.companion.createPeripheral(p);
                    if (periph != null) {
                        // The map key is the id read back from the provider, so later lookups by
                        // getDbId find this source.
                        PtzGlobalState.companion.getPeripherals().put(p.getDbId(), periph);
                        if (callback != null) {
                            callback.onData(periph);
                        }

                    } else {
                        throw new Exception("Périphérique null");
                    }

                } else {
                    throw new Exception("Pas de resultat");
                }
                } finally {
                    // The finally closes the cursor even when building the source throws. The
                    // outer catch then reports the error.
                    cursor.close();
                }
            } else {
                throw new Exception("Context null");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            if (callback != null) {
                AppUtils.logError(ex.getMessage());
                callback.onError(ex.getMessage());
            }
        }
    }



    /**
     * Rewrites a site in place. A connected source is released first. The new values go straight
     * into the config object the source holds, then the row with the same id is updated through
     * the provider. If no row changes, the old values are put back and the callback gets "Pas de
     * ligne modifié". The released source is not reconnected here; callers such as syncAllDevices
     * and the sync callback call connectPeripheral on the result. A null peripherique or model
     * ends in onError.
     */
    public static void modifyPeripheral(Context context, MediaSource peripherique, String nom, String ip, String ip2, int port, String identifiant, String mdp, DevicePreset model, String url1, String url2, String params,int serveurId,int serveurState, Integer userId, Date lastModified, final BaseCallback<MediaSource> callback) {
        try {
            if (peripherique != null) {
                if (peripherique.getConnectionState() == MediaSource.ConnectionState.CONNECTE) {
                    peripherique.release();
                }
                // p is the object the source itself uses, so the setters below change the live
                // source before the update is confirmed. The snapshot that follows is what the
                // failure branch restores.
                SiteConfig p = peripherique.getConfig();


                String nomB = p.getName();
                String ipB=p.getHost();
                String ip2B=p.getAlias();
                int portB=p.getModelCode();
                String identifiantB=p.getLogin();
                String mdpB=p.getPassword();
                Generation typeB= p.getPeripheralType();
                DeviceType2 technoB=p.getTechnology();
                String url1B=p.getExtra1();
                String url2B=p.getExtra2();
                String paramsB=p.getExtra3();
                int serveurIdB=p.getPort();
                int serveurStateB=p.getPosition() ;
                Integer userIdB= p.getChannel();
                Date lastModifiedB= p.getCreatedAt();
                // The old generation and technology are kept so the check after the update can
                // tell whether the model changed.
                Generation type = p.getPeripheralType();
                DeviceType2 techno = p.getTechnology();
                p.setName(nom);
                // The parameter slots map to fields as follows: ip goes to the alias, ip2 to the
                // host, port to the model code, serveurId to port, serveurState to position, and
                // userId to channel. Callers passing stored values back must use the same slots.
                p.setAlias(ip);
                p.setHost(ip2);
                p.setModelCode(port);
                p.setLogin(identifiant);
                p.setPassword(mdp);
                p.setPeripheralType( model.generation);
                p.setTechnology(model.deviceType);
                p.setExtra1(url1);
                p.setExtra2(url2);
                p.setExtra3(params);
                p.setPort(serveurId);
                p.setPosition(serveurState);
                p.setChannel(userId);
                // With a null lastModified the row is stamped with the current time in
                // AppUtils.parisTimeZone(). syncAllDevices relies on this, because a newer local
                // timestamp wins over the server copy in the next sync.
                p.setCreatedAt(lastModified!=null?lastModified:Calendar.getInstance(AppUtils.parisTimeZone()).getTime());

                // The id column is matched against the row's id as a string, so at most the one
                // row with this id is updated.
                String selection = SiteDao.Companion.getIdColumn() + " = ?";

                ContentResolver db = context.getContentResolver();
                int count = db.update(
                        Provider_Sites.SitesContract.CONTENT_URI,
                        SiteConfig.mapper.toContentValues(p),
                        selection,
                        new String[]{p.getDbId() + ""});

                AppUtils.logInfo("Modif model,  nombre modifié :" + count);
                if (count >= 1) {
                    AppUtils.logInfo("Modif model, model.id=" + p.getDbId() + "  " + type + " != " + model.generation + " || " + techno + " != " + model.deviceType);
                    // If the generation or technology changed, the row is reloaded, decrypted and
                    // built into a fresh source that replaces the old map entry. The callback then
                    // receives the new object, not the one passed in.
                    if (type != model.generation || techno !=model.deviceType) {
                        p = DatabaseProvider.getPreferenceDao(context).selectById(p.getDbId());
                        p.decryptFields();
                        peripherique = PeripheralFactory.companion.createPeripheral(p);
                        PtzGlobalState.companion.getPeripherals().put(p.getDbId(),peripherique);
                        AppUtils.logInfo("Modif model,  changement de peripherique :" +model+ "    id=" +p.getDbId());
                    }

                    if (callback != null) {
                        callback.onData(peripherique);
                    }
                }else{
                    // Restores every field captured above, so the in-memory config again matches
                    // the unchanged row before the exception is thrown.
                    p.setName(nomB);
                    p.setAlias(ip2B);
                    p.setHost(ipB);
                    p.setModelCode(portB);
                    p.setLogin(identifiantB);
                    p.setPassword(mdpB);
                    p.setPeripheralType(typeB);
                    p.setTechnology( technoB);
                    p.setExtra1(url1B);
                    p.setExtra2(url2B);
                    p.setExtra3(paramsB);
                    p.setPort(serveurIdB);
                    p.setPosition(serveurStateB);
                    p.setChannel(userIdB);
                    p.setCreatedAt(lastModifiedB);
                    throw new Exception("Pas de ligne modifié");
                }

            } else {
                throw new Exception("Périphérique null");
            }


        } catch (Exception ex) {
            if (callback != null) {
                AppUtils.logError(ex.getMessage());
                callback.onError(ex.getMessage());
            }
        }
    }

    /**
     * Soft-deletes a site. The row is kept, but its name, addresses, login, password and extras
     * are blanked, its position is set to 1 and it is timestamped. Then the source leaves the map
     * and the vignettes/<id> thumbnail folder is removed. If the id is not in the map, the row is
     * loaded and decrypted from the database; a missing row throws, and the catch reports it.
     */
    public static void deletePeripheral(Context context, int peripheralId,Date lastModified, final BaseCallback<Void> callback) {
        try {
            MediaSource peripheral = PtzGlobalState.companion.getPeripherals().get(peripheralId);
        SiteConfig p;
            if( peripheral==null) {
        p = DatabaseProvider.getPreferenceDao(context).selectById(peripheralId);
        p.decryptFields();
    }else{
        // A mapped source is released before the update, so it stays released even if the update
        // then fails and the fields are restored.
        peripheral.release();
        p = peripheral.getConfig();
    }

        String nomB = p.getName();
        String ipB=p.getHost();
        String ip2B=p.getAlias();
        int portB=p.getModelCode();
        String identifiantB=p.getLogin();
        String mdpB=p.getPassword();
        Generation typeB= p.getPeripheralType();
        DeviceType2 technoB=p.getTechnology();
        String url1B=p.getExtra1();
        String url2B=p.getExtra2();
        String paramsB=p.getExtra3();
        int serveurIdB=p.getPort();
        int serveurStateB=p.getPosition() ;
        Integer userIdB= p.getChannel();
        Date lastModifiedB= p.getCreatedAt();

        p.setName("");
        p.setAlias(null);
        p.setHost(null);
        p.setModelCode(0);
        p.setLogin("");
        p.setPassword("");

        p.setExtra1(null);
        p.setExtra2(null);
        p.setExtra3(null);



        // syncPeripheralsWithServer sends getPosition as each site's state, and a server state of
        // 1 is handled as a deletion, so this row now travels to the server as deleted.
        // Generation, technology, port and channel are left as they were.
        p.setPosition( 1);

        // Sync passes the server's lastModified here. Local deletes get the current time, so they
        // count as newer than the server copy.
        p.setCreatedAt(lastModified!=null?lastModified:Calendar.getInstance(AppUtils.parisTimeZone()).getTime());

        String selection = SiteDao.Companion.getIdColumn() + " = ?";

        ContentResolver db = context.getContentResolver();
        int count = db.update(
                Provider_Sites.SitesContract.CONTENT_URI,
                SiteConfig.mapper.toContentValues(p),
                selection,
                new String[]{p.getDbId() + ""});

        AppUtils.logInfo("Modif model,  nombre supprimé  (ETAT=1) : " +count);
        if (count >= 1) {
            // Removed from the map only after the row update succeeded. On failure the released
            // source stays mapped, with its fields restored.
            PtzGlobalState.companion.getPeripherals().delete(peripheralId);
            File rep = FileUtils.getAppFilesDir(context,false) ;
            // Thumbnails live under vignettes/<dbId> in the app files directory, the same path
            // refreshShortcuts reads icons from.
            rep = FileUtils.getSubDir(context, rep,  "vignettes/" + p.getDbId(),false);
            FileUtils.deleteRecursive(rep);

            if (callback != null) {
                callback.onData(null);
            }
        }else{
            p.setName(nomB);
            p.setAlias(ip2B);
            p.setHost(ipB);
            p.setModelCode(portB);
            p.setLogin(identifiantB);
            p.setPassword(mdpB);
            p.setPeripheralType(typeB);
            p.setTechnology( technoB);
            p.setExtra1(url1B);
            p.setExtra2(url2B);
            p.setExtra3(paramsB);
            p.setPort(serveurIdB);
            p.setPosition(serveurStateB);
            p.setChannel(userIdB);
            p.setCreatedAt(lastModifiedB);
            throw new Exception("Pas de ligne modifié");
        }


    } catch (Exception ex) {
        AppUtils.logError("erreur"+ex);
        if (callback != null) {
            AppUtils.logError(ex.getMessage());
            callback.onError(ex.getMessage());
        }
    }
}

    /**
     * Hard reset. It stops all windows, deletes every site row and every favorite row, releases
     * each mapped source and removes its thumbnails, clears the map, tells the list to refresh and
     * rebuilds the shortcuts. Rebuilding after the deletes leaves no dynamic shortcuts, and pinned
     * dynamic ones are disabled because their groups now count zero favorites.
     */
    public static void resetPeripherals(Context context){
        applyToAllWindows(context,true,false);
        DatabaseProvider.getPreferenceDao(context).deleteAll();
        DatabaseProvider.getPeripheralDao(context).deleteAll();

        File rep = FileUtils.getAppFilesDir(context,false) ;
        for (int i = 0; i < PtzGlobalState.companion.getPeripherals().size(); i++) {
            MediaSource peripherique =  PtzGlobalState.companion.getPeripherals().valueAt(i) ;
            peripherique.release();
            File subDir = FileUtils.getSubDir(context, rep, "vignettes/" + peripherique.getConfig().getDbId(),false);
            FileUtils.deleteRecursive(subDir);
        }
        PtzGlobalState.companion.getPeripherals().clear();

        AppUtils.sendBroadcast(context, "ACTION_RAFRAICHIR_LIST_PERIPH", null, null);
        refreshShortcuts(context);
    }


    /**
     * ShortcutManager exists from API 25 (N_MR1), so older systems return at once. Pinned
     * shortcuts that are also dynamic are disabled when their group has no favorites left. Then
     * all dynamic shortcuts are removed and rebuilt from the favorites table, up to the
     * per-activity maximum.
     */
    public static void refreshShortcuts(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return;
        }

        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        AppUtils.logInfo("PinnedShortcuts listing");
        for (ShortcutInfo sh : shortcutManager.getPinnedShortcuts()) {
            AppUtils.logInfo("shortcut id : " + sh.getId());
            AppUtils.logInfo("shortcut getIntent : " + sh.getIntent());
            AppUtils.logInfo("shortcut getLongLabel : " + sh.getLongLabel());
            if(sh.isDynamic()){
                // Shortcut ids are the group ids written at the builder below, so parseInt turns
                // them back into group numbers. Disabled pinned shortcuts show the erreur text set
                // as their disabled message.
                if(DatabaseProvider.getPeripheralDao(context).countByGroupId(Integer.parseInt(sh.getId()))==0){
                    shortcutManager.disableShortcuts(Arrays.asList(sh.getId()));
                }
            }
        }

        shortcutManager.removeAllDynamicShortcuts();
        // The counter stops adding once the system maximum is reached. For example, with a maximum
        // of 4 and 6 rows, only the first 4 rows get shortcuts.
        int size = shortcutManager.getMaxShortcutCountPerActivity();
        int i = 0;

        for (ChannelGroup gf : DatabaseProvider.getPeripheralDao(context).selectAll()) {
            if (i < size) {
                Icon icon = Icon.createWithResource(context, R.drawable.ic_lb_favoris_enregistre);

                // The thumbnail folder comes from this row's peripheral id, while the loop below
                // walks every favorite of the row's group. The first file named
                // <channelNumber>.jpg that exists replaces the default icon.
                File subDir = FileUtils.getSubDir(context, FileUtils.getAppFilesDir(context, false), "vignettes/" + gf.getPeripheralId(),false);
                for (ChannelGroup f : DatabaseProvider.getPeripheralDao(context).selectByGroup( gf.getGroupId())) {
                    File imageFile = new File(subDir, f.getChannelNumber()+".jpg");
                    if (imageFile.exists()) {
                        icon = createCircularIcon(context,imageFile.getPath());
                        break;
                    }
                }
                // The action string depends on whether the device config is SMARTPHONE. The extras
                // id and nom carry the group id and name to whatever activity handles that action.
                Intent myIntent = new Intent(PtzGlobalState.companion.getDeviceConfig() == DeviceType.SMARTPHONE ? "eu.dallevo.android.myvizeo.appshortcuts.LIRE_FAVORIS" : "eu.dallevo.android.myvizeo.tablet.appshortcuts.LIRE_FAVORIS");
                myIntent.putExtra("id", gf.getGroupId());
                myIntent.putExtra("nom", gf.getName());

                ShortcutInfo sho = new ShortcutInfo.Builder(context, String.valueOf(gf.getGroupId()))
                        .setShortLabel(gf.getName())
                        .setLongLabel(gf.getName())
                        .setDisabledMessage(context.getString(R.string.erreur))

                        .setIcon(icon)
                        .setIntent(myIntent)
                        .build();

                shortcutManager.addDynamicShortcuts(Arrays.asList(sho));
                i++;
            } else {
                break;
            }
        }
    }
    /**
     * Builds a round icon 40 dp across from an image file, or returns null for a null path. The
     * image is scaled to cover the square and centred, so the longer side is cropped by the
     * circle. Example with 120 px and a 1920×1080 file: aspect 1.778, and 120 > (int)(120/1.778) =
     * 67, so left = 60 − 106.67 → −46, right = −46 + 213 = 167, and the image is drawn into (−46,
     * 0, 167, 120).
     */
    public static Icon createCircularIcon(Context context, String imageFilePath) {
        int size = AppUtils.dpToPx(context, 40);
        // Half the side length, used as both the centre coordinate and the radius, so the circle
        // touches all four edges of the bitmap.
        int sizeFnal = size / 2 ;
        Icon out = null;
        if(imageFilePath!=null) {
            // Creation de l'image arrondie
            Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

            Bitmap bitmap = AppUtils.decodeFileScaled(imageFilePath,size,null);
            double aspectRatio = bitmap.getWidth() / (double) bitmap.getHeight();

            Canvas canvas = new Canvas(output);

            Paint paint = new Paint();
            paint.setFlags(Paint.ANTI_ALIAS_FLAG);
            paint.setFilterBitmap(true);
            paint.setAntiAlias(true);

            Path path = new Path();
            path.addCircle((float) (sizeFnal), (float) (sizeFnal),
                    (float) (sizeFnal), Path.Direction.CW);
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            // Mask image with circular path
            canvas.clipPath(path);

            // target rectangle
            if(output.getWidth() > (int) (output.getWidth()/aspectRatio)) {
                int left = (int) ((double) output.getWidth() / 2 - ((double) output.getWidth() * aspectRatio) / 2);
                int right = left + (int) ((double) output.getWidth() * aspectRatio);
                // The bottom uses the width because the output bitmap is square.
                Rect targetRect = new Rect(left, 0, right, output.getWidth());
                canvas.drawBitmap(bitmap, null, targetRect, paint);
            }else{
                int top = (int) ((double) output.getHeight() / 2 - ((double) output.getHeight() / aspectRatio) / 2);
                int bottom = top + (int) (output.getWidth() / aspectRatio);
                Rect targetRect = new Rect(0,top,output.getWidth() , bottom);
                canvas.drawBitmap(bitmap, null, targetRect, paint);
            }
            out = Icon.createWithBitmap(output);
        }
        return out;
    }

    /**
     * Upserts the favorite for a (group, screen) pair. A new row is inserted with its generated id
     * stored as the channel id. An existing row has its group, peripheral, channel, flux, screen
     * and optional id overwritten; the name argument is applied only when a row is created.
     * Shortcuts are rebuilt unless groupId is 0.
     */
    public static ChannelGroup saveFavorite( Context appContext, String name,  int groupId, int peripheralId,  int screenId, int channelNumber, StreamTier flux, Integer userId) {
        ChannelGroup prefs = DatabaseProvider.getPeripheralDao(appContext.getApplicationContext()).findByGroupAndScreen( groupId,  screenId);
        long saveId;
        if (prefs == null) {// nouveau
            prefs = new ChannelGroup(name,groupId,peripheralId,screenId,channelNumber,flux, userId);
            saveId = DatabaseProvider.getPeripheralDao(appContext.getApplicationContext()).insert(prefs);
            AppUtils.logInfo("Nouveau favoris id="+saveId);
            // The long insert id is narrowed to int to fit the channel id field.
            prefs.setChannelId( (int)saveId);

        }else {//modif
            prefs.setGroupId(groupId);
            prefs.setPeripheralId(peripheralId);
            prefs.setChannelNumber(channelNumber);
            prefs.setFlux(flux) ;
            prefs.setScreenId(screenId) ;
            prefs.setOptionalId(userId) ;
            saveId = DatabaseProvider.getPeripheralDao(appContext.getApplicationContext()).update(prefs);
            // update returns the number of rows changed; the log line appears only for exactly
            // one.
            if (saveId == 1) {
                AppUtils.logInfo("Favoris Modifié id=" + prefs.getChannelId());
            }
        }
        if( groupId!=0 ) {
            refreshShortcuts(appContext);
        }
        return prefs;
    }
    /**
     * Returns null, not an empty list, when either the context or its application context is null.
     * Callers such as prepareFavoritesPlayback check for that.
     */
    public static List<ChannelGroup> getFavorites(Context  appContext, int idGroupe ) {
        if(appContext==null|| appContext.getApplicationContext() ==null){
            return null;
        }
        return DatabaseProvider.getPeripheralDao(appContext.getApplicationContext()).selectByGroup(idGroupe);
    }

    public static boolean deleteFavoritesOfScreen(Context  appContext, int idGroupe, int screenId) {
        // True only when exactly one row was deleted, so 0 rows or several rows both give false.
        // Shortcuts are not rebuilt here.
        boolean out = DatabaseProvider.getPeripheralDao(appContext.getApplicationContext()).deleteByGroupAndScreen(idGroupe,screenId) == 1;
        AppUtils.logInfo("Suppression favoris groupe =" + idGroupe + "   ecran=" +screenId);
        return out;
    }
    /**
     * Returns the deleted row count. Group 0 is skipped for the shortcut rebuild, as in
     * saveFavorite.
     */
    public static int removeFavoriteGroup(Context  appContext, int idGroupe) {
        AppUtils.logInfoTagged("UI","supprimerUnGroupeDeFavoris "+idGroupe);
        int out = DatabaseProvider.getPeripheralDao(appContext.getApplicationContext()).deleteByGroup(idGroupe);
        if( idGroupe != 0) {
            refreshShortcuts(appContext);
        }
        return out;
    }


    /**
     * Lazily creates the handler on the main looper. Any thread can call this and get a handler
     * that runs posted work on the UI thread.
     */
    public static Handler getMainHandler() {
        if(mainHandler ==null){
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }
    public static Handler getBackgroundHandler() {
        if(backgroundHandler ==null){
            backgroundHandler =  new Handler();
        }
        return backgroundHandler;
    }



    /**
     * Flips the global debug flag used as control mode. Turning it off closes the controller at
     * the selected index, clears the selection and resets the playback mode to NORMAL. Turning it
     * on selects position. The selected channel must be set while the mode is on, because it is
     * unboxed as an array index when the mode is turned off. ACTION_MODE_CONTROLE carries the new
     * state as "actif" and postRefresh as "relancer".
     */
    public static void toggleControlMode(final Context context, Integer position, boolean postRefresh) {
        AppUtils.logInfo("activerDesactiverModeControle sur index :" +position);
        if(PtzGlobalState.companion.isDebug()){
            PtzGlobalState.companion.setDebug(false) ;
            if(PtzGlobalState.companion.getChannels()[PtzGlobalState.companion.getSelectedChannel()]!=null){
                PtzGlobalState.companion.getChannels()[PtzGlobalState.companion.getSelectedChannel()].close();
            }
            PtzGlobalState.companion.setSelectedChannel(null);
            PtzGlobalState.companion.setPlaybackMode(ViewMode.NORMAL);
        }else{
            PtzGlobalState.companion.setDebug(true) ;
            PtzGlobalState.companion.setSelectedChannel(position);
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("actif",PtzGlobalState.companion.isDebug());
        bundle.putBoolean("relancer", postRefresh) ;
        AppUtils.sendBroadcast(context, "ACTION_MODE_CONTROLE", null, bundle);
    }



    /**
     * Turns a group's favorites into strings of the form peripheralId_channel_flux_screen. For
     * peripheral 12, channel 3 and screen 0 the entry reads "12_3_<flux>_0". The list is broadcast
     * under the key "list". A null context, a null list or an empty list sends nothing.
     */
    public static void prepareFavoritesPlayback(Context appContext, int id) {
        AppUtils.logInfoTagged("UI","prepareLectureFavoris "+id);
        if(appContext==null){
            return;
        }
        ArrayList<String> list = new ArrayList<>();
        List<ChannelGroup> favoris = getFavorites(appContext, id);
        if(favoris ==null) {
            return;
        }
        for (ChannelGroup f : favoris) {
            int peripheropheriqueId =f.getPeripheralId();
            int numCam =f.getChannelNumber();
            StreamTier fluxInt =f.getFlux();
            int positionEcran = f.getScreenId();
            list.add(peripheropheriqueId+"_"+numCam+"_"+fluxInt+"_"+positionEcran);
        }

        AppUtils.logInfo("prepareLectureFavoris sur " + list.size() + " cameras");
        if (!list.isEmpty()) {
            Bundle bundle = new Bundle();
            bundle.putStringArrayList("list", list);
            AppUtils.sendBroadcast(appContext, "ACTION_PREPARE_LANCER_DIRECT", null, bundle);
        }
    }

    /**
     * Tries the entered settings without saving anything. A temporary SiteConfig and source are
     * built, but kept out of the map and the database. On a new thread it tries connect with true
     * and then, whatever the outcome, connect with false. One ACTION_FIN_TEST_CONNEXION broadcast
     * carries the entered fields plus isOK and isOK2 once the second attempt ends. A null model
     * throws on the caller's thread before the thread starts.
     */
    public static void testConnection( final Context context,String nom, String ip, String ip2, int port, String identifiant, String mdp, DevicePreset model, String url1, String url2, String params) {
        SiteConfig p = new SiteConfig(  model.generation,model.deviceType , nom, ip, ip2, port, identifiant, mdp,url1, url2,params);
        final MediaSource periph = PeripheralFactory.companion.createPeripheral(p);

        final Bundle bundleResultat = new Bundle();
        bundleResultat.putString("nom",nom);
        bundleResultat.putString("ip",ip);
        bundleResultat.putString("ip2",ip2);
        bundleResultat.putInt("port",port);
        bundleResultat.putString("identifiant",identifiant);
        bundleResultat.putString("mdp",mdp);

        Thread thread = new Thread() {
            @Override
            public void run() {

                periph.connect(context, true, new BaseCallback<Object>() {

                    @Override
                    public void onData(Object data) {
                        AppUtils.logInfo("Connexion reussi a " + periph.getConfig().getAlias() + ":" + periph.getConfig().getModelCode());
                        boolean isOk = false;
                        // Only a non-null result counts as success. A success is released at once,
                        // so the second attempt starts from a disconnected source.
                        if (data != null) {
                            isOk = true;
                        }
                        if (isOk) {
                            periph.release();
                        }
                        bundleResultat.putBoolean("isOK", isOk);

                        // The second attempt is started from inside the first one's callbacks, so
                        // both outcomes are in the bundle before the single broadcast.
                        periph.connect(context, false, new BaseCallback<Object>() {
                            @Override
                            public void onData(Object data) {
                                AppUtils.logInfo("Connexion reussi a " + periph.getConfig().getHost() + ":" + periph.getConfig().getModelCode());
                                boolean isOk2 = false;
                                if (data != null) {
                                    isOk2 = true;
                                }
                                if (isOk2) {
                                    periph.release();
                                }
                                bundleResultat.putBoolean("isOK2", isOk2);
                                AppUtils.sendBroadcast(context, "ACTION_FIN_TEST_CONNEXION", null, bundleResultat);
                            }

                            @Override
                            public void onError(String error) {
                                AppUtils.logError("Connexion erreur a " + periph.getConfig().getHost() + ":" + periph.getConfig().getModelCode() + "  " + error);
                                bundleResultat.putBoolean("isOK2", false);
                                AppUtils.sendBroadcast(context, "ACTION_FIN_TEST_CONNEXION", null, bundleResultat);
                            }
                        });

                    }

                    @Override
                    public void onError(String error) {
                        AppUtils.logError("Connexion erreur a " + periph.getConfig().getAlias() + ":" + periph.getConfig().getModelCode() + "  " + error);
                        bundleResultat.putBoolean("isOK", false);
                        periph.connect(context, false, new BaseCallback<Object>() {
                            @Override
                            public void onData(Object data) {
                                AppUtils.logInfo("Connexion reussi a " + periph.getConfig().getHost() + ":" + periph.getConfig().getModelCode());
                                boolean isOk2 = false;
                                if (data != null) {
                                    isOk2 = true;
                                }
                                if (isOk2) {
                                    periph.release();
                                }
                                bundleResultat.putBoolean("isOK2", isOk2);
                                AppUtils.sendBroadcast(context, "ACTION_FIN_TEST_CONNEXION", null, bundleResultat);
                            }

                            @Override
                            public void onError(String error) {
                                AppUtils.logError("Connexion erreur a " + periph.getConfig().getHost() + ":" + periph.getConfig().getModelCode() + "  " + error);
                                bundleResultat.putBoolean("isOK2", false);
                                AppUtils.sendBroadcast(context, "ACTION_FIN_TEST_CONNEXION", null, bundleResultat);
                            }
                        });
                    }
                });
            }
        };
        thread.start();
    }

    /**
     * Sends a registration through CryptoConfig.register. With code 0 and a user, the user is
     * saved and handed to callback. Any other code becomes the string resource named
     * msg_erreur_code_<code>, so code 3 shows msg_erreur_code_3. Network errors give
     * erreur_reseau, and an exception while building or sending gives msg_erreur_de_connexion.
     */
    public static void register(Context context, String firstName, String lastName, String username, String password, String email, final BaseCallback<User> callback) {
        try{
            CryptoConfig.register(context,password,email,firstName,lastName,username,
                    new ApiRequest(
                            new ApiRequest.ApiResponseListener<User>(User.class) {

                                @Override
                                public void onResponse(int code, User channelSystem) {
                                    AppUtils.logInfo("inscription onResponse code=" + code);
                                    if (code == 0 && channelSystem != null) {
                                        try {
                                            // saveUser sits inside the callback check, so with a
                                            // null callback a successful registration is not
                                            // saved.
                                            if (callback != null) {

                                                CryptoConfig.saveUser( channelSystem);
                                                AppUtils.logInfo("inscription onSuccess");
                                                callback.onData(channelSystem);
                                            }

                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                            if (callback != null) {
                                                AppUtils.logException("inscription catch exception ",ex);
                                                callback.onError(context.getString(R.string.erreur));
                                            }
                                        }
                                    } else {
                                        String resourceName = "msg_erreur_code_" + code;
                                        // Looks the message up by name at run time, so every
                                        // server code shown to the user needs a matching
                                        // msg_erreur_code_<n> string resource.
                                        int idMessageResultat = context.getResources().getIdentifier(resourceName,"string",context.getPackageName());
                                        AppUtils.logInfo("inscription affiche erreur " +resourceName+"    => "  + context.getString(idMessageResultat));
                                        if (callback != null) {
                                            callback.onError(context.getString(idMessageResultat));
                                        }
                                    }
                                }
                            },
                            new Response.ErrorListener() {

                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    AppUtils.logError("Erreur de reseau "+error);
                                    if (callback != null) {
                                        callback.onError(context.getString(R.string.erreur_reseau));
                                    }
                                }
                            }));
            AppUtils.logInfo("inscription...");
        } catch (Exception ex) {
            ex.printStackTrace();
            AppUtils.logException("Erreur de creation",ex);
            if (callback != null) {
                callback.onError(context.getString(R.string.msg_erreur_de_connexion));
            }
        }

    }

    /**
     * Needs a signed-in account, whose current login and password authenticate the change. On
     * success the returned user is saved and loginMvc runs with the new credentials and
     * skipSiteUpdate false, which attaches every local site to the account again. The outcome of
     * that login is what reaches callback. If a login is already in flight, loginMvc returns
     * without calling back, and this callback is then never called.
     */
    public static void updateAccount(Context context, String login, String password, String email, String nouveauMdp, final BaseCallback<UserAccount> callback) {
        if(PtzGlobalState.companion.getCurrentDevice()==null) {
            if (callback != null) {
                callback.onError(context.getString(R.string.deconnecte));
            }
            return;
        }
        try{
            ApiRequest request = new ApiRequest(
                    new ApiRequest.ApiResponseListener<User>(User.class) {

                        @Override
                        public void onResponse(int code, User resultat) {
                            if (code == 0 && resultat != null) {
                                try {
                                    CryptoConfig.saveUser(  resultat);
                                    loginMvc(context,resultat.getLogin(),resultat.getPassword(),false, new BaseCallback<UserAccount>() {
                                        @Override
                                        public void onData(UserAccount data) {
                                            if (callback != null) {
                                                callback.onData(data);
                                            }
                                        }

                                        @Override
                                        public void onError(String error) {
                                            if (callback != null) {
                                                callback.onError(error);
                                            }
                                        }
                                    });

                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    AppUtils.logException("Erreur  ",ex);
                                    if (callback != null) {
                                        callback.onError(context.getString(R.string.erreur));
                                    }
                                }
                            } else {
                                String resourceName = "msg_erreur_code_" + code;
                                int idMessageResultat = context.getResources().getIdentifier(resourceName,"string",context.getPackageName());
                                if (callback != null) {
                                    callback.onError(context.getString(idMessageResultat));
                                }
                            }
                        }
                    },
                    new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            AppUtils.logError("Erreur de reseau "+error);
                            if (callback != null) {
                                callback.onError(context.getString(R.string.erreur_reseau));
                            }
                        }
                    });
            // The request object is built first and then handed to CryptoConfig, which decides how
            // the old and new credentials are sent.
            CryptoConfig.modifyAccount(context, PtzGlobalState.companion.getCurrentDevice().getLogin(),PtzGlobalState.companion.getCurrentDevice().getPassword(),login,password,email,nouveauMdp,request);
        } catch (Exception ex) {
            ex.printStackTrace();
            AppUtils.logException("Erreur de modif",ex);
            if (callback != null) {
                callback.onError(context.getString(R.string.msg_erreur_de_connexion));
            }
        }
    }

    /**
     * Same flow as updateAccount but for the password only. The current account's credentials
     * authorise the call, and a successful reply is followed by a fresh loginMvc with the returned
     * login and password.
     */
    public static void changeAccountPassword(Context context, String newPassword, final BaseCallback<UserAccount> callback) {
        if(PtzGlobalState.companion.getCurrentDevice()==null) {
            if (callback != null) {
                callback.onError(context.getString(R.string.deconnecte));
            }
            return;
        }
        try{
            ApiRequest request = new ApiRequest(
                    new ApiRequest.ApiResponseListener<User>(User.class) {

                        @Override
                        public void onResponse(int code, User resultat) {
                            if (code == 0 && resultat != null) {
                                try {



                                    CryptoConfig.saveUser(  resultat);
                                    loginMvc(context,resultat.getLogin(),resultat.getPassword(),false, new BaseCallback<UserAccount>() {
                                        @Override
                                        public void onData(UserAccount data) {
                                            if (callback != null) {
                                                callback.onData(data);
                                            }
                                        }

                                        @Override
                                        public void onError(String error) {
                                            if (callback != null) {
                                                callback.onError(error);
                                            }
                                        }
                                    });

                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    AppUtils.logException("Erreur  ",ex);
                                    if (callback != null) {
                                        callback.onError(context.getString(R.string.erreur));
                                    }
                                }
                            } else {
                                String resourceName = "msg_erreur_code_" + code;
                                int idMessageResultat =  context.getResources().getIdentifier(resourceName,"string",context.getPackageName() );

                                if (callback != null) {
                                    callback.onError(context.getString(idMessageResultat));
                                }

                            }
                        }
                    },
                    new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            AppUtils.logError("Erreur de reseau "+error);
                            if (callback != null) {
                                callback.onError(context.getString(R.string.erreur_reseau));
                            }
                        }
                    });
            CryptoConfig.changePassword(context, PtzGlobalState.companion.getCurrentDevice().getLogin(),PtzGlobalState.companion.getCurrentDevice().getPassword(),newPassword,request);
        } catch (Exception ex) {
            ex.printStackTrace();
            AppUtils.logException("Erreur de modif",ex);
            if (callback != null) {
                callback.onError(context.getString(R.string.msg_erreur_de_connexion));
            }
        }
    }




    /**
     * Signs in after a version check. The recording-enabled flag marks a login in flight, and a
     * call made while it is set returns at once without calling back. fetchVersion must answer
     * with version "1" before CryptoConfig.login is sent, and each outcome clears the flag. A
     * successful login replaces the stored account row and, unless skipSiteUpdate is set, tags
     * every local site with the user id. callback is called without a null check on every path, so
     * it must be non-null.
     */
    public static void loginMvc(final Context context, final String login, final String password, final boolean skipSiteUpdate, final BaseCallback<UserAccount> callback) {
        if (PtzGlobalState.companion.isRecordingEnabled()) { return;}
        try{
            ApiRequest request = new ApiRequest(
                    new ApiRequest.ApiResponseListener<User>(User.class) {

                        @Override
                        public void onResponse(int code, User resultat) {
                            // Cleared first so a later login can run whatever this response holds.
                            PtzGlobalState.companion.setRecordingEnabled(false);
                            if (code == 0 && resultat != null) {
                                try {
                                    CryptoConfig.saveUser( resultat);

                                    UserAccount accompte = new UserAccount(resultat);
                                    UserTable dbt = DatabaseProvider.getChannelDao(context);
                                    // Deleting before inserting keeps at most one account row in
                                    // the table.
                                    dbt.deleteAll();
                                    long saveId = dbt.insert(accompte);
                                    // stored encrypted; the account calls send its login and password as typed
                                    accompte.decryptFields();
                                    // attach every local site to the account unless only re-logging in
                                    if(!skipSiteUpdate) {
                                        List<SiteConfig> list = DatabaseProvider.getPreferenceDao(context).selectAll();
                                        AppUtils.logInfo("il y a " + list.size() + " sites " );
                                        for (SiteConfig p : list) {
                                            p.decryptFields();
                                            p.setChannel(accompte.getUserId());
                                            // The in-memory source is updated only when the
                                            // database update reports a changed row, so map and
                                            // table stay in step.
                                            if(DatabaseProvider.getPreferenceDao(context).update(p)>=1){
                                                MediaSource periph = PtzGlobalState.companion.getPeripherals().get(p.getDbId());
                                                if(periph!=null){
                                                        periph.getConfig().setChannel(accompte.getUserId());
                                                }
                                            }
                                        }
                                    }
                                    // An insert id of -1 from the DAO is treated as failure. The
                                    // current account stays unchanged and the caller gets
                                    // connexion_echoue.
                                    if(saveId!=-1){
                                        AppUtils.logInfo("CloudCamConnect nouvel utilisateur : " + accompte.getUserId()+"   " + accompte.getDbId());
                                        accompte.setDbId((int)saveId);
                                        PtzGlobalState.companion.setCurrentDevice(accompte);
                                        callback.onData(accompte);
                                        AppUtils.sendBroadcast(context, "ACTION_MODIF_UTILISATUER_MVC", null, null);
                                    }else{
                                        AppUtils.logError("Erreur insertion dans la base");
                                        callback.onError(context.getString(R.string.connexion_echoue));
                                    }

                                } catch (Exception ex) {
                                    AppUtils.logException("connexion_echoue",ex);
                                    callback.onError(context.getString(R.string.connexion_echoue));
                                }
                            } else {
                                String resourceName = "msg_erreur_code_" + code;
                                AppUtils.logError("identifier = "+resourceName);
                                int idMessageResultat = context.getResources().getIdentifier(resourceName,"string",context.getPackageName());
                                callback.onError(context.getString(idMessageResultat));
                            }
                        }
                    },
                    new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            PtzGlobalState.companion.setRecordingEnabled(false);
                            AppUtils.logError("Erreur de reseau");
                            callback.onError(context.getString(R.string.erreur_reseau));
                        }
                    });

            // Set before the version request so a second call arriving meanwhile stops at the
            // guard at the top.
            PtzGlobalState.companion.setRecordingEnabled(true);
            CryptoConfig.fetchVersion(
                    context,
                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(String fichier) {
                            try {
                                // The reply is decrypted with a key made from the MD5 text of
                                // AppUtils.generateDailyCode(), so the key follows whatever that
                                // code returns on the day of the call. The decrypted text must be
                                // JSON with a "version" field.
                                String versionJSON  = AppUtils.decryptWithIv(AppUtils.hashString(AppUtils.generateDailyCode(), "MD5").getBytes(), fichier);
                                JSONObject cyp = new JSONObject(versionJSON);
                                String version = cyp.optString("version");
                                // optString yields an empty string when the field is missing,
                                // which also fails this exact match and shows msg_maj_myvizeo.
                                if(!version.equals("1")){
                                    PtzGlobalState.companion.setRecordingEnabled(false);
                                    callback.onError(context.getString(R.string.msg_maj_myvizeo));
                                }else {
                                    CryptoConfig.login(context, login, password, request);
                                    // The flag is set again after the login request is queued. It
                                    // stays set until the login listener clears it on a response
                                    // or a network error.
                                    PtzGlobalState.companion.setRecordingEnabled(true);
                                    AppUtils.sendBroadcast(context, "ACTION_MODIF_UTILISATUER_MVC", null, null);
                                }

                            } catch (Exception ex) {
                                ex.printStackTrace();
                                AppUtils.logException("Erreur de connexion",ex);
                                PtzGlobalState.companion.setRecordingEnabled(false);
                                callback.onError(context.getString(R.string.msg_erreur_de_connexion));
                            }
                        }
                    },
                    new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            PtzGlobalState.companion.setRecordingEnabled(false);
                            AppUtils.logError("Erreur de reseau");
                            callback.onError(context.getString(R.string.erreur));
                        }
                    });
        } catch (Exception ex) {
            // Any exception while building or sending the requests clears the flag, so later
            // logins are not blocked.
            PtzGlobalState.companion.setRecordingEnabled(false);
            ex.printStackTrace();
            AppUtils.logException("Erreur de connexion",ex);
            callback.onError(context.getString(R.string.msg_erreur_de_connexion));
        }
    }


    /**
     * Signs in again with the stored account and, on success, syncs sites with the server. Nothing
     * happens while another login is in flight or when no account row exists. skipSiteUpdate is
     * true here, so sites are not re-tagged; the sync does that work. Toasts appear only when
     * PREF_DEV_DEBUG is true in the default preferences.
     */
    public static void autoLoginAndSync(final Context context){
        if(PtzGlobalState.companion.isRecordingEnabled()) return;
        UserAccount compte = DatabaseProvider.getChannelDao( context).loadUser();
        if(compte!=null) {
            compte.decryptFields();
                    PeripheralController.loginMvc(context, compte.getLogin(), compte.getPassword(), true, new BaseCallback<UserAccount>() {
                        @Override
                        public void onData(UserAccount data) {
                            if (data != null) {

                                syncPeripheralsWithServer(context, new BaseCallback<Void>() {
                                    @Override
                                    public void onData(Void data) {

                                        if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PREF_DEV_DEBUG",false)) {
                                            Toast.makeText(context,"Synchro terminé", Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                    @Override
                                    public void onError(String error) {
                                        if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PREF_DEV_DEBUG",false)) {
                                            Toast.makeText(context,"Sync. terminé avec erreurs", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                        }
                        @Override
                        public void onError(String error) {
                            if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PREF_DEV_DEBUG",false)) {
                                Toast.makeText(context,"MVC déconnecté", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
    }

    /**
     * Signs out locally: the account row and the current account are cleared. Without deleteAll,
     * inactive site rows are deleted and every remaining site is detached by setting channel to
     * null and port and position to -1. With deleteAll, resetPeripherals wipes sites and favorites
     * instead. Returns true even when nobody was signed in, and false only when an exception is
     * caught.
     */
    public static boolean logoutMvc(final Context context, boolean deleteAll) {
        AppUtils.logInfo("mvc_deconnexion");
        try {
            if (PtzGlobalState.companion.getCurrentDevice() != null) {
                DatabaseProvider.getChannelDao(context).deleteAll();
                PtzGlobalState.companion.setCurrentDevice(null);

                if(!deleteAll) {
                    DatabaseProvider.getPreferenceDao(context).deleteInactive();
                    for (SiteConfig p : DatabaseProvider.getPreferenceDao(context).selectAll()) {
                        p.decryptFields();
                        p.setChannel(null);
                        // A port of -1 marks a site as not linked to a server record. The next
                        // sync then takes the server's version of a matched site regardless of
                        // timestamps.
                        p.setPort(-1);
                        p.setPosition(-1);
                        if (DatabaseProvider.getPreferenceDao(context).update(p) >= 1) {
                            MediaSource periph = PtzGlobalState.companion.getPeripherals().get(p.getDbId());
                            if (periph != null) {
                                periph.getConfig().setChannel(null);
                                periph.getConfig().setPort(-1);
                                periph.getConfig().setPosition(-1);
                            }
                        }
                    }
                }else{
                    resetPeripherals(context);
                }
                AppUtils.sendBroadcast(context, "ACTION_MODIF_UTILISATUER_MVC", null, null);
            }
            return true;
        } catch (Exception ex) {
            AppUtils.logException("erreur mvc_deconnexion",ex);
        }
        return  false;
    }

    /**
     * Asks the server to delete the signed-in account using its stored login and password. A code
     * 0 reply runs logoutMvc with the same deleteAll choice and then calls onData(null). The
     * response paths call callback without a null check. An exception while building or sending is
     * only logged, and callback is not told.
     */
    public static void deleteMvcAccount(final Context context,  final boolean deleteAll,final BaseCallback<Void> callback) {
        AppUtils.logInfo("mvc_suppressionCompte");

        if(PtzGlobalState.companion.getCurrentDevice()==null) {
            if (callback != null) {
                callback.onError(context.getString(R.string.deconnecte));
            }
            return;
        }
        try {
            UserAccount accompte = PtzGlobalState.companion.getCurrentDevice();
            if (accompte != null) {
                ApiRequest request = new ApiRequest<JSONObject>(
                        new ApiRequest.ApiResponseListener<JSONObject>(JSONObject.class) {
                            @Override
                            public void onResponse(int code, JSONObject reponse) {
                                if (code == 0 && reponse != null) {

                                    // The local sign-out happens only after the server confirms,
                                    // so a failed request leaves the local account in place.
                                    logoutMvc(context,deleteAll);
                                    callback.onData(null);
                                } else {
                                    String resourceName = "msg_erreur_code_" + code;
                                    int idMessageResultat = context.getResources().getIdentifier(resourceName, "string", context.getPackageName());
                                    callback.onError(context.getString(idMessageResultat));
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                AppUtils.logError("Erreur de reseau " + error);
                                callback.onError(context.getString(R.string.erreur_reseau));
                            }
                        });
                CryptoConfig.deleteAccount(context, accompte.getLogin()  , accompte.getPassword() , request);
            }
        } catch (Exception ex) {
            AppUtils.logException("erreur mvc_deconnexion",ex);

        }
    }

    /**
     * Encodes content as a square QR code of dimension dp converted to pixels. The bits are copied
     * row by row into an ARGB bitmap, set bits black and clear bits white. The bitmap takes the
     * matrix's own size. Encoding errors are thrown to the caller as WriterException.
     */
    public static Bitmap createQrCode(Context context, String content, int dimension) throws WriterException {
        int pixels = AppUtils.dpToPx(context, dimension);
        QRCodeWriter writer = new QRCodeWriter();
        BitMatrix bitMatrix = writer.encode(content, BarcodeFormat.QR_CODE, pixels, pixels, null);
        int intWidth = bitMatrix.getWidth();
        int intHeight = bitMatrix.getHeight();
        int[] pixelArray = new int[intWidth * intHeight];
        for (int y = 0; y < intHeight; y++) {
            // Row-major layout: pixel (x, y) goes to index y·width + x, so in a 3-pixel-wide
            // matrix (2, 1) lands at index 5, the layout setPixels expects with stride width.
            int offset = y * intWidth;
            for (int x = 0; x < intWidth; x++) {
                pixelArray[offset + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(intWidth, intHeight, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixelArray, 0, intWidth, 0, 0, intWidth, intHeight);
        return   bitmap;
    }
    /**
     * Returns null when nobody is signed in or when building the content or the code throws.
     * Otherwise the QR holds CryptoConfig's encoding of the current account's login and password.
     */
    public static Bitmap createAccountQrCode(Context context, int dimension) {
        if(PtzGlobalState.companion.getCurrentDevice() ==null) return null;
        try {
            return createQrCode(context, CryptoConfig.getQrContent(context, PtzGlobalState.companion.getCurrentDevice().getLogin(), PtzGlobalState.companion.getCurrentDevice().getPassword()), dimension);
        } catch (Exception ignor) {
        }
        return null;
    }

    /**
     * Forwards path to CryptoConfig.requestServerAction. A code 0 reply with a body calls
     * onData(null), other codes map to msg_erreur_code_<code>, and network errors map to
     * erreur_reseau. callback is used without a null check, so it must be non-null.
     */
    public static void requestServerAction(Context context, String path, final BaseCallback<Void> callback) {
        try{
            CryptoConfig.requestServerAction(context, path,new ApiRequest(
                    new ApiRequest.ApiResponseListener<JSONObject>(JSONObject.class) {

                        @Override
                        public void onResponse(int code, JSONObject result) {
                            AppUtils.logInfo("onResponse "+result+"  code="+code);
                            if (code == 0 && result != null) {
                                callback.onData(null);
                            } else {
                                String resourceName = "msg_erreur_code_" + code;
                                int idMessageResultat = context.getResources().getIdentifier(resourceName, "string", context.getPackageName());
                                callback.onError(context.getString(idMessageResultat));
                            }
                        }
                    },
                    new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            AppUtils.logError("Erreur de reseau "+error);
                            callback.onError(context.getString(R.string.erreur_reseau));
                        }
                    }));
        } catch (Exception ex) {
            ex.printStackTrace();
            callback.onError(context.getString(R.string.erreur));
        }

    }



    /**
     * Two-way site sync on an AsyncTask. It waits for any local search, uploads every local row as
     * a Site, then applies each server site. State 1 deletes the matching local site, or stores a
     * placeholder row if none matches. State 0 adds a missing site or overwrites a local one when
     * the server copy is newer or the local one is unlinked. Other states are skipped. Each added
     * or modified site is reconnected through callbackSyn. closeCallback.onData runs on the main
     * thread after the loop, on network error and on send failure; onError is called only without
     * an account or on a non-zero code.
     */
    public static void syncPeripheralsWithServer(final  Context context, final BaseCallback<Void> closeCallback) {

        final UserAccount accompte = PtzGlobalState.companion.getCurrentDevice();
        if(accompte==null){
            closeCallback.onError(context.getString(R.string.non_connecte));
            return;
        }
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Blocks the background thread while an auto-connect search holds the paused flag,
                // so the upload does not run while the peripheral map is being filled.
                while (PtzGlobalState.companion.isPaused()) {
                    AppUtils.logInfo("J'attends que la recherche locale se termine");
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                List<Site> liste = new ArrayList<>();
                List<SiteConfig> listePeriphLocal = DatabaseProvider.getPreferenceDao(context).selectAll();
                for(int  i =0; i<listePeriphLocal.size(); i++) {
                    SiteConfig p = listePeriphLocal.get(i);
                    p.decryptFields();
                    // The upload takes port as the server id, channel as the user id and position
                    // as the state, with createdAt as the last-modified time. A site soft-deleted
                    // locally therefore goes up with state 1 and its deletion time.
                    Site site = new Site(p.getPort(), p.getChannel(), p.getName(), p.getHost(), p.getAlias(), p.getModelCode(), p.getLogin(), p.getPassword(), p.getComment(), p.getPeripheralType().code, p.getTechnology().code, p.getExtra1(), p.getExtra2(), p.getExtra3(), p.getCreatedAt(), p.getPosition(),false);
                    AppUtils.logInfo(site.getSiteName() + "   heure local = " + AppUtils.dateTimeFormat.format(site.getLastModified()) + "      idServeur="+p.getPort());
                    liste.add(site);
                }


                try {
                    CryptoConfig.syncSites(context,accompte.getLogin(), accompte.getPassword(),liste,new ApiRequest(
                            new ApiRequest.ApiResponseListener<JSONObject>(JSONObject.class) {

                                @Override
                                public void onResponse(int code, JSONObject result) {
                                    if (code == 0 && result != null) {
                                        try {
                                            AppUtils.logInfo("code = " + code);
                                            JSONArray listePeriphServeur = result.getJSONArray("data");

                                            // Shared by every add and modify in this pass. A
                                            // successful change reconnects the source, since
                                            // modifyPeripheral released it. A failure only
                                            // refreshes the list.
                                            final   BaseCallback<MediaSource> callbackSyn = new BaseCallback<MediaSource>() {
                                                @Override
                                                public void onData(MediaSource result) {
                                                    connectPeripheral(context,result,null);
                                                }
                                                @Override
                                                public void onError(String erreur) {
                                                    AppUtils.sendBroadcast(context, "ACTION_RAFRAICHIR_LIST_PERIPH", null, null);
                                                }
                                            };
                                            for(int i =0; i< listePeriphServeur.length(); i++) {
                                                try {
                                                    JSONObject s =  listePeriphServeur.getJSONObject(i);
                                                    Site site  = new Site(s);

                                                    // Each server site goes through
                                                    // CryptoConfig.saveSite with the account password
                                                    // before it is compared or stored.
                                                    CryptoConfig. saveSite( accompte.getPassword(),site);

                                                    SiteDao db = DatabaseProvider.getPreferenceDao(context);
                                                    AppUtils.logInfo(i + " => " + site.toString());
                                                    // A local row is matched by server id and user
                                                    // first. Failing that, it is matched by the same
                                                    // field set addPeripheral uses to refuse duplicates,
                                                    // which links sites created on this device before
                                                    // their first upload.
                                                    SiteConfig p = db.selectByServeurAndUser(site.getId(), site.getUserId());
                                                    if (p == null) {
                                                        AppUtils.logInfo(i + " idPeriph non present, je tente une recherche avec ip ip2 port login mdp url1 url2 params");
                                                        p = db.findSite(site.getRemoteIp(), site.getLocalIp(), site.getPort(), site.getSiteIdentifier(), site.getSitePassword(),site.getUrl1(),site.getUrl2() ,  site.getParams());
                                                    }

                                                    if (site.getState() != 0) {
                                                        if (site.getState() == 1) {//supprimer
                                                            if (p != null) {
                                                                p.decryptFields();
                                                                int dbId  = p.getDbId();
                                                                AppUtils.logInfo(i + "  idPeriph trouvé :" + dbId);
                                                                deletePeripheral( context,dbId,site.getLastModified(), null);
                                                                AppUtils.logInfo(i + " => supprimerPeripherique " + site.getSiteName());
                                                            } else {
                                                                AppUtils.logInfo(i + " => suppression impossible, site local introuvable");
                                                                // With no local row to delete, a blank G2008/DVR row
                                                                // is inserted carrying the server id, state, user id
                                                                // and timestamp, so the deleted record exists
                                                                // locally.
                                                                SiteConfig siteC = new SiteConfig(  Generation.G2008,DeviceType2.DVR,"",null,null,0,"","",null,null,null,site.getId(), site.getState(), site.getUserId(), site.getLastModified());
                                                                DatabaseProvider.getPreferenceDao(context).insert(siteC);

                                                            }
                                                        }

                                                    } else {

                                                        if (p != null) {
                                                            p.decryptFields();
                                                            AppUtils.logInfo("heure serveur =" +AppUtils.dateTimeFormat.format(site.getLastModified())+"   heure local = " + AppUtils.dateTimeFormat.format(p.getCreatedAt()));
                                                             // The server copy wins when its timestamp is
                                                             // strictly later than the local one, or when the
                                                             // local row was unlinked by logoutMvc (port -1).
                                                             // With equal times the local row is kept.
                                                             if (site.getLastModified().after(p.getCreatedAt()) || p.getPort()==-1) {//modifier
                                                                 int dbId  = p.getDbId();
                                                                 AppUtils.logInfo(i + "  idPeriph trouvé :" + dbId);
                                                                MediaSource perip = PtzGlobalState.companion.getPeripherals().get(dbId);
                                                                modifyPeripheral(context,perip,site.getSiteName(), site.getRemoteIp(),site.getLocalIp(), site.getPort(), site.getSiteIdentifier(), site.getSitePassword(), PeripheralFactory.companion.playerModelFor(site.getManufacturer(),site.getType()), site.getUrl1(), site.getUrl2(), site.getParams(), site.getId(), site.getState(), site.getUserId(), site.getLastModified(), callbackSyn);
                                                                AppUtils.logInfo(i + " => modifierPeripherique " + site.getSiteName());
                                                            }else {
                                                                AppUtils.logInfo(i + "  idPeriph trouvé mais site local plus récent" );
                                                            }
                                                        } else {
                                                            AppUtils.logInfo(i + " idPeriph non present");
                                                            // New rows take the signed-in account's user id
                                                            // rather than the one in the server record.
                                                            addPeripheral(context,site.getSiteName(), site.getRemoteIp(),site.getLocalIp(), site.getPort(), site.getSiteIdentifier(), site.getSitePassword(), PeripheralFactory.companion.playerModelFor(site.getManufacturer(),site.getType()), site.getUrl1(), site.getUrl2(), site.getParams(), site.getId(), site.getState(), accompte.getUserId(), site.getLastModified(), callbackSyn  );
                                                            AppUtils.logInfo(i + " => ajouterPeripherique " + site.getSiteName());
                                                        }
                                                    }
                                                } catch (ParseException e) {
                                                    e.printStackTrace();
                                                    AppUtils.logException("Erreur synchro 2",e);}
                                            }

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            AppUtils.logException("Erreur synchro 3",e);
                                        }
                                        // The final callback is posted to the main thread, so UI
                                        // work such as the toasts in autoLoginAndSync is safe
                                        // there. The non-zero code path just below calls onError
                                        // directly instead.
                                        if (getMainHandler() != null) {
                                            getMainHandler().post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    closeCallback.onData(null);
                                                }
                                            });
                                        }
                                    }else{
                                        String resourceName = "msg_erreur_code_" + code;
                                        int idMessageResultat = context.getResources().getIdentifier(resourceName, "string", context.getPackageName());
                                        closeCallback.onError(context.getString(idMessageResultat));
                                    }
                                }
                            },
                            new Response.ErrorListener() {

                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    AppUtils.logError("VolleyError synchro 4 "+error);
                                    if (getMainHandler() != null) {
                                        getMainHandler().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                closeCallback.onData(null);
                                            }
                                        });
                                    }
                                }
                            }));
                } catch (Exception e) {
                    AppUtils.logException("Erreur synchro 1",e);
                    if (getMainHandler() != null) {
                        getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                closeCallback.onData(null);
                            }
                        });
                    }
                }

                return null;
            }
        }.execute();
    }




    /**
     * Opens the app's store page through a market: URI. If no activity handles it, it falls back
     * to the store's web page for the same package id. The flags open the page in its own task and
     * keep it out of the back stack.
     */
    public static void openStorePage( final Context context) {
        String pageName =context.getPackageName();
        Uri uri = Uri.parse("market://details?id=" + pageName);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            context.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,  Uri.parse("http://play.google.com/store/apps/details?id=" + pageName)));
        }
    }
    /**
     * The tutorial counts as dismissed only when the int stored under status_<usageId> in the
     * material_showcaseview_prefs file is -1. A missing key reads as 0, and null arguments also
     * give false.
     */
    public static boolean isTutorialDismissed(Context context, String usageId) {
        if (context != null && usageId != null) {
            String prefKey = "status_" + usageId;
            SharedPreferences sharedPreferences = context.getSharedPreferences("material_showcaseview_prefs", 0);
            int status = sharedPreferences.getInt(prefKey, 0);
            if (status==-1) {
                return true;
            }
            else {
                return false;
            }
        }
        return false;
    }


    /**
     * On a new thread, each G2018VideoDevice whose model code is 3036 gets 30001 instead and is
     * saved back through modifyPeripheral, then reconnected on success. Then, if someone is signed
     * in, a toast appears and a server sync runs, with a list refresh when it ends either way.
     * Otherwise a completion toast appears and the list is refreshed at once.
     */
    public static void syncAllDevices(final Context context) {
        new Thread() {
            @Override
            public void run() {
                for(int i=0;i<PtzGlobalState.companion.getPeripherals().size();i++){
                    final  MediaSource periph =  PtzGlobalState.companion.getPeripherals().valueAt(i);
                    if(periph != null && periph instanceof G2018VideoDevice ){
                        if(periph.getConfig().getModelCode()==3036) {
                            // Written before modifyPeripheral reads it back, so the model code
                            // passed in the port slot is already 30001.
                            periph.getConfig().setModelCode(30001);
                            // Every field is passed back in the slot modifyPeripheral writes it to
                            // (alias as ip, host as ip2, port as serveurId). So only the model
                            // code and the timestamp change, and the null lastModified stamps the
                            // row with the current time, newer than the server copy.
                            modifyPeripheral(context, periph, periph.getConfig().getName(), periph.getConfig().getAlias(), periph.getConfig().getHost(), periph.getConfig().getModelCode(), periph.getConfig().getLogin(), periph.getConfig().getPassword(), PeripheralFactory.companion.playerModelFor(periph.getType(), periph.getConfig().getTechnology()), periph.getConfig().getExtra1(), periph.getConfig().getExtra2(), periph.getConfig().getExtra3(), periph.getConfig().getPort(), periph.getConfig().getPosition(), periph.getConfig().getChannel(), null, new BaseCallback<MediaSource>() {
                                @Override
                                public void onData(MediaSource data) {
                                    connectPeripheral(context, data, null);
                                }

                                @Override
                                public void onError(String error) {
                                }
                            });
                        }
                    }
                }
                if(PtzGlobalState.companion.getCurrentDevice()!=null){
                    // Toasts must be shown from the main thread, hence the post. The sync that
                    // follows starts its own AsyncTask.
                    PeripheralController.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (context != null) {
                                Toast.makeText(context, R.string.synchronisation_en_cours, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    syncPeripheralsWithServer(context, new BaseCallback<Void>() {
                        @Override
                        public void onData(Void data) {
                            AppUtils.sendBroadcast(context, "ACTION_RAFRAICHIR_LIST_PERIPH", null, null);
                        }

                        @Override
                        public void onError(String error) {
                            AppUtils.sendBroadcast(context, "ACTION_RAFRAICHIR_LIST_PERIPH", null, null);
                        }
                    });
                }else{
                    PeripheralController.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (context != null) {
                                Toast.makeText(context, R.string.modification_termine, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    AppUtils.sendBroadcast(context, "ACTION_RAFRAICHIR_LIST_PERIPH", null, null);
                }



            }
        }.start();
    }


}
