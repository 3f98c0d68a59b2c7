/*
 * Reads a device description from the data.context part of a reply into public final fields, all
 * inside the constructor.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {
    public final int code;
    public final String devId;
    public final String devName;
    public final String devIp;
    public final String devMac;
    public final String manufacturerName;
    public final String manufacturerId;
    public final String productModel;
    public final String serialNumber;
    public final String softwareVersion;
    public final String hardwareVersion;
    public final int devType;
    public final int devPort;
    public final int channelCount;
    public final int hddCount;

    /**
     * Every key is read with a throwing getter, so one missing or mistyped key makes the
     * constructor throw JSONException and no partly filled object is produced.
     */
    public DeviceInfo(JSONObject root) throws JSONException {
        // The status code sits beside the data object, at root.data.context.code.
        code = root.getJSONObject("data").getJSONObject("context").getInt("code");
        JSONObject data = root.getJSONObject("data").getJSONObject("context").getJSONObject("data");
        devId = data.getString("dev_id");
        devName = data.getString("dev_name");
        devIp = data.getString("dev_ip");
        devMac = data.getString("dev_mac");
        manufacturerName = data.getString("dev_manu_name");
        manufacturerId = data.getString("dev_manu_id");
        productModel = data.getString("dev_prod_model");
        serialNumber = data.getString("dev_sn");
        softwareVersion = data.getString("dev_software_ver");
        hardwareVersion = data.getString("dev_hardware_ver");
        // Numeric fields use getInt, which throws JSONException when the value cannot be read as a
        // number.
        devType = data.getInt("dev_type");
        devPort = data.getInt("dev_port");
        channelCount = data.getInt("chn_num");
        hddCount = data.getInt("hdd_num");
    }
}
