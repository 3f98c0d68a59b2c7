/*
 * Stand-in for the TCP client of the vendor's native TCP library (tplayer), written on java.net.Socket:
 * connect with a time-out, write whole packets, and a reader thread that hands the bytes to the
 * listener and keeps what it leaves unconsumed for the next read (ITPListener.onData). Optional
 * keep-alive packet (sent by heartbeat()), disconnect report and one reconnect attempt.
 */
package com.mm.android.tplayer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

public class TPTCPClient {
    /** Must hold the biggest packet the peer sends. */
    private static final int RECEIVE_BUFFER = 1 << 20;
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final int connectId = NEXT_ID.getAndIncrement();
    private ITPListener listener;
    private volatile Socket socket;
    private OutputStream out;
    private volatile boolean closed;
    private byte[] keepLiveBuf;
    private volatile boolean detectDisconnect;
    private volatile boolean reconnectEnable;
    private String host;
    private int port;
    private int timeout;

    public void setListener(ITPListener listener) {
        this.listener = listener;
    }

    /** Returns 0 once connected, -1 if the host can't be reached within timeoutMs. */
    public int connect(String host, int port, int timeoutMs) {
        this.host = host;
        this.port = port;
        this.timeout = timeoutMs;
        closed = false;
        if (!open()) {
            return -1;
        }
        Thread reader = new Thread(this::readLoop, "TPTCPClient-" + connectId);
        reader.setDaemon(true);
        reader.start();
        return 0;
    }

    private boolean open() {
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(host, port), timeout);
            s.setTcpNoDelay(true);
            synchronized (this) {
                out = s.getOutputStream();
                socket = s;
            }
            return true;
        } catch (IOException | IllegalArgumentException e) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
            return false;
        }
    }

    private void readLoop() {
        byte[] buf = new byte[RECEIVE_BUFFER];
        int kept = 0;
        while (!closed) {
            try {
                InputStream in = socket.getInputStream();
                int n = in.read(buf, kept, buf.length - kept);
                if (n < 0) {
                    throw new IOException("closed by peer");
                }
                int total = kept + n;
                int left = listener == null ? 0 : listener.onData(connectId, buf, total);
                if (left < 0 || left > total || (left == buf.length)) {
                    left = 0;
                }
                System.arraycopy(buf, total - left, buf, 0, left);
                kept = left;
            } catch (IOException e) {
                if (closed) {
                    return;
                }
                kept = 0;
                if (reconnectEnable && open()) {
                    if (listener != null) {
                        listener.onReconnect(connectId);
                    }
                    continue;
                }
                closed = true;
                closeSocket();
                if (detectDisconnect && listener != null) {
                    listener.onDisconnect(connectId);
                }
                return;
            }
        }
    }

    /** Sends the whole buffer; 0 when written, -1 when not connected or the write fails. */
    public int write(int flags, byte[] data) {
        if (data == null) {
            return -1;
        }
        synchronized (this) {
            if (closed || out == null) {
                return -1;
            }
            try {
                out.write(data);
                out.flush();
            } catch (IOException e) {
                return -1;
            }
        }
        if (listener != null) {
            listener.onSendDataAck(connectId, data.length);
        }
        return 0;
    }

    public void close() {
        closed = true;
        closeSocket();
    }

    private void closeSocket() {
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Sends the keep-alive packet, if one was set. */
    public void heartbeat() {
        byte[] buf = keepLiveBuf;
        if (buf != null) {
            write(0, buf);
        }
    }

    public void setKeepLiveBuf(byte[] buf) {
        keepLiveBuf = buf;
    }

    /** When set, a connection lost (not closed here) is reported to onDisconnect. */
    public void setDetectDisconnect(boolean detect) {
        detectDisconnect = detect;
    }

    /** When set, a lost connection is opened again once before it counts as lost. */
    public void setReconnectEnable(boolean enable) {
        reconnectEnable = enable;
    }
}
