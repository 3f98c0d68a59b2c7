/*
 * Holds one recording entry as public fields: a type byte, start and end times split into separate
 * year-to-second parts, a file size, a start cluster and several byte flags.
 */
package com.mm.android.avnetsdk.protocolstack.classstruct;

public class DIRINFO2
{
    /**
     * 录像类型 0--定时录像 1--动态监测 2--报警录像 3--普通录像 6--动检|报警 7--动检&报警
     */
    public byte RecType;
    // 录像开始时间
    public int nSYear;
    public int nSMonth;
    public int nSDay;
    public int nSHour;
    public int nSMin;
    public int nSSec;
    // 录像结束时间
    public int nEYear;
    public int nEMonth;
    public int nEDay;
    public int nEHour;
    public int nEMin;
    public int nESec;

    public int nFileSize;

    // 录像起始簇号
    public int nStartCluster;
    // 视窗号
    public byte nCardNo;
    public byte nDriveNo;
    // 音视频标志 0 -- 音视频混合 1 -- 视频
    public byte nAudioOrVideo;
    // 重要录像标记 0 -> 不重要 1 -> 重要
    public byte ImportantRecID;

    public byte HInt;

    public byte alarm;
    @Override
    public String toString() {
        // Only the record type and the start and end times are printed, with zero-padded date and
        // time parts; size, cluster, drive and the other byte fields are left out.
        return String.format("Type:%d STime=%04d-%02d-%02d %02d:%02d:%02d, ETime=%04d-%02d-%02d %02d:%02d:%02d",
                RecType, nSYear, nSMonth, nSDay, nSHour, nSMin, nSSec, nEYear, nEMonth, nEDay, nEHour, nEMin, nESec);

    }
}
