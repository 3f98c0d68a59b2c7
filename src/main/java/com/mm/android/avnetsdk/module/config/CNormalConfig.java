/*
 * Sets and gets device configuration through typed COperate operations on a CDevice. Each
 * operation is pushed with the network wait time from CManager, and the result is then read from
 * its filled response object. A failed push or a timeout records AV_Illegal_Param and returns
 * false.
 */
package com.mm.android.avnetsdk.module.config;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.operate.COperate;
import com.mm.android.avnetsdk.operate.OpType;
import com.mm.android.avnetsdk.param.AV_IN_Config;
import com.mm.android.avnetsdk.param.AV_OUT_Config;
import com.mm.android.avnetsdk.protocolstack.ConfigGetRequest;
import com.mm.android.avnetsdk.protocolstack.ConfigGetResponse;
import com.mm.android.avnetsdk.protocolstack.ConfigSetRequest;
import com.mm.android.avnetsdk.protocolstack.ConfigSetResponse;

public class CNormalConfig implements IConfig {
	public boolean setConfig(CDevice device, AV_IN_Config pstuIn, AV_OUT_Config pstuOut) {
		ConfigSetRequest pduRequest = new ConfigSetRequest();
		ConfigSetResponse pduResponse = new ConfigSetResponse();
		pduRequest.mConfigType = 127;
		pduRequest.mBuf = pstuIn.setBuffer;
		// The length is taken from setBuffer, so a null setBuffer throws NullPointerException
		// here.
		pduRequest.mBufLen = pduRequest.mBuf.length;

		COperate operate = new COperate(OpType.REQ_CFG_SET);
		operate.setSRPDU(pduRequest, pduResponse);
		int nRet = device.pushOperate(operate, CManager.instance().getNetWorkParam().nWaitTime);
		if (nRet != 0) {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return false;
		}
		
		// A nonzero device result code returns false without setting a last error, unlike the push
		// failure above.
		if (pduResponse.nResultCode != 0) {
			return false;
		} else {
			return true;
		}
	}

	public boolean getConfig(CDevice device, AV_IN_Config pstuIn, AV_OUT_Config pstuOut) {		
		ConfigGetRequest configGetReq = new ConfigGetRequest();	
		// The caller's type and sub-type are sent unchanged.
		configGetReq.m_nConfigType = pstuIn.nNormalCfgType;
		configGetReq.m_nParam = pstuIn.nNormalCfgSubType;
		
		ConfigGetResponse configGetResp = new ConfigGetResponse();
		// The get uses a different operation type from the set, REQ_CFG_GET_ENCODE instead of
		// REQ_CFG_SET.
		COperate operate = new COperate(OpType.REQ_CFG_GET_ENCODE); 
		operate.setSRPDU(configGetReq, configGetResp); 
		int nRet = device.pushOperate(operate, CManager.instance().getNetWorkParam().nWaitTime);
		if (nRet != 0) {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return false;
		}
		
		// On success the response's buffer reference is handed to the caller in value.
		pstuOut.value = configGetResp.m_retBuffer;
		return true;
	}

	public boolean delConfig(CDevice device, AV_IN_Config pstuIn, AV_OUT_Config pstuOut) {
		return false;
	}
}
