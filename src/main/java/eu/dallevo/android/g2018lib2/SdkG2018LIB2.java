package eu.dallevo.android.g2018lib2;

import android.util.Log;
import android.view.Surface;

import eu.dallevo.android.g2018lib2.interfaces.ALARM_CB;
import eu.dallevo.android.g2018lib2.interfaces.PLAY_TIME_CB;
import eu.dallevo.android.g2018lib2.lib.ChnInfo;
import eu.dallevo.android.g2018lib2.lib.DevGeneralInfo;
import eu.dallevo.android.g2018lib2.lib.DevHwCapabilities;
import eu.dallevo.android.g2018lib2.lib.PTZ_OPERATION;
import eu.dallevo.android.g2018lib2.lib.Result_recherche;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppUtils;

/**
 * Wrapper sur la librairie native <strong>g2018lib2</strong>
 */

public class SdkG2018LIB2 {

    protected static boolean init = false;
    /**
     * Alarm listeners keyed by connection handle. There is at most one per handle, and a later
     * registration replaces the earlier one. Entries leave the map on stop, on connection close,
     * and all at once on quit.
     */
    private static HashMap<Integer, ALARM_CB> map_alarm_cb=new HashMap<>();
    static {
        // Both libraries are loaded once, when the class is first initialized, before any native
        // method can run. If either load fails, class initialization fails and no member of this
        // class is usable.
        System.loadLibrary("AndroidSDK");
        System.loadLibrary("g2018lib2");
    }

    //region Lifecycle

    /**
     * @return Librairie initialisée
     * @see SdkG2018LIB2#sdksDevInit(String)
     * @see SdkG2018LIB2#sdksDevQuit()
     */
    public static boolean isInit() {
        // Set only by sdksDevInit, from the native init result.
        return init;
    }
public static String TAG="g2018LIB2";

    /**
     * Methode appelée de la lib lors d'une alarme venant du DVR
     * @param handle
     * @param sCallBack
     * @throws JSONException
     */
    public static void staticAlarmCallback( int handle, String sCallBack) throws JSONException {
        // Alarms for a handle with no registered listener are dropped without any notice.
        ALARM_CB cb;
        synchronized (map_alarm_cb) { cb = map_alarm_cb.get(handle); }
        if (cb != null)
            cb.alarm_cb(handle, sCallBack);
    }

    /**
     * Initialisation de la librairie. Doit être appelée avant toute autre appel vers la librairie.
     */
    public static void sdksDevInit(String conf) {
        // The native init returns 0 on success. Any other result leaves init false, so every
        // guarded wrapper returns its "not initialized" value (-1, 0 or null) without reaching the
        // library.
        init = 0 == nativeSdksDevInit(conf);
    }

    /**
     * Libération de la librairie. Doit être appelée si la librairie n'est plus utilisée.
     */
    public static void sdksDevQuit() {
        nativeSdksDevQuit();

// Every alarm listener is forgotten here. After a new init, alarms must be started again for each
// handle to be dispatched.
synchronized (map_alarm_cb) { map_alarm_cb.clear(); }
    }

    //endregion

    //region Connection

    /**
     * Démarre une connexion avec le DVR.
     *
     * @param pIp      IP du DVR
     * @param port     Port du DVR
     * @param pUser    Utilisateur sur le DVR
     * @param pPwd     Mot de passe associé à l'utilisateur
     * @param userData
     * @return handle utilisé pour associer la connexion aux flux vidéo / données
     * @see SdkG2018LIB2#sdksDevConnClose(int)
     */
    public static int sdksDevConn(String pIp, int port, String pUser, String pPwd, Object userData) {
        // Returns 0 here, not -1 as the other wrappers do, without calling the library.
        if (!isInit())
            return 0;

        // The port is narrowed to a short, so values above 32767 wrap to negative. For example,
        // 37777 is passed as -27759.
        int handle = nativeSdksDevConn(
                pIp, (short) port, pUser, pPwd, userData);
        AppUtils.logInfoTagged(TAG,"Connexion ip "+pIp+"  handle = " + handle);

        return handle;
    }

