package com.mm.android.avnetsdk.protocolstack.classstruct;

public class RecordEnable
{
    /** 1 when the device takes the newer record search (picture records). */
    public int isSupportNewA5Query;
}
