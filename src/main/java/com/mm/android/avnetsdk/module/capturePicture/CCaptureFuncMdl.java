/*
 * Entry points for picture capture. createCapture checks its arguments and the connection, then
 * builds a CCapture that registers itself with the device. startCapture and stopCapture forward to
 * that handle after a null check, and bad input is recorded as AV_Illegal_Param through CManager.
 */
package com.mm.android.avnetsdk.module.capturePicture;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.CFuncMdl;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Capture;
import com.mm.android.avnetsdk.param.AV_OUT_Capture;
import com.mm.android.avnetsdk.param.IAV_CaptureDataListener;

public class CCaptureFuncMdl extends CFuncMdl {

	public AV_HANDLE createCapture(AV_HANDLE device,
			AV_IN_Capture pstuCapIn, AV_OUT_Capture pstuCapOt) {
		if(null == device || null == pstuCapIn || null == pstuCapOt) {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return null;
		}
		IAV_CaptureDataListener listener = pstuCapIn.captureListener;
		
		CDevice userdata = ((CDevice)device);
		if(userdata.isDisConnect()) {
			CManager.instance().setLastError(AVNetSDK.AV_DEV_DISCONNECT);
			return null;
		}
		// Creating the object also adds it to the device's operate data, so it can receive capture
		// packets before startCapture is called.
		CCapture capture = new CCapture((CDevice)device,  pstuCapIn);
		capture.setCaptureListener(listener);
		return capture;
	}

	public int startCapture(AV_HANDLE handle) {		
		if(null == handle)
		{
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return -1;
		}
		// Returns the command serial to pass to stopCapture later, or -1 when the request could
		// not be pushed.
		return ((CCapture)handle).startCapture();
	}

	public boolean stopCapture(AV_HANDLE handle, int cmdSerial) {
		if(null == handle)
		{
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return false;
		}
		// The handle must be a CCapture from createCapture.
		return ((CCapture)handle).stopCapture(cmdSerial);
	}

}
