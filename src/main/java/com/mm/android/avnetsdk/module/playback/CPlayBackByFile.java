/*
 * Plays back one recorded file from a device: it searches the device's record index in batches,
 * turns the returned directory entries into record file descriptors, then asks the device to
 * stream one file and sends the bytes to an on-screen player, to a caller's data listener or to a
 * file on disk. Stream bytes arrive through onData and a completion event through OnEvent, while
 * the player reports through notifyInputData and the position, frame-loss, resolution and format
 * callbacks, which are passed on to the caller's listeners. playBackByFile must run before the
 * pause, seek, stop and data paths, because they read device, playBackInfo and playHandle, which
 * it sets. playerState, guarded by stateLock, lets the data path drop input while stopped and
 * pause the device stream when the player refuses data. playFinished records that the download
 * ended, so that the player's drain signal can be reported as the end of playback.
 */
package com.mm.android.avnetsdk.module.playback;

import android.util.Log;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.operate.COperate;
import com.mm.android.avnetsdk.operate.OpType;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_PlayBackByFile;
import com.mm.android.avnetsdk.param.AV_IN_QueryRecordInfo;
import com.mm.android.avnetsdk.param.AV_IN_Seek;
import com.mm.android.avnetsdk.param.AV_IN_SysInfo;
import com.mm.android.avnetsdk.param.AV_OUT_PlayBackByFile;
import com.mm.android.avnetsdk.param.AV_OUT_QueryRecordInfo;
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

public class CPlayBackByFile implements IPlayBack, AV_HANDLE, IInputDataListener, IPlayListener
{
    /**
     * Target of every pause, seek and stop request; set in playBackByFile.
     */
    private CDevice device = null;
    /**
     * Stored by getPlaybackRecordList and read inside getPlaybackFileList for the picture filter,
     * so that filter needs this set before the search runs.
     */
    private AV_IN_QueryRecordInfo queryRecordInfo = null;
    private AV_IN_PlayBackByFile playBackInfo=null;
    private int channelId = 0;
    /**
     * Starts as Stop; while it is Stop, onData drops all incoming data.
     */
    private PlayerState playerState = PlayerState.Stop;
    private final Object stateLock = new Object();
    private IPlayHandle playHandle = null;
    private RecordFileInfo recordFileInfo = null;
    /**
     * Reused across queries: each fill clears it, which also empties any list handed out by an
     * earlier query.
     */
    private List<RecordFileInfo> recordFileList = null;
    /**
     * Open output while saving to disk; OnEvent closes it and sets it to null.
     */
    private FileOutputStream fos = null;
    /**
     * When non-null, onData writes stream bytes to fos instead of passing them to the player or
     * listener.
     */
    private String savePath = null;
    /**
     * When true, one .dav file named after the current file's start time stays open across
     * download restarts.
     */
    private boolean saveAsDav = false;
    private int userParam;
    /**
     * Set by the download-finished event and cleared by seekPlay; notifyInputData reads it.
     */
    private boolean playFinished = false;

    /**
     * Returns false both when the search fails (getPlaybackFileList has set the error) and when it
     * finds nothing (AV_NO_Record); on success the caller receives the same list object that later
     * queries clear and refill.
     */
    public boolean getPlaybackRecordList(AV_HANDLE avHandle, AV_IN_QueryRecordInfo inParam, AV_OUT_QueryRecordInfo outParam, CPlayBackFuncMdl logMdl)
    {
        queryRecordInfo = inParam;
        
        List<DIRINFO2> dirs = getPlaybackFileList(avHandle, inParam, outParam, logMdl);
        if(dirs == null)
        	return false;
        if(dirs.size() == 0){
        	CManager.instance().setLastError(AVNetSDK.AV_NO_Record);
        	return false;
        }
        fillRecordFileList(dirs);
        outParam.recordFileList = recordFileList;
        return true;
    }

