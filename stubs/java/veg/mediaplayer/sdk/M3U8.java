/*
 * Stand-in for the VXG player's HLS playlist reader (veg.mediaplayer.sdk.M3U8), which no registry serves: fetches a
 * playlist over HTTP and reads the variant streams of a master playlist (#EXT-X-STREAM-INF and the URI line after
 * it). A media playlist gives an empty list; a playlist that can't be fetched, or isn't one, gives none (null).
 */
package veg.mediaplayer.sdk;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class M3U8 {

    private static final int TIMEOUT = 5000;

    /** One variant stream of a master playlist; ID is its place in the playlist, from 0. */
    public static class Channel {
        public int ID;
        public String URL;
        public int BANDWIDTH;
        public String CODECS;
        public String RESOLUTION;
    }

    private List<Channel> channels;

    /** Fetches and reads the playlist at url; true when it was a playlist. */
    public boolean getDataAndParse(String url) {
        channels = null;
        if (url == null) {
            return false;
        }
        List<String> lines = new ArrayList<>();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    if (!line.trim().isEmpty()) {
                        lines.add(line.trim());
                    }
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
        if (lines.isEmpty() || !lines.get(0).startsWith("#EXTM3U")) {
            return false;
        }
        List<Channel> found = new ArrayList<>();
        for (int i = 1; i < lines.size(); i++) {
            if (!lines.get(i).startsWith("#EXT-X-STREAM-INF:")) {
                continue;
            }
            Map<String, String> attributes = attributes(lines.get(i).substring("#EXT-X-STREAM-INF:".length()));
            // The URI is the next line that is not a tag or a comment.
            int next = i + 1;
            while (next < lines.size() && lines.get(next).startsWith("#")) {
                next++;
            }
            if (next == lines.size()) {
                break;
            }
            Channel channel = new Channel();
            channel.ID = found.size();
            try {
                channel.URL = new URL(new URL(url), lines.get(next)).toString();
                channel.BANDWIDTH = Integer.parseInt(attributes.getOrDefault("BANDWIDTH", "0"));
            } catch (IOException | NumberFormatException e) {
                return false;
            }
            channel.CODECS = attributes.get("CODECS");
            channel.RESOLUTION = attributes.get("RESOLUTION");
            found.add(channel);
            i = next;
        }
        channels = found;
        return true;
    }

    /** The variant streams read by the last getDataAndParse, or null when it failed. */
    public List<Channel> getChannelList() {
        return channels;
    }

    /** NAME=value pairs separated by commas; a quoted value may hold commas. */
    private static Map<String, String> attributes(String list) {
        Map<String, String> attributes = new HashMap<>();
        int i = 0;
        while (i < list.length()) {
            int eq = list.indexOf('=', i);
            if (eq < 0) {
                break;
            }
            String name = list.substring(i, eq).trim();
            int end;
            String value;
            if (eq + 1 < list.length() && list.charAt(eq + 1) == '"') {
                int close = list.indexOf('"', eq + 2);
                close = close < 0 ? list.length() : close;
                value = list.substring(eq + 2, close);
                end = list.indexOf(',', close);
            } else {
                end = list.indexOf(',', eq);
                value = list.substring(eq + 1, end < 0 ? list.length() : end).trim();
            }
            attributes.put(name, value);
            i = end < 0 ? list.length() : end + 1;
        }
        return attributes;
    }
}
