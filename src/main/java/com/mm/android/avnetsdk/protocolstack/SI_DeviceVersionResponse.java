package com.mm.android.avnetsdk.protocolstack;

/**
 * Device software version: the text after the header, up to the first zero byte.
 */
public class SI_DeviceVersionResponse implements IPDU
{
    private String version;

    public String getVersion()
    {
        return version;
    }

    @Override
    public byte[] Serialize()
    {
        return null;
    }

    @Override
    public boolean Deserialize(byte[] buffer)
    {
        if (buffer == null || buffer.length < 32)
        {
            return false;
        }
        int end = 32;
        while (end < buffer.length && buffer[end] != 0)
        {
            end++;
        }
        version = new String(buffer, 32, end - 32);
        return true;
    }
}
