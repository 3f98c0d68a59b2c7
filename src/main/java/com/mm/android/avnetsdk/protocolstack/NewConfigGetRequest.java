/*
 * Builds a GetConfig request whose body is a one-line JSON object naming the configuration and
 * channel. The body sits behind a 32-byte header that carries type byte 0xF5, the body length at
 * offset 4 and the sequence number at offset 8.
 */
package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.utilty.ExtByte;

// 客户端发起的查询请求, 以JSON格式请求

public class NewConfigGetRequest implements IPDU {

    public int m_nChannel;                  // 通道号
    public int m_nSequence;                 // 包序号
    public String m_cfgName;                // 要获取的配置名

    /**
     * With this constructor the public fields must be set before Serialize, since m_cfgName is
     * formatted straight into the JSON.
     */
    public NewConfigGetRequest() {

    }

    public NewConfigGetRequest(int nChannel, int nSequence, String strCfgName) {

        m_nChannel = nChannel;
        m_nSequence = nSequence;
        m_cfgName = strCfgName;
    }

    @Override
    public byte[] Serialize() {
        // 查询参数模板
        String strFormat = String.format(
                "{\"Request\":{\"Channel\":%d,\"Name\":\"%s\",\"OperateType\":\"GetConfig\"}}",
                m_nChannel+1, m_cfgName);

        // 包总长度
        int nTotalLen = strFormat.length() + ProtocolDefine.HEADER_SIZE;
        // The channel goes out one-based, so m_nChannel 0 is sent as Channel 1. Lengths count
        // characters, so the name is expected to be ASCII for the byte copy below to match.
        byte[] data = new byte[nTotalLen];

        // 标识符
        data[0x00] = (byte)0xF5;

        // 负载长度
        ExtByte.DWORD(
                data, 0x04,
                strFormat.length()
        );

        // 包序号
        ExtByte.DWORD(data, 0x08, m_nSequence);

        System.arraycopy(
                strFormat.getBytes(),  0,
                data,                  ProtocolDefine.HEADER_SIZE,
                strFormat.length()
        );

        return data;
    }

    @Override
    public boolean Deserialize(byte[] data) {

        return false;
    }
}
