/*
 * Request wrapper for the reboot endpoint: no reply fields are parsed, and toJson sends the
 * inherited result code and data back unchanged.
 */
package unnamed;

import eu.dallevo.android.g2016.config.SDK_G2016_CGI;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceRebootCgi extends SDK_G2016_CGI {
    public static String url = "/goform/frmDeviceReboot";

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
}
