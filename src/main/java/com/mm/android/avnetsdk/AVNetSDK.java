/*
 * Static entry points of the network SDK, each forwarding to the process-wide CManager singleton
 * or one of its function modules and returning that module's result unchanged. AV_Startup must run
 * before AV_Login can succeed, since login is refused while CManager is not initialized;
 * AV_Cleanup undoes the startup. Failures come back either as return values (null handles, false,
 * or the negative codes below) or as a per-thread last error that AV_GetLastError reads once and
 * clears. The audio calls are the only ones here that check the handle's type themselves.
 */
package com.mm.android.avnetsdk;

import com.mm.android.avnetsdk.module.playback.CPlayBackByFile;
import com.mm.android.avnetsdk.module.playback.CPlayBackByTime;
import com.mm.android.avnetsdk.module.realplay.CRealPlay;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Config;
import com.mm.android.avnetsdk.param.AV_IN_Login;
import com.mm.android.avnetsdk.param.AV_IN_NetParam;
import com.mm.android.avnetsdk.param.AV_IN_PTZ;
import com.mm.android.avnetsdk.param.AV_IN_Pause;
import com.mm.android.avnetsdk.param.AV_IN_PlayBackByFile;
import com.mm.android.avnetsdk.param.AV_IN_PlayBackByTime;
import com.mm.android.avnetsdk.param.AV_IN_QueryRecordInfo;
import com.mm.android.avnetsdk.param.AV_IN_RealPlay;
import com.mm.android.avnetsdk.param.AV_IN_Seek;
import com.mm.android.avnetsdk.param.AV_IN_SysInfo;
import com.mm.android.avnetsdk.param.AV_Login_ErrorCode;
import com.mm.android.avnetsdk.param.AV_OUT_Config;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.avnetsdk.param.AV_OUT_PTZ;
import com.mm.android.avnetsdk.param.AV_OUT_Pause;
import com.mm.android.avnetsdk.param.AV_OUT_PlayBackByFile;
import com.mm.android.avnetsdk.param.AV_OUT_PlayBackByTime;
import com.mm.android.avnetsdk.param.AV_OUT_QueryRecordInfo;
import com.mm.android.avnetsdk.param.AV_OUT_RealPlay;
import com.mm.android.avnetsdk.param.AV_OUT_Seek;
import com.mm.android.avnetsdk.param.AV_OUT_SysInfo;
import com.mm.android.avplaysdk.AVPlaySDK;

public class AVNetSDK {
	/**
	 * These are small plain negative results. The toErrorCode values below are also negative but
	 * lie near Integer.MIN_VALUE, so the two groups never overlap.
	 */
	public static final  int AV_OK = 0;
	public static final  int AV_Error = -1;
	public static final  int AV_Error_Unknow = -2;
	
	/**
	 * Each code is its index with the sign bit set. For example, toErrorCode(1) gives 0x80000001,
	 * which is -2147483647 as an int, and toErrorCode(200) gives -2147483448.
	 */
	public static final int AV_Invalid_Handle = toErrorCode(1);;
	public static final int AV_Illegal_Param = toErrorCode(2);
	public static final int AV_Unsupport_Error = toErrorCode(3);
	public static final int AV_Init_Error = toErrorCode(4);
	public static final int AV_Unit_Error  = toErrorCode(5);
	public static final int AV_Network_Error = toErrorCode(6);
	public static final int AV_Connect_Error = toErrorCode(7);
	public static final int AV_NET_WAIT_TIMEOUT = toErrorCode(8);
	public static final int AV_NO_Record = toErrorCode(9);
	public static final int AV_NO_PERMISSION = toErrorCode(10);
	public static final int AV_CAN_NOT_SET_NOW = toErrorCode(11);
	public static final int AV_DEV_DISCONNECT = toErrorCode(12);
	public static final int AV_DEV_HAVE_LOGOUT = toErrorCode(13);
	public static final int AV_ALARM_OUT_NULL=toErrorCode(14);
	public static final int AV_ALARM_NOT_SUPPORT=toErrorCode(15);
	public static final int AV_ReturnData_Error = toErrorCode(200);
	public static final int AV_GetSession_Error = toErrorCode(201);
	
	
	/**
	 * A null path skips starting the play SDK but still starts the core. The call returns false if
	 * CManager is already initialized, so a second call reports failure even though the SDK is
	 * running.
	 */
	public static final boolean AV_Startup(String path){
		if (path != null) {
			AVPlaySDK.startup(path);
		}
		return CManager.instance().startup();
	}
	
	public static final void AV_Cleanup(){
		CManager.instance().cleanup();
	}
	
	public static final boolean AV_SDKInit(){
		return CManager.instance().getInit();
	}
	
	/**
	 * Always returns 0. The parameter object is held by reference in CManager and replaces the
	 * previous one.
	 */
	public static final int AV_SetNetworkParam(AV_IN_NetParam param){
		return CManager.instance().setNetWorkParam(param);
	}
	
	/**
	 * Before startup, login is refused here: stuOut gets AV_Login_Error and null is returned
	 * without touching the device module or setting the last error.
	 */
	public static final AV_HANDLE AV_Login(AV_IN_Login stuIn, AV_OUT_Login stuOut){
		if (!CManager.instance().getInit()) {
			stuOut.emErrorCode = AV_Login_ErrorCode.AV_Login_Error;
			return null;
		}
		return CManager.instance().getDeviceMdl().login(stuIn, stuOut);
	}
	
