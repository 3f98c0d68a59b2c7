/*
 * Hands the RecordEnable parsed from the reply body to the caller and returns true. The value is
 * still null if the reply's Deserialize rejected a buffer of 32 bytes or fewer.
 */
package com.mm.android.avnetsdk.module.sysinfo;

import com.mm.android.avnetsdk.param.AV_IN_SysInfo;
import com.mm.android.avnetsdk.param.AV_OUT_SysInfo;
import com.mm.android.avnetsdk.protocolstack.IPDU;
import com.mm.android.avnetsdk.protocolstack.SI_RecordEnableResponse;

/**
 * Type 25: the record capabilities, as a RecordEnable.
 */
public class RecordEnableProcessor implements IInfoProcessor{
	@Override
	public boolean processPDU(IPDU pdu, AV_IN_SysInfo pInParam, AV_OUT_SysInfo pOutParam) {
		SI_RecordEnableResponse res = (SI_RecordEnableResponse) pdu;
		pOutParam.val = res.m_recordEnable;
		return true;
	}

}
