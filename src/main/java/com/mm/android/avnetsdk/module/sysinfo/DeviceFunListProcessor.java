/*
 * Copies a device function-list reply into the output: a null input value asks for the
 * high-version flag, and any other value asks for the function map.
 */
package com.mm.android.avnetsdk.module.sysinfo;

import com.mm.android.avnetsdk.param.AV_IN_SysInfo;
import com.mm.android.avnetsdk.param.AV_OUT_SysInfo;
import com.mm.android.avnetsdk.protocolstack.IPDU;
import com.mm.android.avnetsdk.protocolstack.SI_DeviceFunListResponse;

public class DeviceFunListProcessor implements IInfoProcessor{
	@Override
	public boolean processPDU(IPDU pdu, AV_IN_SysInfo pInParam, AV_OUT_SysInfo pOutParam) {
		// The cast holds only if the PDU is the SI_DeviceFunListResponse made for type 26.
		SI_DeviceFunListResponse res = (SI_DeviceFunListResponse) pdu;
		if(null == pInParam.value){
			pOutParam.val = res.m_bHighVersion;
		}else {
			pOutParam.val = res.mFunMap;
		}
		return true;
	}

}
