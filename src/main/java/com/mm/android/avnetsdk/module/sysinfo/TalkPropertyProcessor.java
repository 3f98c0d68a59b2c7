/*
 * Gathers the talk formats the reply lists into a new List and sets it as the output value, always
 * returning true.
 */
package com.mm.android.avnetsdk.module.sysinfo;

import com.mm.android.avnetsdk.param.AV_Audio_Format;
import com.mm.android.avnetsdk.param.AV_IN_SysInfo;
import com.mm.android.avnetsdk.param.AV_OUT_SysInfo;
import com.mm.android.avnetsdk.protocolstack.AudioFormatResponse;
import com.mm.android.avnetsdk.protocolstack.IPDU;

import java.util.ArrayList;
import java.util.List;

/**
 * Type 10: the talk formats the device takes, as a List of AV_Audio_Format.
 */
public class TalkPropertyProcessor implements IInfoProcessor{
	@Override
	public boolean processPDU(IPDU pdu, AV_IN_SysInfo pInParam, AV_OUT_SysInfo pOutParam) {
		AudioFormatResponse res = (AudioFormatResponse) pdu;
		List<AV_Audio_Format> formats = new ArrayList<AV_Audio_Format>();
		// The reply's count, not the array length, bounds the loop. A count of 2 with a four-slot
		// array yields two formats, a count of 0 yields an empty list, and a count above the array
		// length throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < res.m_audioFormatCount; i++) {
			formats.add(res.m_audioFormat[i]);
		}
		pOutParam.val = formats;
		return true;
	}

}
