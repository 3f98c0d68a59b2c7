/*
 * Hands the caller the version string the reply decoded, which is the body text after the 32-byte
 * header up to its first zero byte, and always returns true.
 */
package com.mm.android.avnetsdk.module.sysinfo;

import com.mm.android.avnetsdk.param.AV_IN_SysInfo;
import com.mm.android.avnetsdk.param.AV_OUT_SysInfo;
import com.mm.android.avnetsdk.protocolstack.IPDU;
import com.mm.android.avnetsdk.protocolstack.SI_DeviceVersionResponse;

/**
 * Type 8: the device software version, as a String.
 */
public class DeviceVersionProcessor implements IInfoProcessor{
	@Override
	public boolean processPDU(IPDU pdu, AV_IN_SysInfo pInParam, AV_OUT_SysInfo pOutParam) {
		// A reply of any other type throws ClassCastException.
		SI_DeviceVersionResponse res = (SI_DeviceVersionResponse) pdu;
		pOutParam.val = res.getVersion();
		return true;
	}

}
