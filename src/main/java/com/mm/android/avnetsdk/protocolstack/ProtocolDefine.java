/*
 * Holds the 32-byte header size used by the packet classes, plus helpers for AV_Time values:
 * conversion to and from epoch seconds in the default time zone, field-by-field comparison, and
 * the difference in seconds.
 */
package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.param.AV_Time;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class ProtocolDefine {

	public static final int HEADER_SIZE = 32;
	 /* 将时间转换成从1970年开始的秒数(本地时区)*/
	public static long getSeconds(AV_Time time){
    	// The calendar starts at the current instant and set does not clear its milliseconds;
    	// dividing by 1000 drops them.
    	Calendar calendar = new GregorianCalendar(TimeZone.getDefault());
    	calendar.set(time.nYear, time.nMonth - 1, time.nDay, time.nHour, time.nMinute, time.nSecond);
    	return calendar.getTime().getTime() / 1000 ;
    }
	 /* 将从1970年开始的秒数解析成时间*/
    public static AV_Time getAV_Time(long millis){
    	Calendar triggerDate = Calendar.getInstance();
    	// The input is in seconds, so it is scaled to milliseconds; the month is shifted back to
    	// 1-based and the last field is set to 0.
    	triggerDate.setTimeInMillis(millis * 1000);
    	return new AV_Time(triggerDate.get(Calendar.YEAR),
    			triggerDate.get(Calendar.MONTH) + 1,
    			triggerDate.get(Calendar.DAY_OF_MONTH),
    			triggerDate.get(Calendar.HOUR_OF_DAY),
    			triggerDate.get(Calendar.MINUTE),
    			triggerDate.get(Calendar.SECOND),0);
    }
    public static AV_Time timeMax(AV_Time t1,AV_Time t2) {
    	// On equal times t2 is returned, here and in timeMin.
    	return timeCmp(t1, t2) > 0? t1 : t2;
    }
    public static AV_Time timeMin(AV_Time t1,AV_Time t2) {
    	return timeCmp(t1, t2) < 0? t1 : t2;
    }
    public static int timeCmp(AV_Time t1,AV_Time t2) {
    	// Compares year, then month, day, hour, minute and second, returning -1 or 1 at the first
    	// field that differs and 0 if none do.
    	if (t1.nYear != t2.nYear) {
    		return t1.nYear <= t2.nYear ? -1 : 1;
    	} else if (t1.nMonth != t2.nMonth) {
    		return t1.nMonth <= t2.nMonth ? -1 : 1;
    	} else if (t1.nDay != t2.nDay) {
    		return t1.nDay <= t2.nDay ? -1 : 1;
    	} else if (t1.nHour != t2.nHour) {
    		return t1.nHour <= t2.nHour ? -1 : 1;
    	} else if (t1.nMinute != t2.nMinute) {
    		return t1.nMinute <= t2.nMinute ? -1 : 1;
    	} else if (t1.nSecond != t2.nSecond) {
    		return t1.nSecond <= t2.nSecond ? -1 : 1;
    	}
    	return 0;
    }
    /*
     *返回两个日期之间差多少秒数
     *st1的时间大于st2的时间的话返回 正数
     */
    public static int getDifSeconds (AV_Time st1,AV_Time st2){
    	// Both dates are built in the default time zone with the deprecated Date constructor,
    	// which wants the year minus 1900 and a 0-based month.
    	Date d1 = new Date(st1.nYear - 1900,st1.nMonth - 1,st1.nDay,st1.nHour,st1.nMinute,st1.nSecond);
    	Date d2 = new Date(st2.nYear - 1900,st2.nMonth - 1,st2.nDay,st2.nHour,st2.nMinute,st2.nSecond);
    	// Example: 10:00:05 against 10:00:00 on the same day gives 5; results must fit in an int,
    	// which covers roughly 68 years.
    	long diff = ( d1.getTime() - d2.getTime()) / 1000 ;
    	return (int)diff ;
    	    }
}
