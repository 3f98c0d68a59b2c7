/*
 * Stand-in for the Hikvision network SDK (com.hikvision.netsdk), which no registry serves: one IP channel slot of
 * the IP access configuration.
 */
package com.hikvision.netsdk;

public class NET_DVR_IPCHANINFO {
    public byte byEnable;
}
