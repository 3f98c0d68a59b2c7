/*
 * Endpoint wrapper whose reply is not parsed; toJson returns the result code and data, and two
 * static builders make the command objects to send.
 */
package unnamed;

import eu.dallevo.android.g2016.config.SDK_G2016_CGI;

import org.json.JSONException;
import org.json.JSONObject;

public class PtzCgi extends SDK_G2016_CGI {
    public static String url = "/goform//frmPTZ";

    @Override
    public void fillFromJson(JSONObject root) {
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject root = new JSONObject();
        root.put("result", result.code);
        root.put("data", data);
        return root;
    }

    /**
     * Example: buildPtzMove(2, true, 5, 4) gives
     * {"type":3,"ch":2,"oper":{"code":5,"start":1,"speed":4}}; pressed false sends start 0.
     */
    public static JSONObject buildPtzMove(int channel, boolean pressed, int action, int speed) {
        JSONObject root = new JSONObject();
        try {
            root.put("type", 3);
            root.put("ch", channel);
            JSONObject oper = new JSONObject();
            oper.put("code", action);
            oper.put("start", pressed ? 1 : 0);
            oper.put("speed", speed);
            root.put("oper", oper);
        } catch (JSONException ignored) {
        }
        return root;
    }

    /**
     * recall true puts code 8 in oper and false puts 39, with idx carrying index; a failed put
     * returns the object as far as it was built.
     */
    public static JSONObject buildPresetCommand(int channel, int index, boolean recall) {
        JSONObject root = new JSONObject();
        try {
            root.put("type", 4);
            root.put("ch", channel);
            JSONObject oper = new JSONObject();
            oper.put("code", recall ? 8 : 39);
            oper.put("idx", index);
            root.put("oper", oper);
        } catch (JSONException ignored) {
        }
        return root;
    }
}
