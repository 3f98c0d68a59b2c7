/*
 * Plain date-and-time value with separate fields down to milliseconds, built from explicit parts,
 * from a java.util.Date through its deprecated getters, or left all zero.
 */
package com.mm.android.avnetsdk.param;

import java.util.Date;

/*
-----------------------------------------------
    AV_Time：时间结构
-----------------------------------------------
*/

@SuppressWarnings("deprecation")
public class AV_Time {
    /* 年月日时分秒毫秒 */
    public int nYear;
    public int nMonth;
    public int nDay;
    public int nHour;
    public int nMinute;
    public int nSecond;
    public int nMillisecond;

    public AV_Time(int y, int M, int d, int h, int m, int s, int mis) {
        this.nYear = y;
        this.nMonth = M;
        this.nDay = d;
        this.nHour = h;
        this.nMinute = m;
        this.nSecond = s;
        this.nMillisecond = mis;
    }

    /**
     * Date.getYear() counts from 1900 and getMonth() from 0; both are converted to the calendar year and month.
     * Milliseconds are always 0.
     */
    public AV_Time(Date date) {
        this.nYear = date.getYear() + 1900;
        this.nMonth = date.getMonth() + 1;
        this.nDay = date.getDate();
        this.nHour = date.getHours();
        this.nMinute = date.getMinutes();
        this.nSecond = date.getSeconds();
        this.nMillisecond = 0;
    }

    public AV_Time() {
    }

    @Override
    public String toString() {
        // Zero-padded to 4, 2, 2, 2, 2 and 2 digits with milliseconds left out, so a four-digit
        // year gives 14 characters and a default-constructed instance prints fourteen zeros.
        return String.format("%04d%02d%02d%02d%02d%02d", nYear, nMonth, nDay, nHour, nMinute, nSecond);
    }

}
