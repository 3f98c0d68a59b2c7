/*
 * Static entry point that checks arguments, records failures in AVErrorCenter for the calling
 * thread, and casts handles to AVPlayer to delegate. Handles must come from openStream or
 * openFile, because any other IPlayHandle fails the cast. The usual order is startup, then open,
 * play, then inputData, seek, speed or audio calls, then stop and close. Audio recording goes
 * through the VoiceIntercom singleton and does not depend on any play handle.
 */
package com.mm.android.avplaysdk;

import com.mm.android.audiorecord.IVoiceIntercomListener;
import com.mm.android.audiorecord.VoiceIntercom;

/**
 * 实时视频与文件回放SDK
 */

public class AVPlaySDK
{

    public static final int AVPLAY_OK = 0;

    public static final int AVPLAY_ERROR = -1;

    public static final int AVPLAY_SYSTEM_ERROR = -2;

    public static final int AVPLAY_INVALID_HANDLE = -3;

    public static final int AVPLAY_ILLEGAL_PARAM = -4;

    public static final int AVPLAY_RESOLUTION_UNSUPPORT = -5;

    public static final int AVPLAY_STREAM_UNSUPPORT = -6;

    public static final int AVPLAY_FILE_ERROR = -7;

    public static final int AVPLAY_NO_SDCARD = -8;

    public static final int AVPLAY_SNAP_FAILED = -9;

    public static final int AVPLAY_DECODER_INIT_FAILED = -10;

    public static final int AVPLAY_PLAYBACK_INIT_FAILED = -11;

    public static final int AV_STREAM_MODE_REAL_TIME = 0;

    public static final int AV_STREAM_MODE_PLAY_BACK = 1;

    public enum AUDIO_ENC_TYPE
    {
        AET_PCM8,//8bit
        AET_PCM16,//16bit
        AET_G711A,
        AET_G711U
    }

    public enum SAMPLE_PERSEC
    {
        SAMPLE_PERSEC_8000,
        SAMPLE_PERSEC_16000
    }

    public enum BIT_PERSAMPLE
    {
        BIT_PERSAMPLE_8,
        BIT_PERSAMPLE_16
    }

    public enum CHANNEL
    {
        CHANNEL_MONO,//单声道
    }

    /**
     * 文件头及数据标识
     */
    public class AV_FILE_HEADER
    {
        /**
         * AV_FILE_HEADER is a non-static inner class, so creating one needs an enclosing instance,
         * e.g. new AVPlaySDK().new AV_FILE_HEADER().
         */
        public byte[] fileHeadBuf = null; // 文件头缓存,前几字节表示文件总头长度。作为整个文件的起始字节序列

        public int nOffset = 0; // 首帧码流的偏移

        public int nHeadLen = 0; // 文件头长度
    }

    /**
     * 初始化播放库，调用其他函数前调用此函数进行初始化
     * 
     * @param strSysFolderPath 系统目录路径
     */
    public static final boolean startup(String strSysFolderPath)
    {
        int ret = AVPlayer.startup(strSysFolderPath);

        // The result is stored even on success, so after a good startup getLastError returns
        // AVPLAY_OK (0).
        AVErrorCenter.put(ret);

        return ret == AVPLAY_OK;
    }

    /**
     * 清理播放库，停止所有播放
     */
    public static final boolean cleanup()
    {
        return AVPlayer.cleanup();
    }

    /**
     * 获取上一次保存的错误码
     * 
     * @return 错误码
     */
    public static final int getLastError()
    {
        // Failures inside a player method record nothing here. A false return from such a call can
        // therefore leave getLastError with 0 or with a code from an earlier failure on the same
        // thread.
        return AVErrorCenter.get();
    }

    public static final String getSDKVersion()
    {
        return "1.00.0";
    }

