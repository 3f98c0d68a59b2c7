/*
 * Stand-in for the Hikvision network SDK (com.hikvision.netsdk), which no registry serves: one network interface
 * of the network configuration.
 */
package com.hikvision.netsdk;

public class NET_DVR_ETHERNET_V30 {
    public byte[] byMACAddr = new byte[6];
}
