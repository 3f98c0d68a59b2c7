/*
 * Runs one live-view session for one channel of a device. It asks the device for that channel's
 * stream and either decodes it into a view through AVPlaySDK or passes the raw data to the
 * caller's listener. The constructor registers the object with the device. startRealPlay sets up
 * the session and sub connection, sends the media start and forced I-frame requests, opens the
 * player, and only then sets the state to Playing. stopRealPlay reverses these steps. playerState,
 * guarded by stateLock, decides whether data reaching onData is delivered.
 */
package com.mm.android.avnetsdk.module.realplay;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.module.playback.PlayerState;
import com.mm.android.avnetsdk.operate.COperate;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_RealPlay;
import com.mm.android.avnetsdk.param.AV_OUT_RealPlay;
import com.mm.android.avnetsdk.param.Afk_connect_param_t;
import com.mm.android.avnetsdk.protocolstack.ForceIframeRequest;
import com.mm.android.avnetsdk.protocolstack.IPDU;
import com.mm.android.avnetsdk.protocolstack.MediaRequest;
import com.mm.android.avplaysdk.AVPlaySDK;
import com.mm.android.avplaysdk.IPlayHandle;
import com.mm.android.avplaysdk.IPlayListener;

import java.util.Arrays;

/**
 * 实时监视模块接口实现类
 *
 */
public class CRealPlay implements AV_HANDLE, IPlayListener{

	private CDevice device = null;	
	private int channelId = -1;	
	
	/**
	 * Holds the caller's start parameters, which are reused to build the stop request and to reach
	 * listeners. It stays null until startRealPlay runs, and the event callbacks check for that.
	 */
	private AV_IN_RealPlay realplayInParam = null;	
	/**
	 * Opened only when a playView is supplied, and null otherwise or after stop.
	 */
	private IPlayHandle playHandle = null;
	
	//外部决定状态,平台通过该状态决定数据是否回调
	private PlayerState playerState = PlayerState.Stop;
	
	/**
	 * Guards playerState, and in onData and stopRealPlay also guards use of playHandle, so no data
	 * is fed into a player that is being closed.
	 */
	private final Object stateLock = new Object();
	
	public CRealPlay(CDevice device, int channelId) {
		
		this.device = device;
		this.channelId = channelId;
		
		// Registration happens before start is tried, and stopRealPlay is the only place in this
		// class that removes it.
		this.device.getOperateData().addRealplay(this);
	}
	
	public AV_IN_RealPlay getRealplayInParam() {
		
		return realplayInParam;
	}
	
	public int getChannelID() {
		
		return channelId;
	}
	