    /**
     * Closes a connection. It does nothing when the library is not initialized, and in that case
     * the alarm listener for the handle is not removed either.
     */
    public static void sdksDevConnClose(int handle) {
        if (!isInit())
            return ;
        AppUtils.logInfoTagged(TAG,"Connexion close   "+handle);
        // The listener is removed before the native close, so any alarm for this handle that
        // arrives during or after closing is dropped.
        synchronized (map_alarm_cb) { map_alarm_cb.remove(handle); }
        nativeSdksDevConnClose(handle);
    }

    /**
     * Status du DVR
     *
     * @param handle
     * @return état de la connexion renvoyé par la librairie, -1 si la librairie n'est pas initialisée
     */
    public static int sdksDevGetConSta(int handle) {
        // -1 is reserved for "not initialized"; any other value is the library's status returned
        // unchanged.
        if (!isInit())
            return -1;
        int st = nativeSdksDevGetConSta(handle);
        AppUtils.logErrorTagged(TAG,"Etat connexion de '" + handle + "' : " + st);

        return st;
    }

    //region lecture en direct

    /**
     * Lancement de la lecture en direct de la vidéo d'un canal.
     *
     * @param handle    Handle de connexion au canal (@see {@link SdkG2018LIB2#sdksDevConn(String, int, String, String, Object) sdksDevConn})
     * @param channel   Canal
     * @param streamType
     * @param bAudio
     * @param pSurface  Surface à affecter à la vidéo
     * @return Identifiant du flux (-1 si la librairie n'est pas initialisée)
     * @see SdkG2018LIB2#sdksMdLiveStop(int, int)
     */
    public static int sdksMdLiveStart(int handle, int channel,int streamType, boolean bAudio, Surface pSurface) {

        if (!isInit())
            return -1;
        // -1 when not initialized; otherwise the native stream id is returned as is.
        int stream_id = nativeSdksMdLiveStart(
                handle, channel, streamType, bAudio, pSurface);
        AppUtils.logInfoTagged(TAG,"Lecture handle = "+handle+"   stream id = "+stream_id);

        return stream_id;
    }

    /**
     * Stop la lecture en direct.
     *
     * @param handle  Handle de connexion (@see {@link SdkG2018LIB2#sdksDevConn(String, int, String, String, Object) sdksDevConn})
     * @param channel Canal
     */
    public static void sdksMdLiveStop(int handle, int channel) {

        if (!isInit())
            return;
        nativeSdksMdLiveStop(handle, channel);
    }

    /**
     * Changer le type de stream
     */
    public static void sdksMdChgStream(int handle, int channel, int stream) {

        if (!isInit())
            return;
        nativeSdksMdChgStream(handle, channel, stream);
    }

    /**
     * Obtenir les paramètres vidéo
     */
    public static String sdksGetVideoParam(int handle, int channel) {
        // Returns null when not initialized, otherwise the library's string unchanged.
        if (!isInit())
            return null;
        return nativeSdksGetVideoParam(handle, channel);
    }

    /**
     * Changer les paramètres vidéo. EXEMPLE :
     *
     * <pre>
    {
    "CameraParam" : [
    {
    "channel" : 1,
    "wbMode" : 2,
    "wbValueRB" : 88,
    "wbValueGG" : 120,
    "wbValueRR" : 88,
    "exposureTime" : 16000,
    "agc" : 51,
    "agcSwitch" : 1,
    "exposureSwitch" : 0,
    "gainMode" : 0,
    "gainValue" : 0
    },
    {
    "channel" : 2,
    "wbMode" : 2,
    "wbValueRB" : 100,
    "wbValueGG" : 120,
    "wbValueRR" : 100,
    "exposureTime" : 16000,
    "agc" : 51,
    "agcSwitch" : 1,
    "exposureSwitch" : 0,
    "gainMode" : 0,
    "gainValue" : 0
    },
    {
    "channel" : 3,
    "wbMode" : 2,
    "wbValueRB" : 100,
    "wbValueGG" : 120,
    "wbValueRR" : 100,
    "exposureTime" : 16000,
    "agc" : 51,
    "agcSwitch" : 1,
    "exposureSwitch" : 0,
    "gainMode" : 0,
    "gainValue" : 0
    },
    {
    "channel" : 4,
    "wbMode" : 2,
    "wbValueRB" : 101,
    "wbValueGG" : 120,
    "wbValueRR" : 105,
    "exposureTime" : 16000,
    "agc" : 51,
    "agcSwitch" : 1,
    "exposureSwitch" : 0,
    "gainMode" : 0,
    "gainValue" : 0
    }
    ]
    }
     </pre>
     */
    public static void sdksSetVideoParam(int handle, String value) {
        if (!isInit())
            return;
        // The JSON string is forwarded as is, with no validation on this side.
        nativeSdksSetVideoParam(handle, value);
    }

