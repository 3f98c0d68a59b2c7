/*
 * Receives stream data of a handle with its type, length and media info.
 */
package com.mm.android.avnetsdk.param;

public interface IAV_DataListener {
    int onData(AV_HANDLE handle, byte[] data, int nDataType, int nLen, AV_MediaInfo mediaInfo, Object userParam);
}