	/**
	 * Forwards even when the SDK is not initialized, because no init check is made here, unlike
	 * AV_Login.
	 */
	public static final void AV_Logout(AV_HANDLE pDvr){
		CManager.instance().getDeviceMdl().logout(pDvr);
	}
	
	/**
	 * Reads only the error stored for the calling thread and removes it, so a second call in a row
	 * returns 0. Errors set on other threads are not seen.
	 */
	public static final int AV_GetLastError(){
		return CManager.instance().getLastError();
	}
	
	public static final  AV_HANDLE AV_RealPlay(AV_HANDLE pDvr, AV_IN_RealPlay stuIn, AV_OUT_RealPlay stuOut){
		return CManager.instance().getReaplayMdl().startRealPlay(pDvr, stuIn, stuOut);
	}
	
	public static final  boolean AV_StopRealPlay(AV_HANDLE play){
		return CManager.instance().getReaplayMdl().stopRealPlay(play);
	}
	
	public static final boolean AV_ControlPTZ(AV_HANDLE pDvr, AV_IN_PTZ stuIn, AV_OUT_PTZ stuOut){
		return CManager.instance().getCtrlMdl().ControlPTZ(pDvr, stuIn, stuOut);
	}
	
	/**
	 * Checks the handle's concrete type in order (playback by file, playback by time, real play)
	 * and delegates to it. A null handle or any other AV_HANDLE type records AV_Illegal_Param for
	 * the calling thread and returns false.
	 */
	public static final boolean AV_OpenAudio(AV_HANDLE play){
		if (play == null) {
			CManager.instance().setLastError(AV_Illegal_Param); 
			return false;
		}
		
		if (play instanceof CPlayBackByFile) {
			return ((CPlayBackByFile)play).openAudio();
		}
		else if (play instanceof CPlayBackByTime) {
			return ((CPlayBackByTime)play).openAudio();
		}
		else if (play instanceof CRealPlay) {
			return ((CRealPlay)play).openAudio();
		}
		
		CManager.instance().setLastError(AV_Illegal_Param);
		return false;
	}
	
	/**
	 * Uses the same type dispatch and error handling as AV_OpenAudio, calling closeAudio instead.
	 */
	public static final boolean AV_CloseAudio(AV_HANDLE play){
		if (play == null) {
			CManager.instance().setLastError(AV_Illegal_Param); 
			return false;
		}
		
		if (play instanceof CPlayBackByFile) {
			return ((CPlayBackByFile)play).closeAudio();
		}
		else if (play instanceof CPlayBackByTime) {
			return ((CPlayBackByTime)play).closeAudio();
		}
		else if (play instanceof CRealPlay) {
			return ((CRealPlay)play).closeAudio();
		}
		
		CManager.instance().setLastError(AV_Illegal_Param);
		return false;
	}
	
	public static final AV_HANDLE AV_PlayBackByTime(AV_HANDLE pDvr, AV_IN_PlayBackByTime stuIn, AV_OUT_PlayBackByTime stuOut){
		return CManager.instance().getPlaybakMdl().AV_PlayBackByTime(pDvr, stuIn, stuOut);
	}

	public static AV_HANDLE AV_PlayBackByFile(AV_HANDLE pDvr, AV_IN_PlayBackByFile pstIn, AV_OUT_PlayBackByFile pstOut) {
		return CManager.instance().getPlaybakMdl().AV_PlayBackByFile(pDvr, pstIn, pstOut);
	}
	
	public static final boolean AV_GetPlayBackRecordList(AV_HANDLE pDvr, AV_IN_QueryRecordInfo pstIn, AV_OUT_QueryRecordInfo pstOut){
		return CManager.instance().getPlaybakMdl().AV_GetPlayBackRecordList(pDvr, pstIn, pstOut);
	}
	
	public static final void AV_StopPlayBack(AV_HANDLE pback){
		CManager.instance().getPlaybakMdl().AV_StopPlayBack(pback);
	}

	public static final int AV_SeekPlayBack(AV_HANDLE pback, AV_IN_Seek pstIn, AV_OUT_Seek pstOut){
		return CManager.instance().getPlaybakMdl().AV_SeekPlayBack(pback, pstIn, pstOut);
	}
	
	public static final boolean AV_PausePlayBack(AV_HANDLE pback, AV_IN_Pause pstIn, AV_OUT_Pause pstOut){
		return CManager.instance().getPlaybakMdl().AV_PausePlayBack(pback, pstIn, pstOut);
	}
	
	public static boolean AV_QuerrySystemInfo(AV_HANDLE pDvr, AV_IN_SysInfo stuIn, AV_OUT_SysInfo stuOut) {	
		return CManager.instance().getSysInfoMdl().getSystemInfo(pDvr, stuIn, stuOut);
	}
	
	public static boolean AV_GetDeviceConfig(AV_HANDLE pDvr, AV_IN_Config pstIn, AV_OUT_Config pstOut) {
		return CManager.instance().getConfigMdl().AV_GetDeviceConfig(pDvr, pstIn, pstOut);
	}
	
	/**
	 * Builds the version by shifting 1 into the top byte, so the result is 16777216 (0x01000000).
	 */
	public static final int AV_GetSDKVersion(){
		int version = 1;
		return version << 24;
	}
	
	// SDK error codes carry the sign bit
	private static final int toErrorCode(int originalCode) {
		return originalCode | 0x80000000;
	}
}
