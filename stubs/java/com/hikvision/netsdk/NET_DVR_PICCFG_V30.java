/*
 * Stand-in for the Hikvision network SDK (com.hikvision.netsdk), which no registry serves: the picture
 * configuration of a channel (GetDVRConfig command 1002): its name.
 */
package com.hikvision.netsdk;

public class NET_DVR_PICCFG_V30 {
    public byte[] sChanName = new byte[32];
}