	/**
	 * 启动预览
	 * @param in
	 * @param out
	 * @return
	 */
	public boolean startRealPlay(AV_IN_RealPlay in, AV_OUT_RealPlay out) {
		
		// Stored before any check, so the stop request and callbacks use this same object, and
		// nSubType may be rewritten on it below.
		this.realplayInParam = in;
		
		Afk_connect_param_t sub_info = new Afk_connect_param_t();
        // These connection values are shared by session setup and by sub-connection creation.
        sub_info.nConnType = 0;
        sub_info.nInterfaceType = 1;
		
        //建立sub链接
        if (!CManager.instance().getConfigMdl().SetupSession(device, in.nChannelID, sub_info)) {
        	
			return false;
		}
        
        //判断通道号
        if (in.nChannelID >= device.getDevInfo().channelcount || in.nChannelID < 0) {
        	
        	CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
        	return false;
        }
        
        //为老设备建立额外的链接的处理
        if (device.getDevInfo().protocol_version == 5) {
        
        	// Protocol 5 devices with IsQuickConfig 1 that are not auto-registered need a sub
        	// connection per channel, created only if this channel has none yet.
        	if ( device.getDevInfo().IsQuickConfig == 1 && !device.getDevInfo().bAutoRegister) {
        		
        		if (device.getSubTcpSocket(in.nChannelID) == null) {
        			
        			// Passes true as the image flag when byte 9 of the main socket's register
        			// acknowledgement equals 8.
        			boolean bHasImage = ((CDevice)device).getMainSocket().m_registerAck[9] == 8;
        	        if (!CManager.instance().getDeviceMdl().createOneSubConnect(device, sub_info, in.nChannelID, bHasImage)) {
        	        	
        	        	return false;
        			}
        		}
        	}
        }
        
        if (device.getDevInfo().protocol_version == 6) {
        
        	 // Protocol 6 always gets a new sub connection, with the image flag set.
        	 if (!CManager.instance().getDeviceMdl().createOneSubConnect(device, sub_info, in.nChannelID, true)) {
             	
             	return false;
     		}
        }	
        
        //是否支持辅码流
        if (!device.getSupportSub()) {
        	
        	((AV_IN_RealPlay)(this.realplayInParam)).nSubType = 0;
        }
        
        //发送开始媒体请求
        IPDU pdu = createMediaRequestPDU(device, in, true);
        
        // Queues the start request built above, whose nSubType is forced to 0 when the device has
        // no sub stream. A negative result ends start with the state still Stop.
        COperate op = new COperate();
        op.setSendPDU(pdu);
        if (device.pushOperate(op) < 0) {
			
			return false;
		}
        
        // Asks the device for an immediate key frame, and the result of this send is not checked.
        ForceIframeRequest r = new ForceIframeRequest(in.nChannelID);
        COperate myOperate = new COperate(); 
        myOperate.setSendPDU(r);
        device.pushOperate(myOperate);
		
		if (realplayInParam.playView != null) {

			// If the player cannot be opened, a media stop request is queued to undo the start
			// request already sent.
			playHandle = AVPlaySDK.openStream(null, 0, 500, false, null);
			if (null == playHandle) {
				COperate stopOp = new COperate();
				stopOp.setSendPDU(createMediaRequestPDU(device, realplayInParam, false));
				device.pushOperate(stopOp);
				return false;
			}

			// Registers this object as the player's IPlayListener. On failure the stream is closed
			// and playHandle cleared before the stop request is sent.
			if (!AVPlaySDK.play(playHandle, realplayInParam.playView, this)) {
				AVPlaySDK.closeStream(playHandle);
				playHandle = null;
				COperate stopOp = new COperate();
				stopOp.setSendPDU(createMediaRequestPDU(device, realplayInParam, false));
				device.pushOperate(stopOp);
				return false;
			}
		}
		
		// The state changes to Playing only after every step succeeds, so onData drops any data
		// that arrives earlier.
		synchronized (stateLock) {
			
			playerState = PlayerState.Playing;
		}
        
        return true;
	}

	/**
	 * 关闭实时监视
	 * @return
	 */
	public boolean stopRealPlay() {
		
		// Calling stop a second time, or on a session that never started, returns false and sends
		// nothing.
		synchronized (stateLock) {
			
			if (PlayerState.Stop == playerState) {
				
				//已经停止
				return false;
			}
		}
		
        IPDU pdu = createMediaRequestPDU(device, realplayInParam, false);
        
        COperate op = new COperate();
        op.setSendPDU(pdu);
        device.pushOperate(op);
        
        device.getOperateData().removeRealplay(this);

		// Player teardown and the change to Stop share the lock with onData, so no frame is fed to
		// a closed handle.
		synchronized (stateLock) {
			
			if (realplayInParam.playView != null) {
				
				AVPlaySDK.stop(playHandle);
				AVPlaySDK.closeStream(playHandle);
				playHandle = null;
			}
			playerState  = PlayerState.Stop;
		}
		
        return true;
	}
	
	/**
	 * 开启音频
	 * @return
	 */
	public boolean openAudio() {
		
		if (null == playHandle) {
			return false;
		}
		
		return AVPlaySDK.openAudio(playHandle);
	}
	
	/**
	 * 关闭音频
	 * @return
	 */
	public boolean closeAudio() {
		
		if (null == playHandle) {
			return false;
		}
		
		return AVPlaySDK.closeAudio(playHandle);
	}
	
