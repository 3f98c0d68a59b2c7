/*
 * Parses channel names from a reply in one of two layouts chosen by byte 8, and records which one
 * in m_nProVer, 0 for the fixed layout and 1 for the delimited one.
 */
package com.mm.android.avnetsdk.protocolstack;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ChannelNameGetResponse implements IPDU {

    public String[] m_strChnNames = null;
    public int m_nProVer = 0;

    @Override
    public byte[] Serialize() {

        return null;
    }

    @Override
    public boolean Deserialize(byte[] recvBuf) {
        if (recvBuf == null || recvBuf.length < 32) {
            return false;
        }

        ByteBuffer buf = ByteBuffer.wrap(recvBuf);
        buf.order(ByteOrder.LITTLE_ENDIAN); // 如果你使用的是Little-Endian，你得说一声。

        // The payload length is read little-endian from offset 4 and must be positive and fit
        // after the 32-byte header, even for the fixed layout, which does not use it otherwise.
        int dataLen = buf.getInt(4);
        if (dataLen <= 0 || dataLen > recvBuf.length - 32) {
            return false;
        }

        if (recvBuf[8] == 0) {
            // The fixed layout needs 17 blocks of 32 bytes, 544 in all.
            if (recvBuf.length < 32 * 17) {
                return false;
            }
            m_strChnNames = new String[16];
            // 16 fixed-size names of 32 bytes each, following the 32-byte header
            for (int i = 1; i <= 16; i++)
            {
                try {
                    // Each name decodes all 32 bytes, so any zero padding stays in the string as
                    // NUL characters.
                    m_strChnNames[i - 1] = new String(recvBuf, 0 + 32 * i, 32, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return false;
                }
            }

            m_nProVer = 0;
        } else {
            String str = null;
            try {
                str = new String(recvBuf, 32, dataLen, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return false;
            }
            // Example: a payload of Cam1&&Cam2 gives two names; split drops trailing empty
            // strings, so a payload ending in && adds no empty name.
            m_strChnNames = str.split("&&");
            m_nProVer = 1;
        }

        return true;
    }
}
