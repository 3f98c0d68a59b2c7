/*
 * Sends alarm-push start and stop requests over an existing device connection and waits for the
 * device's reply. Each call takes a new sequence ID, copies the device session ID and the caller's
 * fields into a PushSetRequest or PushDelRequest, and sends it through
 * CDevice.pushAsSequenceOperate using the wait time from the CManager network settings. A non-zero
 * return is reported as AV_NET_WAIT_TIMEOUT and a reply whose bOK is false as AV_Unsupport_Error,
 * each stored in CManager's last-error slot with false returned.
 */
package com.mm.android.avnetsdk.module.push;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.CFuncMdl;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_PushAlarm;
import com.mm.android.avnetsdk.param.AV_IN_PushAlarmStop;
import com.mm.android.avnetsdk.param.AV_OUT_PushAlarm;
import com.mm.android.avnetsdk.protocolstack.F6CommonResponse;
import com.mm.android.avnetsdk.protocolstack.PushDelRequest;
import com.mm.android.avnetsdk.protocolstack.PushSetRequest;
import com.mm.android.avnetsdk.utilty.SequenceHelper;

public class CPushFuncMdl extends CFuncMdl{

	/**
	 * 启动报警推送功能
	 * @param handle
	 * @param in
	 * @param out
	 * @return
	 */
	public boolean AV_StartPushAlarm(AV_HANDLE handle, AV_IN_PushAlarm in,AV_OUT_PushAlarm out) 
	{
		if (handle == null || in == null) 
		{
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return false;
		}
		// The handle must be a CDevice, because any other AV_HANDLE type throws ClassCastException
		// here instead of setting an error code.
		CDevice device = (CDevice)handle;
		
		// Start is refused at once on a dropped connection, while stop makes no such check.
		if (device.isDisConnect()) {
			CManager.instance().setLastError(AVNetSDK.AV_DEV_DISCONNECT);
			return false;
		}
		
		// The same ID goes into the request and into the wait call, which pairs the reply with
		// this request.
		int sequence = SequenceHelper.getNextID();
		int nWaitTime = CManager.instance().getNetWorkParam().nWaitTime;
		F6CommonResponse fResponse = new F6CommonResponse();
		
		PushSetRequest r = new PushSetRequest();
		r.m_nSequenceID = sequence;
		r.m_session = device.getDevInfo().sessionId;
		r.m_registerId = in.strRegisterId;
		r.m_periodOfValidity = in.nPeriodOfValidity;			
		r.m_email = in.strDeveloperEmail;
		r.m_passWord = in.strDeveloperPassword;
		r.m_pushList = in.mapPushList;
		r.m_strAuthServerAddr = in.strAuthServerAddress;
		r.m_nAuthServerPort = in.nAuthServerPort;
		r.m_strPushServerAddr = in.strPushServerAddress;
		r.m_nPushServerPort = in.nPushServerPort;
		r.m_strDevName = in.strDevName; //兼容一体化主机添加未添加设备 
		r.m_strDevID = in.strDevID; //兼容一体化主机添加未添加设备 
		// Fills fResponse with the device reply, and any non-zero result, whatever its cause, is
		// reported as a timeout.
		int iRet = device.pushAsSequenceOperate(r, fResponse, sequence, nWaitTime);
		if (iRet != 0) 
		{
			CManager.instance().setLastError(AVNetSDK.AV_NET_WAIT_TIMEOUT);
			return false;
		}
		if (!fResponse.bOK)
		{
			CManager.instance().setLastError(AVNetSDK.AV_Unsupport_Error);
			return false;
		}
		return true;
	}

	/**
	 * 停止报警推送功能
	 * @param handle
	 * @param in
	 * @return
	 */
	public boolean AV_StopPushAlarm(AV_HANDLE handle, AV_IN_PushAlarmStop in) 
	{
		if (handle == null || in == null) 
		{
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return false;
		}
		CDevice device = (CDevice)handle;
		// Uses the same send-and-wait steps as start, with a fresh sequence ID and the configured
		// wait time.
		int sequence = SequenceHelper.getNextID();
		int nWaitTime = CManager.instance().getNetWorkParam().nWaitTime;
		F6CommonResponse fResponse = new F6CommonResponse();

		PushDelRequest r = new PushDelRequest();
		r.m_nSequenceID = sequence;
		r.m_session = device.getDevInfo().sessionId;
		// The register ID is the only field that tells the device which push registration to
		// delete.
		r.m_strRegisterId = in.strRegisterID;
		int iRet = device.pushAsSequenceOperate(r, fResponse, sequence, nWaitTime);
		if (iRet != 0) 
		{
			CManager.instance().setLastError(AVNetSDK.AV_NET_WAIT_TIMEOUT);
			return false;
		}
		if (!fResponse.bOK)
		{
			CManager.instance().setLastError(AVNetSDK.AV_Unsupport_Error);
			return false;
		}
		return true;
	}
	
}
