/*
 * Stand-in for the listener of the vendor's native TCP library (tplayer): see TPTCPClient.
 */
package com.mm.android.tplayer;

public interface ITPListener {
    /**
     * Gets the bytes read so far (unconsumed ones from the last call first) and returns how many
     * trailing bytes it left unconsumed, to be handed again with the next read.
     */
    int onData(int connectId, byte[] buf, int len);

    int onSendDataAck(int connectId, int len);

    int onDisconnect(int connectId);

    int onReconnect(int connectId);
}
