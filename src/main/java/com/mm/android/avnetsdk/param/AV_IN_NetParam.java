package com.mm.android.avnetsdk.param;

/**
 * Network timing of the SDK, in milliseconds. The defaults are the ones CManager runs with, since it
 * only ever builds this with new: a zero count or wait would never connect or never wait for replies.
 */
public class AV_IN_NetParam {
    public int nConntryNum = 3;
    public int nConnTime = 5000;
    public int nWaitTime = 5000;
    public int nConnSpanTime = 500;
}
