/*
 * Reads and writes a named configuration on one channel of a device by sending a request and
 * blocking until its reply arrives. Each call draws a fresh sequence ID and stores it in the
 * request. It then passes the request, an empty response object and that ID to
 * CDevice.pushAsSequenceOperate, which waits up to the network wait time from CManager. Failures
 * return false and record an error code through CManager's last error.
 */
package com.mm.android.avnetsdk.module.config;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_IN_NewConfig;
import com.mm.android.avnetsdk.param.AV_OUT_NewConfig;
import com.mm.android.avnetsdk.protocolstack.F5CommonResponse;
import com.mm.android.avnetsdk.protocolstack.NewConfigGetRequest;
import com.mm.android.avnetsdk.protocolstack.NewConfigGetResponse;
import com.mm.android.avnetsdk.protocolstack.NewConfigSetRequest;
import com.mm.android.avnetsdk.utilty.SequenceHelper;

public class CNewConfig {
	public boolean setNewConfig(CDevice device, AV_IN_NewConfig pstuIn, AV_OUT_NewConfig pstuOut) {
		NewConfigSetRequest pduRequest = new NewConfigSetRequest();
		F5CommonResponse pduResponse = new F5CommonResponse();
		// The same ID goes into the request and into the sequence operation, so the reply is
		// paired with this call.
		int nSequence = SequenceHelper.getNextID();
		pduRequest.m_nSequence = nSequence;
		pduRequest.m_buffer = pstuIn.setBuffer;
		pduRequest.m_nChannel = pstuIn.nChannelID;
		pduRequest.m_strCfgName = pstuIn.strCfgName;
		
		int nRet = device.pushAsSequenceOperate(pduRequest, pduResponse, nSequence, CManager.instance().getNetWorkParam().nWaitTime);
		// A nonzero result means the write failed or no reply came within the wait time; this path
		// records AV_Illegal_Param.
		if (nRet != 0) {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return false;
		}
		
		if (pduResponse.bOK) {
			return true;
		}
		
		// When bOK is false, the device's code is mapped to an error. For example, nRetCode 3
		// records AV_CAN_NOT_SET_NOW, 1 records -1, and any code outside 0 to 4 records -2.
		switch (pduResponse.nRetCode) {
			case 0 : {
				return true;
			}
			case 1 : {
				CManager.instance().setLastError(-1);
				return false;
			}
			case 2 : {
				CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
				return false;
			}		
			case 3 : {
				CManager.instance().setLastError(AVNetSDK.AV_CAN_NOT_SET_NOW);
				return false;
			}		
			case 4 : {
				CManager.instance().setLastError(AVNetSDK.AV_NO_PERMISSION);
				return false;
			}
			default : {
				CManager.instance().setLastError(-2);
				return false;
			}
		}
	}

	public boolean getNewConfig(CDevice device, AV_IN_NewConfig pstuIn, AV_OUT_NewConfig pstuOut) {
		NewConfigGetRequest pduRequest = new NewConfigGetRequest();
		NewConfigGetResponse pduResponse = new NewConfigGetResponse();
		int nSequence = SequenceHelper.getNextID();
		pduRequest.m_cfgName = pstuIn.strCfgName;
		pduRequest.m_nChannel = pstuIn.nChannelID;
		pduRequest.m_nSequence = nSequence;
		
		int nRet = device.pushAsSequenceOperate(pduRequest, pduResponse, nSequence, CManager.instance().getNetWorkParam().nWaitTime);
		// Here a failed push or a timeout records AV_NET_WAIT_TIMEOUT rather than
		// AV_Illegal_Param.
		if (nRet != 0) {
			CManager.instance().setLastError(AVNetSDK.AV_NET_WAIT_TIMEOUT);
			return false;
		}
		
		// The caller receives the reply's buffer reference itself.
		pstuOut.retBuffer = pduResponse.m_buffer;
		return true;
	}

	public boolean delConfig(CDevice device, AV_IN_NewConfig pstuIn, AV_OUT_NewConfig pstuOut) {
		return false;
	}
}