    /**
     * Synchronized on this, the same monitor OnEvent uses, so a finish event cannot interleave
     * with setup.
     */
    public boolean playBackByFile(AV_HANDLE avHandle, AV_IN_PlayBackByFile inParam, AV_OUT_PlayBackByFile outParam, CPlayBackFuncMdl playBackFuncMdl)
    {
        synchronized(this){	
	        device = (CDevice)avHandle;
	        playBackInfo = inParam;
	        try{
	            // pUserParam must be an Integer; any other type fails the cast, the exception is
	            // only printed, and userParam keeps its previous value.
	            if(inParam.pUserParam != null){
	            	userParam = (Integer)(inParam.pUserParam);
	            }
	        }catch (Exception e) {
	        	e.printStackTrace();
			}
	        
	        recordFileInfo = inParam.recordFileInfo;
	        AV_Time startTime = recordFileInfo.startTime;
	        AV_Time endTime = recordFileInfo.endTime;
	
	        // The listener is told the whole file is one continuous range, from the file's start
	        // time to its end time.
	        List<RecordInfo> recordList = new LinkedList<RecordInfo>();
	        RecordInfo recInfo = new RecordInfo(recordFileInfo.startTime, recordFileInfo.endTime);
	        recordList.add(recInfo);
	        if(playBackInfo.playerEventListener != null){
	        	playBackInfo.playerEventListener.onRecordInfo(userParam, startTime, endTime, recordList);
	        }
	        
	        channelId = playBackInfo.nChannelID;
	        
	        ((CDevice)avHandle).getOperateData().addPlayback(this);
	        
	        boolean ret = startDownloadFile(inParam.recordFileInfo);
	        
	        // A failed start sets AV_Network_Error; the player failures below return false without
	        // setting a last error.
	        if(!ret){
	        	CManager.instance().setLastError(AVNetSDK.AV_Network_Error);
	            return false;
	        }
	        if(playBackInfo.playView != null){
	            // Passing this registers the object for the player's input notifications, which
	            // reach notifyInputData.
	            playHandle = AVPlaySDK.openStream(null, 1, 500, false, this);
	            if(playHandle != null){
	                if(!AVPlaySDK.play(playHandle,playBackInfo.playView, this)){
	                    AVPlaySDK.closeStream(playHandle);
	                    playHandle = null;
	                    return false;
	                }
	            }
	            else{
	                return false;
	            }
	        }
	        else{
	            // With no view, playback counts as running at once so onData forwards data to the
	            // listener; with a view the state stays Stop, and data is dropped, until
	            // notifyInputData sets Playing.
	            playerState = PlayerState.Playing;
	        }
	        return true;
        }
    }

    public boolean pausePlayback(boolean isOn)
    {
        // Pauses or resumes the device stream and the local player together.
        return pausePlayback(isOn, isOn);
    }

    /**
     * isOn drives the device stream and isPause the local player; onData passes (true, false) to
     * stop the stream while the player drains what it has buffered. Returns true only when
     * pushOperate returns 0.
     */
    public boolean pausePlayback(boolean isOn, boolean isPause)
    {
        if(playBackInfo.playView != null){
            AVPlaySDK.pause(playHandle, isPause);
        }
        DownloadFilePauseRequest request = new DownloadFilePauseRequest();
        request.setChannelID(playBackInfo.nChannelID);
        request.setPause(isOn);
        
        COperate operate = new COperate();
        operate.setSendPDU(request);
        
        int ret = device.pushOperate(operate);
        if(ret != 0) return false;
        return true;
    }

    public int seekPlay(AV_IN_Seek inParam, AV_OUT_Seek outParam)
    {
    	// Order matters: pause both sides, restart the download if it had finished, wait 100 ms,
    	// send the seek, reset the player position to 0, then resume both.
    	pausePlayback(true,true);
    	AV_Time playPos = inParam.stuPlayPos;
    	// Cleared so that the player draining after the seek is not reported as the end of
    	// playback.
    	playFinished = false;
        // Seconds between the target time and the current file's start time, as computed by
        // getDifSeconds.
        int nOffsetTime = getSecondsOffset(recordFileInfo, playPos);
        
        // After a finished download, a new download is started before the seek request is sent;
        // its result is ignored and seekPlay returns 0 in every case.
        if(recordFileInfo.bDownloadFinished){
        	recordFileInfo.bDownloadFinished = false;
         	startDownloadFile(recordFileInfo);
        }
        
        try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
        
        // Passes -1 as the byte offset together with the time offset.
        seekDownloadFile(nOffsetTime, -1);
        if(playBackInfo.playView != null){
        	AVPlaySDK.setPlayPos(playHandle, 0);
        }
        pausePlayback(false,false);
        return 0;
    }

    public List<RecordFileInfo> getPlayBackFileList()
    {
        return recordFileList;
    }

