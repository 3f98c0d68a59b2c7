/*
 * Runs one voice talk session with a device. startTalk tells the device to start the channel talk
 * and then the talk data, opens the audio recorder with this object as listener, and registers
 * itself in the device's operate data. Unless the caller gave a data listener, it also opens and
 * plays a local stream for incoming audio. Recorded voice reaches onVoiceData and is pushed to the
 * device. Incoming data reaches onData and goes to the caller's listener or into the player. The
 * state field, guarded by stateLock, gates onData and makes stopTalk's teardown run once.
 */
package com.mm.android.avnetsdk.module.talk;

import com.mm.android.audiorecord.IVoiceIntercomListener;
import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.module.playback.PlayerState;
import com.mm.android.avnetsdk.operate.COperate;
import com.mm.android.avnetsdk.operate.OpType;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Talk;
import com.mm.android.avnetsdk.param.AV_OUT_Talk;
import com.mm.android.avnetsdk.protocolstack.AudioTalkDataRequest;
import com.mm.android.avnetsdk.protocolstack.AudioTalkDataSend;
import com.mm.android.avnetsdk.protocolstack.AudioTalkRequest;
import com.mm.android.avplaysdk.AVPlaySDK;
import com.mm.android.avplaysdk.AVPlaySDK.AUDIO_ENC_TYPE;
import com.mm.android.avplaysdk.AVPlaySDK.BIT_PERSAMPLE;
import com.mm.android.avplaysdk.AVPlaySDK.CHANNEL;
import com.mm.android.avplaysdk.AVPlaySDK.SAMPLE_PERSEC;
import com.mm.android.avplaysdk.IPlayHandle;

public class CTalk implements IVoiceIntercomListener, AV_HANDLE {

	private CDevice device = null;
	private AV_IN_Talk talkParam = null;
	private IPlayHandle player = null;
	/**
	 * Stays Stop until startTalk has finished every step, so onData drops data that arrives during
	 * setup.
	 */
	private PlayerState state = PlayerState.Stop;
	private final Object stateLock = new Object();

	public CTalk(CDevice device) {
		this.device = device;
	}

	public boolean startTalk(AV_IN_Talk inParam, AV_OUT_Talk outParam) {

		// Stored first because sendTalkStop, onData and onVoiceData all read it, including on the
		// abort paths below.
		this.talkParam = inParam;
		// 先发送视频通道对讲
		AudioTalkRequest atReq = new AudioTalkRequest();
		atReq.m_bStart = true;
		atReq.m_nEncodeType = inParam.nEncodeType;

		COperate mOperate = new COperate(OpType.REQ_AUDIO_TALK);
		mOperate.setSendPDU(atReq);
		// This push passes no wait time, and only a negative return counts as failure, reported as
		// an illegal parameter.
		int iRet = device.pushOperate(mOperate);
		if (iRet < 0) {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return false;
		}

		// 再发送对讲数据
		AudioTalkDataRequest atdReq = new AudioTalkDataRequest();
		atdReq.m_bStart = true;
		atdReq.m_nChannelID = inParam.nChannelID;
		atdReq.m_nEncodeType = inParam.nEncodeType;

		mOperate = new COperate();
		mOperate.setSendPDU(atdReq);
		iRet = device.pushOperate(mOperate);
		if (iRet < 0) {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return false;
		}

		// Sample rate, sample size and encoding are mapped by the helpers below, with fallback
		// values for unmatched inputs; the recorder is mono.
		if (!AVPlaySDK.openAudioRecord(this, toSamplePerSec(inParam.nSamplesPerSecond),
				toBitPerSample(inParam.nBitsPerSample), CHANNEL.CHANNEL_MONO,
				toAudioEncType(inParam.nEncodeType))) {
			return false;
		}
		device.getOperateData().setTalk(this);
		
		// With a caller data listener, onData hands incoming audio to that listener, so no local
		// player is opened.
		if(inParam.dataListener == null){
			this.player = AVPlaySDK.openStream(null, 0, 500, true, null);
			if (null == this.player) {
				// The player is null here, so only the recorder is closed and the stop requests
				// are sent.
				abortTalk();
				return false;
			}
			if (!AVPlaySDK.play(player, null, null)) {
				AVPlaySDK.closeStream(player);
				abortTalk();
				return false;
			}
			AVPlaySDK.openAudio(player);
		}

		// Set last, so onData starts passing data on only after the player, if any, is playing.
		synchronized (stateLock) {
			state = PlayerState.Playing;
		}
		
		return true;
	}

