/*
 * Builds a 32-byte request that starts or stops talk data on a channel: the channel ID, truncated
 * to a byte, goes at offset 8 and a start flag of 1 or 0 at offset 12.
 */
package com.mm.android.avnetsdk.protocolstack;

public class AudioTalkDataRequest implements IPDU {
    public int m_nEncodeType = 0;
    public boolean m_bStart = true;
    public int m_nChannelID = 0;

    @Override
    public byte[] Serialize() {
        byte[] data = new byte[32];

        data[0] = (byte) 0xC0;

        data[8] = (byte) m_nChannelID;

        if (m_bStart) {
            data[12] = (byte) 0x01;
        } else {
            data[12] = (byte) 0x00;
        }

        return data;
    }

    @Override
    public boolean Deserialize(byte[] recvBuf) {
        return false;
    }
}
