/*
 * Sends a PTZ command to a device over its main connection and returns as soon as it is written.
 * The handle must be a CDevice. Null arguments record AV_Illegal_Param, and a disconnected device
 * records AV_DEV_DISCONNECT.
 */
package com.mm.android.avnetsdk.module.control;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.CFuncMdl;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.operate.COperate;
import com.mm.android.avnetsdk.operate.OpType;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_PTZ;
import com.mm.android.avnetsdk.param.AV_OUT_PTZ;
import com.mm.android.avnetsdk.protocolstack.PTZControlRequest;

public class CControlFuncMdl extends CFuncMdl{

	public boolean ControlPTZ(AV_HANDLE hHandle, AV_IN_PTZ pstuInParam, AV_OUT_PTZ pstuOutParam) {
		if (null != hHandle && null != pstuInParam) {
			// Any other AV_HANDLE implementation throws ClassCastException here.
			CDevice device = (CDevice)hHandle;
			if (device.isDisConnect()) {
				CManager.instance().setLastError(AVNetSDK.AV_DEV_DISCONNECT);
				return false;
			} else {
				// 不等回复，直接返回
				PTZControlRequest req = new PTZControlRequest();
				req.m_bStop = pstuInParam.bStop;
				req.m_nChannelId = pstuInParam.nChannelID;
				req.m_nType = pstuInParam.nType;
				req.m_nParm1 = pstuInParam.nParam1;
				req.m_nParm2 = pstuInParam.nParam2;
				req.m_nParm3 = pstuInParam.nParam3;
				// Only a send PDU is attached, with OpType.NULL, because no response is read.
				COperate operate = new COperate(OpType.NULL);
				operate.setSendPDU(req);

				int nRet = device.pushOperate(operate); 
				// The result reflects only whether the write succeeded, and no last error is set
				// when it fails.
				if (nRet != 0) {
					return false;
				} else {
					return true;
				}
			}

		} else {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return false;
		}
	}
	
}