    /**
     * 打开音视频数据流
     * 
     * @param header:作为整个文件的起始字节序列
     * @param nFileMode:流数据模式，0：实时流，1：文件回放流
     * @param inputDataListener:数据回调
     * @return 播放句柄
     */
    public static final IPlayHandle openStream(AV_FILE_HEADER header,
            int nFileMode, int nBufPoolSize, boolean bSupportWaterMark,
            IInputDataListener inputDataListener)
    {
        // 查符合参数
        if (AV_STREAM_MODE_PLAY_BACK == nFileMode && inputDataListener == null)
        {
            // Playback mode needs the listener because AVPlayBackPlayer builds its NetDataSource
            // from it; real-time mode accepts null.
            AVErrorCenter.put(AVPLAY_ILLEGAL_PARAM);
            return null;
        }

        // 创建播放器
        AVPlayer player = createPlayer(header, nFileMode, inputDataListener);
        if (player == null)
        {
            // createPlayer returns null only for a mode other than 0 or 1, so an unknown mode is
            // reported as AVPLAY_SYSTEM_ERROR, not AVPLAY_ILLEGAL_PARAM.
            AVErrorCenter.put(AVPLAY_SYSTEM_ERROR);
            return null;
        }

        // 打开播放器
        if (!player.open(nBufPoolSize, bSupportWaterMark))
        {
            player = null;
            // A failed open means the native player was not created, so the handle is dropped and
            // null is returned.
            AVErrorCenter.put(AVPLAY_SYSTEM_ERROR);
        }

        return player;
    }

    public static final void closeStream(IPlayHandle playHandle)
    {
        // A null handle is ignored with no error recorded. close does not unregister the play
        // group, which stop does, so stop should come before close.
        if (null != playHandle)
        {
            ((AVPlayer) playHandle).close();
        }
    }

    /**
     * 开始播放
     * 
     */
    public static final boolean play(IPlayHandle playHandle,
            IPlayView playView, IPlayListener playListener)
    {
        if (playHandle == null)
        {
            AVErrorCenter.put(AVPLAY_INVALID_HANDLE);
            return false;
        }

        return ((AVPlayer) playHandle).play(playView, playListener);
    }

    public static final boolean stop(IPlayHandle playHandle)
    {
        if (playHandle == null)
        {
            AVErrorCenter.put(AVPLAY_INVALID_HANDLE);
            return false;
        }

        return ((AVPlayer) playHandle).stop();
    }

    public static final boolean inputData(IPlayHandle playHandle,
            byte[] pDataBuf, int nOffset, int nDataLen)
    {
        // A zero length is rejected here; other offset or length values go to the player
        // unchecked.
        if (playHandle == null || pDataBuf == null || nDataLen == 0)
        {
            AVErrorCenter.put(AVPLAY_ILLEGAL_PARAM);
            return false;
        }

        return ((AVPlayer) playHandle).inputData(pDataBuf, nOffset, nDataLen);
    }

    // 打开文件
    public static final IPlayHandle openFile(String strFileName,
            boolean bSupportWaterMark)
    {
        if (strFileName == null)
        {
            AVErrorCenter.put(AVPLAY_ILLEGAL_PARAM);
            return null;
        }

        AVPlayer player = new AVFilePlayer(strFileName);
        // Files always open with a buffer pool size of 500, while streams take the caller's size.
        if (!player.open(500, bSupportWaterMark))
        {
            AVErrorCenter.put(AVPLAY_SYSTEM_ERROR);
            return null;
        }

        return player;
    }

    public static final void closeFile(IPlayHandle playHandle)
    {
        if (null != playHandle)
        {
            ((AVPlayer) playHandle).close();
        }
    }

    // 设置回放进度
    public static final boolean setPlayPos(IPlayHandle playHandle, int nPos)
    {
        // Only negative positions are rejected, and the position's unit is left to the player.
        if (playHandle == null || nPos < 0)
        {
            AVErrorCenter.put(AVPLAY_ILLEGAL_PARAM);
            return false;
        }

        return ((AVPlayer) playHandle).setPlayPos(nPos);
    }

    // 暂停播放(回放)
    public static final boolean pause(IPlayHandle playHandle, boolean bPause)
    {
        if (playHandle == null)
        {
            AVErrorCenter.put(AVPLAY_INVALID_HANDLE);
            return false;
        }

        // Pausing only changes the player's state, which makes the render timer skip drawing.
        return ((AVPlayer) playHandle).pause(bPause);
    }

