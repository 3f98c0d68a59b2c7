/*
 * Passes the reply's front-capture field to the caller as the output value, as it is, and returns
 * true whatever that field holds.
 */
package com.mm.android.avnetsdk.module.sysinfo;

import com.mm.android.avnetsdk.param.AV_IN_SysInfo;
import com.mm.android.avnetsdk.param.AV_OUT_SysInfo;
import com.mm.android.avnetsdk.protocolstack.IPDU;
import com.mm.android.avnetsdk.protocolstack.SI_FrontCaptureResponse;

/**
 * Type 32: the front-end capture options, one per channel.
 */
public class FrontCaptureProcessor implements IInfoProcessor{
	@Override
	public boolean processPDU(IPDU pdu, AV_IN_SysInfo pInParam, AV_OUT_SysInfo pOutParam) {
		// The dispatcher must pass an SI_FrontCaptureResponse, or this cast throws
		// ClassCastException.
		SI_FrontCaptureResponse res = (SI_FrontCaptureResponse) pdu;
		pOutParam.val = res.m_frontCapture;
		return true;
	}

}
