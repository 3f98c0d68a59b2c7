/*
 * Stand-in for the Hikvision network SDK (com.hikvision.netsdk), which no registry serves: one record found by a
 * search.
 */
package com.hikvision.netsdk;

public class NET_DVR_FINDDATA_V30 {
    public int dwFileSize;
    public byte byFileType;
    public NET_DVR_TIME struStartTime = new NET_DVR_TIME();
    public NET_DVR_TIME struStopTime = new NET_DVR_TIME();
}
