/*
 * Reads a zero-terminated string from the reply body after the 32-byte header and keeps it for
 * getDeviceID. getDeviceID returns null before a successful Deserialize.
 */
package com.mm.android.avnetsdk.protocolstack;

/**
 * 获取设备序列号
 *
 */
public class SI_DeviceIDResponse implements IPDU
{
    private String deviceId;

    public String getDeviceID()
    {
        return deviceId;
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
        int nTotalLength = buffer.length;
        nTotalLength = nTotalLength - 32;
        int pos = -1;
        // Finds the first zero byte of the body; for example, body bytes 'A','B',0 give pos 2 and
        // the ID "AB". With no zero byte, the whole body is used.
        for (int index = 0; index < nTotalLength; index++)
        {
            if (buffer[32 + index] == 0x00)
            {
                pos = index;
                break;
            }
        }
        if (pos == -1)
        {
            pos = nTotalLength;
        }

        // Decoded with the platform default charset.
        deviceId = new String(buffer, 32, pos);
        return true;
    }
}
