package com.mm.android.avplaysdk.render;

/**
 * Called by the native player from its own thread. Video types: 0 frame info, 1 overlay mark, 2
 * format not supported.
 */
public interface IRenderListener
{
    void onVideoInfo(int type, int rate, int width, int height, int stamp);

    void onListInfo(int nBlockCount);

    void onAudioInfo(int nChannels, int nBitsPerSample, int nSamplesPerSecond);

    void onAudioData(byte[] pData, int offset, int nDataLen);

    void onLostFrame();

    void onPlayPosition(int nPlayPos);
}
