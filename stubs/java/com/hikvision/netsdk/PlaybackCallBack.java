/*
 * Stand-in for the Hikvision network SDK (com.hikvision.netsdk), which no registry serves: receives a playback
 * stream: first its header (type 1), then its data (type 2).
 */
package com.hikvision.netsdk;

public interface PlaybackCallBack {
    void fPlayDataCallBack(int iPlaybackHandle, int iDataType, byte[] pDataBuffer, int iDataSize);
}
