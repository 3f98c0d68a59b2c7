/*
 * Mirrors a device network configuration between the inherited data object and typed fields.
 * fillFromJson copies each known key into a field, and toJson writes every field back under the
 * same key. A read, change and write cycle therefore keeps the other settings as they came. Only
 * the MAC address has a getter; the other fields are reached from subclasses or the package.
 */
package unnamed;

import eu.dallevo.android.g2016.config.SDK_G2016_CGI;

import org.json.JSONException;
import org.json.JSONObject;

public class NetSettingCgi extends SDK_G2016_CGI {
    public static String url = "/goform//frmNetSetting_multi";

    protected int netInterface;
    protected String dvrIp;
    protected int dvrPort;
    protected String dvrIpMask;
    protected String gatewayIp;
    protected String macAddress;
    protected int httpPort;
    protected int httpsPort;
    protected int rtspPort;
    protected String multicastIp;
    protected int multicastPort;
    protected String dnsServer1;
    protected String dnsServer2;
    protected int defaultRoute;
    protected int upnpEnabled;
    /**
     * Flags such as useDhcp and upnpEnabled are kept as the raw integers the device sends.
     */
    protected int useDhcp;
    protected int networkCardNum;
    protected String alarmHostIp;
    protected int alarmHostPort;
    protected int pppoeEnabled;
    protected String pppoeUser;
    protected String pppoeIp;
    protected String pppoePassword;

    @Override
    public void fillFromJson(JSONObject root) throws JSONException {
        // Integer keys use getInt and throw JSONException when absent, stopping the parse midway;
        // string keys use optString, which does not throw.
        netInterface = data.getInt("dwNetInterface");
        dvrIp = data.optString("struDVRIP");
        dvrPort = data.getInt("wDvrPort");
        dvrIpMask = data.optString("struDVRIPMask");
        gatewayIp = data.optString("struGatewayIpAddr");
        macAddress = data.optString("byMACAddr");
        httpPort = data.getInt("wHttpPortNo");
        httpsPort = data.getInt("wHttpsPort");
        // The RTSP port is read as an integer even though its key shares the stru prefix of the
        // address keys.
        rtspPort = data.getInt("struRtspPort");
        multicastIp = data.optString("struMulticastIpAddr");
        multicastPort = data.getInt("wMulticastPort");
        dnsServer1 = data.optString("struDnsServer1IpAddr");
        dnsServer2 = data.optString("struDnsServer2IpAddr");
        defaultRoute = data.getInt("byDefaultRoute");
        upnpEnabled = data.getInt("byUPNP");
        useDhcp = data.getInt("byUseDhcp");
        networkCardNum = data.getInt("byNetworkCardNum");
        alarmHostIp = data.optString("struAlarmHostIpAddr");
        alarmHostPort = data.getInt("wAlarmHostIpPort");
        pppoeEnabled = data.getInt("dwPPPOE");
        pppoeUser = data.optString("sPPPoEUser");
        pppoeIp = data.optString("struPPPoEIP");
        pppoePassword = data.optString("sPPPoEPassword");
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // Values are written into the shared data object itself, replacing what fillFromJson read,
        // and then wrapped with the result code.
        JSONObject root = new JSONObject();

        data.put("dwNetInterface", netInterface);
        data.put("struDVRIP", dvrIp);
        data.put("wDvrPort", dvrPort);
        data.put("struDVRIPMask", dvrIpMask);
        data.put("struGatewayIpAddr", gatewayIp);
        data.put("byMACAddr", macAddress);
        data.put("wHttpPortNo", httpPort);
        data.put("wHttpsPort", httpsPort);
        data.put("struRtspPort", rtspPort);
        data.put("struMulticastIpAddr", multicastIp);
        data.put("wMulticastPort", multicastPort);
        data.put("struDnsServer1IpAddr", dnsServer1);
        data.put("struDnsServer2IpAddr", dnsServer2);
        data.put("byDefaultRoute", defaultRoute);
        data.put("byUPNP", upnpEnabled);
        data.put("byUseDhcp", useDhcp);
        data.put("byNetworkCardNum", networkCardNum);
        data.put("struAlarmHostIpAddr", alarmHostIp);
        data.put("wAlarmHostIpPort", alarmHostPort);
        data.put("dwPPPOE", pppoeEnabled);
        data.put("sPPPoEUser", pppoeUser);
        data.put("struPPPoEIP", pppoeIp);
        data.put("sPPPoEPassword", pppoePassword);

        root.put("result", result.code);
        root.put("data", data);

        return root;
    }

    /**
     * Holds whatever text byMACAddr had, with no format check.
     */
    public String getMacAddress() {
        return macAddress;
    }
}