    public void stopPlayback()
    {
    	// The stop request is sent whatever state the player is in, and its result is not checked.
    	DownloadFileStopRequest request = new DownloadFileStopRequest();
        request.m_nChannelID = channelId;
        
        COperate operate = new COperate();
        operate.setSendPDU(request);
        
        device.pushOperate(operate);
        
        if(playBackInfo.playView != null){
        	// Done under stateLock so onData, which checks the state under the same lock, sees
        	// Stop and does not write to the closed handle.
        	synchronized (stateLock) {
	        	AVPlaySDK.stop(playHandle);
	        	AVPlaySDK.closeStream(playHandle);
	        	playHandle = null;
	        	playerState = PlayerState.Stop;
        	}
        }
    }

    /**
     * Recursively creates each segment of destPath: the part before the first '/' is created under
     * dir (or relative to the working directory when dir is null), then the rest is handled. Every
     * segment must end with '/'; for example "a/b/" creates "a", then "a/b", and stops because the
     * slash in "b/" is the last character. Only a failure at this level is returned; results of
     * deeper levels are ignored.
     */
    private boolean createDirectories(File dir, String destPath)
    {
        int pos = destPath.indexOf("/");
        String directoriesName = destPath.substring(0, pos);
        File tempDirectory = null;
        if(dir == null)
            tempDirectory = new File(directoriesName);
        else
            tempDirectory = new File(dir.getPath() + "/" + directoriesName);
        if(!(tempDirectory.exists())){
            if(!tempDirectory.mkdir())
                return false;
        }
        if(pos < (destPath.length() -1))
            createDirectories(tempDirectory, destPath.substring(pos + 1, destPath.length()));
        return true;
    }

    public boolean startDownloadFile(RecordFileInfo fileInfo)
    {
 
        // A fresh CFileDownload for this channel; stopping first clears any earlier download on
        // the channel before a new one starts.
        CFileDownload download = new CFileDownload(device, 0, fileInfo, channelId);
        
        boolean ret = download.stopDownload();
        if(!ret)
        {
            Log.d("pb", "stop download failed");
            return false;
        }
        Log.d("pb", "start downoad: " + fileInfo.startTime.toString() + "   " + fileInfo.endTime.toString() );
        ret = false;
        if(savePath != null){
            try {
                // While saving, the directory path must exist before the output file is opened.
                ret = createDirectories(null, savePath);
                if(!ret)
                    return ret;
                if(saveAsDav){
                	// In .dav mode, an open stream is kept and named from the current playback
                	// file (recordFileInfo), not fileInfo, so restarts after a seek append to the
                	// same file.
                	if(fos == null){
                		String fileName = savePath + recordFileInfo.startTime.toString() + ".dav";
                		fos = new FileOutputStream(fileName);
                	}
                }
                else{
	                String fileName = null;
	                String ext = ".dav";
	                // Entries with nAudioOrVideo 0 (the picture entries kept by the type-9 query)
	                // are saved as .jpg; all others as .dav.
	                if(fileInfo.nAudioOrVideo == 0){
	                    ext = ".jpg";
	                }
	                else if(fileInfo.nAudioOrVideo == 1){
	                }
	                fileName = savePath + fileInfo.startTime.toString() + ext;
	                fos = null;
	                fos = new FileOutputStream(fileName);
                }
            } catch (FileNotFoundException e) {
                // An output file that cannot be opened is only logged; the download still starts
                // and fos may stay null, so onData writes nothing.
                e.printStackTrace();
            }
        }
 
        ret = download.startDownload();
        return ret;
    }

    public boolean stopDownloadFile()
    {
        // Stopping needs only the device and channel, so no file info is given.
        CFileDownload download = new CFileDownload(device,0, null, channelId);
        boolean ret = download.stopDownload();
        return ret;
    }
    
    /**
     * Uses the protocol type cached on the device: -1 means unknown, so system info type 25 is
     * queried and 3 (supported) or 0 (not supported) is cached. If that query fails nothing is
     * cached, and the next call asks again. A cached 3 returns true; any other cached value
     * returns false.
     */
    private boolean supportsNewRecordQuery(AV_HANDLE powerHandle){

		boolean isA5NewRecordSearch = false;
		CDevice device = (CDevice) powerHandle;

		// getInfo must return an Integer here, or the unboxing cast throws.
		int recordQueryProtocol = (Integer)device.getInfo(
				Afk_dvrdevice_info.afk_device_info_type.dit_recordprotocol_type);
		if (-1 == recordQueryProtocol) {
			AV_IN_SysInfo inParam = new AV_IN_SysInfo();
			inParam.nType = 25;
			AV_OUT_SysInfo outParam = new AV_OUT_SysInfo();
			/*
			 * 查询此设备是否支持高版本的搜录像协议。
			 */
			if (AVNetSDK.AV_QuerrySystemInfo(powerHandle, inParam, outParam)) {
				RecordEnable recordEnable = (RecordEnable) outParam.val;
				if (null != recordEnable
						&& 1 == recordEnable.isSupportNewA5Query) {
					isA5NewRecordSearch = true;
					device.setInfo(Afk_dvrdevice_info.afk_device_info_type.dit_recordprotocol_type,
							3);
				} else {
					/*
					 * 此设备不支持新定义的搜录像协议。
					 */
					device.setInfo(Afk_dvrdevice_info.afk_device_info_type.dit_recordprotocol_type,
							0);
				}
			}
		} else if (3 == recordQueryProtocol) {
			isA5NewRecordSearch = true;
		}
		return isA5NewRecordSearch;
    }

