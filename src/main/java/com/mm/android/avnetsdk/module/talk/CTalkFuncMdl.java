/*
 * Entry points for a talk session. AV_StartTalk checks that the device handle is present and
 * connected, builds a CTalk for it, and returns that object as the new handle if its start
 * succeeds, or null otherwise. AV_StopTalk casts the handle it is given back to CTalk and stops
 * that session.
 */
package com.mm.android.avnetsdk.module.talk;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.CFuncMdl;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Talk;
import com.mm.android.avnetsdk.param.AV_OUT_Talk;

public class CTalkFuncMdl extends CFuncMdl {

	public AV_HANDLE AV_StartTalk(AV_HANDLE handle, AV_IN_Talk inParam,
			AV_OUT_Talk outParam) {
		if (handle == null) {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return null;
		}
		CDevice device = (CDevice) handle;
		if (device.isDisConnect()) {
			CManager.instance().setLastError(AVNetSDK.AV_DEV_DISCONNECT);
			return null;
		}

		CTalk talk = new CTalk(device);
		// When startTalk fails, the last error is whatever startTalk set, if it set one.
		if(talk.startTalk(inParam, outParam)){
			return talk;
		}else{
			return null;
		}
	}

	public void AV_StopTalk(AV_HANDLE handle) {
		// The handle must be the one AV_StartTalk returned, since it is cast to CTalk.
		if (handle == null) {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return;
		}
		((CTalk)handle).stopTalk();
	}
}
