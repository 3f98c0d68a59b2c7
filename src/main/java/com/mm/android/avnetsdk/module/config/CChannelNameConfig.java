/*
 * Handles the channel-name configuration. getConfig sends a get request and waits for the reply,
 * storing the names in the output and the reply's protocol version on the device. setConfig sends
 * names back tagged with that stored version, so a get should come before a set.
 */
package com.mm.android.avnetsdk.module.config;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.operate.COperate;
import com.mm.android.avnetsdk.operate.OpType;
import com.mm.android.avnetsdk.param.AV_IN_Config;
import com.mm.android.avnetsdk.param.AV_OUT_Config;
import com.mm.android.avnetsdk.protocolstack.ChannelNameGetRequest;
import com.mm.android.avnetsdk.protocolstack.ChannelNameGetResponse;
import com.mm.android.avnetsdk.protocolstack.ChannelNameSetRequest;

public class CChannelNameConfig implements IConfig {

	@Override
	public boolean getConfig(CDevice userdata, AV_IN_Config pstuConfigIn,
			AV_OUT_Config pstuConfigOt) {
		ChannelNameGetRequest req = new ChannelNameGetRequest();
		ChannelNameGetResponse rep = new ChannelNameGetResponse();
		COperate operate = new COperate(OpType.REQ_CFG_GET_CHANNEL_NAME);
		operate.setSRPDU(req, rep);
		// Waits up to the global nWaitTime; any non-zero result, such as a push failure or
		// timeout, gives false.
		if (0 != userdata.pushOperate(operate, CManager.instance().getNetWorkParam().nWaitTime)) {
			return false;
		}

		pstuConfigOt.value = rep.m_strChnNames;
		// setConfig reads this stored version when it builds its request.
		userdata.setChnCfgProVersion(rep.m_nProVer);
		return true;
	}

	@Override
	public boolean setConfig(CDevice userdata, AV_IN_Config pstuConfigIn,
			AV_OUT_Config pstuConfigOt) {
		if(!(pstuConfigIn.value instanceof String[])){
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return false;
		}
		
		String strChannelNames[] = (String[])pstuConfigIn.value;
		// There must be exactly one name per channel; for example, a 4-channel device needs an
		// array of 4 names.
		if(strChannelNames.length != userdata.getDevInfo().channelcount) {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return false;
		}
		int nChnCfgProVersion = userdata.getChnCfgProVersion();
		ChannelNameSetRequest req = new ChannelNameSetRequest(strChannelNames, nChnCfgProVersion);
		req.mChannelNames = strChannelNames;
		req.mType = nChnCfgProVersion;
		COperate operate = new COperate();
		operate.setSendPDU(req);
		// No wait time is given, so the result reflects only the push, not a reply from the
		// device.
		int ret = userdata.pushOperate(operate);
		if(ret != 0) {
			return false;
		}
		return true;
	}

	@Override
	public boolean delConfig(CDevice userdata, AV_IN_Config pstuConfigIn,
			AV_OUT_Config pstuConfigOt) {
		// Deleting is not supported and always returns false.
		return false;
	}

}
