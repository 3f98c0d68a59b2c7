/*
 * Wraps the native g2018 library behind static calls that build JSON requests and return parsed
 * replies. connect opens a session and returns an int handle, which every other call passes to the
 * native side until disconnect. The query and PTZ methods nest a command as
 * {"context":{"cmd":...,"data":{...}}} and give it to sendCommand under the outer send command;
 * sendCommand serializes it, calls the native entry point and parses the reply. Errors are printed
 * and end in null or a plain return instead of being thrown.
 */
package eu.dallevo.android.lib;

import android.content.Context;
import android.util.Log;

import com.example.demo.sdks;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ChannelList;
import unnamed.DeviceInfo;
import unnamed.RecordTimeSlots;

public class SdkG2018 {


    public static String logTag = "G2018_LIB";
    /**
     * Single shared native wrapper, also handed to every renderer that SurfaceViewG2018 creates.
     */
    public static sdks  sdk;
    static {
        // Loads the library before sdks is built, so nativeSdkJsonCrtl and sdk calls can only run
        // after it is loaded.
        System.loadLibrary("g2018");
        sdk = new sdks();
    }

    /**
     * Queries recordings for one channel between start and end and parses the reply into
     * RecordTimeSlots. Both times are formatted as yyyy/MM/dd HH:mm:ss in the default time zone.
     * Returns null on a missing reply or a JSON or parse error.
     */
    public static RecordTimeSlots searchRecords(Context context, int handle, int canal, Date start, Date end){
        RecordTimeSlots recordTimeSlots =null;
        try {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        JSONObject jsonObject = new JSONObject();

            JSONObject jsonObject1 = new JSONObject();
            jsonObject1.put("cmd", SdkCommand.get_record);

            JSONObject jsonObject2 = new JSONObject();

            jsonObject2.put("channel", canal);
            jsonObject2.put("start_time", sdf.format(start));
            jsonObject2.put("end_time", sdf.format(end));

            jsonObject1.put("data", jsonObject2);
            jsonObject.put("context", jsonObject1);

          JSONObject response =  SdkG2018.sendCommand(SdkCommand.send, jsonObject, handle);
          if (response==null) return null;
          // This constructor is the only step here that can raise ParseException; it also receives
          // start and end.
          recordTimeSlots = new RecordTimeSlots(response,start,end);
        } catch (JSONException|ParseException e) {
            e.printStackTrace();
        }
        return recordTimeSlots;
    }

    /**
     * Sends a ptz_ctrl move in which mode carries the preset string and extra the integer
     * unchanged. When stop is true, action is "stop" and actionType is ignored. The reply is not
     * used.
     */
    public static void ptzControl( int handle, int channel, String actionType, String preset, boolean stop, int val_preset) {
        try {
            JSONObject jsonObject = new JSONObject();

            JSONObject jsonObject1 = new JSONObject();
            jsonObject1.put("cmd", SdkG2018.SdkCommand.ptz_ctrl);

            JSONObject jsonObject2 = new JSONObject();

            jsonObject2.put("channel", channel);
            jsonObject2.put("mode", preset);
            jsonObject2.put("extra", val_preset);

            jsonObject1.put("data", jsonObject2);


            jsonObject.put("context", jsonObject1);
            // action is chosen only after the nested objects are assembled.
            if (!stop)   jsonObject2.put("action", actionType);
            else jsonObject2.put("action", "stop");

            JSONObject response =  SdkG2018.sendCommand( SdkCommand.send, jsonObject, handle);
            if (response==null)return;
        } catch (JSONException  e) {
            e.printStackTrace();
        }
    }
    /**
     * Same request as savePreset but with mode "go", which moves the channel to preset number
     * val_preset.
     */
    public static void gotoPreset( int handle, int channel, int val_preset) {
        try {
            JSONObject jsonObject = new JSONObject();

            JSONObject jsonObject1 = new JSONObject();
            jsonObject1.put("cmd", SdkG2018.SdkCommand.ptz_ctrl);

            JSONObject jsonObject2 = new JSONObject();

            jsonObject2.put("channel", channel);
            jsonObject2.put("action", "preset");
            jsonObject2.put("mode", "go");
            jsonObject2.put("extra", val_preset);

            jsonObject1.put("data", jsonObject2);
            jsonObject.put("context", jsonObject1);

            JSONObject response =  SdkG2018.sendCommand(SdkCommand.send, jsonObject, handle);
            if (response==null)return;
        } catch (JSONException  e) {
            e.printStackTrace();
        }
    }
    /**
     * Stores preset number val_preset with action "preset" and mode "save".
     */
    public static void savePreset(int handle, int channel, int val_preset) {
        try {
            JSONObject jsonObject = new JSONObject();

            JSONObject jsonObject1 = new JSONObject();
            jsonObject1.put("cmd", SdkG2018.SdkCommand.ptz_ctrl);

            JSONObject jsonObject2 = new JSONObject();

            jsonObject2.put("channel", channel);
            jsonObject2.put("action", "preset");
            jsonObject2.put("mode", "save");
            jsonObject2.put("extra", val_preset);

            jsonObject1.put("data", jsonObject2);
            jsonObject.put("context", jsonObject1);

            JSONObject response =  SdkG2018.sendCommand(SdkCommand.send, jsonObject, handle);
            if (response==null)return;
        } catch (JSONException  e) {
            e.printStackTrace();
        }
    }
    /**
     * Bound to the library loaded in the static block. It takes the serialized request and the
     * handle and returns the reply as a JSON string.
     */
    protected static native String nativeSdkJsonCrtl(String json, int handle);

