/*
 * Base player that owns a native player handle and drives a java.util.Timer that asks the view to
 * render at the frame rate scaled by the speed level. It also acts as the native IRenderListener,
 * taking video format, audio format and data, lost-frame and position callbacks and passing them
 * to the render objects and the IPlayListener. The state field is shared between the caller and
 * the timer thread and is volatile. The render-timer methods synchronize on the player. Subclasses
 * override play, stop, setPlayPos, inputData and the callbacks to attach their data sources; the
 * lifecycle is open, play, stop, close.
 */
package com.mm.android.avplaysdk;

import com.mm.android.avplaysdk.nativeplayer.DHPlayer;
import com.mm.android.avplaysdk.render.AudioRender;
import com.mm.android.avplaysdk.render.IRenderListener;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 播放器基类, 此类采用模板方法设计
 */
public abstract class AVPlayer implements IPlayHandle, IRenderListener
{
    /**
     * 播放状态
     */
    enum PlayState
    {
        PS_INIT, PS_PLAY, PS_PAUSE, PS_STOP
    }

    /**
     * Value that AVFilePlayer and AVPlayBackPlayer pass to EngineModel.start when playback begins.
     */
    protected int ENGINE_MIN_THRESHOLD = 5000;

    // 播放器对应的Native对象
    protected long m_nativePlayer = 0;

    // 渲染定时器
    private Timer renderTimer = null;

    /**
     * Current timer task; replaced each time the timer is rebuilt, and null after
     * cancelRenderTimer.
     */
    private RenderTask renderTask = null;

    // 播放视图
    private IPlayView playView = null;

    // 播放状态监听
    protected IPlayListener m_playListener = null;

    // 播放器当前状态
    private volatile PlayState state = PlayState.PS_INIT;

    // 当前视频帧播放速率
    private int frameRate = 25;

    // 当前视频分辨率
    private int videoWidth = 0;

    private int videoHeight = 0;

    // 播放速度等级
    private int speedLevel = 0;

    // 当前声音渲染类
    private AudioRender audioRender = null;

    // 定时器回调
    class RenderTask extends TimerTask
    {
        /**
         * playView is copied to a local first, so a change of the field between the check and the
         * call cannot make it null. Frames are drawn only in PS_PLAY, so a paused or stopped
         * player keeps ticking without drawing.
         */
        @Override
        public void run()
        {
            IPlayView view = playView;
            if (state == PlayState.PS_PLAY && view != null)
            {
                view.render();
            }
        }
    }

    /**
     * 初始化解码库
     * 
     * @return 错误码
     */
    public static final int startup(String path)
    {
        int ret = DHPlayer.startup(path);

        // The native code maps as follows: 0 to AVPLAY_OK, -1 to AVPLAY_DECODER_INIT_FAILED (-10),
        // -2 to AVPLAY_PLAYBACK_INIT_FAILED (-11), and any other value to AVPLAY_ERROR (-1).
        return (0 == ret ? AVPlaySDK.AVPLAY_OK : (-1 == ret ? AVPlaySDK.AVPLAY_DECODER_INIT_FAILED : (-2 == ret ? AVPlaySDK.AVPLAY_PLAYBACK_INIT_FAILED : AVPlaySDK.AVPLAY_ERROR)));
    }

    /**
     * 释放解码库
     * 
     * @return 错误码
     */
    public static final boolean cleanup()
    {
        return DHPlayer.cleanup();
    }

    /***********************************************************************
     *                                                                   *
     * 以下为播放句柄接口 *
     *                                                                   *
     **********************************************************************/
    /**
     * 打开播放器
     * 
     * @param nBufPoolSize
     * @param bWatermark
     * @return 成功:ture,失败:false
     */
    public boolean open(int nBufPoolSize, boolean bWatermark)
    {
        m_nativePlayer = DHPlayer.createPlayer(0, nBufPoolSize, bWatermark);
        // A 0 handle means creation failed; play, stop, openAudio, close and decodeOneVideoFrame
        // test for 0 before touching the native side.
        if (0 == m_nativePlayer)
        {
            return false;
        }

        // 开启成功状态更改为初始化
        setState(PlayState.PS_INIT);

        return true;
    }

