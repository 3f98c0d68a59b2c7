/*
 * Stand-in for the Hikvision network SDK (com.hikvision.netsdk), which no registry serves: what a zero-channel
 * view asks for; the high bit of lLinkMode asks for the sub stream.
 */
package com.hikvision.netsdk;

public class NET_DVR_CLIENTINFO {
    public int lChannel;
    public int lLinkMode;
    public String sMultiCastIP;
}