    /**
     * Ecouter le canal audio du canal en direct.
     *
     * @param handle  Handle de connexion (@see {@link SdkG2018LIB2#sdksDevConn(String, int, String, String, Object) sdksDevConn})
     * @param channel Canal
     * @see SdkG2018LIB2#sdksMdAudioStop(int, int)
     */
    public static void sdksMdAudioStart(int handle, int channel) {
        if (!isInit())
            return;
        nativeSdksMdAudioStart(handle, channel);
    }

    /**
     * Stop l'ecoute du canal audio du canal en direct.
     *
     * @param handle  Handle de connexion (@see {@link SdkG2018LIB2#sdksDevConn(String, int, String, String, Object) sdksDevConn})
     * @param channel Canal
     * @see SdkG2018LIB2#sdksMdAudioStart(int, int)
     */
    public static void sdksMdAudioStop(int handle, int channel) {
        if (!isInit())
            return;
        nativeSdksMdAudioStop(handle, channel);
    }
    //endregion

    //Region Lecture sur carte sd

    /**
     * Obtenir la liste des dates contenant des données enregistrées d'un canal
     *
     * @param nHandle      handle de connection
     * @param channel      canal
     * @param dateStart    date de début
     * @param dateStop     date stop
     * @return JSON :
     * <pre>
     *  {
     * "code" : 0,
     * "channel" : 1,
     * "totalPageCnt" : 1,
     * "curPageNum" : 1,
     * "dateList" : [
     * "yyyy-MM-dd",
     * ...
     * ]
     * }
     * </pre>
     */
    public static String sdksDevPbDateList(int nHandle, int channel, Date dateStart, Date dateStop) {
        if (!isInit())
            return null;
        // Day precision only, formatted with the default locale and time zone, so both bounds lose
        // their time of day.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return nativeSdksDevPbDateList(nHandle, channel, sdf.format(dateStart), sdf.format(dateStop));
    }

    /**
     * Obtenir la présence de données sur les canaux à une date
     *
     * @param nHandle handle de connection
     * @param date    date
     * @return JSON :
     * <pre>
     *  {
     * "code": 0,
     * "channel": 1,
     * "curPageNum": 2,
     * "chnsInDate": [
     * 1,
     * 2,
     * 3
     * ]
     * }
     * </pre>
     */
    public static String sdksDevPbChnsInDate(int nHandle, String date) {
        if (!isInit())
            return null;
        return nativeSdksDevPbChnsInDate(nHandle, date);
    }

    /**
     * Recherche les fichiers contenant les données vidéo enregistrées.
     *
     * @param nHandle   handle de connection
     * @param channel   canal concerné
     * @param dateStart date de recherche
     * @param dateStop  date de fin de recherche
     * @return un objet Result_recherche si tout c'est bien passé, null sinon
     */
    public static Result_recherche sdksDevPbGetRecList(int nHandle, int channel, Date dateStart, Date dateStop) {
        if (!isInit())
            return null;


        // The native search receives only the day of dateStart. dateStop goes only to the log and
        // to Result_recherche.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.FRANCE);
        AppUtils.logInfo("recherche pour le= " + sdf.format(dateStart) + "     fin=" + sdf.format(dateStop));

        // The time of day is discarded: any instant within the same day yields the same yyyy-MM-dd
        // string.
        String jres = nativeSdksDevPbGetRecList(nHandle, channel, sdf.format(dateStart)
        );
        try {
            AppUtils.logInfo("sdksDevPbGetRecList json = " + jres);
            // A null or malformed response, or an exception from Result_recherche, is logged with
            // the raw response and turned into null.
            return new Result_recherche(new JSONObject(jres), dateStart, dateStop);
        } catch (Exception e) {
            AppUtils.logException("sdksDevPbGetRecList json = " + jres, e);
            return null;
        }
    }

