/*
 * Keeps the JSON body of a config reply, everything after the 32-byte header, in m_buffer.
 */
package com.mm.android.avnetsdk.protocolstack;

public class NewConfigGetResponse implements IPDU {

    public byte[] m_buffer = null;

    @Override
    public boolean Deserialize(byte[] data) {

        // 放行
        int nBodyLen = data.length - ProtocolDefine.HEADER_SIZE;
        // The input must be at least 32 bytes long, or the array length goes negative and this
        // throws.
        m_buffer = new byte[nBodyLen];
        System.arraycopy(data, ProtocolDefine.HEADER_SIZE, m_buffer, 0, nBodyLen);

        return true;
    }

    // 未实现
    @Override
    public byte[] Serialize() {
        return null;
    }
}
