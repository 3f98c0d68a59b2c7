/*
 * Stand-in for the Hikvision network SDK (com.hikvision.netsdk), which no registry serves: what a live view asks
 * for (channel, stream 0 main / 1 sub).
 */
package com.hikvision.netsdk;

public class NET_DVR_PREVIEWINFO {
    public int lChannel;
    public int dwStreamType;
    public int dwLinkMode;
    public int bBlocked;
    public int bPassbackRecord;
    public byte byPreviewMode;
    public byte byProtoType;
}
