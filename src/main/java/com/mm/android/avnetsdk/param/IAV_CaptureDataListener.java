/*
 * Receives captured data, with a data type byte and an extra info byte.
 */
package com.mm.android.avnetsdk.param;

public interface IAV_CaptureDataListener {
    void captureData(byte dataType, byte extInfo, byte[] data);
}
