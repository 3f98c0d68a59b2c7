/*
 * Routes playback requests from SDK callers to CPlayBackByFile and CPlayBackByTime objects, and
 * hands the playback object itself back to the caller as its AV_HANDLE. Each start call creates a
 * fresh playback object, runs its start method with this module, and returns the object only if
 * that succeeds. Pause, stop and seek take the handle back, check which of the two classes it is,
 * and forward the call through the IPlayBack interface. Bad arguments set AV_Illegal_Param on the
 * CManager singleton and return null, false or -1, so callers read the cause from that last-error
 * slot.
 */
package com.mm.android.avnetsdk.module.playback;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.CFuncMdl;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Pause;
import com.mm.android.avnetsdk.param.AV_IN_PlayBackByFile;
import com.mm.android.avnetsdk.param.AV_IN_PlayBackByTime;
import com.mm.android.avnetsdk.param.AV_IN_QueryRecordInfo;
import com.mm.android.avnetsdk.param.AV_IN_Seek;
import com.mm.android.avnetsdk.param.AV_OUT_Pause;
import com.mm.android.avnetsdk.param.AV_OUT_PlayBackByFile;
import com.mm.android.avnetsdk.param.AV_OUT_PlayBackByTime;
import com.mm.android.avnetsdk.param.AV_OUT_QueryRecordInfo;
import com.mm.android.avnetsdk.param.AV_OUT_Seek;
import com.mm.android.avnetsdk.param.RecordFileInfo;

import java.util.List;

/**
 * 回放模块
 *
 */
public class CPlayBackFuncMdl extends CFuncMdl{
	
	/**
	 * 根据CPlayBackByTime句柄获取已经设置的文件列表
	 * @param playBack
	 * @return
	 */
	public List<RecordFileInfo> AV_GetPlayBackFileList(AV_HANDLE playBack) {
		
		// Only handles made by AV_PlayBackByTime hold a file list, so a by-file handle takes the
		// same error path as null.
		if (null == playBack || !(playBack instanceof CPlayBackByTime)) {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return null;
		}
		
		return ((CPlayBackByTime)playBack).getPlayBackFileList();
	}
	
	/**
	 * 根据时间段得到录像文件列表
	 * @param in
	 * @param out
	 * @return
	 */
	public boolean AV_GetPlayBackRecordList(AV_HANDLE device, AV_IN_QueryRecordInfo in, AV_OUT_QueryRecordInfo out) {
		
		if (null == device) {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return false;
		}
		
		// A short-lived CPlayBackByFile runs the query and is not returned, so no playback handle
		// is left open by this call.
		CPlayBackByFile playBackByFile = new CPlayBackByFile();
		
		boolean ret = playBackByFile.getPlaybackRecordList(device, in, out, this);
        
		return ret;
	}
	
	/**
	 * 根据录像文件信息回放录像文件
	 * @param in
	 * @param out
	 * @return
	 */
	public AV_HANDLE AV_PlayBackByFile(AV_HANDLE device, AV_IN_PlayBackByFile in, AV_OUT_PlayBackByFile out) {
		
		CPlayBackByFile playBackByFile = new CPlayBackByFile();
		
		// On failure the object is dropped and null is returned, and this method sets no error
		// code of its own.
		if (!playBackByFile.playBackByFile(device, in, out, this)) {
			return null;
		}
        
		// The returned object is the handle that pause, stop and seek take back later.
		return playBackByFile;
	}
	
	/**
	 * 根据时间段回放录像文件
	 * @param in
	 * @param out
	 * @return
	 */
	public AV_HANDLE AV_PlayBackByTime(AV_HANDLE device, AV_IN_PlayBackByTime in, AV_OUT_PlayBackByTime out) {
		
		CPlayBackByTime playBackByTime = new CPlayBackByTime();
		
		if (!playBackByTime.playBackByTime(device, in, out, this)) {
			return null;
		}
        
		return playBackByTime;
	}
	
	/**
	 * 暂停/继续回放
	 * @param playBack
	 * @param in
	 * @param out
	 * @return
	 */
	public boolean AV_PausePlayBack(AV_HANDLE playBack, AV_IN_Pause in, AV_OUT_Pause out) {
		
		if (null == playBack) {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return false;
		}
		
		IPlayBack play = null;
		
		// Both playback classes pass through IPlayBack, and any other AV_HANDLE is rejected with
		// AV_Illegal_Param.
		if (playBack instanceof CPlayBackByTime) {
			play = (CPlayBackByTime)playBack;
		}
		else if (playBack instanceof CPlayBackByFile) {
			play = (CPlayBackByFile)playBack;
		}
		else {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return false;
		}
		
		// in.bPause chooses between pausing and resuming, and the result is whatever the playback
		// object reports.
		return play.pausePlayback(in.bPause);
	}
	
	/**
	 * 停止回放
	 * @param playBack
	 */
	public void AV_StopPlayBack(AV_HANDLE playBack) {
		
		if (null == playBack) {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return;
		}
		
		IPlayBack play = null;
		
		if (playBack instanceof CPlayBackByTime) {
			play = (CPlayBackByTime)playBack;
		}
		else if (playBack instanceof CPlayBackByFile) {
			play = (CPlayBackByFile)playBack;
		}
		else {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return;
		}
		
		// Stop reports nothing back; only the argument errors above leave a last-error code.
		play.stopPlayback();
        
		return;
	}
	
	/**
	 * 设置播放位移
	 * @param playBack
	 * @param in
	 * @param out
	 * @return
	 */
	public int AV_SeekPlayBack(AV_HANDLE playBack, AV_IN_Seek in, AV_OUT_Seek out) {
		
		// Here -1 marks an argument error, and any other result comes straight from seekPlay.
		if (null == playBack) {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return -1;
		}
		
		IPlayBack play = null;
		
		if (playBack instanceof CPlayBackByTime) {
			play = (CPlayBackByTime)playBack;
		}
		else if (playBack instanceof CPlayBackByFile) {
			play = (CPlayBackByFile)playBack;
		}
		else {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return -1;
		}
		
		return play.seekPlay(in, out);
	}
}
