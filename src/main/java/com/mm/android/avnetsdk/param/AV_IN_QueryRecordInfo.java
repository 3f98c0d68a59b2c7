/*
 * Holds the input of a record search on one channel between two times.
 */
package com.mm.android.avnetsdk.param;

public class AV_IN_QueryRecordInfo {
    public int nChannelID;
    public int nRecordType;
    public int nSubType;
    public AV_Time stuStartTime;
    public AV_Time stuEndTime;
}
