/*
 * Process-wide singleton that owns one instance of each function module, the network parameters
 * and a per-thread error table, and runs a background heartbeat thread. startup brings up the
 * TPObject layer, then the encryption init, then the heartbeat thread, and marks the manager
 * initialized only when all three succeed; cleanup reverses this and waits for the heartbeat loop
 * to end. The heartbeat thread and callers share deviceMdl and the exitRequested flag, while the
 * error table is guarded by the instance lock.
 */
package com.mm.android.avnetsdk;

import com.mm.android.avnetsdk.module.alarmSubscibe.CAlarmSubscibeFuncMdl;
import com.mm.android.avnetsdk.module.capturePicture.CCaptureFuncMdl;
import com.mm.android.avnetsdk.module.config.CConfigFuncMdl;
import com.mm.android.avnetsdk.module.control.CControlFuncMdl;
import com.mm.android.avnetsdk.module.device.CDeviceFuncMdl;
import com.mm.android.avnetsdk.module.iocontrol.CIOControlFuncMdl;
import com.mm.android.avnetsdk.module.playback.CPlayBackFuncMdl;
import com.mm.android.avnetsdk.module.push.CPushFuncMdl;
import com.mm.android.avnetsdk.module.realplay.CRealPlayFuncMdl;
import com.mm.android.avnetsdk.module.sysinfo.CSysInfoMdl;
import com.mm.android.avnetsdk.module.talk.CTalkFuncMdl;
import com.mm.android.avnetsdk.module.userinfo.CUserInfoFuncMdl;
import com.mm.android.avnetsdk.param.AV_IN_NetParam;
import com.mm.android.avnetsdk.protocolstack.NativeProtocolHelper;
import com.mm.android.tplayer.TPObject;

import java.util.HashMap;

public class CManager implements Runnable{
	private static CManager singleton;
	private boolean initialized;
	/**
	 * Maps a thread id to the last error set on that thread. An entry stays until that same thread
	 * calls getLastError.
	 */
	private HashMap<Long, Integer> lastErrors;
	/**
	 * Volatile so that the value cleanup writes on the caller's thread is seen by the heartbeat
	 * loop.
	 */
	private volatile boolean exitRequested;
	private Thread heartBeatThread;
	private CRealPlayFuncMdl realPlayMdl;
	private CPlayBackFuncMdl playBackMdl;
	private CTalkFuncMdl talkMdl;
	private CDeviceFuncMdl deviceMdl;
	private CConfigFuncMdl configMdl;
	private CControlFuncMdl ctrlMdl;
	private CPushFuncMdl pushMdl;
	private CSysInfoMdl sysInfoMdl;
	private CUserInfoFuncMdl userInfoMdl;
	private CIOControlFuncMdl ioCtrlMdl;
	private CAlarmSubscibeFuncMdl alarmMdl;
	private CCaptureFuncMdl captureMdl;
	private AV_IN_NetParam netParam;
	
	public CManager() {
		initialized = false;
		lastErrors = new HashMap<Long, Integer>();
		exitRequested = false;
		heartBeatThread = null;
		realPlayMdl = new CRealPlayFuncMdl();
		playBackMdl = new CPlayBackFuncMdl();
		talkMdl = new CTalkFuncMdl();
		deviceMdl = new CDeviceFuncMdl();
		configMdl = new CConfigFuncMdl();
		ctrlMdl = new CControlFuncMdl();
		pushMdl = new CPushFuncMdl();
		sysInfoMdl = new CSysInfoMdl();
		userInfoMdl = new CUserInfoFuncMdl();
		ioCtrlMdl = new CIOControlFuncMdl();
		alarmMdl = new CAlarmSubscibeFuncMdl();
		captureMdl = new CCaptureFuncMdl();
		netParam = new AV_IN_NetParam();
	}
	
	/**
	 * Synchronized so that concurrent first calls create only one instance. The constructor is
	 * public, so instances made with new are separate from this one.
	 */
	public static synchronized CManager instance() {
		if (singleton == null) {
			singleton = new CManager();
		}
		
		return singleton;
	}
	
	public boolean getInit() {
		return this.initialized;
	}
	
	public boolean startup() {
		if (!initialized) {
			// Each step returns false on failure. An encryption failure also cleans up TPObject so
			// that a later startup begins from scratch, and initialized is set only at the end.
			if (TPObject.startup(1) < 0 ) 
			{
				return false;
			}

			if (NativeProtocolHelper.DahuaEncryptInit() < 0) {
				TPObject.cleanup();
				return false;
			}
			
			// cleanup nulls the thread after joining it, and a Thread can be started only once, so
			// a fresh one is created on each restart.
			if (heartBeatThread == null) {
				heartBeatThread = new Thread(this);
			}
			exitRequested = false;
			heartBeatThread.start();
			
			initialized = true;
			return true;
		}
		return false;
	}
	
	public void cleanup() {
		
		// Does nothing when not initialized. join can block for up to one two-second sleep plus
		// one allHeartBeat pass before the loop sees exitRequested.
		if (initialized) {
			TPObject.cleanup();
			exitRequested = true;
			try {
				heartBeatThread.join();
				heartBeatThread = null;
			} 
			catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			initialized = false;
		}
	}
	
	// errors are kept per calling thread
	synchronized public void setLastError(int ecode) {
		lastErrors.put(new Long(Thread.currentThread().getId()), new Integer(ecode));
	}
	
	// returns and clears the calling thread's last error, 0 if none
	synchronized public int getLastError() {
		int lastError = 0;
		// The long id is autoboxed to Long, which matches the Long keys stored by setLastError.
		if (lastErrors.containsKey(Thread.currentThread().getId())) {
			lastError = lastErrors.get(Thread.currentThread().getId());
			lastErrors.remove(Thread.currentThread().getId());
		}
		return lastError;
	}
	
	public CRealPlayFuncMdl getReaplayMdl() {
		return realPlayMdl;
	}
	
	public CPlayBackFuncMdl getPlaybakMdl() {
		return playBackMdl;
	}
	
	public CTalkFuncMdl getTalkMdl() {
		return talkMdl;
	}
	
	public CDeviceFuncMdl getDeviceMdl() {
		return deviceMdl;
	}
	
	public CConfigFuncMdl getConfigMdl() {
		return configMdl;
	}
	
	public CPushFuncMdl getPushMdl() {
		return pushMdl;
	}
	
	public CControlFuncMdl getCtrlMdl() {
		return ctrlMdl;
	}
	
	public CSysInfoMdl getSysInfoMdl() {
		return sysInfoMdl;
	}
	
	public CUserInfoFuncMdl getUserInfoMdl() {
		return userInfoMdl;
	}
	
	public CIOControlFuncMdl getIOCtrMdl() {
		return ioCtrlMdl;
	}
	
	public CAlarmSubscibeFuncMdl getAlarmMdl() {
		return alarmMdl;
	}
	
	public CCaptureFuncMdl getCaptureMdl() {
		return captureMdl;
	}
	
	/**
	 * Stores the caller's object itself and always returns 0.
	 */
	public int setNetWorkParam(AV_IN_NetParam param) {
		this.netParam = param;
		return 0;
	}
	
	public AV_IN_NetParam getNetWorkParam() {
		return netParam;
	}
	
	// heartbeat loop: pings all devices every two seconds until cleanup
	@Override
	public void run() {
		while (!exitRequested) {
			try {
				// An interrupted sleep is printed, and the heartbeat still runs for that pass.
				Thread.sleep(2 * 1000);
			} 
			catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			deviceMdl.allHeartBeat();
		}
	}

}
