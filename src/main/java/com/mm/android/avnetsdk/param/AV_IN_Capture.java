/*
 * Holds a snapshot request: the channel, the image options and the listener that gets the captured
 * data.
 */
package com.mm.android.avnetsdk.param;

public class AV_IN_Capture {
    public int channelId;
    public int quality;
    public int imageSize;
    public int mode;
    public int interSnap;
    public IAV_CaptureDataListener captureListener;
}
