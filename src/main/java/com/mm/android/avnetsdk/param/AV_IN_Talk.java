/*
 * Holds the input of a talk session on one channel: audio encoding, sample rate and bits per
 * sample, data and network listeners, and a user object.
 */
package com.mm.android.avnetsdk.param;

public class AV_IN_Talk {
    public int nChannelID;
    public int nEncodeType;
    public int nSamplesPerSecond;
    public int nBitsPerSample;
    public IAV_DataListener dataListener;
    public IAV_NetWorkListener netWorkListener;
    public Object pUserParam;
}
