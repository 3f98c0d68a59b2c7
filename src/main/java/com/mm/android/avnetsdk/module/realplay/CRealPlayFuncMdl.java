/*
 * Serves as the public entry point for live view. Start wraps the device handle and channel in a
 * new CRealPlay and returns it as the handle only if its start succeeds. Stop casts that handle
 * back and hands the call to it.
 */
package com.mm.android.avnetsdk.module.realplay;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.CFuncMdl;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_RealPlay;
import com.mm.android.avnetsdk.param.AV_OUT_RealPlay;

/**
 * 实时监视模块
 *
 */
public class CRealPlayFuncMdl extends CFuncMdl{
	
	/**
	 * 启动预览
	 * @param device CDevice对象
	 * @param in 预览参数
	 * @param out 输出参数
	 * @return 成功返回预览句柄，失败返回null
	 */
	public AV_HANDLE startRealPlay(AV_HANDLE device, AV_IN_RealPlay in, AV_OUT_RealPlay out) {
		
		if (null == device) {
			// A null device sets AV_Invalid_Handle, while stop sets AV_Illegal_Param for a null
			// handle.
			CManager.instance().setLastError(AVNetSDK.AV_Invalid_Handle);
			return null;
		}
		CDevice cDevice = (CDevice)device;
		
		// The CRealPlay constructor registers it with the device, and that happens even when start
		// then fails and null is returned.
		CRealPlay realplay = new CRealPlay(cDevice, in.nChannelID);
		if (!realplay.startRealPlay(in, out)) {
			
			return null;
		}
		
		return realplay;
	}
	
	/**
	 * 停止预览
	 * @param realPlay 预览句柄
	 * @return 成功true 失败false
	 */
	public boolean stopRealPlay(AV_HANDLE realPlay) {
		
		if (null == realPlay) {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return false;
		}
		
		// A handle that is not a CRealPlay throws ClassCastException here instead of setting an
		// error code.
		return ((CRealPlay)realPlay).stopRealPlay();
	}
}