    /**
     * 关闭播放器, 播放句柄不能再使用
     */
    public void close()
    {
        // Once the handle is zeroed a second close does nothing. The view is not stopped here, and
        // the render timer is only cancelled.
        if (0 != m_nativePlayer)
        {
            // 销毁播放器
            DHPlayer.destroyPlayer(m_nativePlayer);
            m_nativePlayer = 0;
            setState(PlayState.PS_INIT);

            cancelRenderTimer();

            if (audioRender != null)
            {
                audioRender.stopSound();
                audioRender = null;
            }
        }
    }

    /**
     * 播放
     * 
     * @param playView
     * @return 成功:ture,失败:false
     */
    public boolean play(IPlayView playView, IPlayListener playListener)
    {
        if (0 == m_nativePlayer)
        {
            return false;
        }

        this.playView = playView;
        m_playListener = playListener;

        // 将当前对象设置为引擎监听
        DHPlayer.setRenderListener(m_nativePlayer, this);

        // 启动引擎
        boolean bRet = DHPlayer.play(m_nativePlayer, 1000);
        // The state becomes PS_PLAY only when the native play succeeds. The timer below still
        // starts if a view was given, but RenderTask draws nothing while the state is not PS_PLAY.
        if (bRet)
        {
            // 状态设置为播放
            setState(PlayState.PS_PLAY);
        }

        // 启动渲染定时器
        if (this.playView != null)
        {
            this.playView.setPlayer(this);
            this.playView.start();

            // The timer period comes from the current frameRate (25 until the stream reports one)
            // and speedLevel.
            startRenderTimer(frameRate);
        }

        return bRet;
    }

    /**
     * 停止播放
     * 
     * @return 成功：true，失败：false
     */
    public boolean stop()
    {
        // 查参数
        if (0 == m_nativePlayer)
        {
            return false;
        }

        // The last frame is drawn only when a view was set; the timer and task are cancelled
        // either way.
        if (playView != null)
        {
            setState(PlayState.PS_PLAY);

            playView.stop();

            playView.render();
        }

        cancelRenderTimer();

        // The native player stops only after the timer is cancelled. PS_STOP is set last, so a
        // later pause(false) or play is what puts the state back to PS_PLAY.
        DHPlayer.stop(m_nativePlayer);

        setState(PlayState.PS_STOP);

        return true;
    }

    /**
     * 暂停播放
     * 
     * @param pause
     *            true：暂停播放，false，重新启动播放
     * @return 成功：true，失败：false
     */
    public boolean pause(boolean pause)
    {
        // Only the Java state changes, and the native player is not told. pause(false) sets
        // PS_PLAY even from PS_INIT or PS_STOP.
        setState(pause ? PlayState.PS_PAUSE : PlayState.PS_PLAY);

        return true;
    }

    /**
     * 设置播放速度
     * 
     * @param nSpeedLevel
     *            -1：减速，0：正常，1：加速
     */
    public boolean setPlaySpeed(int nSpeedLevel)
    {
        // Levels move in steps of 2 and are not bounded. For example, starting at 0, two speed-ups
        // give 4 (rate times 4), one slow-down gives -2 (rate halved), and 0 resets.
        switch (nSpeedLevel)
        {
        case 0:
            speedLevel = 0;
            break;
        case 1:
            speedLevel += 2;
            break;
        case -1:
            speedLevel -= 2;
            break;
        default:
            break;
        }

        // The timer is rebuilt for every call, including ignored levels and a player with no view;
        // RenderTask then skips drawing because the view is null.
        startRenderTimer(frameRate);

        return true;
    }

