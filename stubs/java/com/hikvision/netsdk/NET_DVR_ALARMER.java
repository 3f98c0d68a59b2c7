/*
 * Stand-in for the Hikvision network SDK (com.hikvision.netsdk), which no registry serves: the device that raised
 * an alarm (handed to AlarmCallBack_V30).
 */
package com.hikvision.netsdk;

public class NET_DVR_ALARMER {
}
