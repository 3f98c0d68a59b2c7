/*
 * Holds the current playback time, passed to IAV_PlayerEventListener.onPlayPos.
 */
package com.mm.android.avnetsdk.param;

public class AV_PlayPosInfo {
    public AV_Time curTime;
}
