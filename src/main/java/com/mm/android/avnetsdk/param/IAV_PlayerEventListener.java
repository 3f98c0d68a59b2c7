/*
 * Receives a player's events: the records found, the play position, an unsupported encoding, frame
 * rate and resolution changes, lost frames and the end of playback.
 */
package com.mm.android.avnetsdk.param;

import java.util.List;

public interface IAV_PlayerEventListener {
    void onRecordInfo(Object userParam, AV_Time startTime, AV_Time endTime, List<RecordInfo> recordList);

    int onPlayPos(AV_HANDLE handle, AV_PlayPosInfo posInfo, Object userParam);

    void onNotSupportedEncode(AV_HANDLE handle);

    void onFrameRateChange(AV_HANDLE handle, int frameRate);

    void onFrameLost(AV_HANDLE handle);

    void playBackFinish(AV_HANDLE handle);

    void onResolutionChange(AV_HANDLE handle, int width, int height);
}
