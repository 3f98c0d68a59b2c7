package com.mm.android.avnetsdk.param;

import com.mm.android.avplaysdk.IPlayView;

public class AV_IN_PlayBackByTime {
    public int nChannelID;
    public int nSubType;
    public int nRecordType;
    public AV_Time stuStartTime;
    public AV_Time stuEndTime;
    public IPlayView playView;
    public IAV_DataListener dataListener;
    public IAV_NetWorkListener netWorkListener;
    public IAV_PlayerEventListener playerEventListener;
    public IAV_DownLoadListener downLoadListener;
    public Object pUserParam;
    /** Folder (ending with '/') the records are saved to instead of being played; null plays them. */
    public String FilePath;
    public boolean bOneFile;
}
