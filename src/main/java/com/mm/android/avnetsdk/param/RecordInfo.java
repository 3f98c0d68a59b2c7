/*
 * Holds a recording's start and end times and a file name.
 */
package com.mm.android.avnetsdk.param;

/*
-----------------------------------------------
    RecordInfo：录像信息
-----------------------------------------------
*/
public class RecordInfo {
    public AV_Time m_startTime;
    public AV_Time m_endTime;
    public String m_fileName;

    /**
     * Copies only the two time references, so both objects share the same AV_Time instances and
     * m_fileName stays null.
     */
    public RecordInfo(RecordInfo recordInfo) {
        this.m_startTime = recordInfo.m_startTime;
        this.m_endTime = recordInfo.m_endTime;
    }

    public RecordInfo(AV_Time startTime, AV_Time endTime) {
        this.m_startTime = startTime;
        this.m_endTime = endTime;
    }

    /**
     * Starts with zeroed AV_Time objects rather than nulls.
     */
    public RecordInfo() {
        this.m_startTime = new AV_Time();
        this.m_endTime = new AV_Time();
    }
}
