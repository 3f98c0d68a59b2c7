/*
 * Plays back or downloads one device channel's recordings over a requested time range.
 * playBackByTime checks the request, searches the device page by page through getPlaybackFileList,
 * turns the hits into a RecordFileInfo list and reports the range to the listeners. It then
 * registers with the device, starts downloading the first file and, when a view is given, opens a
 * player stream. Each downloaded block reaches onData, which writes it past its first 32 bytes to
 * the save file, hands it to the data listener, or feeds the player. OnEvent moves to the next
 * file as each download ends. Player state is guarded by stateLock, while file switching and
 * stream closing share this object's monitor.
 */
package com.mm.android.avnetsdk.module.playback;

import android.util.Log;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.operate.COperate;
import com.mm.android.avnetsdk.operate.OpType;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_PlayBackByTime;
import com.mm.android.avnetsdk.param.AV_IN_Seek;
import com.mm.android.avnetsdk.param.AV_IN_SysInfo;
import com.mm.android.avnetsdk.param.AV_OUT_PlayBackByTime;
import com.mm.android.avnetsdk.param.AV_OUT_Seek;
import com.mm.android.avnetsdk.param.AV_OUT_SysInfo;
import com.mm.android.avnetsdk.param.AV_PlayPosInfo;
import com.mm.android.avnetsdk.param.AV_Time;
import com.mm.android.avnetsdk.param.RecordFileInfo;
import com.mm.android.avnetsdk.param.RecordInfo;
import com.mm.android.avnetsdk.protocolstack.Afk_dvrdevice_info;
import com.mm.android.avnetsdk.protocolstack.DownloadFilePauseRequest;
import com.mm.android.avnetsdk.protocolstack.DownloadFileSeekRequest;
import com.mm.android.avnetsdk.protocolstack.DownloadFileStopRequest;
import com.mm.android.avnetsdk.protocolstack.ProtocolDefine;
import com.mm.android.avnetsdk.protocolstack.SearchRecordRequest;
import com.mm.android.avnetsdk.protocolstack.SearchRecordResponse;
import com.mm.android.avnetsdk.protocolstack.classstruct.DIRINFO2;
import com.mm.android.avnetsdk.protocolstack.classstruct.RecordEnable;
import com.mm.android.avplaysdk.AVPlaySDK;
import com.mm.android.avplaysdk.IInputDataListener;
import com.mm.android.avplaysdk.IPlayHandle;
import com.mm.android.avplaysdk.IPlayListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class CPlayBackByTime implements IPlayBack, AV_HANDLE, IInputDataListener, IPlayListener {
	/**
	 * Taken from pUserParam only when it is an Integer; any other type throws inside the try, is
	 * caught, and leaves this at 0.
	 */
	private int userParam;
	
	private CDevice device = null;
	private AV_IN_PlayBackByTime playParam = null;
	private int channelId = 0;
	
	/**
	 * Read and changed under stateLock by onData, notifyInputData and stopPlayback; with a view it
	 * stays Stop until notifyInputData first sets Playing, so earlier data is dropped.
	 */
	private PlayerState playerState = PlayerState.Stop;
	private final Object stateLock = new Object();
	private IPlayHandle playHandle = null;
	
	/**
	 * The entry now being downloaded; OnEvent finds its index in fileList to choose the next
	 * entry.
	 */
	private RecordFileInfo currentFile = null;
	private List<RecordFileInfo> fileList = null;
	
	/**
	 * In one-file mode this is opened once and every file appends to it; otherwise
	 * startDownloadFile reopens it for each file.
	 */
	private FileOutputStream outputStream = null;
	private String savePath = null;
	private boolean oneFile = false;
	
	/**
	 * Set once the last file finishes downloading, cleared by seekPlay; notifyInputData reports
	 * the end of playback only while it is set.
	 */
	private boolean allDownloaded = false;

	public boolean playBackByTime(AV_HANDLE hLoginID, AV_IN_PlayBackByTime inParam,
			AV_OUT_PlayBackByTime lpPlayOut, CPlayBackFuncMdl funcMdl) {
		// Holds the same monitor as OnEvent and the stream close in stopPlayback, so a
		// finished-download event cannot switch files midway through setup.
		synchronized (this) {
			device = (CDevice) hLoginID;
			playParam = inParam;

			try {
				if (null != inParam.pUserParam) {
					userParam = (Integer) inParam.pUserParam;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			savePath = inParam.FilePath;
			oneFile = inParam.bOneFile;

			List<DIRINFO2> result = getPlaybackFileList(hLoginID, inParam,
					lpPlayOut, funcMdl);
			// Null means the request failed validation or the search timed out;
			// getPlaybackFileList has already set the last error.
			if (null == result) {
				return false;
			}
			if (0 == result.size()) {
				CManager.instance().setLastError(AVNetSDK.AV_NO_Record);
				return false;
			}

			buildFileList(result);

			// The range reported to listeners runs from the first hit's start to the last hit's
			// end, in the order the device returned them.
			DIRINFO2 firstFile = result.get(0);
			DIRINFO2 lastFile = result.get(result.size() - 1);
			AV_Time firstTime = new AV_Time(firstFile.nSYear,
					firstFile.nSMonth, firstFile.nSDay, firstFile.nSHour,
					firstFile.nSMin, firstFile.nSSec, 0);
			AV_Time endTime = new AV_Time(lastFile.nEYear, lastFile.nEMonth,
					lastFile.nEDay, lastFile.nEHour, lastFile.nEMin,
					lastFile.nESec, 0);
			List<RecordInfo> queryResult = new LinkedList<RecordInfo>();
			for (RecordFileInfo file : fileList) {
				String strFileName = null;
				RecordInfo recordInfo = new RecordInfo(file.startTime,
						file.endTime);
				queryResult.add(recordInfo);

				// File names are only filled in when a download listener exists; otherwise
				// m_fileName stays null.
				if (null == inParam.downLoadListener) {
					continue;
				}
				// While no stream is open, every record in one-file mode gets the same name, built
				// from the requested start time.
				if (oneFile) {
					if (null == outputStream) {
						strFileName = savePath + playParam.stuStartTime.toString()
								+ ".dav";
					}
				} else {
					String suffix = ".dav";
					// A value of 0 gives .jpg; 16 and every other value give .dav.
					if (file.nAudioOrVideo == 0) {
						suffix = ".jpg";
					} else if(file.nAudioOrVideo == 16) {
						suffix = ".dav";
					}
					strFileName = savePath + file.startTime.toString() + suffix;
				}

				recordInfo.m_fileName = strFileName;
			}

			if (null != inParam.playerEventListener) {
				inParam.playerEventListener.onRecordInfo(userParam, firstTime, endTime,
						queryResult);
			}

			if (null != inParam.downLoadListener) {
				inParam.downLoadListener.onRecordInfo(inParam.pUserParam, firstTime,
						endTime, queryResult);
			}

			channelId = inParam.nChannelID;
			((CDevice) hLoginID).getOperateData().addPlayback(this);
			// currentFile is set only when the first download starts; otherwise the call fails
			// with a network error.
			if (startDownloadFile(fileList.get(0))) {
				currentFile = fileList.get(0);
			} else {
				CManager.instance().setLastError(AVNetSDK.AV_Network_Error);
				return false;
			}

			if (null != playParam.playView) {
				// With a view, a player stream is opened and started; without one there is no
				// player, and the state goes straight to Playing so onData passes data on.
				playHandle = AVPlaySDK.openStream(null, 1, 500, false, this);
				if (null == playHandle) {
					return false;
				}
				if (!AVPlaySDK.play(playHandle, playParam.playView, this)) {
					AVPlaySDK.closeStream(playHandle);
					playHandle = null;
					return false;
				}
			} else {
				playerState = PlayerState.Playing;
			}

			return true;
		}
	}

	@Override
	public boolean pausePlayback(boolean bPause) {
		// A single flag pauses or resumes both the device transfer and the local player.
		return pausePlayback(bPause, bPause);
	}

	/**
	 * bPause drives the device transfer and playerPause the local player; onData passes (true,
	 * false) to halt the transfer while the player keeps draining its buffer.
	 */
	public boolean pausePlayback(boolean bPause, boolean playerPause) {
		if (null != playParam.playView) {
			AVPlaySDK.pause(playHandle, playerPause);
		}
		DownloadFilePauseRequest request = new DownloadFilePauseRequest();
		request.setChannelID(playParam.nChannelID);
		request.setPause(bPause);

		COperate operate = new COperate();
		operate.setSendPDU(request);
		// Success means pushOperate returned exactly 0.
		return 0 == device.pushOperate(operate);
	}

	@Override
	public int seekPlay(AV_IN_Seek inSeek, AV_OUT_Seek outSeek) {
		// Transfer and player are paused first and resumed on both return paths below.
		pausePlayback(true, true);

		AV_Time logicTime = inSeek.stuPlayPos;
		allDownloaded = false;

		RecordFileInfo file = findFileByTime(logicTime);
		if (null == file) {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			this.pausePlayback(false, false);
			// 2 means no file holds the time or starts after it.
			return 2;
		}

		// The seek is sent as seconds relative to the chosen file's start, with the byte offset
		// left at -1.
		int seconds = getOffsetSeconds(file, logicTime);

		// For the same file, the download restarts only if it had already finished, because the
		// device has stopped sending; a different file becomes current only if its download
		// starts.
		if (file == currentFile) {
			if (file.bDownloadFinished) {
				file.bDownloadFinished = false;
				startDownloadFile(file);
			}
		} else {
			if (startDownloadFile(file)) {
				currentFile = file;
			}
		}

		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		sendSeekRequest(seconds, -1);
		if (null != playParam.playView) {
			AVPlaySDK.setPlayPos(playHandle, 0);
		}

		this.pausePlayback(false, false);
		return 0;
	}

	public List<RecordFileInfo> getPlayBackFileList() {
		return fileList;
	}

	@Override
	public void stopPlayback() {
		// The stop request goes out first, outside any lock.
		DownloadFileStopRequest request = new DownloadFileStopRequest();
		request.m_nChannelID = channelId;

		COperate operate = new COperate();
		operate.setSendPDU(request);
		device.pushOperate(operate);

		// Closed under this object's monitor so OnEvent cannot open the next file's stream at the
		// same time.
		synchronized (this) {
			closeOutputStream();
			outputStream = null;
		}

		if (null != playParam.playView) {
			// Handle teardown and the Stop state happen together under stateLock, so onData never
			// feeds a closed handle.
			synchronized (stateLock) {
				AVPlaySDK.stop(playHandle);
				AVPlaySDK.closeStream(playHandle);
				playHandle = null;
				playerState = PlayerState.Stop;
			}
		}
	}

	/**
	 * Creates each segment of dirPath in turn, recursing on the rest after each slash. dirPath
	 * must contain a slash and should end with one, since a final segment without a slash makes
	 * substring throw. Trace for "/sdcard/rec/": the empty first segment maps to "/", then
	 * "sdcard", then "rec", and recursion stops because the slash after "rec" is the last
	 * character.
	 */
	private boolean createDirectories(File parentCatalog, String dirPath) {
		int index = dirPath.indexOf("/");
		String catalog = dirPath.substring(0, index);
		File file = null;
		if (null == parentCatalog) {
			file = new File(catalog.length() == 0 ? "/" : catalog);
		} else {
			file = new File(parentCatalog.getPath() + "/" + catalog);
		}

		if (!file.exists()) {
			if (!file.mkdir()) {
				return false;
			}
		}

		if (index < dirPath.length() - 1) {
			return createDirectories(file,
					dirPath.substring(index + 1, dirPath.length()));
		}
		return true;
	}

	/**
	 * Stops any transfer on the channel, prepares the output file when a save path is set, then
	 * starts the download. If the file cannot be opened, this is only logged; the download still
	 * starts, and onData skips writing while the stream is null.
	 */
	public boolean startDownloadFile(RecordFileInfo info) {
		boolean ok = true;
		CFileDownload fileDownload = new CFileDownload(device, 0, info, channelId);

		if (!fileDownload.stopDownload()) {
			Log.d("pb", "stop download failed");
			return false; // 停止失败肯定有些问题 , 所以这里不然干
		}
		Log.d("pb", "start downoad: " + info.startTime.toString() + 
				"   " + info.endTime.toString());

		String strFileName = null;
		if (this.savePath != null) {
			try {
				if (!createDirectories(null, this.savePath)) {
					return false;
				}
				if (oneFile) {
					if (null == outputStream) {
						strFileName = savePath + playParam.stuStartTime.toString()
								+ ".dav";
						outputStream = new FileOutputStream(strFileName);
					}
				} else {
					String suffix = ".dav";
					if (info.nAudioOrVideo == 0) {
						suffix = ".jpg";
					} else if(info.nAudioOrVideo == 16) {
						suffix = ".dav";
					}
					strFileName = savePath + info.startTime.toString() + suffix;
					// The previous file's stream is closed before the next file's stream opens.
					closeOutputStream();
					outputStream = null;
					outputStream = new FileOutputStream(strFileName);
				}
			} catch(FileNotFoundException e) {
				e.printStackTrace();
			}
		}

		ok = fileDownload.startDownload();
		return ok;
	}

	public boolean stopDownloadFile() {
		// A download with no file info is built only to stop the channel's transfer.
		CFileDownload fileDownload = new CFileDownload(device, 0, null, channelId);
		return fileDownload.stopDownload();
	}

	/**
	 * Caches the answer in the device's record-protocol info, where -1 means unknown, 3 means
	 * supported and 0 means not supported. On -1 it asks system info type 25. If that query fails,
	 * nothing is stored and the next call asks again.
	 */
	private boolean supportsNewQuery(AV_HANDLE loginId) {
		CDevice device = (CDevice) loginId;

		int ret = device.getInfo(Afk_dvrdevice_info.afk_device_info_type.dit_recordprotocol_type);
		if (-1 == ret) {
			AV_IN_SysInfo inParam = new AV_IN_SysInfo();
			AV_OUT_SysInfo outParam = new AV_OUT_SysInfo();

			inParam.nType = 25;
			
			if (AVNetSDK.AV_QuerrySystemInfo(loginId, inParam, outParam)) {
				RecordEnable record = (RecordEnable) outParam.val;
				if ((null == record) || (record.isSupportNewA5Query != 1)) {
					device.setInfo(Afk_dvrdevice_info.afk_device_info_type.dit_recordprotocol_type, 0);
				} else {
					device.setInfo(Afk_dvrdevice_info.afk_device_info_type.dit_recordprotocol_type,
							3);
					return true;
				}
			}
		} else if (3 == ret) {
			return true;
		}

		return false;
	}

	/**
	 * Reuses and clears the list on each call. Entries with nAudioOrVideo 0 get RecType 4 whatever
	 * the device sent.
	 */
	private void buildFileList(List<DIRINFO2> searchResult) {
		if (null == fileList) {
			fileList = new LinkedList<RecordFileInfo>();
		}

		fileList.clear();
		for (DIRINFO2 dir : searchResult) {
			RecordFileInfo file = new RecordFileInfo();
			file.nCardNo = dir.nCardNo;
			file.nAudioOrVideo = dir.nAudioOrVideo;
			file.alarm = dir.alarm;
			file.nFileSize = dir.nFileSize;
			file.nStartCluster = dir.nStartCluster;
			file.nDriveNo = dir.nDriveNo;
			file.HInt = dir.HInt;
			file.ImportantRecID = dir.ImportantRecID;
			file.RecType = (byte) (dir.nAudioOrVideo == 0 ? 4 : dir.RecType);
			file.startTime.nYear = dir.nSYear;
			file.startTime.nMonth = dir.nSMonth;
			file.startTime.nDay = dir.nSDay;
			file.startTime.nHour = dir.nSHour;
			file.startTime.nMinute = dir.nSMin;
			file.startTime.nSecond = dir.nSSec;
			file.endTime.nYear = dir.nEYear;
			file.endTime.nMonth = dir.nEMonth;
			file.endTime.nDay = dir.nEDay;
			file.endTime.nHour = dir.nEHour;
			file.endTime.nMinute = dir.nEMin;
			file.endTime.nSecond = dir.nESec;

			fileList.add(file);
		}
	}

	/**
	 * Reads the field playParam below, which playBackByTime assigns before calling here.
	 */
	public List<DIRINFO2> getPlaybackFileList(AV_HANDLE lpLoginID,
			AV_IN_PlayBackByTime lpPlayParam, AV_OUT_PlayBackByTime lpPlayOut,
			CPlayBackFuncMdl funcMdl) {
		CDevice device = (CDevice) lpLoginID;
		// The channel must be 0 to channelcount-1, or 255.
		if (null == lpPlayParam || null == lpPlayParam.stuStartTime
				|| null == lpPlayParam.stuEndTime
				|| lpPlayParam.nChannelID < 0
				|| (lpPlayParam.nChannelID >= device.getDevInfo().channelcount
						&& lpPlayParam.nChannelID != 255)) {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return null;
		}

		// The newer query form is only considered for record type 9.
		boolean queryA5 = lpPlayParam.nRecordType == 9 ? supportsNewQuery(lpLoginID) : false;

		List<DIRINFO2> result = new LinkedList<DIRINFO2>();
		boolean queryEnd = false;
		// 0 is sent with the first request, 1 with every follow-up request
		boolean firstQuery = true;

		AV_Time startTime = lpPlayParam.stuStartTime;
		AV_Time endTime = lpPlayParam.stuEndTime;

		// Each pass asks for one page; a page under 16 entries is the last. The next page starts
		// from the end time of the last entry read.
		while (!queryEnd) {
			int nTotalNum = 0;
			SearchRecordRequest srRequest = new SearchRecordRequest();
			srRequest.setParam(startTime, endTime, lpPlayParam.nChannelID,
					lpPlayParam.nRecordType, lpPlayParam.nSubType, firstQuery ? 0 : 1,
					true, queryA5);

			COperate operate = new COperate(OpType.REQ_SEARCH_RECORD);
			operate.setSendPDU(srRequest);
			operate.setRecvPDU(new SearchRecordResponse());

			Log.d("Search", "Begin to search of time from " + 
					startTime.toString() + " to " + endTime.toString());
			// Any nonzero push result sets a timeout error and drops the results collected so far.
			if (0 != funcMdl.pushOperate(device, operate, CManager
					.instance().getNetWorkParam().nWaitTime)) {
				CManager.instance().setLastError(
						AVNetSDK.AV_NET_WAIT_TIMEOUT);
				return null;
			}

			SearchRecordResponse respRec = (SearchRecordResponse) operate
					.getRecvPDU();
			DIRINFO2 m_searchResult[] = respRec.m_searchResult;
			nTotalNum = m_searchResult.length;

			if (nTotalNum < 16) {
				queryEnd = true;
			}

			boolean switchLine = false;
			for (int i = 0; i < nTotalNum; i++) {
				AV_Time tmp = new AV_Time(m_searchResult[i].nEYear,
						m_searchResult[i].nEMonth, m_searchResult[i].nEDay,
						m_searchResult[i].nEHour, m_searchResult[i].nEMin,
						m_searchResult[i].nESec, 0);
				AV_Time stime = new AV_Time(m_searchResult[i].nSYear,
						m_searchResult[i].nSMonth, m_searchResult[i].nSDay,
						m_searchResult[i].nSHour, m_searchResult[i].nSMin,
						m_searchResult[i].nSSec, 0);

				AV_Time s = lpPlayParam.stuEndTime;
				AV_Time e = lpPlayParam.stuStartTime;

				// Here s holds the requested end and e the requested start. An entry ending after
				// the requested end or before the requested start ends the whole search, and the
				// rest of that page is dropped.
				if (ProtocolDefine.timeCmp(s, tmp) < 0
						|| ProtocolDefine.timeCmp(e, tmp) > 0) {
					queryEnd = true;
					switchLine = true;
					break;
				}

				// Entries whose end precedes their start are skipped. For type 9 only entries with
				// nAudioOrVideo 0 are kept.
				if (ProtocolDefine.timeCmp(tmp, stime) >= 0) {
					if (playParam.nRecordType == 9) {
						if (m_searchResult[i].nAudioOrVideo == 0) {
							result.add(m_searchResult[i]);
						}
					} else {
						result.add(m_searchResult[i]);
					}
				}
				startTime = tmp;
			}
			firstQuery = false;
			if (switchLine) {
				break;
			}
		}
		return result;
	}

	@Override
	public int getChannelID() {
		return channelId;
	}
	
	/**
	 * Returns the first file whose start and end include the time, both ends inclusive. Otherwise
	 * it returns the first file starting after the time, or null when the time is past every file.
	 * Example: for files 10:00–10:10 and 10:20–10:30, a time of 10:15 picks the second file.
	 */
	private RecordFileInfo findFileByTime(AV_Time time) {
		RecordFileInfo file = null;
		for (RecordFileInfo info : fileList) {
			int compareStart = ProtocolDefine.timeCmp(info.startTime, time);
			int compareEnd = ProtocolDefine.timeCmp(info.endTime, time);

			if (compareStart > 0 || compareEnd < 0) {
				continue;
			}

			file = info;
			break;
		}

		if (null == file) {
			for (RecordFileInfo info : fileList) {
				if (ProtocolDefine.timeCmp(info.startTime, time) > 0) {
					file = info;
					AV_Time startTime = info.startTime;
					break;
				}
			}
		}
		return file;
	}

	private int getOffsetSeconds(RecordFileInfo file, AV_Time time) {
		AV_Time selectedTime = time;
		AV_Time fileTime = file.startTime;
		return ProtocolDefine.getDifSeconds(selectedTime, fileTime);
	}

	private boolean sendSeekRequest(int offsetTime, int offsetByte) {
		DownloadFileSeekRequest request = new DownloadFileSeekRequest();
		// Connect ID and channel ID both carry the channel. Success here is any non-negative push
		// result, unlike pausePlayback, which needs exactly 0.
		request.m_nConnectID = request.m_nChannelID = this.channelId;
		request.m_nOffsetByte = offsetByte;
		request.m_nOffsetTime = offsetTime;
		request.m_nProtocolVersion = device.getDevInfo().protocol_version;

		COperate operate = new COperate();
		operate.setSendPDU(request);
		return 0 <= device.pushOperate(operate);
	}

	@Override
	public int onData(byte[] data, int nType, int nLength) {
		// each data block starts with a 32-byte frame header
		if (null != savePath) {
			try {
				if (null != outputStream) {
					outputStream.write(data, 32, nLength - 32);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			// Without a view, a Stop state drops the block; otherwise the listener gets the whole
			// block from offset 0, header included, and its return value is returned.
			if (null == playParam.playView) {
				synchronized(stateLock) {
					if (playerState == PlayerState.Stop) {
						return 0;
					}
				}
				if (null != playParam.dataListener) {
					return playParam.dataListener.onData(this, data, 0, nLength, 
							null, playParam.pUserParam);
				}
			}

			synchronized(stateLock) {
				if (playerState == PlayerState.Stop) {
					return 0;
				}
				
				byte[] payLoad = data;
				int payLoadSize = nLength - 32;
				// When the player rejects input, only the device transfer is paused and the state
				// becomes Pause. notifyInputData later resumes the transfer; while the state is
				// already Pause, further rejections change nothing.
				if (payLoadSize > 0) {
					if (!AVPlaySDK.inputData(playHandle, payLoad, 32,
							payLoadSize)) {
						if (playerState == PlayerState.Pause)
							return 0;
						
						pausePlayback(true, false);
						playerState = PlayerState.Pause;
					}
				}
			}
		}
		return 0;
	}

	/**
	 * The field is cleared only when closing succeeds, which is why callers also set it to null.
	 */
	private void closeOutputStream() {
		if (null != outputStream) {
			try {
				outputStream.flush();
				outputStream.close();
				outputStream = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void OnEvent(int nType, Object value) {
		synchronized (this) {
			// Type 0 marks the end of the current file's download. Example: with 3 files and the
			// one at index 1 finishing, onDownPos(3, 2) is reported and index 2 starts; when that
			// one finishes, onDownPos(3, 3) is reported, the transfer stops and allDownloaded is
			// set.
			if (0 == nType) {
				Log.d("pb", "Download one finished");
				// Without one-file mode each file's output is closed when it finishes.
				if (!oneFile) {
					closeOutputStream();
				}

				int count = fileList.size();
				int pos = fileList.indexOf(currentFile);
				currentFile.bDownloadFinished = true;

				if (playParam.downLoadListener != null) {
					playParam.downLoadListener.onDownPos(count, pos + 1);
				}

				if (pos >= count - 1) {
					stopDownloadFile();

					closeOutputStream();

					allDownloaded = true;
					Log.d("pb", "Download all finished");
				} else {
					currentFile = fileList.get(pos + 1);
					this.startDownloadFile(currentFile);
				}
			}
		}
	}
	
	@Override
	public void notifyInputData(int nTotalSize) {
		// The end is reported only when the player's buffer is empty and every file is downloaded.
		// Without a listener, control falls through to the resume step.
		if (nTotalSize <= 0 && allDownloaded) {
			Log.d("aa", "finish");
			if (null != playParam && null != playParam.playerEventListener) {
				playParam.playerEventListener.playBackFinish(this);
				return;
			}
		}

		// If the player is not already Playing, the device transfer resumes and the state becomes
		// Playing.
		synchronized(stateLock) {
			if (playerState == PlayerState.Playing)
				return;
			
			pausePlayback(false, false);
			playerState = PlayerState.Playing;
		}
	}
	
	@Override
	public int onLostFrame(IPlayHandle handle) {
		if (null != playParam && null != playParam.playerEventListener) {
			playParam.playerEventListener.onFrameLost(this);
		}
		return 0;
	}
	
	@Override
	public int onSolutionChanged(IPlayHandle handle, int width, int height) {
		if (null != playParam && null != playParam.playerEventListener) {
			playParam.playerEventListener.onResolutionChange(this, 
					width, height);
		}
		return 0;
	}
	
	@Override
	public int onPlayPosition(IPlayHandle handle, int position, int param, int playTime) {
		// The player's playTime is turned into an AV_Time, and the listener's return value goes
		// back to the player.
		AV_Time time = ProtocolDefine.getAV_Time(playTime);
		AV_PlayPosInfo posInfo = new AV_PlayPosInfo();
		posInfo.curTime = time;
		if (null != playParam.playerEventListener) {
			return playParam.playerEventListener.onPlayPos(this, posInfo, playParam.pUserParam);
		} 
		return 0;
	}
	
	@Override
	public int onNotSupportStream(IPlayHandle handle) {
		if (null != playParam && null != playParam.playerEventListener) {
			playParam.playerEventListener.onNotSupportedEncode(this);
		}
		return 0;
	}
	
	/**
	 * Audio depends on the player handle, so without a view this returns false.
	 */
	public boolean openAudio() {
		if (playHandle != null) {
			return AVPlaySDK.openAudio(playHandle);
		} else {
			return false;
		}
	}
	
	public boolean closeAudio() {
		if (playHandle != null) {
			return AVPlaySDK.closeAudio(playHandle);
		} else {
			return false;
		}
	}

	@Override
	public void onDisConnect() {
		// A disconnect is reported as a false connection status together with the device.
		if (null != playParam && null != playParam.netWorkListener) {
			playParam.netWorkListener.onConnectStatus(this, false, device, null);
		}
	}
}
