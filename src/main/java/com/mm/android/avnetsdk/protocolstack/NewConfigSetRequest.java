/*
 * Builds a SetConfig request by splicing a request prefix onto caller-supplied JSON, behind a
 * 32-byte header with type 0xF5, the body length at offset 4 and the sequence number at offset 8;
 * the channel is sent one-based.
 */
package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.utilty.ExtByte;

public class NewConfigSetRequest implements IPDU {
    public int m_nChannel;                  // 通道号
    public int m_nSequence;                 // 包序号
    public String m_strCfgName;             // 请求配置名
    public byte[] m_buffer;                 // JSON buffer

    @Override
    public byte[] Serialize() {

        // The prefix ends with a comma and no closing brace, because m_buffer's first byte,
        // expected to be an opening brace, is skipped so its members join this object. Example:
        // m_buffer {"X":1} yields {"Request":{...},"X":1}.
        String strFormat = String.format(
                "{\"Request\":{\"Channel\":%d,\"Name\":\"%s\",\"OperateType\":\"SetConfig\"},",
                m_nChannel+1, m_strCfgName);

        // 包总长度
        int nTotalLen = m_buffer.length + strFormat.length()
                + ProtocolDefine.HEADER_SIZE - 1;

        // The length is one byte less than prefix plus buffer because that leading byte is
        // dropped; m_buffer must be non-null and at least one byte long.
        byte[] data = new byte[nTotalLen];
        // 标识符
        data[0] = (byte)0xF5;
        // 负载长度
        ExtByte.DWORD(
                data, 4,
                strFormat.length() + m_buffer.length - 1
        );
        // 包序号
        ExtByte.DWORD(
                data, 8,
                m_nSequence
        );

        // 请求参数
        System.arraycopy(
                strFormat.getBytes(), 0,
                data, ProtocolDefine.HEADER_SIZE,
                strFormat.length()
        );

        // JSON buffer (跳过首字节, 与请求参数拼接)
        System.arraycopy(
                m_buffer, 1,
                data, ProtocolDefine.HEADER_SIZE + strFormat.length(),
                m_buffer.length - 1
        );

        return data;
    }

    @Override
    public boolean Deserialize(byte[] pBuffer) {
        // Returns true without reading the reply.
        return true;
    }
}
