/*
 * Builds the registration message for a sub-connection. Protocol version 6 and above use a text
 * format after a 32-byte header; older versions use a fixed 32-byte binary layout. Both formats
 * need m_sessionID to hold at least four bytes, and m_nConnectID identifies the sub-connection
 * being registered.
 */
package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.utilty.ExtByte;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SubConnRegRequest implements IPDU
{
    public int    m_nProtocolVersion = 5;                          // 设备协议版本
    public byte[] m_sessionID        = null;                       // 会话ID
    public int    m_nConnectID       = 0;
    public int    m_nChannelCount    = 0;                        // Dvr通道数


    @Override
    public byte[] Serialize()
    {
        if(m_nProtocolVersion >= 6)
        {
            return serializeV6();
        }
        else
        {
            return serializeLegacy();
        }
    }

    private byte[] serializeV6()
    {
        String strBody= null;
        byte[] buffer = null;

        // The first four session bytes are read as a little-endian int for the SessionID line; for
        // example, 10 00 00 00 gives 16.
        ByteBuffer newBuffer = ByteBuffer.wrap(m_sessionID);
        newBuffer.order( ByteOrder.LITTLE_ENDIAN );
        int cmdSeq = newBuffer.getInt(0);

        strBody = String.format("TransactionID:0\r\n" +
                "Method:GetParameterNames\r\n" +
                "ParameterName:Dahua.Device.Network.ControlConnection.AckSubChannel\r\n" +
                "SessionID:%d\r\n" +
                "ConnectionID:%d\r\n" +
                "\r\n", cmdSeq, m_nConnectID);

        byte[] strBytes = strBody.getBytes();
        int nLength = strBytes.length;
        buffer = new byte[32 + nLength];
        buffer[0] = (byte) 0xF4;
        // The length written is the encoded byte count, which is the same number of bytes copied
        // after the header.
        ExtByte.DWORD(buffer, 4, nLength);
        System.arraycopy(strBytes, 0, buffer, 32, strBytes.length);

        return buffer;
    }

    private byte[] serializeLegacy()
    {
        byte[] buffer = new byte[32];
        buffer[0] = (byte) 0xF1;
        // The raw session bytes go to offsets 8 to 11 unchanged.
        System.arraycopy(m_sessionID, 0, buffer, 8, 4);
        // With 4 channels, connect ID 4 sends 2 and IDs 0 to 3 send 1. Byte 13 carries the connect
        // ID one-based.
        buffer[12] = (byte) (m_nConnectID == m_nChannelCount ? 2 : 1);
        buffer[13] = (byte) (m_nConnectID + 1);

        return buffer;
    }

    @Override
    public boolean Deserialize(byte[] buffer)
    {
        return false;
    }

}
