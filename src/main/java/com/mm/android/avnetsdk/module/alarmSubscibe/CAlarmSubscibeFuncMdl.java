/*
 * Checks arguments for GPS subscription calls and records bad input or a disconnected device
 * through CManager's last error. The subscription work goes to a CGpsSubscibe bound to the device,
 * and that object is returned as the handle later passed to stopGPSAlarm.
 */
package com.mm.android.avnetsdk.module.alarmSubscibe;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.CFuncMdl;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_GPS;
import com.mm.android.avnetsdk.param.AV_OUT_GPS;
import com.mm.android.avnetsdk.param.IAV_GPSListener;

public class CAlarmSubscibeFuncMdl extends CFuncMdl {

	public AV_HANDLE sendGPSAlarm(AV_HANDLE device, AV_IN_GPS pstuGPSIn, AV_OUT_GPS pstuGPSOt) {
		if(null == device || null == pstuGPSIn || null == pstuGPSOt) {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return null;
		}
		boolean bStart = pstuGPSIn.start;
		int nKeepTime = pstuGPSIn.keepTime;
		int nInterTime = pstuGPSIn.interlTime;
		IAV_GPSListener listener = pstuGPSIn.listener;
		// The device handle is cast straight to CDevice, so it must be a handle the SDK created
		// for a device.
		CDevice userdata = ((CDevice)device);
		if(userdata.isDisConnect()) {
			CManager.instance().setLastError(AVNetSDK.AV_DEV_DISCONNECT);
			return null;
		}
		CGpsSubscibe sub = new CGpsSubscibe(userdata);
		sub.setGpsListener(listener);
		// A failed send returns null without setting a last error here.
		if(false==sub.sendGpsSubscibe(bStart, nKeepTime, nInterTime)){
			return null;
		}
		return sub;
	}
	
	/**
	 * Only null is rejected; the handle must be the CGpsSubscibe that sendGPSAlarm returned.
	 */
	public void stopGPSAlarm(AV_HANDLE handle){
		if(null == handle) {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return;
		}
		((CGpsSubscibe)handle).stopGpsSubscibe();
	}

}
