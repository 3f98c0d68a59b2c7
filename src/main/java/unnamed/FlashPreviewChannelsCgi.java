/*
 * Extracts channel ids from a reply whose inherited data object has a data array of rows, taking
 * the first element of each row; toJson returns the result code and data unchanged.
 */
package unnamed;

import eu.dallevo.android.g2016.config.SDK_G2016_CGI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlashPreviewChannelsCgi extends SDK_G2016_CGI {
    public static String url = "/goform//frmGetFlashPreviewChannels";

    protected JSONArray dataRows;
    protected String[] channelIds;

    @Override
    public void fillFromJson(JSONObject root) throws JSONException {
        dataRows = data.getJSONArray("data");
        channelIds = new String[dataRows.length()];
        // Example: rows [["3","a"],["5","b"]] give channelIds {"3","5"}; an empty row, or a row
        // that is not an array, throws JSONException.
        for (int index = 0; index < dataRows.length(); index++) {
            JSONArray row = dataRows.getJSONArray(index);
            channelIds[index] = row.getString(0);
        }
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject root = new JSONObject();
        root.put("result", result.code);
        root.put("data", data);
        return root;
    }

    public String[] getChannelIds() {
        return channelIds;
    }
}
