/*
 * Builds a fixed 32-byte header-only audio format request; it has no payload and parses nothing.
 */
package com.mm.android.avnetsdk.protocolstack;

public class AudioFormatRequest implements IPDU {
    @Override
    public byte[] Serialize() {
        byte[] data = new byte[32];

        data[0] = (byte) 0xA4;

        data[8] = 0x0A;
        return data;
    }

    @Override
    public boolean Deserialize(byte[] recvBuf) {
        return false;
    }
}
