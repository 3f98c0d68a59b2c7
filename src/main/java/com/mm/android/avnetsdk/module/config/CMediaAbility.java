/*
 * Handles the media-capability configuration. The caller passes a CFG_MediaAbility giving the
 * channel and info type, and the request is pushed and awaited for up to the global nWaitTime. The
 * raw reply buffer is returned as the output value, and set and delete always return false.
 */
package com.mm.android.avnetsdk.module.config;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.operate.COperate;
import com.mm.android.avnetsdk.operate.OpType;
import com.mm.android.avnetsdk.param.AV_IN_Config;
import com.mm.android.avnetsdk.param.AV_OUT_Config;
import com.mm.android.avnetsdk.param.CFG_MediaAbility;
import com.mm.android.avnetsdk.protocolstack.MediaAbilityGetRequest;
import com.mm.android.avnetsdk.protocolstack.MediaAbilityGetResponse;

public class CMediaAbility implements IConfig {

	@Override
	public boolean getConfig(CDevice userdata, AV_IN_Config inParam, AV_OUT_Config outParam) {
		// The input value must be a CFG_MediaAbility; anything else, including null, is rejected.
		if(!(inParam.value instanceof CFG_MediaAbility)){
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return false;
		}
		CFG_MediaAbility mediaconfig = (CFG_MediaAbility)inParam.value;
		MediaAbilityGetResponse res = new MediaAbilityGetResponse();
		MediaAbilityGetRequest req = new MediaAbilityGetRequest();
		req.m_nChannelID = mediaconfig.nChannelID;
		req.m_nInfoType = mediaconfig.nInfoType;
		
		COperate operate = new COperate(OpType.REQ_MEDIA_ABILITY);
		operate.setSRPDU(req, res);
		// A failed or timed-out push is also reported as AV_Illegal_Param.
		if (0 != userdata.pushOperate(operate, CManager.instance().getNetWorkParam().nWaitTime)) {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return false;
		}
		// The buffer is handed back as received, with no parsing.
		outParam.value = res.m_retBuffer;
		return true;
	}

	@Override
	public boolean setConfig(CDevice userdata, AV_IN_Config pstuConfigIn,
			AV_OUT_Config pstuConfigOt) {
		return false;
	}

	@Override
	public boolean delConfig(CDevice userdata, AV_IN_Config pstuConfigIn,
			AV_OUT_Config pstuConfigOt) {
		return false;
	}

}
