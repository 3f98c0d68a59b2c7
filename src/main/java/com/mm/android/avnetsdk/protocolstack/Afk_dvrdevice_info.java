package com.mm.android.avnetsdk.protocolstack;

/**
 * What a login reply tells of the device, plus the values of the authorization check.
 */
public class Afk_dvrdevice_info {
    public enum afk_device_info_type {
        dit_recordprotocol_type
    }

    public int protocol_version;
    public int channelcount;
    public int type;
    public int version;
    public int IsQuickConfig;
    public int enctype;
    public int alarminputcount;
    public int alarmoutputcount;
    public int istrans;
    public int istalk;
    public boolean ispal;
    public boolean ispreview;
    public boolean bAutoRegister;
    public byte[] sessionId = new byte[4];
    public String szDevType;
    public String strRandom;
    public String strMac;
    public String strBackRandom;
}
