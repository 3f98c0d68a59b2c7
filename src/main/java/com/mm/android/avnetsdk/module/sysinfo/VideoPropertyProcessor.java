package com.mm.android.avnetsdk.module.sysinfo;

import com.mm.android.avnetsdk.param.AV_IN_SysInfo;
import com.mm.android.avnetsdk.param.AV_OUT_SysInfo;
import com.mm.android.avnetsdk.protocolstack.IPDU;
import com.mm.android.avnetsdk.protocolstack.SI_VideoPropertyResponse;

/**
 * Type 4: the video standard, 0 for PAL and 1 for NTSC, as an Integer.
 */
public class VideoPropertyProcessor implements IInfoProcessor{
	@Override
	public boolean processPDU(IPDU pdu, AV_IN_SysInfo pInParam, AV_OUT_SysInfo pOutParam) {
		SI_VideoPropertyResponse res = (SI_VideoPropertyResponse) pdu;
		pOutParam.val = res.m_nVideoStandard;
		return true;
	}

}
