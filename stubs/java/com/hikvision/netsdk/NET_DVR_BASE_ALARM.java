/*
 * Stand-in for the Hikvision network SDK (com.hikvision.netsdk), which no registry serves: an alarm's content
 * (handed to AlarmCallBack_V30).
 */
package com.hikvision.netsdk;

public class NET_DVR_BASE_ALARM {
}
