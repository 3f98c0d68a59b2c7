package com.mm.android.avnetsdk.protocolstack;

/**
 * Video property reply: the video standard of the device (0 PAL, 1 NTSC), read by the native helper.
 */
public class SI_VideoPropertyResponse implements IPDU
{
    public int m_nVideoStandard = -1;

    @Override
    public byte[] Serialize()
    {
        return null;
    }

    @Override
    public boolean Deserialize(byte[] buffer)
    {
        if (buffer == null || buffer.length <= 32)
        {
            return false;
        }
        m_nVideoStandard = NativeProtocolHelper.getVideoStandard(buffer, 32);
        return true;
    }
}
