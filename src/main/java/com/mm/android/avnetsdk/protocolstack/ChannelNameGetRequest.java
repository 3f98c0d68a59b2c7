/*
 * Builds a fixed 64-byte channel name request: a 32-byte header and a 32-byte body that repeats
 * the header's first byte and sets byte 40 to 1.
 */
package com.mm.android.avnetsdk.protocolstack;

public class ChannelNameGetRequest implements IPDU {
    @Override
    public byte[] Serialize() {
        byte[] data = new byte[32 + 32];

        data[0] = (byte) 0xA8;

        data[32] = (byte) 0xA8;

        data[40] = 0x01;
        return data;
    }

    @Override
    public boolean Deserialize(byte[] recvBuf) {

        return false;
    }
}