    // 设置播放速度(回放)
    public static final boolean setPlaySpeed(IPlayHandle playHandle,
            int nSpeedLevel)
    {
        // && binds tighter than ||, so this rejects a null handle or any level other than -1, 0 or
        // 1; for example, 2 is rejected.
        if (playHandle == null || -1 != nSpeedLevel && 0 != nSpeedLevel
                && 1 != nSpeedLevel)
        {
            AVErrorCenter.put(AVPLAY_ILLEGAL_PARAM);
            return false;
        }

        return ((AVPlayer) playHandle).setPlaySpeed(nSpeedLevel);
    }

    public static final boolean snapPicture(IPlayHandle playHandle,
            String strSaveFileName, int nType)
    {
        // nType must be 0 or more; its meaning is left to the view's snapPicture.
        if (playHandle == null || strSaveFileName == null || nType < 0)
        {
            AVErrorCenter.put(AVPLAY_ILLEGAL_PARAM);
            return false;
        }

        return ((AVPlayer) playHandle).snapPicture(strSaveFileName, nType);
    }

    public static final boolean openAudio(IPlayHandle playHandle)
    {
        if (playHandle == null)
        {
            AVErrorCenter.put(AVPLAY_INVALID_HANDLE);
            return false;
        }

        return ((AVPlayer) playHandle).openAudio();
    }

    public static final boolean closeAudio(IPlayHandle playHandle)
    {
        if (playHandle == null)
        {
            AVErrorCenter.put(AVPLAY_INVALID_HANDLE);
            return false;
        }

        return ((AVPlayer) playHandle).closeAudio();
    }

    public static final short getAudioVolume(IPlayHandle playHandle)
    {
        if (playHandle == null)
        {
            AVErrorCenter.put(AVPLAY_INVALID_HANDLE);
            // -1 is also what the player returns when no audio format has arrived yet, so the two
            // cases look the same to the caller.
            return -1;
        }

        return ((AVPlayer) playHandle).getAudioVolume();
    }

    public static final boolean setAudioVolume(IPlayHandle playHandle,
            short sVolume)
    {
        if (playHandle == null)
        {
            AVErrorCenter.put(AVPLAY_INVALID_HANDLE);
            return false;
        }

        return ((AVPlayer) playHandle).setAudioVolume(sVolume);
    }

    public static final void enableRender(IPlayHandle playHandle, boolean enable)
    {
        // A null handle is silently ignored, and no error code is stored.
        if (null != playHandle)
        {
            ((AVPlayer) playHandle).enableRender(enable);
        }
    }

    public static final boolean openAudioRecord(
            IVoiceIntercomListener listener, SAMPLE_PERSEC es,
            BIT_PERSAMPLE bs, CHANNEL channel, AUDIO_ENC_TYPE enc)
    {
        if (listener == null)
        {
            AVErrorCenter.put(AVPLAY_ILLEGAL_PARAM);
            return false;
        }
        // Recording uses the shared VoiceIntercom instance, so at most one recording setup exists,
        // whatever number of players are open.
        return VoiceIntercom.instance().start(listener, es, bs, channel, enc);
    }

    public static final boolean closeAudioRecord()
    {

        return VoiceIntercom.instance().stop();
    }

    // 根据类型创建播放器
    private static final AVPlayer createPlayer(AV_FILE_HEADER header,
            int nFileMode, IInputDataListener inputDataListener)
    {
        // Mode 0 builds a real-time player, mode 1 a playback player, and any other mode yields
        // null.
        AVPlayer player = null;
        switch (nFileMode)
        {
        case AV_STREAM_MODE_REAL_TIME:
            player = new AVRealTimePlayer(header);
            break;
        case AV_STREAM_MODE_PLAY_BACK:
            player = new AVPlayBackPlayer(header, inputDataListener);
            break;
        default:
            break;
        }
        return player;
    }
}
