/*
 * Frames one chunk of audio as a 32-byte header followed by the payload.
 */
package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.utilty.ExtByte;

public class AudioTalkDataSend implements IPDU {
    public int m_nChannel = 0;
    public int m_nEncodeType = 0;
    public byte[] m_audioBuf = null;
    public int m_nBufOffset = 0;
    public int m_nBufLen = 0;

    @Override
    public byte[] Serialize() {
        // m_audioBuf must hold at least m_nBufOffset + m_nBufLen bytes or arraycopy throws; the
        // same length is written as a DWORD at offset 4, and channel and encode type are truncated
        // to one byte each.
        byte[] data = new byte[32 + m_nBufLen];

        data[0] = (byte) 0x1D;

        ExtByte.DWORD(data, 4, m_nBufLen);
        data[8] = 0x02;

        data[12] = (byte) m_nChannel;
        data[13] = (byte) m_nEncodeType;

        System.arraycopy(m_audioBuf, m_nBufOffset, data, 32, m_nBufLen);

        return data;
    }

    @Override
    public boolean Deserialize(byte[] recvBuf) {
        return false;
    }
}
