package com.mm.android.avplaysdk;

import com.mm.android.avplaysdk.nativeplayer.DHPlayer;

/**
 * Plays a live stream: the caller's data goes straight to the native player.
 */
public class AVRealTimePlayer extends AVPlayer
{
    public AVRealTimePlayer(AVPlaySDK.AV_FILE_HEADER header)
    {
    }

    @Override
    public boolean inputData(byte[] pDataBuf, int nOffset, int nDataLen)
    {
        return DHPlayer.inputStream(m_nativePlayer, pDataBuf, nOffset, nDataLen);
    }
}
