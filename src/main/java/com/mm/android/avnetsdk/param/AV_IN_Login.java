package com.mm.android.avnetsdk.param;

public class AV_IN_Login {
    public String strDevIP;
    public int nDevPort;
    public String strUsername;
    public String strPassword;
    /** Special capability of the login: 2 and 6 leave the device unlisted, 3 and 4 open the sub-connections from the channel count. */
    public int nSpecCap;
    public boolean bReconnect;
    public ConnectStatusListener connStatusListener;
}