    private void fillRecordFileList(List<DIRINFO2> dirs)
    {
        if(recordFileList == null)
            recordFileList = new LinkedList<RecordFileInfo>();
        recordFileList.clear();
        
        for(DIRINFO2 dir : dirs){
            RecordFileInfo info = new RecordFileInfo();
            info.nCardNo = dir.nCardNo;
            info.nAudioOrVideo = dir.nAudioOrVideo;
            info.alarm = dir.alarm;
            info.nFileSize = dir.nFileSize;
            info.nStartCluster = dir.nStartCluster;
            info.nDriveNo = dir.nDriveNo;
            info.HInt = dir.HInt;
            info.ImportantRecID = dir.ImportantRecID;
            
            // Picture entries (nAudioOrVideo 0) are given RecType 4; other entries keep the
            // device's record type.
            info.RecType = (byte)(dir.nAudioOrVideo == 0?4:dir.RecType);
            
            info.startTime.nYear = dir.nSYear;
            info.startTime.nMonth = dir.nSMonth;
            info.startTime.nDay = dir.nSDay;
            info.startTime.nHour = dir.nSHour;
            info.startTime.nMinute = dir.nSMin;
            info.startTime.nSecond = dir.nSSec;
            info.endTime.nYear = dir.nEYear;
            info.endTime.nMonth = dir.nEMonth;
            info.endTime.nDay = dir.nEDay;
            info.endTime.nHour = dir.nEHour;
            info.endTime.nMinute = dir.nEMin;
            info.endTime.nSecond = dir.nESec;
            recordFileList.add(info);
        }
    }
    
