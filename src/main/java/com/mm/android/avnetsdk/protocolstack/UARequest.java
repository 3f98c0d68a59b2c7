/*
 * Builds a fixed 32-byte request whose only variable content is mType, truncated to one byte at
 * offset 8. Deserialize is unused.
 */
package com.mm.android.avnetsdk.protocolstack;

public class UARequest implements IPDU
{

    public int mType;

    public UARequest(int type)
    {
        mType = type;
    }

    @Override
    public byte[] Serialize()
    {
        byte[] buffer = new byte[32];
        buffer[0] = (byte) 0xA6;
        buffer[8] = (byte) mType;

        return buffer;
    }

    @Override
    public boolean Deserialize(byte[] buffer)
    {
        return false;
    }

}
