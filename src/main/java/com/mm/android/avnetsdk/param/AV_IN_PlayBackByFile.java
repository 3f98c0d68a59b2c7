/*
 * Input holder for playing back a recorded file: the channel, the file's record info, the view to
 * draw into, data, player-event and network listeners, and an opaque user object.
 */
package com.mm.android.avnetsdk.param;

import com.mm.android.avplaysdk.IPlayView;

public class AV_IN_PlayBackByFile {

    public Object           pUserParam;

    public int              nChannelID;
    public RecordFileInfo   recordFileInfo;
    public IPlayView        playView;
    public IAV_DataListener dataListener;
    public IAV_PlayerEventListener playerEventListener;

    public IAV_NetWorkListener netWorkListener;
}
