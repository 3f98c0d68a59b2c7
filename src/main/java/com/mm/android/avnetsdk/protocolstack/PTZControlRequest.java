/*
 * Builds a 32-byte PTZ command: type 0x12, channel in byte 9, command type in byte 10 and the low
 * bytes of the three parameters in bytes 11, 12 and 16.
 */
package com.mm.android.avnetsdk.protocolstack;

// PTZ控制
public class PTZControlRequest implements IPDU {

    public boolean m_bStop;

    public int m_nChannelId;
    public byte m_nType;
    public int m_nParm1;
    public int m_nParm2;
    public int m_nParm3;

    @Override
    public byte[] Serialize() {
        byte[] data = new byte[ProtocolDefine.HEADER_SIZE];

        data[0x00] = 0x12;
        // Only the low byte is sent, so channel 300 goes out as 44.
        data[0x09] = (byte)m_nChannelId;

        data[0x0a] = m_nType;

        data[0x0b] = (byte)m_nParm1;
        data[0x0c] = (byte)m_nParm2;
        data[0x10] = (byte)m_nParm3;

        // A stop keeps the channel and command type but sets byte 8 to 1 and clears the three
        // parameter bytes written above.
        if (m_bStop) {
            data[0x08] = (byte) 0x01;
            data[0x0b] = 0x00;
            data[0x0c] = 0x00;
            data[0x10] = 0x00;
        }

        return data;
    }

    @Override
    public boolean Deserialize(byte[] pBuffer) {
        return false;
    }
}
