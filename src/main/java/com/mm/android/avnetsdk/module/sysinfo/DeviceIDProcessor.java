/*
 * Sets the caller's output value to the serial-number string held by the device-ID reply and
 * returns true in every case.
 */
package com.mm.android.avnetsdk.module.sysinfo;

import com.mm.android.avnetsdk.param.AV_IN_SysInfo;
import com.mm.android.avnetsdk.param.AV_OUT_SysInfo;
import com.mm.android.avnetsdk.protocolstack.IPDU;
import com.mm.android.avnetsdk.protocolstack.SI_DeviceIDResponse;

/**
 * Type 7: the device serial number, as a String.
 */
public class DeviceIDProcessor implements IInfoProcessor{
	@Override
	public boolean processPDU(IPDU pdu, AV_IN_SysInfo pInParam, AV_OUT_SysInfo pOutParam) {
		// Any other reply type throws ClassCastException here.
		SI_DeviceIDResponse res = (SI_DeviceIDResponse) pdu;
		pOutParam.val = res.getDeviceID();
		return true;
	}

}
