/*
 * Parses a device reply holding a channel list, reading the status code and the array found under
 * data.context, and wraps each array entry in a Channel.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelList {
    private int code;
    private List<Channel> channels;

    /**
     * Throws JSONException if data, context, code or the array is missing; an empty array gives an
     * empty list.
     */
    public ChannelList(JSONObject root) throws JSONException {
        code = root.getJSONObject("data").getJSONObject("context").getInt("code");
        JSONArray array = root.getJSONObject("data").getJSONObject("context").getJSONArray("data");

        channels = new ArrayList<>(array.length());

        for(int index = 0; index < array.length(); index++) {
            JSONObject jsonChannel = array.getJSONObject(index);
            channels.add(new Channel(jsonChannel));
        }
    }

    public List<Channel> getChannels() {
        return channels;
    }

    /**
     * Each getter reads its key on demand and returns a fallback (null, -1 or false) instead of
     * throwing when the key is absent or of the wrong type.
     */
    public class Channel {
        private final JSONObject data;

        private Channel(JSONObject data) {
            this.data = data;
        }

        public String getName() {
            try {
                return data.getString("name");
            } catch (Exception ignored) {}
            return null;
        }

        public int getChannel() {
            try {
                return data.getInt("channel");
            } catch (Exception ignored) {}
            return -1;
        }

        public boolean isOnline() {
            try {
                return data.getInt("status") == 1;
            } catch (Exception ignored) {}
            return false;
        }
    }
}
