/*
 * Parses the login reply, whose data is a positional JSON array rather than an object.
 * parseResponse checks the result code and keeps the array. fillFromJson then reads nine values
 * from it by index, so parseResponse must run first. toJson returns the result code with the
 * stored array unchanged.
 */
package unnamed;

import eu.dallevo.android.g2016.config.SDK_G2016_CGI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginResponse2 extends SDK_G2016_CGI {

    public static String loginPath = "/goform//frmUserLogin";

    /**
     * Set only by parseResponse, and the source for every typed field below.
     */
    protected JSONArray dataArray;
    protected  int type ; //device type
    protected int channels ; //maximum channel numbers
    protected int alarmInputs ; //number of alarm input
    protected int alarmOutputs ; //number of alarm outputs
    protected String version; //version
    protected int currentChannel ; //alarm outputs, as MediaSource.currentChannel
    protected int channelCount ; //number of IP channels
    protected int rtspPort; //RTSP port
    protected int maxStreams ; //maximum streams allowed

    @Override
    public void parseResponse(JSONObject json) throws NotSucceedException, JSONException {
        // A null reply returns without setting result or dataArray.
        if (json == null) {
            return;
        }
        // A missing "result" key raises JSONException. Any code other than SUCCESS throws
        // NotSucceedException, with the raw code and its ResultCode in the message.
        int code = json.getInt("result");
        this.result = ResultCode.fromCode(code);
        if (this.result != ResultCode.SUCCESS) {
            throw new NotSucceedException("result = " + code + " , " + this.result);
        }
        this.dataArray = json.getJSONArray("data");
    }

    @Override
    public void fillFromJson(JSONObject json) throws JSONException {
        // Ignores the json argument. Index 0 is type and index 7 is rtspPort, for example. An
        // array shorter than nine, or a non-numeric value at an int index, raises JSONException.
        type = dataArray.getInt(0);
        channels = dataArray.getInt(1);
        alarmInputs = dataArray.getInt(2);
        alarmOutputs = dataArray.getInt(3);
        version = dataArray.getString(4);
        currentChannel = dataArray.getInt(5);
        channelCount = dataArray.getInt(6);
        rtspPort = dataArray.getInt(7);
        maxStreams = dataArray.getInt(8);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // The typed fields are not written back, so the output always mirrors dataArray as it was
        // parsed.
        JSONObject json = new JSONObject();
        json.put("result", this.result.code);
        json.put("data", this.dataArray);

        return json;
    }

    public int getCurrentChannel() {
        return currentChannel;
    }
    public int getChannelCount() {
        return channelCount;
    }
    public int getRtspPort() {
        return rtspPort;
    }
}
