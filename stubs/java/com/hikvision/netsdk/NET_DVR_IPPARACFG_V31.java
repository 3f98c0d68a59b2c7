/*
 * Stand-in for the Hikvision network SDK (com.hikvision.netsdk), which no registry serves: the IP access
 * configuration (GetDVRConfig command 1060): slot i is device channel 33 + i.
 */
package com.hikvision.netsdk;

public class NET_DVR_IPPARACFG_V31 {
    public NET_DVR_IPCHANINFO[] struIPChanInfo = new NET_DVR_IPCHANINFO[32];

    public NET_DVR_IPPARACFG_V31() {
        for (int i = 0; i < struIPChanInfo.length; i++) {
            struIPChanInfo[i] = new NET_DVR_IPCHANINFO();
        }
    }
}
