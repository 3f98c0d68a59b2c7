/*
 * Plays a device's live stream into a GLTextureView through the sdk object. Creating the surface
 * opens the stream and a view, then starts a thread that asks the view to render about every 35
 * ms; draw and resize calls reach the sdk only while a stream is open. handle, streamType and
 * mainStream are the settings for the next open, while the open fields record what was actually
 * opened. Destroying the surface stops the thread and closes the stream.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import com.example.demo.sdks;

import eu.dallevo.android.lib.GLTextureView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class LiveRenderer implements RenderControl {

    /**
     * Id returned by the sdk for the open stream. Null means no stream is open, and each method
     * that would pass it to the sdk skips that call.
     */
    public Integer streamId;
    private LiveRenderThread renderThread;
    /**
     * Shared with the render thread: stop() clears it to end the loop, and onSurfaceCreated sets
     * it again.
     */
    private volatile boolean running = true;
    private boolean paused = false;

    private GLTextureView view;
    private final sdks sdk;
    private final String folder;
    private final int index;
    private final String name;
    private final String label;
    private Integer handle;
    private int streamType;
    private boolean mainStream;
    private Integer openHandle;
    private int openStreamType;
    private boolean openMainStream;

    public LiveRenderer(sdks sdk, Integer handle, GLTextureView textureView, Context context, String folder, int index, String name, String label, int streamType, boolean mainStream) {
        view = textureView;
        this.sdk = sdk;
        this.handle = handle;
        this.streamType = streamType;
        this.mainStream = mainStream;
        this.folder = folder;
        this.index = index;
        this.name = name;
        this.label = label;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (handle != null && streamId != null) sdk.drawFrame(handle, streamId, 1, 1, "2016/01/11 20:00:00");
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Log.i("LiveRender", "onSurfaceChanged");
        if (handle != null && streamId != null) sdk.setViewPort(handle, streamId, 0, 0, width, height);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig) {
        Log.i("LiveRender", "onSurfaceCreated");
        // Reset here because an earlier stop() leaves it false, which would end a newly started
        // thread at once.
        running = true;
        Log.i("LiveRender", "handle = " + handle);
        if (handle != null && handle >= 0) {
            Log.i("LiveRender", "lecture flux principale ?  = " + mainStream);
            // The settings are recorded before opening so stop() can close this exact stream after
            // setChannel has changed the current ones.
            openHandle = handle;
            openStreamType = streamType;
            openMainStream = mainStream;
            // mainStream true selects 0 in the sdk call, false selects 1.
            streamId = sdk.openLiveStream(handle, streamType, (mainStream ? 0 : 1));
            Log.i("LiveRender", "stream_id = " + streamId);
            // Ids of zero or below count as failure; clearing streamId keeps draw, audio and
            // capture calls from using it.
            if (streamId <= 0) {
                Log.e("LiveRender", "error stream_id = " + streamId);
                streamId = null;
                onRenderError(2);
                return;
            }

            int view_open = sdk.openView(0, handle, streamId);
            Log.i("LiveRender", "view_open = " + view_open);
            if (view_open != 0) {
                Log.e("LiveRender", "error sdks_view_open = " + view_open);
                onRenderError(3);
                return;
            }

            // Only one render thread runs at a time. A live one from an earlier surface is kept
            // unless it was asked to stop.
            if (renderThread == null || !renderThread.isAlive() || renderThread.stopRequested) {
                Log.i("LiveRender", "renderThread null ou mort, je vais le recréer");
                renderThread = new LiveRenderThread();
                renderThread.start();
            }
        } else {
            Log.e("LiveRender", "error handle = " + handle);
            onRenderError(1);
        }
    }

    @Override
    public void onSurfaceDestroyed(GL10 gl) {
        Log.i("LiveRender", "onSurfaceDestroyed");
        if (renderThread != null) renderThread.requestStop();
        if (streamId != null) stop();
    }

    @Override
    public void stop() {
        running = false;
        // Example: a stream opened with handle 5, type 0 and main true, followed by setChannel(1,
        // false, 7), is closed with 5, 0 and 0, not with 7, 1 and 1.
        Integer closeHandle = streamId != null ? openHandle : handle;
        int closeType = streamId != null ? openStreamType : streamType;
        boolean closeMain = streamId != null ? openMainStream : mainStream;
        if (closeHandle != null) {
            // Closing uses the settings the stream was opened with, or the current ones when
            // streamId is null, so it runs even then.
            sdk.closeLiveStream(closeHandle, closeType, closeMain ? 0 : 1);

            if (streamId != null)
                sdk.closeView(closeHandle, streamId);

            Log.e("LiveRender", "stop handle " + handle + "    stream_id " + streamId);
            // Clearing it stops later sdk calls on this stream and keeps onSurfaceDestroyed from
            // calling stop() again.
            streamId = null;
        }
    }

    @Override
    public void setAudio(boolean enable) {
        if (handle != null && streamId != null) sdk.setAudio(handle, streamId, (enable ? 1 : 0));
    }

    @Override
    public void saveCapture(String pathDossier, String fileName) {
        Log.i("LiveRender", "pathDossier = " + pathDossier + "     fileName=" + fileName);
        // The file path is the folder and the file name joined with a slash.
        if (handle != null && streamId != null)
            sdk.saveSnapshot(handle, streamId, pathDossier + "/" + fileName);
    }

    @Override
    public void setChannel(int streamType, boolean mainStream, Integer currentHandle) {
        // stop() closes an open stream with the values it was opened with, so these take effect
        // at the next open.
        this.streamType = streamType;
        this.mainStream = mainStream;
        this.handle = currentHandle;
    }

    /**
     * Error hook that does nothing here: 1 for a missing or negative handle, 2 when the stream did
     * not open, 3 when the view did not open.
     */
    public void onRenderError(int error) {

    }


    @Override
    public void togglePause() {

    }

    class LiveRenderThread extends Thread {
        private volatile boolean stopRequested = false;

        public LiveRenderThread() {
            setName("LiveRender");
        }

        @Override
        public void run() {
            // Exits within about one 35 ms sleep after requestStop or stop(); an interrupt is only
            // printed and does not end the loop.
            while (!stopRequested && running) {
                if (view != null && !paused) view.requestRender();
                try {
                    Thread.sleep(35);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        }

        public void requestStop() {
            Log.i("LiveRender", "interruption");
            stopRequested = true;
        }
    }

}
