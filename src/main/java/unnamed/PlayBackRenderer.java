/*
 * Plays recorded video between startTime and endTime into a GLTextureView through the sdk object.
 * It follows the same open, draw and close cycle as the live renderer, but opens a playback stream
 * with the range as text, can pause, and counts played time. A render thread requests a frame
 * about every 35 ms and adds the elapsed wall time to playedTime while not paused. playedTime is
 * guarded by the renderer's own lock and read through getPlayedTime. stop() ends the thread, and
 * the next surface creation starts a new one.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import com.example.demo.sdks;

import eu.dallevo.android.lib.GLTextureView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class PlayBackRenderer implements RenderControl {
    private final sdks sdk;
    private final String folder;
    private final int index;
    private final String name;
    private final String label;
    /**
     * Pattern used for both ends of the range; SimpleDateFormat formats in the device's default
     * time zone.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    private Integer streamId;
    private PlayBackRenderThread renderThread;
    private boolean paused = false;
    private boolean destroyed = false;
    /**
     * Milliseconds counted by the render thread since the last surface creation, not a position
     * within the range.
     */
    private long playedTime = 0;
    private GLTextureView view;
    private Integer handle;
    private int streamType;
    private boolean mainStream;
    private Integer openHandle;
    private int openStreamType;
    private boolean openMainStream;
    private Date startTime;
    private Date endTime;

    public PlayBackRenderer(sdks sdk, Integer handle, GLTextureView view, Context context, String folder, int index, String name, String label, int streamType, boolean mainStream, Date startTime, Date endTime) {
        this.view = view;
        this.sdk = sdk;
        this.handle = handle;
        this.streamType = streamType;
        this.mainStream = mainStream;
        this.folder = folder;
        this.index = index;
        this.name = name;
        this.label = label;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * Takes effect only at the next onSurfaceCreated, where the range is formatted and sent.
     */
    public void setRange(Calendar startTime, Calendar endTime) {
        this.startTime = startTime.getTime();
        this.endTime = endTime.getTime();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (handle != null && streamId != null) sdk.drawFrame(handle, streamId, 1, 1, "2016/01/11 20:00:00");
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Log.i("PlayBackRender", "onSurfaceChanged ");
        if (handle != null && streamId != null) sdk.setViewPort(handle, streamId, 0, 0, width, height);
        Log.i("PlayBackRender", "sdks_view_port ");
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig) {
        Log.i("PlayBackRender", "onSurfaceCreated ");
        synchronized (this) {
            // Each new surface starts the count from zero.
            playedTime = 0;
        }
        Log.i("PlayBackRender", "handle = " + handle);
        if (handle != null && handle >= 0) {
            openHandle = handle;
            openStreamType = streamType;
            openMainStream = mainStream;
            // Both Dates go through dateFormat, so the sdk receives year/month/day and 24-hour
            // hours:minutes:seconds as text.
            streamId = sdk.openPlayback(handle, streamType, mainStream ? 0 : 1, dateFormat.format(startTime), dateFormat.format(endTime));
            Log.i("PlayBackRender", "stream_id = " + streamId);
            if (streamId <= 0) {
                Log.e("PlayBackRender", "error stream_id = " + streamId);
                streamId = null;
                onRenderError(2);
                return;
            }

            int view_open = sdk.openView(0, handle, streamId);
            Log.i("PlayBackRender", "view_open = " + view_open);
            if (view_open != 0) {
                Log.e("PlayBackRender", "error sdks_view_open = " + view_open);
                onRenderError(3);
                return;
            }

            // A thread ended by stop() has running false, so it is replaced even if it has not
            // exited yet.
            if (renderThread == null || !renderThread.isAlive() || renderThread.stopRequested || !renderThread.running) {
                Log.i("PlayBackRender", "renderThread null ou mort, je vais le recréer");
                renderThread = new PlayBackRenderThread();
                renderThread.start();

                // A pause set before the surface was lost is restored: clearing paused and then
                // toggling sets it true again, hands it to the new thread and calls pausePlayback
                // for the new stream; requestRender shows one frame.
                if (paused) {
                    paused = false;
                    togglePause();
                    view.requestRender();
                }
            }
        } else {
            Log.e("PlayBackRender", "error handle = " + handle);
            onRenderError(1);
        }
    }

    public long getPlayedTime() {
        synchronized (this) {
            return playedTime;
        }
    }

    @Override
    public void onSurfaceDestroyed(GL10 gl) {
        Log.i("PlayBackRender", "onSurfaceDestroyed");
        destroyed = true;
        if (renderThread != null) renderThread.requestStop();
        if (streamId != null) stop();
    }

    @Override
    public void stop() {
        // Unlike the live renderer, this ends the thread through the thread's own running flag,
        // which onSurfaceCreated checks.
        if (renderThread != null) renderThread.setRunning(false);
        Integer closeHandle = streamId != null ? openHandle : handle;
        int closeType = streamId != null ? openStreamType : streamType;
        boolean closeMain = streamId != null ? openMainStream : mainStream;
        if (closeHandle != null) {
            // Closing uses the settings the stream was opened with, or the current ones when
            // streamId is null, so it runs even then.
            sdk.closePlayback(closeHandle, closeType, closeMain ? 0 : 1);

            if (streamId != null)
                sdk.closeView(closeHandle, streamId);

            Log.e("PlayBackRender", "stop handle " + handle + "    stream_id " + streamId);
            // Clearing it stops the draw, audio and capture calls and keeps onSurfaceDestroyed
            // from calling stop() twice.
            streamId = null;
        }
    }

    @Override
    public void setAudio(boolean enable) {
        if (handle != null && streamId != null) sdk.setAudio(handle, streamId, (enable ? 1 : 0));
    }

    @Override
    public void saveCapture(String pathDossier, String fileName) {
        Log.i("PlayBackRender", "pathDossier = " + pathDossier + "     fileName=" + fileName);

        if (handle != null && streamId != null)
            sdk.saveSnapshot(handle, streamId, pathDossier + "/" + fileName);
    }

    @Override
    public void setChannel(int streamType, boolean mainStream, Integer currentHandle) {
        // stop() closes an open stream with the values it was opened with; togglePause uses these
        // current values.
        this.streamType = streamType;
        this.mainStream = mainStream;
        this.handle = currentHandle;
    }

    /**
     * Error hook that does nothing here, with the codes onSurfaceCreated uses: 1 bad handle, 2
     * stream not opened, 3 view not opened.
     */
    public void onRenderError(int error) {

    }

    @Override
    public void togglePause() {
        paused = !paused;
        Log.i("PlayBackRender", "pause = " + paused);

        // The thread keeps its own paused copy, and that copy decides whether elapsed time is
        // added.
        if (renderThread != null) renderThread.setPaused(paused);

        // The sdk result is only logged.
        Log.i("PlayBackRender", "sdks_pb_pause  => " + sdk.pausePlayback(handle, streamType, mainStream ? 0 : 1));
    }

    class PlayBackRenderThread extends Thread {
        private volatile boolean stopRequested = false;
        private volatile boolean running = true;
        private boolean paused = false;
        private long lastTick = 0L;

        public PlayBackRenderThread() {
            setName("PlayBackRender");
        }

        @Override
        public void run() {
            while (!stopRequested && running) {
                // The timestamp is taken before requestRender and the sleep; example: if the step
                // ends 37 ms after lastTick, playedTime grows by 37.
                lastTick = System.currentTimeMillis();
                if (view != null) view.requestRender();

                try {
                    Thread.sleep(35);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                // Paused steps still request renders but add no time.
                if (!paused) {
                    long elapsed = System.currentTimeMillis() - lastTick;
                    // Locks the outer renderer, the same lock that getPlayedTime and
                    // onSurfaceCreated use.
                    synchronized (PlayBackRenderer.this) {
                        playedTime += elapsed;
                    }
                }
            }
        }

        public void setPaused(boolean paused) {
            this.paused = paused;
        }

        public void setRunning(boolean running) {
            this.running = running;
        }

        public void requestStop() {
            stopRequested = true;
        }
    }
}
