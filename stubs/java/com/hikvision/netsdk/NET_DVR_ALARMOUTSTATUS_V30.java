/*
 * Stand-in for the Hikvision network SDK (com.hikvision.netsdk), which no registry serves: the states of the alarm
 * outputs (1 = on), one byte per output.
 */
package com.hikvision.netsdk;

public class NET_DVR_ALARMOUTSTATUS_V30 {
    public byte[] Output = new byte[96];
}
