/*
 * Holds the input of a live view: the channel and stream subtype, the view to draw on, the data,
 * network and player listeners, and a user object.
 */
package com.mm.android.avnetsdk.param;

import com.mm.android.avplaysdk.IPlayView;

public class AV_IN_RealPlay {
    public int nChannelID;
    public int nSubType;
    public IPlayView playView;
    public IAV_DataListener dataListener;
    public IAV_NetWorkListener netWorkListener;
    public IAV_PlayerEventListener playerEventListener;
    public Object objUserParam;
}
