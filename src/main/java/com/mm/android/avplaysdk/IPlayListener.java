package com.mm.android.avplaysdk;

/**
 * Told by a player about the stream it plays.
 */
public interface IPlayListener
{
    int onSolutionChanged(IPlayHandle handle, int width, int height);

    int onLostFrame(IPlayHandle handle);

    int onNotSupportStream(IPlayHandle handle);

    int onPlayPosition(IPlayHandle handle, int position, int param, int playTime);
}
