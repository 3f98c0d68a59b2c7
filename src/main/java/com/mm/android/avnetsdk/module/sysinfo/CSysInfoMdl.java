/*
 * Answers a system-info query for a connected device. It checks the handle and parameters, then
 * builds a get request that carries the type and subtype. It picks a matching operation type, an
 * empty response PDU and a processor from three switches on the same nType. The operation is
 * pushed to the device, waiting up to the configured network wait time. On success the processor
 * copies fields from the response into the output parameter. Every failure sets the manager's last
 * error and returns false.
 */
package com.mm.android.avnetsdk.module.sysinfo;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.CFuncMdl;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.operate.COperate;
import com.mm.android.avnetsdk.operate.OpType;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_SysInfo;
import com.mm.android.avnetsdk.param.AV_OUT_SysInfo;
import com.mm.android.avnetsdk.protocolstack.AudioFormatResponse;
import com.mm.android.avnetsdk.protocolstack.IPDU;
import com.mm.android.avnetsdk.protocolstack.SI_DeviceFunListResponse;
import com.mm.android.avnetsdk.protocolstack.SI_DeviceIDResponse;
import com.mm.android.avnetsdk.protocolstack.SI_DeviceVersionResponse;
import com.mm.android.avnetsdk.protocolstack.SI_FrontCaptureResponse;
import com.mm.android.avnetsdk.protocolstack.SI_RecordEnableResponse;
import com.mm.android.avnetsdk.protocolstack.SI_SystemInfoGetRequest;
import com.mm.android.avnetsdk.protocolstack.SI_VideoPropertyResponse;

public class CSysInfoMdl extends CFuncMdl {
	public boolean getSystemInfo(AV_HANDLE handle, AV_IN_SysInfo pInParam,
			AV_OUT_SysInfo pOutParam) {
		// A null handle also fails the instanceof test, so this one check covers both null and the
		// wrong handle type before the cast below.
		if (null == handle || !(handle instanceof CDevice) || null == pInParam
				|| null == pOutParam) {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return false;
		}

		CDevice device = (CDevice) handle;
		if (device.isDisConnect()) {
			CManager.instance().setLastError(AVNetSDK.AV_DEV_DISCONNECT);
			return false;
		}

		SI_SystemInfoGetRequest req = new SI_SystemInfoGetRequest();

		req.m_nType = pInParam.nType;
		req.m_nSubType = pInParam.nSubType;

		// Only nType picks the result; nSubType and value are passed along but none of the three
		// factory methods reads them.
		OpType opType = getOpType(pInParam.nType, pInParam.nSubType,
				pInParam.value);
		IPDU resPDU = createResponse(pInParam.nType, pInParam.nSubType,
				pInParam.value);
		IInfoProcessor processor = createProcessor(pInParam.nType,
				pInParam.nSubType, pInParam.value);
		// An unsupported nType, for example 5, falls to the default case in every switch, so
		// processor and response are both null and the call is rejected as an illegal parameter.
		if (null == processor || null == resPDU) {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return false;
		}

		COperate mOperate = new COperate(opType);
		mOperate.setSRPDU(req, resPDU);
		// Any nonzero return from pushOperate is reported as a wait timeout, whatever value it
		// returned.
		int iRet = device.pushOperate(mOperate, CManager.instance().getNetWorkParam().nWaitTime);
		if (iRet != 0) {
			CManager.instance().setLastError(AVNetSDK.AV_NET_WAIT_TIMEOUT);
			return false;
		}

		// The processor reads resPDU, the same object handed to the operation as its response PDU.
		return processor.processPDU(resPDU, pInParam, pOutParam);
	}

	/**
	 * Unknown types give OpType.NULL, but the null checks in getSystemInfo reject them before it
	 * is used.
	 */
	private OpType getOpType(int nType, int nSubType, Object value) {
		OpType reType = OpType.NULL;
		switch (nType) {
		case 4:
			reType = OpType.REQ_SI_VIDEO_PROPERTY;
			break;
		case 10:
			reType = OpType.REQ_SI_AUDIO_TALK_FORMAT;
			break;
		case 32:
			reType = OpType.REQ_SI_FRONT_CAPTURE;
			break;
		case 7:
			reType = OpType.REQ_SI_DEVICE_ID;
			break;
		case 8:
			reType = OpType.REQ_SI_DEVICE_VERSION;
			break;
		case 25:
			reType = OpType.REQ_SI_DEVICE_PICTURE;
			break;
		case 26:
			reType = OpType.REQ_SI_DEVICE_FUN_LIST;
			break;
		default:
			break;
		}
		return reType;
	}

	/**
	 * Must stay in step with createResponse, because each processor casts the PDU to the response
	 * class made for the same nType; for example, 26 pairs DeviceFunListProcessor with
	 * SI_DeviceFunListResponse.
	 */
	private IInfoProcessor createProcessor(int nType, int nSubType,
			Object value) {
		IInfoProcessor reProcessor = null;
		switch (nType) {
		case 4:
			reProcessor = new VideoPropertyProcessor();
			break;
		case 10:
			reProcessor = new TalkPropertyProcessor();
			break;
		case 32:
			reProcessor = new FrontCaptureProcessor();
			break;
		case 7:
			reProcessor = new DeviceIDProcessor();
			break;
		case 8:
			reProcessor = new DeviceVersionProcessor();
			break;
		case 25:
			reProcessor = new RecordEnableProcessor();
			break;
		case 26:
			reProcessor = new DeviceFunListProcessor();
			break;
		default:
			break;
		}
		return reProcessor;
	}

	/**
	 * A new, empty response object is made on each call and given to the operation with the
	 * request.
	 */
	private IPDU createResponse(int nType, int nSubType, Object value) {
		IPDU reResponse = null;
		switch (nType) {
		case 4:
			reResponse = new SI_VideoPropertyResponse();
			break;
		case 10:
			reResponse = new AudioFormatResponse();
			break;
		case 32:
			reResponse = new SI_FrontCaptureResponse();
			break;
		case 7:
			reResponse = new SI_DeviceIDResponse();
			break;
		case 8:
			reResponse = new SI_DeviceVersionResponse();
			break;
		case 25:
			reResponse = new SI_RecordEnableResponse();
			break;
		case 26:
			reResponse = new SI_DeviceFunListResponse();
			break;
		default:
			break;
		}
		return reResponse;
	}
}
