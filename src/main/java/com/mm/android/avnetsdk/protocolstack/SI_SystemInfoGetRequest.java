/*
 * Builds a fixed 32-byte query: the first byte is a constant, the type is at offset 8, the subtype
 * at offset 12, and all other bytes are zero.
 */
package com.mm.android.avnetsdk.protocolstack;

public class SI_SystemInfoGetRequest implements IPDU
{
    public byte m_nType;
    public byte m_nSubType;

    @Override
    public byte[] Serialize()
    {
        byte[] buffer = new byte[32];
        buffer[0] = (byte) 0xA4;
        buffer[8] = m_nType;
        buffer[12] = m_nSubType;

        // For type 4, the subtype byte is forced to 0xFF, replacing m_nSubType.
        if (m_nType == 4)
        {
            buffer[12] = (byte) (0xff);
        }

        return buffer;
    }

    @Override
    public boolean Deserialize(byte[] buffer)
    {

        return false;
    }

}
