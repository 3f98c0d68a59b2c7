/*
 * Receives each GPS reading of a device as an AV_GPSInfo.
 */
package com.mm.android.avnetsdk.param;

public interface IAV_GPSListener {
    void dealGPS(AV_HANDLE device, AV_GPSInfo info);
}
