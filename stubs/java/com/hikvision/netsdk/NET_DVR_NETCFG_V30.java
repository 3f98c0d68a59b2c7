/*
 * Stand-in for the Hikvision network SDK (com.hikvision.netsdk), which no registry serves: the network
 * configuration (GetDVRConfig command 1000).
 */
package com.hikvision.netsdk;

public class NET_DVR_NETCFG_V30 {
    public NET_DVR_ETHERNET_V30[] struEtherNet = {new NET_DVR_ETHERNET_V30(), new NET_DVR_ETHERNET_V30()};
}