	public void stopTalk() {
		synchronized (stateLock) {
			// A second call, or a call when startTalk never reached Playing, returns here without
			// touching talkParam or the player.
			if (PlayerState.Stop == state) {
				return;
			}
			state = PlayerState.Stop;
		}
		// Java monitors are reentrant, so taking stateLock again in this block and the nested one
		// does not block. Holding it keeps onData from feeding the player while it closes.
		synchronized (stateLock) {
			AVPlaySDK.closeAudioRecord();
			if(talkParam.dataListener == null){
				synchronized (stateLock) {
					state = PlayerState.Stop;
					AVPlaySDK.closeAudio(player);
					AVPlaySDK.stop(player);
					AVPlaySDK.closeStream(player);
				}
			}
		}
		
		

		// Runs outside the lock, after the local audio is torn down.
		sendTalkStop();
	}

	private void abortTalk() {
		AVPlaySDK.closeAudioRecord();
		sendTalkStop();
	}

	/**
	 * Tells the device to stop the channel talk, then the talk data.
	 */
	private void sendTalkStop() {
		// 先取消发送视频通道对讲
		AudioTalkRequest atReq = new AudioTalkRequest();
		atReq.m_bStart = false;
		atReq.m_nEncodeType = talkParam.nEncodeType;

		COperate mOperate = new COperate();
		mOperate.setSendPDU(atReq);
		// Return values are ignored, so the talk-data stop is sent even if this push fails.
		device.pushOperate(mOperate);

		// 再取消发送对讲数据
		AudioTalkDataRequest atdReq = new AudioTalkDataRequest();
		atdReq.m_bStart = false;
		atdReq.m_nChannelID = talkParam.nChannelID;
		atdReq.m_nEncodeType = talkParam.nEncodeType;

		mOperate = new COperate();
		mOperate.setSendPDU(atdReq);
		device.pushOperate(mOperate);
	}

	/**
	 * Always returns 0. The lock is held during delivery, so stopTalk waits for a delivery in
	 * progress to end.
	 */
	public int onData(byte[] data, int offset, int len) {
		synchronized (stateLock) {
			if(state == PlayerState.Stop){
				return 0;
			}
			if(talkParam.dataListener != null){
				talkParam.dataListener.onData(this, data, offset, len, null, talkParam.pUserParam);
			}else{
				AVPlaySDK.inputData(player, data, offset, len);
			}
		}
		
		return 0;
	}

	@Override
	public void onVoiceData(byte[] m_audioBuf, int m_nBufOffset, int m_nBufLen) {
		AudioTalkDataSend send = new AudioTalkDataSend();
		send.m_audioBuf = m_audioBuf;
		send.m_nBufLen = m_nBufLen;
		send.m_nBufOffset = m_nBufOffset;
		send.m_nChannel = 0;
		send.m_nEncodeType = talkParam.nEncodeType;

		COperate mOperate = new COperate();
		mOperate.setSendPDU(send);
		if(device != null)
			device.pushOperate(mOperate);
	}

	/**
	 * Only 8000 and 16000 are matched; any other rate, for example 44100, maps to 8000.
	 */
	private SAMPLE_PERSEC toSamplePerSec(int sps) {
		SAMPLE_PERSEC psec = SAMPLE_PERSEC.SAMPLE_PERSEC_8000;
		switch (sps) {
		case 8000:
			psec = SAMPLE_PERSEC.SAMPLE_PERSEC_8000;
			break;
		case 16000:
			psec = SAMPLE_PERSEC.SAMPLE_PERSEC_16000;
			break;
		}
		return psec;
	}

	/**
	 * Only 8 and 16 are matched; any other size, for example 24, maps to 16 bits.
	 */
	private BIT_PERSAMPLE toBitPerSample(int bps) {
		BIT_PERSAMPLE bit = BIT_PERSAMPLE.BIT_PERSAMPLE_16;
		switch (bps) {
		case 8:
			bit = BIT_PERSAMPLE.BIT_PERSAMPLE_8;
			break;
		case 16:
			bit = BIT_PERSAMPLE.BIT_PERSAMPLE_16;
			break;
		}
		return bit;
	}

	/**
	 * 1 maps to PCM16, 2 to G711A and 4 to G711U; any other code, for example 3, falls back to
	 * PCM16.
	 */
	private AUDIO_ENC_TYPE toAudioEncType(int encodetype) {
		switch (encodetype) {
		case 1:
			return AUDIO_ENC_TYPE.AET_PCM16;
		case 4:
			return AUDIO_ENC_TYPE.AET_G711U;
		case 2:
			return AUDIO_ENC_TYPE.AET_G711A;
		default:
			return AUDIO_ENC_TYPE.AET_PCM16;
		}
	}

	/**
	 * 对讲连接断开
	 */
	public void onDisConnect() {
		// Only reports a lost connection to the caller's listener, passing false and the device;
		// it does not change state or stop the talk.
		if (talkParam != null && talkParam.netWorkListener != null) {
			talkParam.netWorkListener.onConnectStatus(this, false, device, null);
		}
	}
}