    /**
     * Lecture sur carte sd
     *
     * @param nHandle     handle de connection
     * @param channel     canal
     * @param typeStream  type de flux
     * @param date        date de début de lecture
     * @param hasAudio    true si l'audio est présent
     * @param pSurface    la surface sur laquelle afficher la vidéo
     * @param cb          callback du temps de lecture
     * @return handle du flux, -1 si la librairie n'est pas initialisée
     */
    public static int sdksMdPbStart(int nHandle, int channel, int typeStream, Date date, boolean hasAudio, Surface pSurface, PLAY_TIME_CB cb) {
        if (!isInit())
            return -1;

        // The start time is sent to the second, in the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // Returns -1 when not initialized; otherwise the native result is returned unchanged, and
        // cb is handed to the library for play time updates.
        return nativeSdksMdPbStart(nHandle, channel, typeStream, sdf.format(date), hasAudio, pSurface, cb);
    }

    /**
     * Positionnement dans la lecture du fichier
     *
     * @param handle  : handle flux en cours
     * @param channel : canal du flux
     * @param hex     : offset d'avancement
     */
    public static void sdksMdPbSeek(int handle, int channel, String hex) {
        if (!isInit())
            return;
        // The offset string is forwarded unparsed; its format is whatever the library accepts.
        nativeSdksMdPbSeek(handle, channel, hex);
    }

    /**
     * Pause de la lecture sur carteSD
     *
     * @param handle
     * @param channel
     */
    public static void sdksMdPbPause(int handle, int channel) {
        if (!isInit())
            return;
        nativeSdksMdPbPause(handle, channel);
    }

    public static void sdksMdPbResume(int handle, int channel) {
        if (!isInit())
            return;
        nativeSdksMdPbResume(handle, channel);
    }

    /**
     * Stop la lecture carte sd
     *
     * @param nHandle
     * @param channel
     */
    public static void sdksMdPbStop(int nHandle, int channel) {
        if (!isInit())
            return;
        nativeSdksMdPbStop(nHandle, channel);
    }
    //endregion


    //endregion

    //region infos devices

    public static String sdksGetPbVideoParam(int nHandle) {
        if (!isInit())
            return null;

        return nativeSdksGetPbVideoParam(nHandle);
    }

    public static DevGeneralInfo sdksDevGetGeneralInfo(int nHandle) {
        if (!isInit())
            return null;

        return nativeSdksDevGetGeneralInfo(nHandle);
    }

    public static DevHwCapabilities sdksDevGetHwCap(int nHandle) {
        if (!isInit())
            return null;

        return nativeSdksDevGetHwCap(nHandle);
    }

    public static String sdksDevGetDevName(int nHandle) {
        if (!isInit())
            return null;

        return nativeSdksDevGetDevName(nHandle);
    }

    public static String sdksDevGetDevTime(int nHandle) {
        if (!isInit())
            return null;

        return nativeSdksDevGetDevTime(nHandle);
    }

    /**
     * Infos canaux et s'ils sont actifs
     *
     * @param nHandle le handle de connection du canal qu'on veut
     * @return une liste de ChnInfo ou null si la réponse de la librairie n'a pas pu être lue
     */
    public static List<ChnInfo> sdksDevGetChnInfo(int nHandle) {


        String j = nativeSdksDevGetChnInfo(nHandle);
        try {

            Log.e(TAG, "JSON = " + j);
            // The response must be an object with a "data" array whose elements all have integer
            // "chn" and "state"; "name" is optional and defaults to an empty string. One element
            // missing a required field makes the whole call return null, never a partial list.
            JSONArray array = (new JSONObject(j)).getJSONArray("data");

            List<ChnInfo> liste = new ArrayList<>(j.length());

            JSONObject jo_channel;
            for (int i = 0; i < array.length(); i++) {
                jo_channel = array.getJSONObject(i);
                liste.add(
                        new ChnInfo(
                                jo_channel.getInt("chn"),
                                jo_channel.getInt("state"),
                                jo_channel.optString("name", "")
                        )
                );
            }
            return liste;

        } catch (Exception e) {
            Log.e(TAG, "Erreur", e);
            return null;
        }
    }
    //endregion



