/*
 * Holds one GPS reading as handed to IAV_GPSListener.dealGPS: position, motion and receiver state.
 */
package com.mm.android.avnetsdk.param;

public class AV_GPSInfo {
    public double latidude;
    public double longitude;
    public long speed;
    public long height;
    public long angle;
    public boolean antennaState;
    public boolean orientationState;
    public int starCount;
}
