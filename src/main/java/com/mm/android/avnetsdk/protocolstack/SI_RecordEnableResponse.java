package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.protocolstack.classstruct.RecordEnable;

/**
 * Record capabilities of the device, read by the native helper from the body.
 */
public class SI_RecordEnableResponse implements IPDU
{
    public RecordEnable m_recordEnable = null;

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
        m_recordEnable = NativeProtocolHelper.getRecordEnable(buffer, 32);
        return true;
    }
}
