package com.mm.android.avnetsdk.module.playback;

import com.mm.android.avnetsdk.param.AV_IN_Seek;
import com.mm.android.avnetsdk.param.AV_OUT_Seek;

/**
 * A playback (by file or by time) registered on its device's channel: it gets the download data and
 * the end-of-file event, and the facade pauses, seeks and stops it.
 */
public interface IPlayBack {
	int getChannelID();

	/** Type 0: the download of the current file has ended. */
	void OnEvent(int nType, Object value);

	int onData(byte[] data, int nOffset, int nLength);

	void onDisConnect();

	boolean pausePlayback(boolean bPause);

	void stopPlayback();

	int seekPlay(AV_IN_Seek inSeek, AV_OUT_Seek outSeek);
}
