/*
 * Stand-in for the vendor's Java binding of the G2018 "S2" SDK (com.example.demo.sdks), which no
 * registry serves. Called members only. Its natives are in the stand-in library g2018
 * (stubs/native/g2018.c), which SdkG2018 loads before it creates this object; they reach the
 * stand-in device (stubs/java/standin/G2018Route.java) at the address given to connect.
 * Handles are > 0 (-1 when the login fails); stream ids are > 0 (-1 on failure); the other calls
 * return 0 on success and -1 on failure. The third int of the stream calls is 0 for the main
 * stream and 1 for the sub stream.
 */
package com.example.demo;

public class sdks {

    public native int connect(String ip, int port, String user, String password);

    public native int disconnect(int handle);

    public native int openLiveStream(int handle, int channel, int subStream);

    public native int closeLiveStream(int handle, int channel, int subStream);

    public native int openPlayback(int handle, int channel, int subStream, String start, String end);

    public native int closePlayback(int handle, int channel, int subStream);

    /** Pauses a running playback, or resumes a paused one. */
    public native int pausePlayback(int handle, int channel, int subStream);

    /** Binds the library's video view to an open stream. */
    public native int openView(int view, int handle, int streamId);

    public native int closeView(int handle, int streamId);

    /** Draws the stream's current frame into the view's viewport, on the GL thread. */
    public native int drawFrame(int handle, int streamId, int scaleX, int scaleY, String osd);

    public native int setViewPort(int handle, int streamId, int x, int y, int width, int height);

    public native int setAudio(int handle, int streamId, int enable);

    /** Writes the device's picture of the stream's channel to the given file. */
    public native int saveSnapshot(int handle, int streamId, String path);
}
