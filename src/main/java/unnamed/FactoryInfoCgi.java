/*
 * Holds the software and hardware version strings, read from and written back to the inherited
 * data object.
 */
package unnamed;

import eu.dallevo.android.g2016.config.SDK_G2016_CGI;

import org.json.JSONException;
import org.json.JSONObject;

public class FactoryInfoCgi extends SDK_G2016_CGI {
    public static String url = "/goform//GetFactoryInfo";

    protected String softwareVersion;
    protected String hardwareVersion;

    @Override
    public void fillFromJson(JSONObject root) {
        // optString does not throw, so absent keys give empty values rather than a failed parse.
        softwareVersion = data.optString("SoftwareVersion");
        hardwareVersion = data.optString("HardwareVersion");
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject root = new JSONObject();
        // toJson writes the versions into the shared data object itself before wrapping it with
        // the result code.
        data.put("SoftwareVersion", softwareVersion);
        data.put("HardwareVersion", hardwareVersion);
        root.put("result", result.code);
        root.put("data", data);
        return root;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }
}
