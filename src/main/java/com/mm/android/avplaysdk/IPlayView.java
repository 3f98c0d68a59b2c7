package com.mm.android.avplaysdk;

/**
 * A view that draws the frames of an AVPlayer: the player sets itself, starts the view and calls
 * render at the frame rate.
 */
public interface IPlayView
{
    boolean init(IViewListener listener);

    void render();

    void setPlayer(AVPlayer player);

    boolean stop();

    boolean snapPicture(String fileName, int type);

    void enableRender(boolean enable);

    boolean start();

    void uninit();
}
