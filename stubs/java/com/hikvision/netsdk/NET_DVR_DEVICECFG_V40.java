/*
 * Stand-in for the Hikvision network SDK (com.hikvision.netsdk), which no registry serves: the device
 * configuration (GetDVRConfig command 1100): name and software version (major in the top byte, minor in the next,
 * build in the low 16 bits).
 */
package com.hikvision.netsdk;

public class NET_DVR_DEVICECFG_V40 {
    public byte[] sDVRName = new byte[32];
    public int dwSoftwareVersion;
    public int dwSoftwareBuildDate;
}
