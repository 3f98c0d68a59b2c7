/*
 * Starts and stops a record-file download on one channel of a device by pushing a start or stop
 * request through it. Either call reports success when the push result is non-negative.
 */
package com.mm.android.avnetsdk.module.playback;

import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.operate.COperate;
import com.mm.android.avnetsdk.param.RecordFileInfo;
import com.mm.android.avnetsdk.protocolstack.DownloadFileStartRequest;
import com.mm.android.avnetsdk.protocolstack.DownloadFileStopRequest;

public class CFileDownload {
	private int channelId = 0;
	private CDevice device = null;
	private RecordFileInfo recordInfo = null;

	public CFileDownload(CDevice device, int id, RecordFileInfo recordInfo,
			int channelId) {
		this.channelId = channelId;
		this.device = (CDevice) device;
		this.recordInfo = recordInfo;
	}

	public boolean startDownload() {
		DownloadFileStartRequest request = new DownloadFileStartRequest();
		request.m_nChannelID = this.channelId;
		request.m_recordInfo = this.recordInfo;
		// The start request always asks for a download by time, with the record info and channel
		// taken from the constructor.
		request.m_nDownloadByTime = 1;

		COperate operate = new COperate();
		operate.setSendPDU(request);
		int nRet = device.pushOperate(operate);

		if (nRet >= 0) {
			return true;
		}
		return false;
	}

	public boolean stopDownload() {
		// The stop request carries only the channel id, not the record info.
		DownloadFileStopRequest request = new DownloadFileStopRequest();
		request.m_nChannelID = this.channelId;
		COperate operate = new COperate();
		operate.setSendPDU(request);
		int nRet = device.pushOperate(operate);
		if (nRet >= 0) {
			return true;
		}
		return false;
	}
}