	/**
	 * Builds the start or stop media request in one of three forms, chosen by protocol version and
	 * channel count. Below version 6 with at most 16 channels, every channel gets a byte: 2 for
	 * other channels, and 1 for start or 0 for stop on the target, which also gets its stream
	 * type. For example, 4 channels with target 1, start and sub type 1 give channel {2,1,2,2} and
	 * type {0,1,0,0}. Other cases use form 1 or form 2, which name only the target channel.
	 */
	public IPDU createMediaRequestPDU(CDevice device, AV_IN_RealPlay in, boolean bstart) {
		
		IPDU pdu = null;
		int nVersion = device.getDevInfo().protocol_version;
		int nChannelCount = device.getDevInfo().channelcount;
		
		if (nVersion < 6) {

			if(nChannelCount <= 16) {
				
				byte [] channel = new byte[nChannelCount];
		        byte [] channel_type = new byte[nChannelCount];
		       
		        Arrays.fill(channel, (byte)0);
		        Arrays.fill(channel_type, (byte)0);

		        for(int i = 0; i < nChannelCount; i++)
		        {
		            channel[i] = (byte)2;
		            if (in.nChannelID == i) {
						
		            	channel[i] = (byte)(bstart?1:0);
		            	channel_type[i] = (byte)in.nSubType;
					}
		        }

		        pdu =  new MediaRequest(0,
				            	 channel, 
				            	 channel_type,
				            	 0,
				            	 0);
			}
			else {
				
				pdu =  new MediaRequest(1,
                                   in.nChannelID,
                                   bstart?1:0,
                                   in.nChannelID,
                                   in.nSubType);
			}
		}
		else {
			
			pdu =  new MediaRequest(2,
                     in.nChannelID,
                     bstart?1:0,
                     in.nChannelID,
                     in.nSubType);
		}
		
		return pdu;
	}

	/**
	 * With no view, the whole buffer from offset 0 goes to dataListener and its return value is
	 * passed back. With a view, the first 32 bytes are skipped as a header and the rest goes to
	 * the player, and a length of 32 or less feeds nothing.
	 */
	public int onData(byte[] data, int length) {
		
		if (null == realplayInParam.playView) {
			
			synchronized (stateLock) {
				
				if (playerState == PlayerState.Stop) {
					
					return 0;
				}
			}
			
			if (null != realplayInParam.dataListener) {
				
				return realplayInParam.dataListener.onData(this, data, 0, length, null, realplayInParam.objUserParam);
			}
		}
		else {
			
			synchronized (stateLock) {
				
				if (playerState == PlayerState.Stop) {
					
					return 0;
				}
				
				int nHeadLen = 32;
				int nBodyLen = length - nHeadLen;
				if (nBodyLen > 0) {
					
					AVPlaySDK.inputData(playHandle, data, nHeadLen, nBodyLen);
				}
			}
		}
		
		return 0;
	}

	/**
	 * This callback and the next two only pass events on when the caller gave a
	 * playerEventListener, and all of them return 0.
	 */
	public int onSolutionChanged(IPlayHandle handle, int width, int height) {
		
		if (null != realplayInParam && null != realplayInParam.playerEventListener) {
			
			realplayInParam.playerEventListener.onResolutionChange(this, width, height);
		}

		return 0;
	}

	public int onLostFrame(IPlayHandle handle) {
		
		if (null != realplayInParam && null != realplayInParam.playerEventListener) {
			
			realplayInParam.playerEventListener.onFrameLost(this);
		}

		return 0;
	}

	public int onNotSupportStream(IPlayHandle handle) {
		
		if (null != realplayInParam && null != realplayInParam.playerEventListener) {
			
			realplayInParam.playerEventListener.onNotSupportedEncode(this);
		}

		return 0;
	}

	/**
	 * Position reports from the player are ignored for live view.
	 */
	public int onPlayPosition(IPlayHandle hanlde, int pos, int min, int sec) {

		return 0;
	}
	
	/**
	 * Reports the lost connection to netWorkListener with false and the device, and only when a
	 * listener was given.
	 */
	public void onDisConnect() {
		
		if (null != realplayInParam && null != realplayInParam.netWorkListener) {
			
			realplayInParam.netWorkListener.onConnectStatus(this, false, device, null);
		}
	}
}
