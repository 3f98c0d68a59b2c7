/*
 * Stand-in for the Hikvision network SDK (com.hikvision.netsdk), which no registry serves: told of the alarms a
 * device sends.
 */
package com.hikvision.netsdk;

public interface AlarmCallBack_V30 {
    void fMSGCallBack(int lCommand, NET_DVR_ALARMER pAlarmer, NET_DVR_BASE_ALARM pAlarmInfo);
}
