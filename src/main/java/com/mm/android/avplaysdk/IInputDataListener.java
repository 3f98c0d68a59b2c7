package com.mm.android.avplaysdk;

/**
 * Told by a playback player how much data it still holds, so the source can resume feeding it.
 */
public interface IInputDataListener
{
    void notifyInputData(int nTotalSize);
}
