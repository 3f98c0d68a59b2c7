/*
 * Parses a general-configuration reply: Deserialize creates a fresh GeneralConfig and fills only
 * its video format. The native helper reads that value from the body starting after the 32-byte
 * header. getGeneralConfig returns null until Deserialize has run.
 */
package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.protocolstack.classstruct.GeneralConfig;

public class QueryGeneralConfigResponse implements IPDU
{
    private GeneralConfig   generalConfig = null;

    @Override
    public byte[] Serialize()
    {
        return null;
    }

    @Override
    public boolean Deserialize(byte[] buffer)
    {
        generalConfig = new GeneralConfig();
        int temp = 32;
        generalConfig.VideoFmt = (short)NativeProtocolHelper.getVideoStandard(buffer, temp);
        return true;
    }

    public GeneralConfig getGeneralConfig()
    {
        return generalConfig;
    }
}