    /**
     * 截屏
     * 
     * @param strSavePath
     *            保存路径
     * @param nType
     *            截图类型
     * @return 成功：true，失败：false
     */
    public boolean snapPicture(String strSavePath, int nType)
    {
        if (null == playView)
        {
            return false;
        }

        // Snapshots come from the view's own frame, with no native call.
        return playView.snapPicture(strSavePath, nType);
    }

    /**
     * 打开声音
     * 
     * @return 成功：true，失败：false
     */
    public boolean openAudio()
    {
        if (0 == m_nativePlayer)
        {
            return false;
        }

        // This only starts native sound. The AudioRender is created later, when onAudioInfo
        // reports the format.
        return DHPlayer.playSound(m_nativePlayer);
    }

    /**
     * 关闭声音
     * 
     * @return 成功：true，失败：false
     */
    public boolean closeAudio()
    {
        // audioRender为空时，说明此时根本没有音频数据，不需要去停止本地的音频引擎
        if (null == audioRender)
        {
            return false;
        }

        // The Java renderer is stopped before the native sound. If either step fails the method
        // returns false and skips what follows.
        if (!audioRender.stopSound())
        {
            return false;
        }

        if (!DHPlayer.stopSound(m_nativePlayer))
        {
            return false;
        }

        return true;
    }

    /**
     * 获取音量
     * 
     * @return 成功：音量值,失败：-1
     */
    public short getAudioVolume()
    {
        if (audioRender == null)
        {
            // The value stays -1 until onAudioInfo has created an AudioRender, and again after
            // close.
            return -1;
        }

        return audioRender.getVolume();
    }

    /**
     * 设置音量
     * 
     * @param sVolume
     *            音量
     * @return 成功：true，失败：false
     */
    public boolean setAudioVolume(short sVolume)
    {
        if (audioRender == null)
        {
            return false;
        }

        return audioRender.setVolume(sVolume);
    }

    /***********************************************************************
     * 以下为IRenderListener 方法 需要与Native交互，更改时需要通知JNI
     **********************************************************************/
    @Override
    public void onVideoInfo(int type, int rate, int width, int height,
            int stamp)
    {
        // 视频数据、格式不支持及叠加标识
        switch (type)
        {
        case 0: // 视频数据
            // Only type 0 updates frame rate and size; types other than 0, 1 and 2 are ignored.
            updateVideoInfo(rate, width, height);
            break;
        case 1: // 叠加标识
            break;
        case 2: // 格式不支持
            if (m_playListener != null)
            {
                m_playListener.onNotSupportStream(this);
            }
            break;
        }

        return;
    }

    @Override
    public void onListInfo(int nBlockCount)
    {

    }

    @Override
    public void onAudioInfo(int nChannels, int nBitsPerSample,
            int nSamplesPerSecond)
    {
        System.out.println("nChannels = " + nChannels + ", nBitsPerSample = "
                + nBitsPerSample + ", nSamplesPerSecond = "
                + nSamplesPerSecond);

        // One AudioRender is kept and reused; each new format stops it and restarts it with the
        // reported channels, bits and sample rate.
        if (audioRender == null)
        {

            audioRender = new AudioRender();
            if (audioRender == null)
            {
                return;
            }
        }

        audioRender.stopSound();
        audioRender.playSound(nChannels, nBitsPerSample, nSamplesPerSecond);
    }

    @Override
    public void onAudioData(byte[] pData, int offset, int nDataLen)
    {
        // Audio data that arrives before the first onAudioInfo is dropped.
        if (audioRender != null)
        {

            audioRender.inputData(pData, offset, nDataLen);
        }
    }

    @Override
    public void onLostFrame()
    {
        if (m_playListener != null)
        {
            m_playListener.onLostFrame(this);
        }
    }

