package com.mm.android.avnetsdk.param;

/**
 * Marker for the handles the SDK hands out (device, real play, playback, talk...).
 */
public interface AV_HANDLE {
}
