/*
 * Plays back a network stream that the caller pushes in through inputData. The bytes go to the
 * native indexer owned by a NetDataSource built from the caller's listener. play registers a
 * PlayGroup with EngineModel and starts the engine. Unlike the file player, this class never
 * starts or stops its source itself.
 */
package com.mm.android.avplaysdk;

import com.mm.android.avplaysdk.engine.EngineModel;
import com.mm.android.avplaysdk.engine.PlayGroup;
import com.mm.android.avplaysdk.indexer.NetDataSource;
import com.mm.android.avplaysdk.nativeplayer.DHPlayer;

public class AVPlayBackPlayer extends AVPlayer
{

    private NetDataSource dataSource = null;

    private PlayGroup playGroup = null;

    // 构造函数
    public AVPlayBackPlayer(AVPlaySDK.AV_FILE_HEADER header,
            IInputDataListener inputDataListener)
    {
        dataSource = new NetDataSource(inputDataListener);
        playGroup = new PlayGroup();
    }

    @Override
    public boolean inputData(byte[] pDataBuf, int nOffset, int nDataLen)
    {
        // Bytes bypass the data source object and go straight to its native indexer, and the
        // native call's result is returned as is.
        return DHPlayer.inputStream(dataSource.getIndexer().getIndexer(),
                pDataBuf, nOffset, nDataLen);
    }

    @Override
    public void onListInfo(int nBlockCount)
    {
        // Same refill rule as the file player: three or fewer queued blocks ask the engine to
        // request more data.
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

        EngineModel.instance().start(ENGINE_MIN_THRESHOLD);

        return super.play(playView, playListener);
    }

    @Override
    public boolean stop()
    {

        // The group is unregistered before the source is destroyed, so the engine is no longer
        // driving this source when it is torn down.
        EngineModel.instance().removePlayGroup(playGroup);
        dataSource.destroy();

        return super.stop();
    }

    @Override
    public boolean setPlayPos(int nPos)
    {
        // Only the queued data is dropped here; nPos is not passed to the data source, and the
        // base method simply returns true.
        DHPlayer.clearIndexList(dataSource.getIndexer().getIndexer());
        DHPlayer.clearPlayList(m_nativePlayer);

        return super.setPlayPos(nPos);
    }
}