	public List<DIRINFO2> getPlaybackFileList(AV_HANDLE powerHandle, 
			AV_IN_QueryRecordInfo inParam, AV_OUT_QueryRecordInfo outParam,
			CPlayBackFuncMdl playBackFuncMdl) {
		/*
		 * 判断请求的参数是否合法。
		 */
		CDevice device = (CDevice) powerHandle;
		// Channel 255 passes even when it is not below the device's channel count; any other
		// channel must be in [0, channelcount).
		if (null == inParam || null == inParam.stuStartTime
				|| null == inParam.stuEndTime || inParam.nChannelID < 0
				|| (inParam.nChannelID >= device.getDevInfo().channelcount && 255 != inParam.nChannelID)) {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return null;
		}
		
		/*
		 * 对于图片类型的查询，判断设备是否支持新的搜索录像的方式。
		 */
		boolean isNewRecordQuery = false;
		// Only record type 9 checks whether the newer search protocol is supported; other types
		// always use the old one.
		if(inParam.nRecordType == 9){
			isNewRecordQuery = supportsNewRecordQuery(powerHandle);
		}
		/*
		 * 根据请求参数生成协议包，下发搜索录像请求，解析包含录像信息的返回包。
		 */
		List<DIRINFO2> queryResult = new LinkedList<DIRINFO2>();
		boolean isLast = false;
		int index;
		AV_Time endTime = null;
		AV_Time startTime = null;
		boolean isFirst = true;
		endTime = inParam.stuEndTime;
		startTime = inParam.stuStartTime;
		while (!isLast) {
			
			SearchRecordRequest request = new SearchRecordRequest();
			request.setParam(startTime, endTime, inParam.nChannelID,
					inParam.nRecordType, 
					inParam.nSubType, isFirst ? 0 : 1, true, isNewRecordQuery);
			
			COperate operate = new COperate(OpType.REQ_SEARCH_RECORD);

			operate.setSendPDU(request);
			operate.setRecvPDU(new SearchRecordResponse());

			Log.d("Search", "Begin to search of time from " + startTime.toString()+ " to " + endTime.toString());
			
			int ret = playBackFuncMdl.pushOperate(device, operate,
					CManager.instance().getNetWorkParam().nWaitTime);
			// Any nonzero result is reported as AV_NET_WAIT_TIMEOUT, and results collected so far
			// are discarded.
			if (0 != ret) {
				/*
				 * 返回超时
				 */
				CManager.instance().setLastError(
						AVNetSDK.AV_NET_WAIT_TIMEOUT);
				return null;
			}
			
			SearchRecordResponse response = (SearchRecordResponse) operate
					.getRecvPDU();
			DIRINFO2[] result = response.m_searchResult;

			/*
			 * 判断接收到的返回包含不包含录像信息。
			 */
			int count = result.length;
			// A batch of fewer than 16 entries is taken as the last one; a full batch of 16
			// triggers another request.
			if (count < 16) {
				isLast = true;
			}
			for (index = 0; index < count; index++) {
				AV_Time recEndTime = new AV_Time(result[index].nEYear, result[index].nEMonth,
						result[index].nEDay, result[index].nEHour, result[index].nEMin,
						result[index].nESec,0);
				AV_Time recStartTime = new AV_Time(result[index].nSYear, result[index].nSMonth,
						result[index].nSDay, result[index].nSHour, result[index].nSMin,
						result[index].nSSec,0);
				/*
				 * 判断录像是否满足请求的时间。
				 */
				AV_Time sTime = inParam.stuEndTime;
				AV_Time eTime = inParam.stuStartTime;
				// An entry is kept when its end time lies within the requested range, inclusive;
				// the first entry outside it ends the whole search, even partway through a batch.
				if (ProtocolDefine.timeCmp(sTime, recEndTime) >= 0
						&& ProtocolDefine.timeCmp(eTime, recEndTime) <= 0) {
					/*
					 * 录像时间满足，判断返回录像的类型是否与请求的类型一致。
					 */
					if (ProtocolDefine.timeCmp(recEndTime, recStartTime) >= 0) {
						/*
						 * 当录像类型为图片时，需要单独判断。
						 */
						if (queryRecordInfo.nRecordType == 9) {
							// For picture queries, only entries with nAudioOrVideo 0 are kept.
							if(result[index].nAudioOrVideo == 0){
								queryResult.add(result[index]);
							}
						} else {
							queryResult.add(result[index]);
						}
					}
				} else {
					/*
					 * 录像不在请求的时间范围内，结束搜索。
					 */
					isLast = true;
					break;
				}
				// the next request continues from the end of the last record
				startTime = recEndTime;
			}
			isFirst = false;
		}
		return queryResult;
	}

    public int getChannelID()
    {
        return channelId;
    }

    private int getSecondsOffset(RecordFileInfo fileInfo, AV_Time time)
    {
        // Used by seekPlay to turn an absolute time into the time offset for the seek request.
        return ProtocolDefine.getDifSeconds(time, fileInfo.startTime);
    }

    private boolean seekDownloadFile(int nOffsetTime, int nOffsetSize)
    {
        DownloadFileSeekRequest request = new DownloadFileSeekRequest();
        // The connection id and channel id are both set to the playback channel.
        request.m_nConnectID = request.m_nChannelID = channelId;
        request.m_nOffsetByte = nOffsetSize;
        request.m_nOffsetTime = nOffsetTime;
        request.m_nProtocolVersion = device.getDevInfo().protocol_version;
        COperate operate = new COperate();
        operate.setSendPDU(request);
        int ret = device.pushOperate(operate);
        // Succeeds for any non-negative result, unlike pausePlayback, which needs exactly 0.
        return ret >= 0;
    }