    /**
     * Sets data under the outer command and parses the native reply. The outer cmd is the enum
     * name, for example send. Only the first pair of datas is read, with datas[0] as key (via
     * toString) and datas[1] as value. Any exception, including a reply that is not valid JSON, is
     * printed and gives null, so callers only check for null.
     */
    public static JSONObject sendCommand(SdkCommand cmd, Object data, int handle, Object... datas) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cmd", cmd.toString());
            if (data != null)
                jsonObject.put("data", data);
            if (datas != null && datas.length > 0)
                jsonObject.put(datas[0].toString(), datas[1]);

            String retour  = SdkG2018.nativeSdkJsonCrtl(jsonObject.toString(), handle);
            Log.i(logTag, "ctrl retour " + retour);
              return  new JSONObject(retour);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static boolean loaded = false;
    /**
     * Names go on the wire unchanged, because the outer cmd uses toString and no constant
     * overrides it. Renaming one changes what the native side receives.
     */
    public enum SdkCommand {
        search,
        add,
        describe,

        live,
        send,
        status,

        get_record,
        playback,
        backup,

        record,
        show,
        hide,
        capture,
        audio,

        ptz_ctrl,

        get_event,
        get_profile,
        get_pic_param,
        set_pic_param,
        get_enc_param,
        get_chn_name,
        get_main_info,
    }
    /**
     * Returns the handle from sdks unchanged; callers pass it to every other method here.
     */
    public static int connect(String p_ip, int port, String username, String password) {
        int handle =   SdkG2018.sdk.connect(p_ip, port, username, password);

        Log.i(logTag, "sdks_connexion" + "  p_ip " + p_ip+"   handle=> " +handle);

        return handle;
    }

    /**
     * Returns the handle it was given, not a result from the native side.
     */
    public static int disconnect(int handle) {
        sdk.disconnect(handle);
        Log.i(logTag, "sdks_deconnexion" + "   handle=> " + handle);

        return handle;
    }


    /**
     * Asks for channel names with channel fixed at 0 and parses the reply into ChannelList.
     * Returns null on a missing reply or a JSON error.
     */
    public static ChannelList getChannelInfos(int handle) {
        Log.i(logTag, "sdks_get_info_channels" + "  " + handle);
        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject jsonObject1 = new JSONObject();
            jsonObject1.put("cmd", SdkCommand.get_chn_name);

            JSONObject jsonObject2 = new JSONObject();
            jsonObject2.put("channel", 0);

            jsonObject1.put("data", jsonObject2);
            jsonObject.put("context", jsonObject1);


           JSONObject retour =  SdkG2018.sendCommand( SdkCommand.send, jsonObject, handle);
            if (retour==null)return null;
           return new ChannelList(retour);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same request shape as getChannelInfos but with get_main_info, parsed into DeviceInfo.
     */
    public static DeviceInfo getMainInfo(int handle) {
        Log.i(logTag, "sdks_get_main_info" + "  " + handle);
        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject jsonObject1 = new JSONObject();
            jsonObject1.put("cmd", SdkCommand.get_main_info);

            JSONObject jsonObject2 = new JSONObject();
            jsonObject2.put("channel", 0);

            jsonObject1.put("data", jsonObject2);
            jsonObject.put("context", jsonObject1);



            JSONObject retour =  SdkG2018.sendCommand( SdkCommand.send, jsonObject, handle);
            if (retour==null)return null;
            return new DeviceInfo(retour);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
