package com.mm.android.avnetsdk.param;

/**
 * One record file of a device, as the record search lists it and a download asks for it.
 */
public class RecordFileInfo {
    public AV_Time startTime = new AV_Time();
    public AV_Time endTime = new AV_Time();
    public byte nCardNo;
    public byte nDriveNo;
    public byte nAudioOrVideo;
    public byte alarm;
    public byte HInt;
    public byte ImportantRecID;
    public byte RecType;
    public int nFileSize;
    public int nStartCluster;
    public boolean bDownloadFinished;
}
