/*
 * Builds a 32-byte talk start or stop request: byte 8 is 0x02 to start and 0x03 to stop, and byte
 * 13 carries the encode type truncated to a byte.
 */
package com.mm.android.avnetsdk.protocolstack;

public class AudioTalkRequest implements IPDU {
    public int m_nEncodeType = 0;
    public boolean m_bStart = true;

    @Override
    public byte[] Serialize() {
        byte[] data = new byte[32];

        data[0] = 0x1D;

        if (m_bStart) {
            data[8] = 0x02;
        } else {
            data[8] = 0x03;
        }

        data[12] = 0x00;
        data[13] = (byte) m_nEncodeType;

        return data;
    }

    @Override
    public boolean Deserialize(byte[] recvBuf) {
        return false;
    }
}
