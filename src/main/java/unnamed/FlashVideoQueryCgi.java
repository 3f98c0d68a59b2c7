/*
 * Turns the search_result array of a reply into per-channel lists of int[4] segments, kept in a
 * SparseArray keyed by the ch value. toJson puts the raw array back into data and wraps it with
 * the result code.
 */
package unnamed;

import android.util.SparseArray;

import eu.dallevo.android.g2016.config.SDK_G2016_CGI;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlashVideoQueryCgi extends SDK_G2016_CGI {
    public static String url = "/goform//frmFlashVideoQuery";

    protected JSONArray searchResult;
    protected SparseArray<List<int[]>> channelSegments;

    @Override
    public void fillFromJson(JSONObject root) throws JSONException {
        searchResult = data.getJSONArray("search_result");

        channelSegments = new SparseArray<>();
        // Example: [{"ch":2,"data":[[10,20,30]]}] yields channelSegments.get(2) = [[10,20,30,0]].
        // A channel that appears twice keeps only its last entry, because put replaces.
        for (int index = 0; index < searchResult.length(); index++) {
            JSONObject row = searchResult.getJSONObject(index);
            int channel = row.getInt("ch");
            // A row whose data array is empty still maps its channel to an empty list.
            List<int[]> segments = new ArrayList<>();

            JSONArray rows = row.getJSONArray("data");
            for (int i = 0; i < rows.length(); i++) {
                JSONArray inner = rows.getJSONArray(i);
                // four slots, only the first three come from the response
                segments.add(new int[] {
                        inner.getInt(0),
                        inner.getInt(1),
                        inner.getInt(2),
                        0
                });
            }
            channelSegments.put(channel, segments);
        }
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject root = new JSONObject();
        data.put("search_result", searchResult);
        root.put("result", result.code);
        root.put("data", data);
        return root;
    }

    public SparseArray<List<int[]>> getChannelSegments() {
        return channelSegments;
    }
}
