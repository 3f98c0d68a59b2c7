/*
 * Stand-in for the Hikvision PlayM4 player (org.MediaPlayer.PlayM4), which no registry serves: the calls the app
 * makes. Not a decoder: a plain player with ports that takes the stream of the Hikvision SDK stand-in. openStream
 * reads the picture size from the stream header ("STANDIN-STREAM w=1280 h=720 ..."), inputData takes the frames
 * and follows their time stamps (ts=milliseconds), play draws one solid frame on the window when it is valid, and
 * getJPEG gives a solid JPEG of the picture size. A failed call returns false and leaves its code for
 * getLastError(port): 1 bad port or parameter, 2 call out of order, 3 buffer too small.
 */
package org.MediaPlayer.PlayM4;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.SurfaceHolder;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Player {

    private static final int PORTS = 64;
    private static final int PARA_OVER = 1;
    private static final int ORDER_ERROR = 2;
    private static final int BUF_OVER = 3;
    /** The colour of the frames this player "decodes". */
    private static final int FRAME_COLOR = Color.rgb(40, 90, 140);
    private static final Pattern SIZE = Pattern.compile("w=(\\d+) h=(\\d+)");
    private static final Pattern TIME = Pattern.compile("ts=(\\d+)");

    private static final Player INSTANCE = new Player();

    /** An int the player fills in (picture sizes, JPEG length). */
    public static class MPInteger {
        public int value;
    }

    private static class Port {
        int error;
        int openMode;
        SurfaceHolder window;
        boolean open;
        boolean playing;
        boolean paused;
        int width;
        int height;
        long playedTime;
        long frames;
    }

    private final Port[] ports = new Port[PORTS];
    private int soundPort = -1;

    public static Player getInstance() {
        return INSTANCE;
    }

    /** A free port, or -1 when all are taken. */
    public synchronized int getPort() {
        for (int i = 0; i < PORTS; i++) {
            if (ports[i] == null) {
                ports[i] = new Port();
                return i;
            }
        }
        return -1;
    }

    public synchronized boolean freePort(int port) {
        if (port(port) == null) {
            return false;
        }
        if (soundPort == port) {
            soundPort = -1;
        }
        ports[port] = null;
        return true;
    }

    public synchronized int getLastError(int port) {
        return port < 0 || port >= PORTS ? PARA_OVER : ports[port] == null ? ORDER_ERROR : ports[port].error;
    }

    /** Mode 0 is a real-time stream, 1 a file stream (playback); set before openStream. */
    public synchronized boolean setStreamOpenMode(int port, int mode) {
        Port p = port(port);
        if (p == null || (mode != 0 && mode != 1)) {
            return fail(p, PARA_OVER);
        }
        if (p.open) {
            return fail(p, ORDER_ERROR);
        }
        p.openMode = mode;
        return ok(p);
    }

    /** The stand-in's streams are not encrypted: a key of the given length is accepted and not used. */
    public synchronized boolean setSecretKey(int port, int keyType, byte[] key, int keyLength) {
        Port p = port(port);
        if (p == null || key == null || keyLength <= 0) {
            return fail(p, PARA_OVER);
        }
        return ok(p);
    }

    public synchronized boolean openStream(int port, byte[] header, int headerSize, int bufferSize) {
        Port p = port(port);
        if (p == null || header == null || headerSize <= 0 || headerSize > header.length || bufferSize <= 0) {
            return fail(p, PARA_OVER);
        }
        if (p.open) {
            return fail(p, ORDER_ERROR);
        }
        Matcher size = SIZE.matcher(new String(header, 0, headerSize, StandardCharsets.UTF_8));
        if (!size.find()) {
            return fail(p, PARA_OVER);
        }
        p.width = Integer.parseInt(size.group(1));
        p.height = Integer.parseInt(size.group(2));
        p.open = true;
        p.frames = 0;
        p.playedTime = 0;
        return ok(p);
    }

    /** Frames are taken once the stream is open, before play as after. */
    public synchronized boolean inputData(int port, byte[] data, int size) {
        Port p = port(port);
        if (p == null || data == null || size <= 0 || size > data.length) {
            return fail(p, PARA_OVER);
        }
        if (!p.open) {
            return fail(p, ORDER_ERROR);
        }
        Matcher time = TIME.matcher(new String(data, 0, size, StandardCharsets.UTF_8));
        if (time.find()) {
            p.playedTime = Long.parseLong(time.group(1));
        }
        p.frames++;
        return ok(p);
    }

    public synchronized boolean setVideoWindow(int port, int region, SurfaceHolder holder) {
        Port p = port(port);
        if (p == null || region != 0) {
            return fail(p, PARA_OVER);
        }
        p.window = holder;
        if (p.playing) {
            draw(p);
        }
        return ok(p);
    }

    public synchronized boolean play(int port, SurfaceHolder holder) {
        Port p = port(port);
        if (p == null) {
            return fail(null, PARA_OVER);
        }
        if (!p.open) {
            return fail(p, ORDER_ERROR);
        }
        if (holder != null) {
            p.window = holder;
        }
        p.playing = true;
        p.paused = false;
        draw(p);
        return ok(p);
    }

    /** 1 pauses, 0 resumes. */
    public synchronized boolean pause(int port, int pause) {
        Port p = port(port);
        if (p == null || (pause != 0 && pause != 1)) {
            return fail(p, PARA_OVER);
        }
        if (!p.playing) {
            return fail(p, ORDER_ERROR);
        }
        p.paused = pause == 1;
        return ok(p);
    }

    public synchronized boolean stop(int port) {
        Port p = port(port);
        if (p == null) {
            return false;
        }
        p.playing = false;
        p.paused = false;
        if (soundPort == port) {
            soundPort = -1;
        }
        return ok(p);
    }

    public synchronized boolean closeStream(int port) {
        Port p = port(port);
        if (p == null) {
            return false;
        }
        if (!p.open) {
            return fail(p, ORDER_ERROR);
        }
        p.open = false;
        p.playing = false;
        return ok(p);
    }

    /** Sound is played by one port at a time. */
    public synchronized boolean playSound(int port) {
        Port p = port(port);
        if (p == null) {
            return false;
        }
        soundPort = port;
        return ok(p);
    }

    public synchronized boolean stopSound() {
        soundPort = -1;
        return true;
    }

    public synchronized boolean getPictureSize(int port, MPInteger width, MPInteger height) {
        Port p = port(port);
        if (p == null || width == null || height == null) {
            return fail(p, PARA_OVER);
        }
        if (!p.open || p.frames == 0) {
            return fail(p, ORDER_ERROR);
        }
        width.value = p.width;
        height.value = p.height;
        return ok(p);
    }

    /** A JPEG of the current (solid) frame, at the picture size, once a frame has come. */
    public boolean getJPEG(int port, byte[] buffer, int size, MPInteger jpegSize) {
        int width;
        int height;
        synchronized (this) {
            Port p = port(port);
            if (p == null || buffer == null || jpegSize == null || size > buffer.length) {
                return fail(p, PARA_OVER);
            }
            if (!p.open || p.frames == 0) {
                return fail(p, ORDER_ERROR);
            }
            width = p.width;
            height = p.height;
        }
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        frame.eraseColor(FRAME_COLOR);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        frame.recycle();
        synchronized (this) {
            Port p = port(port);
            if (p == null) {
                return false;
            }
            if (jpeg.size() > size) {
                return fail(p, BUF_OVER);
            }
            System.arraycopy(jpeg.toByteArray(), 0, buffer, 0, jpeg.size());
            jpegSize.value = jpeg.size();
            return ok(p);
        }
    }

    /** Milliseconds of the stream played so far (the time stamp of the last frame taken). */
    public synchronized long getPlayedTimeEx(int port) {
        Port p = port(port);
        return p == null ? -1 : p.playedTime;
    }

    private void draw(Port p) {
        if (p.window == null || p.window.getSurface() == null || !p.window.getSurface().isValid()) {
            return;
        }
        Canvas canvas = p.window.lockCanvas();
        if (canvas != null) {
            canvas.drawColor(FRAME_COLOR);
            p.window.unlockCanvasAndPost(canvas);
        }
    }

    private Port port(int port) {
        return port < 0 || port >= PORTS ? null : ports[port];
    }

    private static boolean ok(Port p) {
        p.error = 0;
        return true;
    }

    private static boolean fail(Port p, int code) {
        if (p != null) {
            p.error = code;
        }
        return false;
    }
}
