/*
 * Stand-in for the VXG media player view (veg.mediaplayer.sdk.MediaPlayer), which no registry serves: the members
 * the app calls and the package-private ones of the two first-commit helpers beside it (AbrHlsStreamFetcher,
 * MediaPlayerSurfaceListener). Not a decoder: a plain player. Open(config, callback) checks on a worker thread that
 * the source answers (a TCP connect to the URL's host and port; for an HTTP .m3u8 URL, the master playlist read by
 * AbrHlsStreamFetcher) and then reports PLP_PLAY_SUCCESSFUL and VRP_FIRSTFRAME through callback.Status, else
 * CP_CONNECT_FAILED. While playing it shows one solid frame (on its TextureView when USE_TEXTUREVIEW, else on
 * itself) and checks the source again after each data receive timeout: CP_ERROR_NODATA_TIMEOUT when it is gone.
 * Close() reports PLP_CLOSE_SUCCESSFUL.
 */
package veg.mediaplayer.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MediaPlayer extends FrameLayout {

    private static final String TAG = "MediaPlayer";
    private static final int CONNECT_TIMEOUT = 5000;
    private static final int FRAME_WIDTH = 640;
    private static final int FRAME_HEIGHT = 360;
    /** The colour of the frames this player "decodes". */
    private static final int FRAME_COLOR = Color.rgb(40, 90, 140);

    /** Read when a player is made: its video goes to a TextureView child instead of the view itself. */
    public static boolean USE_TEXTUREVIEW = false;

    /** Stopped: opened, but the source failed (no answer, no more data); Close() ends it. */
    public enum PlayerState {
        Opening, Started, Paused, Stopped, Closing, Closed
    }

    /** What the player reports through MediaPlayerCallback.Status. */
    public enum PlayerNotifyCodes {
        PLP_BUILD_STARTING(1),
        PLP_PLAY_SUCCESSFUL(2),
        PLP_CLOSE_SUCCESSFUL(3),
        VRP_FIRSTFRAME(4),
        CP_CONNECT_FAILED(5),
        CP_ERROR_NODATA_TIMEOUT(6);

        private final int value;

        PlayerNotifyCodes(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /** The code of that value, or null for a value the player never sends. */
        public static PlayerNotifyCodes forValue(int value) {
            for (PlayerNotifyCodes code : values()) {
                if (code.value == value) {
                    return code;
                }
            }
            return null;
        }
    }

    public interface MediaPlayerCallback {
        int Status(int code);

        int OnReceiveData(ByteBuffer buffer, int size, long timestamp);
    }

    /** A copy of the current frame, ARGB_8888 pixels row by row. */
    public static class VideoShot {
        private final ByteBuffer data;

        VideoShot(ByteBuffer data) {
            this.data = data;
        }

        public ByteBuffer getData() {
            return data;
        }
    }

    /** Where a stream stands, in milliseconds; stream type 0 is a live stream, the only kind played here. */
    public static class Position {
        private final long current;
        private final long duration;
        private final int streamType;

        Position(long current, long duration, int streamType) {
            this.current = current;
            this.duration = duration;
            this.streamType = streamType;
        }

        public long getCurrent() {
            return current;
        }

        public long getDuration() {
            return duration;
        }

        public int getStreamType() {
            return streamType;
        }
    }

    /** The player's background threads. */
    class WorkerThread extends Thread {
        WorkerThread() {
            setDaemon(true);
        }
    }

    /** Wakes whoever waits for an event (a surface, the HLS stream list); the message is logged. */
    static class Signal {
        private boolean signalled;

        synchronized void notify(String message) {
            Log.d(TAG, message);
            signalled = true;
            notifyAll();
        }

        /** True when the event came within the time; the event is then used up. */
        synchronized boolean await(long milliseconds) throws InterruptedException {
            long end = System.currentTimeMillis() + milliseconds;
            for (long left = milliseconds; !signalled && left > 0; left = end - System.currentTimeMillis()) {
                wait(left);
            }
            boolean came = signalled;
            signalled = false;
            return came;
        }
    }

    // Shared with AbrHlsStreamFetcher and MediaPlayerSurfaceListener
    volatile MediaPlayerConfig playerConfig = new MediaPlayerConfig();
    volatile List<M3U8.Channel> abrHLSStreams;
    volatile WorkerThread abrHLSFetchTask;
    final Signal waitGetHLSStreams = new Signal();
    final Signal waitSurfaceCreated = new Signal();
    /** The workers waiting for a surface to draw on. */
    final Queue<Thread> queueSurfaceCreate = new ConcurrentLinkedQueue<>();
    volatile int mWidth;
    volatile int mHeight;
    volatile int mSurfaceWidth;
    volatile int mSurfaceHeight;
    volatile boolean mIsSurfaceReady;
    volatile Surface mSurface;
    volatile boolean mUseExternalSurface;
    volatile boolean mIsExternalSurfaceTexture;

    private final boolean video;
    private final TextureView textureView;
    private volatile PlayerState state = PlayerState.Closed;
    private volatile MediaPlayerCallback callback;
    private volatile Session session;
    private volatile boolean muted;
    private volatile boolean pausedForSurface;
    private long startedAt;
    private long pausedAt;
    private long pausedTotal;

    /** video false makes a player with no picture (nothing is drawn). */
    public MediaPlayer(Context context, boolean video) {
        super(context);
        this.video = video;
        if (video && USE_TEXTUREVIEW) {
            textureView = new TextureView(context);
            textureView.setSurfaceTextureListener(new MediaPlayerSurfaceListener(this));
            addView(textureView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            textureView = null;
        }
        setWillNotDraw(false);
    }

    /** Opens the source of config; a player already open drops its previous source without a report. */
    public void Open(MediaPlayerConfig config, MediaPlayerCallback callback) {
        Session opening;
        synchronized (this) {
            if (session != null) {
                session.interrupt();
            }
            playerConfig = config != null ? config : new MediaPlayerConfig();
            this.callback = callback;
            muted = playerConfig.getEnableAudio() == 0;
            state = PlayerState.Opening;
            opening = session = new Session(playerConfig.getConnectionUrl());
        }
        opening.start();
    }

    public void Close() {
        MediaPlayerCallback closed;
        synchronized (this) {
            if (state == PlayerState.Closed) {
                return;
            }
            state = PlayerState.Closing;
            if (session != null) {
                session.interrupt();
                session = null;
            }
            closed = callback;
            state = PlayerState.Closed;
        }
        postInvalidate();
        if (closed != null) {
            closed.Status(PlayerNotifyCodes.PLP_CLOSE_SUCCESSFUL.getValue());
        }
    }

    public synchronized void Play() {
        if (state == PlayerState.Paused) {
            pausedTotal += System.currentTimeMillis() - pausedAt;
            pausedForSurface = false;
            state = PlayerState.Started;
        }
    }

    public synchronized void Pause() {
        if (state == PlayerState.Started) {
            pausedAt = System.currentTimeMillis();
            state = PlayerState.Paused;
        }
    }

    /** The surface is going away: playback pauses until a new one comes. */
    synchronized void handlePause() {
        if (state == PlayerState.Started) {
            Pause();
            pausedForSurface = true;
        }
    }

    public PlayerState getState() {
        return state;
    }

    public MediaPlayerConfig getConfig() {
        return playerConfig;
    }

    public int getVideoWidth() {
        return playing() ? FRAME_WIDTH : 0;
    }

    public int getVideoHeight() {
        return playing() ? FRAME_HEIGHT : 0;
    }

    /** The current frame at width x height, or null when nothing plays. */
    public VideoShot getVideoShot(int width, int height) {
        if (!playing() || width <= 0 || height <= 0) {
            return null;
        }
        // Filled through a Bitmap, so the bytes are in the platform's ARGB_8888 layout.
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        frame.eraseColor(FRAME_COLOR);
        ByteBuffer data = ByteBuffer.allocate(frame.getByteCount());
        frame.copyPixelsToBuffer(data);
        frame.recycle();
        data.rewind();
        return new VideoShot(data);
    }

    /** true mutes the sound, false lets it play. */
    public void toggleMute(boolean mute) {
        muted = mute;
    }

    public TextureView getTextureView() {
        return textureView;
    }

    public void UpdateView() {
        requestLayout();
        invalidate();
    }

    public void onDestroy() {
        Close();
        callback = null;
    }

    /** Milliseconds played since the source started, pauses left out. */
    public synchronized long getStreamPosition() {
        if (!playing()) {
            return 0;
        }
        long now = state == PlayerState.Paused ? pausedAt : System.currentTimeMillis();
        return now - startedAt - pausedTotal;
    }

    /** A live source has no known length. */
    public long getStreamDuration() {
        return 0;
    }

    /** Nothing is buffered ahead. */
    public long getStreamPrebufferTime() {
        return 0;
    }

    public Position getLiveStreamPosition() {
        return new Position(getStreamPosition(), getStreamDuration(), 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (video && textureView == null && playing()) {
            canvas.drawColor(FRAME_COLOR);
        }
    }

    private boolean playing() {
        return state == PlayerState.Started || state == PlayerState.Paused;
    }

    /** One Open: checks the source, reports, then watches the source and the surface until closed. */
    private class Session extends WorkerThread {
        private final String url;

        Session(String url) {
            this.url = url;
            setName("vxg-player");
        }

        private boolean current() {
            return session == this && !isInterrupted();
        }

        private void report(PlayerNotifyCodes code) {
            MediaPlayerCallback listener = callback;
            if (current() && listener != null) {
                listener.Status(code.getValue());
            }
        }

        @Override
        public void run() {
            report(PlayerNotifyCodes.PLP_BUILD_STARTING);
            boolean reached = answers(url, true);
            synchronized (MediaPlayer.this) {
                if (!current()) {
                    return;
                }
                state = reached ? PlayerState.Started : PlayerState.Stopped;
                startedAt = System.currentTimeMillis();
                pausedTotal = 0;
            }
            if (!reached) {
                Log.i(TAG, "no answer from " + hidden(url));
                report(PlayerNotifyCodes.CP_CONNECT_FAILED);
                return;
            }
            report(PlayerNotifyCodes.PLP_PLAY_SUCCESSFUL);
            showFrame();
            report(PlayerNotifyCodes.VRP_FIRSTFRAME);
            int timeout = playerConfig.getDataReceiveTimeout() > 0 ? playerConfig.getDataReceiveTimeout() : 30000;
            while (current()) {
                try {
                    if (waitSurfaceCreated.await(timeout)) {
                        if (pausedForSurface) {
                            Play();
                        }
                        showFrame();
                        continue;
                    }
                } catch (InterruptedException e) {
                    return;
                }
                if (current() && !answers(url, false)) {
                    synchronized (MediaPlayer.this) {
                        if (current()) {
                            state = PlayerState.Stopped;
                        }
                    }
                    report(PlayerNotifyCodes.CP_ERROR_NODATA_TIMEOUT);
                    return;
                }
            }
        }

        /** Draws the solid frame, or waits for a surface to draw it on. */
        private void showFrame() {
            if (!video) {
                return;
            }
            if (textureView == null) {
                postInvalidate();
                return;
            }
            Surface surface = mSurface;
            if (!mIsSurfaceReady || surface == null || !surface.isValid()) {
                queueSurfaceCreate.offer(this);
                return;
            }
            try {
                Canvas canvas = surface.lockCanvas(null);
                canvas.drawColor(FRAME_COLOR);
                surface.unlockCanvasAndPost(canvas);
            } catch (RuntimeException e) {
                Log.w(TAG, "frame not drawn: " + e);
            }
        }
    }

    /** Whether the source answers: its HLS master playlist can be read (when asked), or its host and port take a
     *  TCP connection (default ports: rtsp 554, http 80, https 443, rtmp 1935). */
    private boolean answers(String url, boolean readPlaylist) {
        if (url == null) {
            return false;
        }
        int colon = url.indexOf("://");
        if (colon <= 0) {
            return false;
        }
        String scheme = url.substring(0, colon).toLowerCase(Locale.ROOT);
        String rest = url.substring(colon + 3);
        int slash = rest.indexOf('/');
        String authority = slash < 0 ? rest : rest.substring(0, slash);
        String path = slash < 0 ? "" : rest.substring(slash).split("[?#]")[0];
        if (readPlaylist && scheme.startsWith("http") && path.toLowerCase(Locale.ROOT).endsWith(".m3u8")) {
            abrHLSStreams = null;
            abrHLSFetchTask = new AbrHlsStreamFetcher(this);
            abrHLSFetchTask.start();
            try {
                waitGetHLSStreams.await(2L * CONNECT_TIMEOUT + 1000);
            } catch (InterruptedException e) {
                return false;
            }
            return abrHLSStreams != null;
        }
        authority = authority.substring(authority.lastIndexOf('@') + 1);
        String host = authority;
        String port = "";
        if (authority.startsWith("[")) {
            int close = authority.indexOf(']');
            host = authority.substring(1, Math.max(close, 1));
            port = close >= 0 && authority.startsWith(":", close + 1) ? authority.substring(close + 2) : "";
        } else if (authority.indexOf(':') >= 0) {
            host = authority.substring(0, authority.indexOf(':'));
            port = authority.substring(authority.indexOf(':') + 1);
        }
        int number;
        try {
            number = !port.isEmpty() ? Integer.parseInt(port) : scheme.equals("rtsp") ? 554
                    : scheme.equals("http") ? 80 : scheme.equals("https") ? 443 : scheme.equals("rtmp") ? 1935 : -1;
        } catch (NumberFormatException e) {
            return false;
        }
        if (host.isEmpty() || number <= 0 || number > 65535) {
            return false;
        }
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, number), CONNECT_TIMEOUT);
            return true;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }

    private static String hidden(String url) {
        return url == null ? null : url.replaceFirst("//.*@", "//");
    }
}