    @Override
    public void onPlayPosition(int nPlayPos)
    {
        if (m_playListener != null)
        {
            // The base player has no time range, so start and end are reported as 0; AVFilePlayer
            // overrides this with its data source's times.
            m_playListener.onPlayPosition(this, 0, 0, nPlayPos);
        }
    }

    // 设置播放状态
    private void setState(PlayState state)
    {
        // Writes take the player's monitor, the same one the synchronized timer methods use;
        // RenderTask reads without locking and relies on the field being volatile.
        synchronized (this)
        {
            this.state = state;
        }
    }

    /**
     * 
     * 以下需要与Native交互方法
     * 
     **/
    public long getNativePlayer()
    {
        return m_nativePlayer;
    }

    // 停止渲染定时器
    private synchronized void cancelRenderTimer()
    {
        // Both fields are nulled after cancelling, so repeated calls, from close, stop or
        // startRenderTimer, do nothing.
        if (renderTask != null)
        {
            renderTask.cancel();
            renderTask = null;
        }

        if (renderTimer != null)
        {
            renderTimer.cancel();
            renderTimer = null;
        }
    }

    // 启动渲染定时器
    private synchronized void startRenderTimer(int rate)
    {
        // Cancelling first ensures a player never has more than one timer thread, even when the
        // frame rate and speed change from different threads.
        cancelRenderTimer();

        // 创建定时器
        renderTask = new RenderTask();
        renderTimer = new Timer();

        // 根据播放速度等级调整帧率
        double newRate = rate;
        // At 25 fps, level 2 gives 50 fps, a period of 1000/50 = 20 ms. Level -2 gives 25/2 = 12.5
        // fps, a period of 1000/12.5 = 80 ms. The period is at least 1 ms.
        if (speedLevel < 0)
        {
            newRate = (double) rate / -speedLevel;
        }
        else if (speedLevel > 0)
        {
            newRate = (double) rate * speedLevel;
        }

        // 设置定时器
        renderTimer.scheduleAtFixedRate(renderTask, 0, Math.max(1L, (long) (1000 / newRate)));
    }

    public int decodeOneVideoFrame(byte[] pBuffer, int[] pWidth, boolean bNext)
    {
        if (m_nativePlayer != 0)
        {
            return DHPlayer.decodeOneVideoFrame(m_nativePlayer, pBuffer,
                    pWidth, bNext);
        }

        // -1 is returned before open and after close; otherwise the native result is passed
        // through unchanged.
        return -1;
    }

    // 启用或禁用渲染
    public void enableRender(boolean enable)
    {
        if (playView != null)
        {
            playView.enableRender(enable);
        }
    }

    /***********************************************************************
     * 以下为垂直继承方法
     **********************************************************************/
    // 输入文件数据
    public boolean inputData(byte[] pBuffer, int offset, int nSize)
    {
        // Players that do not override this reject pushed data by returning false.
        return false;
    }

    // 设置播放位置
    public boolean setPlayPos(int nPos)
    {
        // Players that do not override this accept any position and report success without doing
        // anything.
        return true;
    }

    // 更新视频信息
    private void updateVideoInfo(int rate, int width, int height)
    {
        try
        {
            // A rate of 0 is ignored and the last rate kept; an unchanged rate does not rebuild
            // the timer. An exception from rebuilding is printed, and the size check below still
            // runs.
            if (rate != frameRate && rate != 0)
            {
                frameRate = rate;

                // 更改渲染的定时器
                startRenderTimer(frameRate);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // The size starts at 0x0, so the first real frame, e.g. 1280x720, always triggers
        // onSolutionChanged once; the listener gets the new size before the fields are updated.
        if (width != videoWidth || height != videoHeight)
        {
            // 通知分辨率改变了
            if (m_playListener != null)
            {
                m_playListener.onSolutionChanged(this, width, height);
            }

            // 更新视频宽高
            videoWidth = width;
            videoHeight = height;
        }
    }
}