    /**
     * Three paths: with savePath, bytes go to disk; with no view, the whole buffer goes to the
     * data listener; otherwise the bytes after the first 32 go to the player. The offset parameter
     * is not used on any path.
     */
    public int onData(byte[] buffer, int offset, int length)
    {
    	if(savePath != null){
    		try {
				if(fos != null){
					// Each buffer loses its first 32 bytes before being written; a buffer of 32
					// bytes or fewer would give a zero or negative length.
					fos.write(buffer, 32, length-32);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	else{
	    	if(playBackInfo.playView == null){
	    		synchronized(stateLock){
		    		if(playerState == PlayerState.Stop){
		    			return 0;
		    		}
	    		}
	    		if(playBackInfo.dataListener != null){
	    			// The listener gets the buffer from index 0 and its full length, including the
	    			// first 32 bytes the other paths skip.
	    			return playBackInfo.dataListener.onData(this, buffer, 0, length, null,playBackInfo.pUserParam);
	    		}
	    	}
	    	
	    	synchronized(stateLock){
	    		if(playerState == PlayerState.Stop){
	    			return 0;
	    		}
	            // A buffer of 32 bytes or fewer gives the player nothing.
	            if(length - 32 > 0){
	            	boolean ret = AVPlaySDK.inputData(playHandle, buffer, 32, length-32);
	            	// When the player refuses input, only the device stream is paused and the
	            	// state becomes Pause; further refused buffers while paused are dropped until
	            	// notifyInputData resumes the stream.
	            	if(!ret){
	            		if(playerState != PlayerState.Pause)
	            		{
		            		pausePlayback(true,false);
		            		playerState = PlayerState.Pause;
	            		}
	            		else
	            		{
	            			return 0;
	            		}
	            	}
	            }
	    	}
    	}
        return 0;
    }

    public void OnEvent(int ip, Object obj)
    {
      synchronized(this)
      {
        // event 0: the download of the current file has finished
        if(ip == 0)
        {
            recordFileInfo.bDownloadFinished = true;
            Log.d("pb", "Download one finished");
            playFinished = true;
            // flush file
            if(recordFileInfo.nAudioOrVideo == 0 || saveAsDav == false)
            {
	            try {
					if(fos != null){
						fos.flush();
						fos.close();
						fos = null;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
            }
        }
      }
    }

    public void notifyInputData(int ip)
    {
    	// When ip is zero or less after the download has finished and a listener exists, the end
    	// is reported and the stream is not resumed; without a listener the code falls through and
    	// resumes.
    	if(ip <= 0 && playFinished == true)
    	{ 
    		Log.d("aa", "finish");
    		if(playBackInfo != null && playBackInfo.playerEventListener != null)
    		{
    			playBackInfo.playerEventListener.playBackFinish(this);
    			return;
    		}
    	}
		// Any other notification resumes the device stream if playback is not already Playing;
		// this turns Stop into Playing at start and ends the pause set by onData.
		synchronized(stateLock){
			if(playerState == PlayerState.Playing){
				return;
			}
			else{
				pausePlayback(false,false);
				playerState = PlayerState.Playing;
			}
		}
    }

	@Override
	public int onLostFrame(IPlayHandle iHandle) {
        if(playBackInfo != null && playBackInfo.playerEventListener != null){
        	playBackInfo.playerEventListener.onFrameLost(this);
        }

        return 0;
	}

	@Override
	public int onPlayPosition(IPlayHandle iHandle, int pos1, int pos2, int pos3) {
        // Only pos3 is used, converted to a time; pos1 and pos2 are ignored.
        AV_Time av_Time = ProtocolDefine.getAV_Time(pos3); 
        AV_PlayPosInfo info = new AV_PlayPosInfo();
        info.curTime = av_Time;
        
        if(playBackInfo.playerEventListener != null){
        	return playBackInfo.playerEventListener.onPlayPos(this,info,playBackInfo.pUserParam);
        }
        return 0;
	}

	@Override
	public int onSolutionChanged(IPlayHandle iHandle, int width, int height) {
        if(playBackInfo != null && playBackInfo.playerEventListener != null){
        	playBackInfo.playerEventListener.onResolutionChange( this,width, height);
        }

        return 0;
	}

	@Override
	public int onNotSupportStream(IPlayHandle iHandle) {
        if(playBackInfo != null && playBackInfo.playerEventListener != null){
        	playBackInfo.playerEventListener.onNotSupportedEncode(this);
        }
        
        return 0;
	}

	/**
	 * Returns false when there is no player, meaning playback had no view or has been stopped.
	 */
	public boolean openAudio() {
		if(playHandle != null){
			return AVPlaySDK.openAudio(playHandle);
		}
		else
		{
			return false;
		}
	}

	/**
	 * Returns false when there is no player, for the same reasons as openAudio.
	 */
	public boolean closeAudio() {
		if(playHandle != null){
			return AVPlaySDK.closeAudio(playHandle);
		}
		else
		{
			return false;
		}
	}

	@Override
	public void onDisConnect() {
        // Reports the connection as lost and passes the device along, but does not stop playback
        // itself.
        if(playBackInfo != null && playBackInfo.netWorkListener != null){
        	playBackInfo.netWorkListener.onConnectStatus(this, false, device, null);
        }
	}
}
