/*
 * Holds the input of a GPS call, with the listener that receives each reading.
 */
package com.mm.android.avnetsdk.param;

public class AV_IN_GPS {
    public boolean start;
    public int keepTime;
    public int interlTime;
    public IAV_GPSListener listener;
}
