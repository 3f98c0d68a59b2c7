package com.mm.android.avnetsdk.param;

/**
 * Where and how a sub connection is opened.
 */
public class Afk_connect_param_t {
    public String strSevIp;
    public int nSevPort;
    public int nConnectID;
    public int nConnType;
    public int nInterfaceType;
    public Object userdata;
}
