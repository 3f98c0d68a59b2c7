/*
 * Stand-in for the Hikvision network SDK (com.hikvision.netsdk), which no registry serves: receives the audio a
 * device sends during a voice talk.
 */
package com.hikvision.netsdk;

public interface VoiceDataCallBack {
    void fVoiceDataCallBack(int iVoiceComHandle, byte[] pRecvDataBuffer, int iDataSize, int iAudioFlag);
}
