package com.mm.android.avnetsdk.module.sysinfo;

import com.mm.android.avnetsdk.param.AV_IN_SysInfo;
import com.mm.android.avnetsdk.param.AV_OUT_SysInfo;
import com.mm.android.avnetsdk.protocolstack.IPDU;

/**
 * Turns the reply of one system-info type into the caller's output.
 */
public interface IInfoProcessor {
	boolean processPDU(IPDU pdu, AV_IN_SysInfo pInParam, AV_OUT_SysInfo pOutParam);
}
