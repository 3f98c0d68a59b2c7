package com.mm.android.avplaysdk;

import android.view.SurfaceView;

/**
 * Told by a play view's renderer about the view, e.g. message 1 when it can no longer draw.
 */
public interface IViewListener
{
    void onViewMessage(int message, SurfaceView view, int param);
}
