/*
 * Plays a local file by pairing this player with a FileDataSource inside a PlayGroup that
 * EngineModel drives. play registers the group, starts the source and the engine, then runs the
 * base play. stop undoes this in reverse: it stops the source, unregisters the group and destroys
 * the source. Seeking clears queued native data before the source moves.
 */
package com.mm.android.avplaysdk;

import com.mm.android.avplaysdk.engine.EngineModel;
import com.mm.android.avplaysdk.engine.PlayGroup;
import com.mm.android.avplaysdk.indexer.FileDataSource;
import com.mm.android.avplaysdk.nativeplayer.DHPlayer;

public class AVFilePlayer extends AVPlayer
{

    private FileDataSource dataSource = null;
    
    private PlayGroup playGroup = null;
    
    public AVFilePlayer(String fileName)
    {
        dataSource = new FileDataSource(fileName);
        playGroup = new PlayGroup();
    }

    @Override
    public void onListInfo(int nBlockCount)
    {
        // When the native side reports three or fewer queued blocks, the engine is asked to send
        // more data for this player; at four or more nothing is requested.
        if (nBlockCount <= 3)
        {
            EngineModel.instance().notifySendData(this);
        }
    }
    
    @Override
    public boolean play(IPlayView playView, IPlayListener playListener)
    {
        playGroup.setPlayer(this);
        playGroup.setDataSource(dataSource);
        
        EngineModel.instance().addPlayGroup(playGroup);
        
        dataSource.start();
        
        EngineModel.instance().start(ENGINE_MIN_THRESHOLD);
        return super.play(playView, playListener);
    }
    
    @Override
    public boolean stop()
    {
        dataSource.stop();
        
        EngineModel.instance().removePlayGroup(playGroup);
        dataSource.destroy();
        
        return super.stop();
    }

    @Override
    public void onPlayPosition(int nPlayPos)
    {
        // Unlike the base version, this reports the data source's start and end times and needs
        // the listener passed to play to be non-null.
        m_playListener.onPlayPosition(this, dataSource.getStartTime(), dataSource.getEndTime(), nPlayPos);
    }

    @Override
    public boolean setPlayPos(int nPos)
    {
        // Both native lists are cleared before the source moves, so blocks read for the old
        // position are not played after the seek.
        DHPlayer.clearPlayList(m_nativePlayer);
        DHPlayer.clearIndexList(dataSource.getIndexer().getIndexer());
        dataSource.setPlayPos(nPos);
        
        return super.setPlayPos(nPos);
    }
}
