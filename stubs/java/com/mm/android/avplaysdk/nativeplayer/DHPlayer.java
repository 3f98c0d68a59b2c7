/*
 * Stand-in for the avplaysdk native engine (decoder, play lists, index builder and feeding engine),
 * written in Java. Not a decoder: it plays the plain frames of the stand-in DVR (standin.StandInDvr),
 * each starting with "SVF0", width and height (LE16), frame rate, an RGB colour and its time (LE32,
 * seconds since 1970), and "decodes" a frame to a solid RGBA picture of that size and colour. Anything
 * else is reported as a stream it does not support.
 *
 * Handles: a player (createPlayer) keeps a bounded queue of frames that its thread plays at the frame
 * rate, telling the render listener the video size, the position and how many frames it still holds;
 * an index builder (createIndexBuilder) buffers a playback stream (type 0) or indexes a file (type 1);
 * sendData moves buffered frames to a player while it holds less than the threshold (ms) of video.
 */
package com.mm.android.avplaysdk.nativeplayer;

import com.mm.android.avplaysdk.indexer.IIndexListener;
import com.mm.android.avplaysdk.indexer.IndexInfo;
import com.mm.android.avplaysdk.render.IRenderListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class DHPlayer {
    private static final int INDEX_CAPACITY = 64;
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);
    private static final Map<Long, Object> HANDLES = new ConcurrentHashMap<Long, Object>();

    /** The header of a stand-in frame, or null when the bytes are not one. */
    static final class Frame {
        int width;
        int height;
        int fps;
        int rgb;
        int time;

        static Frame parse(byte[] b, int off, int len) {
            if (len < 16 || b[off] != 'S' || b[off + 1] != 'V' || b[off + 2] != 'F' || b[off + 3] != '0') {
                return null;
            }
            Frame f = new Frame();
            f.width = (b[off + 4] & 0xFF) | (b[off + 5] & 0xFF) << 8;
            f.height = (b[off + 6] & 0xFF) | (b[off + 7] & 0xFF) << 8;
            f.fps = Math.max(1, b[off + 8] & 0xFF);
            f.rgb = (b[off + 9] & 0xFF) << 16 | (b[off + 10] & 0xFF) << 8 | (b[off + 11] & 0xFF);
            f.time = (b[off + 12] & 0xFF) | (b[off + 13] & 0xFF) << 8 | (b[off + 14] & 0xFF) << 16 | (b[off + 15] & 0xFF) << 24;
            return f;
        }
    }

    static final class Player implements Runnable {
        final LinkedBlockingDeque<byte[]> queue;
        volatile IRenderListener listener;
        volatile boolean running;
        volatile boolean sound;
        Thread thread;
        Frame picture;
        boolean unsupportedTold;

        Player(int capacity) {
            queue = new LinkedBlockingDeque<byte[]>(capacity);
        }

        @Override
        public void run() {
            int period = 40;
            while (running) {
                byte[] data;
                try {
                    data = queue.poll(period, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    return;
                }
                IRenderListener l = listener;
                if (data != null) {
                    Frame f = Frame.parse(data, 0, data.length);
                    if (f == null) {
                        if (!unsupportedTold && l != null) {
                            l.onVideoInfo(2, 0, 0, 0, 0);
                        }
                        unsupportedTold = true;
                    } else {
                        synchronized (this) {
                            picture = f;
                        }
                        period = 1000 / f.fps;
                        if (l != null) {
                            l.onVideoInfo(0, f.fps, f.width, f.height, f.time);
                            l.onPlayPosition(f.time);
                        }
                    }
                }
                if (l != null) {
                    l.onListInfo(queue.size());
                }
                if (data != null && !queue.isEmpty()) {
                    try {
                        Thread.sleep(period);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }

        /** Play time of the queued frames, in ms. */
        int queuedMillis() {
            int ms = 0;
            for (byte[] data : queue) {
                Frame f = Frame.parse(data, 0, data.length);
                ms += f == null ? 40 : 1000 / f.fps;
            }
            return ms;
        }
    }

    static final class Index {
        final int type;
        final LinkedBlockingDeque<byte[]> blocks = new LinkedBlockingDeque<byte[]>(INDEX_CAPACITY);
        volatile IIndexListener listener;
        long filePos;

        Index(int type) {
            this.type = type;
        }
    }

    private static long register(Object o) {
        long handle = NEXT_HANDLE.getAndIncrement();
        HANDLES.put(handle, o);
        return handle;
    }

    private static <T> T get(long handle, Class<T> type) {
        Object o = HANDLES.get(handle);
        return type.isInstance(o) ? type.cast(o) : null;
    }

    /** 0 when the engine is ready. */
    public static int startup(String path) {
        return 0;
    }

    public static boolean cleanup() {
        for (Object o : HANDLES.values()) {
            if (o instanceof Player) {
                stopPlayer((Player) o);
            }
        }
        HANDLES.clear();
        return true;
    }

    /** A player whose queue holds up to bufPoolSize frames; 0 when the size is not positive. */
    public static long createPlayer(int port, int bufPoolSize, boolean waterMark) {
        if (bufPoolSize <= 0) {
            return 0;
        }
        return register(new Player(bufPoolSize));
    }

    public static void destroyPlayer(long player) {
        Player p = get(player, Player.class);
        if (p != null) {
            stopPlayer(p);
            HANDLES.remove(player);
        }
    }

    public static void setRenderListener(long player, IRenderListener listener) {
        Player p = get(player, Player.class);
        if (p != null) {
            p.listener = listener;
        }
    }

    public static boolean play(long player, int timeout) {
        Player p = get(player, Player.class);
        if (p == null) {
            return false;
        }
        synchronized (p) {
            if (!p.running) {
                p.running = true;
                p.thread = new Thread(p, "DHPlayer-" + player);
                p.thread.setDaemon(true);
                p.thread.start();
            }
        }
        return true;
    }

    public static boolean stop(long player) {
        Player p = get(player, Player.class);
        if (p == null) {
            return false;
        }
        stopPlayer(p);
        return true;
    }

    private static void stopPlayer(Player p) {
        Thread t;
        synchronized (p) {
            p.running = false;
            t = p.thread;
            p.thread = null;
        }
        if (t != null && t != Thread.currentThread()) {
            t.interrupt();
            try {
                t.join(1000);
            } catch (InterruptedException ignored) {
            }
        }
    }

    /** The stand-in frames carry no sound: this only records that sound is wanted. */
    public static boolean playSound(long player) {
        Player p = get(player, Player.class);
        if (p == null) {
            return false;
        }
        p.sound = true;
        return true;
    }

    public static boolean stopSound(long player) {
        Player p = get(player, Player.class);
        if (p == null) {
            return false;
        }
        p.sound = false;
        return true;
    }

    /**
     * Writes the current picture as RGBA into buffer and its size into size[0], size[1]. Returns 1,
     * 0 when there is no picture yet (or no buffer), -1 when the buffer is too small.
     */
    public static int decodeOneVideoFrame(long player, byte[] buffer, int[] size, boolean next) {
        Player p = get(player, Player.class);
        if (p == null || buffer == null) {
            return 0;
        }
        Frame f;
        synchronized (p) {
            f = p.picture;
        }
        if (f == null) {
            return 0;
        }
        int bytes = f.width * f.height * 4;
        if (bytes > buffer.length) {
            return -1;
        }
        for (int i = 0; i < bytes; i += 4) {
            buffer[i] = (byte) (f.rgb >> 16);
            buffer[i + 1] = (byte) (f.rgb >> 8);
            buffer[i + 2] = (byte) f.rgb;
            buffer[i + 3] = (byte) 0xFF;
        }
        if (size != null && size.length >= 2) {
            size[0] = f.width;
            size[1] = f.height;
        }
        return 1;
    }

    /**
     * Feeds len bytes to a player (one frame) or an index builder. False when the player or the
     * playback buffer is full, so the caller holds the data back.
     */
    public static boolean inputStream(long handle, byte[] data, int offset, int len) {
        if (data == null || len <= 0 || offset < 0 || offset + len > data.length) {
            return false;
        }
        byte[] copy = new byte[len];
        System.arraycopy(data, offset, copy, 0, len);
        Object o = HANDLES.get(handle);
        if (o instanceof Player) {
            return ((Player) o).queue.offerLast(copy);
        }
        if (o instanceof Index) {
            Index index = (Index) o;
            if (index.type == 0) {
                return index.blocks.offerLast(copy);
            }
            Frame f = Frame.parse(copy, 0, len);
            IIndexListener l = index.listener;
            if (f != null && l != null) {
                IndexInfo info = new IndexInfo();
                info.nFilePos = index.filePos;
                info.nDateTime = f.time;
                l.onAddOneIndex(info);
            }
            index.filePos += len;
            return true;
        }
        return false;
    }

    public static void clearIndexList(long indexer) {
        Index index = get(indexer, Index.class);
        if (index != null) {
            index.blocks.clear();
        }
    }

    public static void clearPlayList(long player) {
        Player p = get(player, Player.class);
        if (p != null) {
            p.queue.clear();
        }
    }

    public static long createEngine(long threshold) {
        return register(new Object());
    }

    public static boolean destroyEngine(long engine) {
        return HANDLES.remove(engine) != null;
    }

    /**
     * Moves buffered frames to the player until it holds threshold ms of video. 1 when the player
     * wanted data (the caller then reads the time left in the buffer), 0 when it had enough, 2 when the
     * player or the buffer is gone.
     */
    public static int sendData(long engine, long indexer, long player, int threshold) {
        Index index = get(indexer, Index.class);
        Player p = get(player, Player.class);
        if (index == null || p == null) {
            return 2;
        }
        if (p.queuedMillis() >= threshold) {
            return 0;
        }
        while (p.queuedMillis() < threshold) {
            byte[] block = index.blocks.pollFirst();
            if (block == null) {
                break;
            }
            if (!p.queue.offerLast(block)) {
                index.blocks.offerFirst(block);
                break;
            }
        }
        return 1;
    }

    /** Play time of the frames still buffered, in ms. */
    public static int getIndexRemainTime(long indexer) {
        Index index = get(indexer, Index.class);
        if (index == null) {
            return 0;
        }
        int ms = 0;
        for (byte[] data : index.blocks) {
            Frame f = Frame.parse(data, 0, data.length);
            ms += f == null ? 40 : 1000 / f.fps;
        }
        return ms;
    }

    /** Type 0: the buffer of a playback stream; type 1: the index of a file. */
    public static long createIndexBuilder(int type, String fileName) {
        return register(new Index(type));
    }

    public static void destroyIndexBuilder(long indexer) {
        HANDLES.remove(indexer);
    }

    public static void setIndexListener(long indexer, IIndexListener listener) {
        Index index = get(indexer, Index.class);
        if (index != null) {
            index.listener = listener;
        }
    }
}
