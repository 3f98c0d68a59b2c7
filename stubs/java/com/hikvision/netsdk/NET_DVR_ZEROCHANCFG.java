/*
 * Stand-in for the Hikvision network SDK (com.hikvision.netsdk), which no registry serves: the zero-channel
 * configuration (GetDVRConfig command 1102).
 */
package com.hikvision.netsdk;

public class NET_DVR_ZEROCHANCFG {
    public byte byEnable;
}