    //PTZ



    /**
     * Ouvre le controle PTZ
     *
     * @param handle
     */
    public static void sdksDevOpenPtz(int handle) {
        if (!isInit())
            return;
        nativeSdksDevOpenPtz(handle);
    }

    /**
     * Ferme le controle PTZ
     *
     * @param handle
     */
    public static void sdksDevClosePtz(int handle) {
        if (!isInit())
            return;
        nativeSdksDevClosePtz(handle);
    }

    /**
     * Arrête les moteurs PTZ
     *
     * @param handle  
     * @param channel 
     */
    public static void sdksDevPtzStop(int handle, int channel) {
        if (!isInit())
            return;
        // The native result is only logged; callers get no indication of failure.
        int res = nativeSdksDevPtzStop(handle, channel);
        AppUtils.logInfoTagged(TAG, "sdksDevPtzStop     chn = " + channel + "       result =" + res);
    }

    /**
     * PTZ rotation
     *
     * @param handle    
     * @param channel    
     * @param operation type de rotation (@see {@link PTZ_OPERATION})
     * @param speed     vitesse
     */
    public static void sdksDevPtzRotate(int handle, int channel, PTZ_OPERATION operation, int speed) {
        if (!isInit())
            return;
        // The enum's ordinal is sent as the operation code, so PTZ_OPERATION constants must stay
        // in the order the library expects. Inserting or reordering constants changes the command
        // sent, and a null operation throws before the native call.
        int res = nativeSdksDevPtzRotate(handle, channel, operation.ordinal(), speed);
        AppUtils.logInfoTagged(TAG, "PTZ " + operation + "    chn=" + channel + "    vitesse = " + speed + "       result =" + res);

    }

    /**
     * zoom
     *
     * @param handle    
     * @param channel    
     * @param operation type de zoom (@see {@link PTZ_OPERATION})
     * @param speed     vitesse
     */
    public static void sdksDevPtzZoom(int handle, int channel, PTZ_OPERATION operation, int speed) {
        if (!isInit())
            return;
        // Same ordinal rule as rotation: the constant order of PTZ_OPERATION must match the
        // library's zoom codes.
        nativeSdksDevPtzZoom(handle, channel, operation.ordinal(), speed);
    }

    /**
     * focus
     *
     * @param handle  
     * @param channel 
     * @param op      type de mouvement (@see {@link PTZ_OPERATION})
     */
    public static void sdksDevPtzFocus(int handle, int channel, PTZ_OPERATION op) {
        if (!isInit())
            return;
        // Same ordinal rule as rotation applies to focus operations.
        nativeSdksDevPtzFocus(handle, channel, op.ordinal());
    }

    /**
     * Preset
     *
     * @param handle
     * @param channel
     * @param presetNum
     * @param op      type de preset (@see {@link PTZ_OPERATION})
     */
    public static void sdksDevPtzPreset(int handle, int channel, int presetNum, PTZ_OPERATION op) {
        if (!isInit())
            return;
        // Same ordinal rule as rotation applies to preset operations. presetNum is passed through
        // unchanged.
        nativeSdksDevPtzPreset(handle, channel, presetNum, op.ordinal());
    }

    /**
     * Rotate To Cursor
     *
     * @param handle
     * @param channel
     * @param horStep1
     * @param verStep1
     * @param horStep2
     */
    public static void sdksDevPtzThreeDimensionalPos(int handle, int channel, int horStep1, int verStep1, int horStep2) {
        if (!isInit())
            return;
        nativeSdksDevPtzThreeDimensionalPos(handle, channel, horStep1, verStep1, horStep2);
    }

    //region Alarm

    /**
     * Démarre le callback pour les alarmes
     *
     * @param handle : handle de connection au dvr
     */
    public static void sdksDevStartAlarm(int handle,ALARM_CB alarm_cb) {
        if (!isInit())
            return;
        // The listener is stored only when the native start returns 0. On failure, any listener
        // already registered for this handle stays in place. An alarm arriving before the put has
        // nothing to dispatch to and is dropped.
        if( nativeSdksDevStartAlarm(handle)==0)
        synchronized (map_alarm_cb) { map_alarm_cb.put(handle,alarm_cb); }
    }

