/*
 * Stand-in for the Hikvision network SDK (com.hikvision.netsdk), which no registry serves: a date and time as the
 * device reads it (wall clock, months 1-12).
 */
package com.hikvision.netsdk;

public class NET_DVR_TIME {
    public int dwYear;
    public int dwMonth;
    public int dwDay;
    public int dwHour;
    public int dwMinute;
    public int dwSecond;
}