    /**
     * Stop le callback pour les alarmes
     *
     * @param handle : handle de connection au dvr
     */
    public static void sdksDevStopAlarm(int handle) {
        if (!isInit())
            return;
        // If the native stop does not return 0, the listener stays registered and keeps receiving
        // alarms for this handle.
        if(nativeSdksDevStopAlarm(handle)==0)
            synchronized (map_alarm_cb) { map_alarm_cb.remove(handle); }
    }

    /**
     * Sortie d'alarme
     * @param handle : handle de connection au dvr
     * @param channel : canal d'alarm
     * @param out : sortie d'alarme
     * @param action : état de la sortie
     */
    public static void sdksDevManualAlarmout(int handle, int channel, int out, int action) {
        if (!isInit())
            return;
      // The native result is only logged, never returned.
      int res= nativeSdksDevManualAlarmout(handle, channel, out, action);
        AppUtils.logInfo("resutl alarm " + res);

    }

////////////////// NATIVE

    private static native void nativeSdksDevQuit();

    private static native String nativeSdksGetVideoParam(int nHandle, int channel);

    private static native void nativeSdksFreeResult(Object nResultBuf);

    private static native int nativeSdksMdLiveStop(int nHandle, int channel);

    private static native int nativeSdksMdPbStop(int nHandle, int channel);

    private static native int nativeSdksDevInit(String conf);

    private static native int nativeSdksDevConn(String ip, short port, String user, String pwd, Object cb);

    private static native DevGeneralInfo nativeSdksDevGetGeneralInfo(int nHandle);

    private static native int nativeSdksDevOpenPtz(int nHandle);

    private static native int nativeSdksMdLiveStart(int nHandle, int channel, int streamType, boolean bAudio, Surface pSurface);

    private static native String nativeSdksDevPbDateList(int nHandle, int channel, String dStart, String dStop);

    private static native String nativeSdksDevPbGetRecList(int nHandle, int channel, String date );

    private static native String nativeSdksDevPbChnsInDate(int nHandle, String date);

    private static native int nativeSdksDevStartAlarm(int nHandle);

    private static native int nativeSdksMdPbStart(int nHandle, int channel, int typeStream, String szInRecFileName, boolean bAudio, Surface pSurface, PLAY_TIME_CB cb);

    private static native DevHwCapabilities nativeSdksDevGetHwCap(int nHandle);

    private static native int nativeSdksDevClosePtz(int nHandle);

    private static native int nativeSdksMdChgStream(int nHandle, int channel, int streamType);

    private static native int nativeSdksMdPbSeek(int nHandle, int channel, String hex);

    private static native void nativeSdksDevConnClose(int nHandle);

    private static native int nativeSdksDevGetConSta(int nHandle);

    private static native int nativeSdksDevStopAlarm(int nHandle);

    private static native String nativeSdksDevGetChnInfo(int nHandle);

    private static native int nativeSdksDevManualAlarmout(int nHandle, int channel, int outID, int status);

    private static native String nativeSdksDevGetDevTime(int nHandle);

    private static native int nativeSdksDevPtzRotate(int nHandle, int channel, int op, int speed);

    private static native int nativeSdksDevPtzZoom(int nHandle, int channel, int op, int speed);

    private static native int nativeSdksDevPtzStop(int nHandle, int channel);

    private static native int nativeSdksSetVideoParam(int nHandle,String jparam);

    private static native int nativeSdksDevPtzFocus(int nHandle, int channel, int op);

    private static native int nativeSdksDevPtzPreset(int nHandle, int channel, int point, int op);

    private static native String nativeSdksGetPbVideoParam(int nHandle);

    private static native String nativeSdksDevGetDevName(int nHandle);

    private static native int nativeSdksMdPbPause(int nHandle, int channel);

    private static native int nativeSdksMdPbResume(int nHandle, int channel);

    private static native int nativeSdksMdAudioStart(int nHandle, int channel);

    private static native int nativeSdksMdAudioStop(int nHandle, int channel);

    private static native int nativeSdksDevPtzThreeDimensionalPos(int nHandle, int channel, int point_x, int point_y, int stand_by);

    //endregion







}
