/*
 * Manages device sessions. login connects the main socket with retries, sends a login request,
 * checks the device MAC with native helpers, sets up heartbeats and probes sub-stream support. For
 * protocol version 5 it also opens one registered sub-connection per channel before the device
 * joins the shared list. logout, containDevice and allHeartBeat all work on that list, so a handle
 * counts as logged in only between addDeviceToList and removeDeviceFromList. Every failure after
 * the main connection succeeds cleans the device and returns null, with a code in outparam.
 */
package com.mm.android.avnetsdk.module.device;

import android.util.Log;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.CFuncMdl;
import com.mm.android.avnetsdk.operate.COperate;
import com.mm.android.avnetsdk.operate.OpType;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Config;
import com.mm.android.avnetsdk.param.AV_IN_Login;
import com.mm.android.avnetsdk.param.AV_IN_SysInfo;
import com.mm.android.avnetsdk.param.AV_Login_ErrorCode;
import com.mm.android.avnetsdk.param.AV_OUT_Config;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.avnetsdk.param.AV_OUT_SysInfo;
import com.mm.android.avnetsdk.param.Afk_connect_param_t;
import com.mm.android.avnetsdk.param.CFG_MediaAbility;
import com.mm.android.avnetsdk.param.E_ConfigType;
import com.mm.android.avnetsdk.param.ParamHelper;
import com.mm.android.avnetsdk.protocolstack.Afk_dvrdevice_info;
import com.mm.android.avnetsdk.protocolstack.HeartBeatRequest;
import com.mm.android.avnetsdk.protocolstack.LoginRequest;
import com.mm.android.avnetsdk.protocolstack.LoginResponse;
import com.mm.android.avnetsdk.protocolstack.LogoutRequest;
import com.mm.android.avnetsdk.protocolstack.NativeProtocolHelper;
import com.mm.android.avnetsdk.protocolstack.SubConnRegRequest;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Every accessor locks deviceList on its own monitor, so login, logout and the heartbeat loop can
 * run on different threads.
 */
public class CDeviceFuncMdl extends CFuncMdl {
	private List<CDevice> deviceList = new LinkedList<CDevice>();
	
	
	/**
	 * Returns the CDevice itself as the handle, or null with outparam.emErrorCode set. outparam
	 * must be non-null even when inparam is null, because the null branch writes to it.
	 */
	public AV_HANDLE login(AV_IN_Login inparam, AV_OUT_Login outparam){
		if(inparam == null){
			outparam.emErrorCode = AV_Login_ErrorCode.AV_Login_Error;
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return null;
		}
		//首先连接主连接
		CDevice device = new CDevice();
		device.setConnectStatusListener(inparam.connStatusListener);
		int connect_result = 0;
		int trynum = 0;
		// Each attempt waits up to nConnTime, and the loop stops at the first attempt that returns
		// 0.
		while (trynum < CManager.instance().getNetWorkParam().nConntryNum) {
			trynum++;
			Log.d("Conn", "Connect start to connect " + String.valueOf(trynum) + ":" + String.valueOf(CManager.instance().getNetWorkParam().nConntryNum));
			connect_result = device.getMainSocket().connect(inparam.strDevIP, inparam.nDevPort, CManager.instance().getNetWorkParam().nConnTime);
			if(connect_result == 0){
				Log.d("Conn", "Main Connect success " + String.valueOf(trynum) + ":" + String.valueOf(CManager.instance().getNetWorkParam().nConntryNum));
				break;
			}else{
				Log.d("Conn", "Main Connect failed " + String.valueOf(trynum) + ":" + String.valueOf(CManager.instance().getNetWorkParam().nConntryNum));
			}
		}
		if(connect_result != 0){
			outparam.emErrorCode = AV_Login_ErrorCode.AV_Login_Error_Connect;
			return null;
		}
		//连接成功后，登录请求
		LoginRequest loginRequest = new LoginRequest();
		// The current time in milliseconds is the client random. It is stored in devinfo.strRandom
		// and, when the device sends back a random, passed to the native authorization check.
		String localRandom = String.valueOf(System.currentTimeMillis());
		loginRequest.setUsername(inparam.strUsername);
		loginRequest.setPassword(inparam.strPassword);
		loginRequest.setRandom(localRandom);
		COperate loginOperate = new COperate(OpType.REQ_LOGIN);
		loginOperate.setSendPDU(loginRequest);
		loginOperate.setRecvPDU(new LoginResponse());
		// Any non-zero return from pushOperate is reported as AV_Login_Error_Timeout, whatever its
		// cause, and the device is cleaned.
		if(0 != pushOperate(device, loginOperate, CManager.instance().getNetWorkParam().nWaitTime)){
			outparam.emErrorCode = AV_Login_ErrorCode.AV_Login_Error_Timeout;
			device.clean();
			return null;
		}
		LoginResponse resp = (LoginResponse)loginOperate.getRecvPDU();
		if(!resp.isLoginSuccess()){
			outparam.emErrorCode = ParamHelper.loginErrorConvert(resp.getM_resultCode());
			device.clean();
			return null;
		}
		//鉴权
		Afk_dvrdevice_info devinfo = resp.getM_stuDevInfo();
		devinfo.strRandom=localRandom;
		// The MAC lookup uses the connected handle before updateDeviceInfo runs. A null MAC fails
		// the login with the same converted code 7 as a failed check.
		String strMac = queryDeviceMac(device);
		if (strMac != null) {		
	
			devinfo.strMac = strMac;
			boolean ret = false;
			// With no random returned by the device, only the MAC is validated. Otherwise the MAC,
			// the local random and the returned random are checked together. Only a native result
			// of 1 passes.
			if (devinfo.strBackRandom == null) {
				ret = (NativeProtocolHelper.DahuaMacValidate(strMac) == 1 ? true
						: false);
			} else {
				ret = (NativeProtocolHelper.DahuaAuthorizationCheck(strMac,
						localRandom, devinfo.strBackRandom) == 1 ? true : false);
			}
			if (!ret) {
				outparam.emErrorCode = ParamHelper
						.loginErrorConvert(7);
				device.clean();
				return null;
			} else {
				// 鉴权成功后
				HeartBeatRequest heartbeat = new HeartBeatRequest();
				// After authentication, the main socket sends the serialized heartbeat as its
				// keep-alive payload, watches for disconnects and does not reconnect by itself.
				device.getMainSocket().setKeepLiveBuf(heartbeat.Serialize());
				device.getMainSocket().setDetectDisconnect(true);
				device.getMainSocket().setReconnectEnable(false);

				device.updateDeviceInfo(devinfo, inparam.strDevIP,
					inparam.nDevPort, inparam.strUsername,
					inparam.strPassword);

				
				outparam.nProtocolVersion = devinfo.protocol_version;
				outparam.strDeviceType = devinfo
						.szDevType;
				// ispal true maps to 0 and false maps to 1.
				outparam.nVideoStandard = devinfo.ispal ? 0
						: 1;
				outparam.nChannelCount = devinfo.channelcount;
				//查询辅码流
				AV_IN_Config inConfig = new AV_IN_Config();
				AV_OUT_Config outConfig = new AV_OUT_Config();
				inConfig.type = E_ConfigType.MEDIA_CAPABILITY;
				CFG_MediaAbility config = new CFG_MediaAbility();
				config.nInfoType = 0xffffffd2;
				config.nChannelID = 1;
				inConfig.value = config;
				// If the capability query fails, sub-stream support is left unchanged.
				if(AVNetSDK.AV_GetDeviceConfig(device, inConfig, outConfig)){
					//根据扩展码流数量，确定辅码流的支持情况
					int extStreamCount[] = new int[64];
					int mainnum = NativeProtocolHelper.getExtStream((byte[]) outConfig.value, extStreamCount);
					// Bit 1 of the value returned by getExtStream decides sub-stream support. For
					// example, 3 keeps it because 3 & 2 is 2, while 1 clears it because 1 & 2 is
					// 0.
					if((mainnum & 2) == 0){
						device.setSupportSub(false);
						Log.d("sql","do not support assi");
					}
				}		         
	
				// Only protocol version 5 opens sub-connections. Other versions, and nSpecCap 2 or 6,
				// skip them. Every handle returned here is added to deviceList, so
				// containDevice is true for it.
				if ((devinfo.protocol_version >= 5) && (devinfo.protocol_version < 6)) {
					if ((2 == inparam.nSpecCap) || (6 == inparam.nSpecCap)) {
						addDeviceToList(device);
						return device;
					}
					
					// Channel IDs run from dwChnID up to channelcount inclusive. Normally that
					// starts at 0; with 4 channels, IDs 0 to 4 give five sub-connections. With
					// nSpecCap 3 or 4, or a quick-config login, it starts at channelcount, so only
					// ID 4 is opened.
					int dwChnID = 0;
					if((3 == inparam.nSpecCap) || (4==inparam.nSpecCap) || (resp.getM_isQuickConfig() == 1))
						dwChnID = devinfo.channelcount;
					boolean needWaitAck = false;
					// A login result code of 8 makes every sub-connection registration wait for
					// the device's acknowledgement.
					if(resp.getM_resultCode() ==8)
						needWaitAck = true;
					Log.d("Conn", "SubConn start");
					Afk_connect_param_t param = new Afk_connect_param_t();
					param.strSevIp=device.getDevIp();
					param.nSevPort=device.getDevPort();
					
					while(dwChnID < devinfo.channelcount + 1)
					{
						// The first sub-connection that fails aborts the whole login with a
						// connect error, and no later channel is tried.
						if(!createOneSubConnect(device, param, dwChnID++, needWaitAck))
						{
							Log.d("Conn", "SubConn NG");
							outparam.emErrorCode = AV_Login_ErrorCode.AV_Login_Error_Connect;
		
							device.clean();
						
							return null;
						}	
					}
				}
				// Protocol versions other than 5 reach this point without any sub-connections.
				addDeviceToList(device);
				return device;
			}
		} else {
			outparam.emErrorCode = ParamHelper.loginErrorConvert(7);
			device.clean();
			return null;
		}
	}
	
	/**
	 * Returns the MAC as uppercase hex with colons removed, or null. When both function flags are
	 * 1, both NIC queries run, and a successful subtype-1 query overwrites the subtype-0 result,
	 * even with null.
	 */
	private String queryDeviceMac(AV_HANDLE deviceHandle) {
		if(deviceHandle == null){
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return null;
		}
		String strMac = null;
		AV_IN_SysInfo inSysInfo = new AV_IN_SysInfo();
		AV_OUT_SysInfo outSysInfo = new AV_OUT_SysInfo();
		inSysInfo.nType = 26;
		inSysInfo.value = "deviceFun";
		if(!AVNetSDK.AV_QuerrySystemInfo(deviceHandle, inSysInfo, outSysInfo)){
			return null;
		}
		// The map is cast without a check, and a flag counts only when its value equals 1.
		HashMap<String, Integer> deviceFun = (HashMap<String, Integer>)outSysInfo.val;
		boolean bSupportProNicInfo = deviceFun.get("DEFAULTQUERY") == 1?true:false;
		boolean bRtSp = deviceFun.get("DAHUA.MULTINET") == 1?true:false;
		if(bRtSp){
			AV_IN_Config inConfig = new AV_IN_Config();
			AV_OUT_Config outConfig = new AV_OUT_Config();
			inConfig.type = E_ConfigType.NORMAL_CFG;
			inConfig.nNormalCfgType = 0x27;
			inConfig.nNormalCfgSubType = 0;
			if(AVNetSDK.AV_GetDeviceConfig(deviceHandle, inConfig, outConfig)){
				String nicinfo;
				try {
					// UTF-8 is a charset every Java platform must support, so the catch branch
					// only logs.
					nicinfo = new String((byte[])outConfig.value, "utf-8");
					strMac = parseMacAddress(nicinfo);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}			
			}
		}
		if(bSupportProNicInfo){
			AV_IN_Config inConfig = new AV_IN_Config();
			AV_OUT_Config outConfig = new AV_OUT_Config();
			inConfig.type = E_ConfigType.NORMAL_CFG;
			inConfig.nNormalCfgType = 0x27;
			inConfig.nNormalCfgSubType = 1;
			if(AVNetSDK.AV_GetDeviceConfig(deviceHandle, inConfig, outConfig)){
				String nicinfo;
				try {
					nicinfo = new String((byte[])outConfig.value, "utf-8");	
					strMac = parseMacAddress(nicinfo);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}			
			}
		}
		return strMac;
		
	}
	
	private String parseMacAddress(String nicinfo){
		if(nicinfo == null)
			return null;
		String strMac = null;
		// Expects "item::item&&activeName", where each item is comma-separated with the name at
		// index 0 and the MAC at index 3. "eth0,x,y,00:1a:2b:3c:4d:5e&&eth0" gives "001A2B3C4D5E".
		// The last matching item wins.
		String configs[]=nicinfo.split("&&");
		// Input without "&&" yields null.
		if(configs.length>1){
			String workEtherType = configs[1];
			if(configs[0]!=null){
				String networkItem[] = configs[0].split("::");
				for(int i = 0; i<networkItem.length; i++){
					String param[] = networkItem[i].split(",");
					// Names must match exactly the text after the first "&&". Anything after a
					// second "&&" is ignored.
					if(workEtherType.equals(param[0])){
						strMac = param[3].replaceAll(":", "").toUpperCase(Locale.US);
					}
				}
			}
		}
		return strMac;
	}
	
	/**
	 * A handle that is not in the list is treated as already logged out, and only
	 * AV_DEV_HAVE_LOGOUT is set. The logout request carrying the session ID goes to
	 * device.pushOperate before clean(), and removal from the list comes last.
	 */
	public void logout(AV_HANDLE deviceHandle){
		if(deviceHandle == null){
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return;
		}
		CDevice device = (CDevice)deviceHandle;
		if(!containDevice(device)){
			CManager.instance().setLastError(AVNetSDK.AV_DEV_HAVE_LOGOUT);
			return;
		}
		LogoutRequest req = new LogoutRequest();
		req.setSessionId(device.getDevInfo().sessionId);
		COperate op = new COperate();
		op.setSendPDU(req);
		device.pushOperate(op);
		device.clean();
		removeDeviceFromList(device);
	}
	
	/**
	 * Opens a new TCP socket to the stored IP and port and sends a SubConnRegRequest with the
	 * connection ID, protocol version, channel count and session ID. On success it stores the
	 * socket under m_nConnectID. It returns false, storing nothing, when the connect or a required
	 * acknowledgement fails.
	 */
	public boolean createOneSubConnect(CDevice handle, Afk_connect_param_t param, int m_nConnectID, boolean needWaitAck)
	{
		CTcpSocket t = CTcpSocket.connectWithRetry(param.strSevIp, param.nSevPort, CManager.instance().getNetWorkParam().nConntryNum, CManager.instance().getNetWorkParam().nConnSpanTime);
		if(t == null)
			return false;
		
		SubConnRegRequest req = new SubConnRegRequest();
		req.m_nConnectID = m_nConnectID;
		req.m_nProtocolVersion = handle.getDevInfo().protocol_version;
		req.m_nChannelCount = handle.getDevInfo().channelcount;
		req.m_sessionID = handle.getDevInfo().sessionId;
		
		byte[] buffer = req.Serialize();
		// At version 6 and above, the sub-socket gets its own heartbeat and disconnect detection,
		// and registration always waits up to 3 seconds. It passes only if the event was set and
		// byte 8 of the acknowledgement is 0.
		if(handle.getDevInfo().protocol_version >= 6)
		{
			HeartBeatRequest heartbeat = new HeartBeatRequest();			
			
			t.setKeepLiveBuf(heartbeat.Serialize());
			t.setDetectDisconnect(true);
			// 发送注册请求并等待确认
			synchronized(t.m_registerEvent) {
				t.write(0, buffer);
				try {
					t.m_registerEvent.wait(3000);   // 3 秒超时
				} catch (InterruptedException e) {
					e.printStackTrace();
					// This restores the interrupt flag, and the bSet check below still decides the
					// result.
					Thread.currentThread().interrupt();
				}
			}
			if(!t.m_registerEvent.bSet || t.m_registerAck[8]!=0)
			{
				t.close();
				return false;	
			}
			
		}
		else
		{
			// Below version 6 the sub-socket does not detect disconnects. The 5-second wait runs
			// only when needWaitAck is set, and then only bSet is checked, not the acknowledgement
			// bytes.
			t.setDetectDisconnect(false);
			if(needWaitAck)
			{
				// 发送注册请求并等待确认
				synchronized(t.m_registerEvent) {
					t.write(0, buffer);   
					try {
						t.m_registerEvent.wait(5000);   // 5 秒超时
					} catch (InterruptedException e) {
						e.printStackTrace();
						Thread.currentThread().interrupt();
					}
				}
				if(!t.m_registerEvent.bSet){
					t.close();
					return false;//fail
				}
			}
			else
				t.write(0, buffer);
			
		}
		handle.addSubTcpSocket(m_nConnectID, t);
		return true;		
	}
	
	public void addDeviceToList(CDevice device){
		synchronized (deviceList) {
			deviceList.add(device);
		}
	}
	
	/**
	 * Removing a device that is not in the list does nothing.
	 */
	public void removeDeviceFromList(CDevice device){
		synchronized (deviceList) {
			if(deviceList.contains(device)){
				deviceList.remove(device);
			}
		}
	}
	
	public boolean containDevice(AV_HANDLE device){
		synchronized (deviceList) {
			return deviceList.contains(device);
		}
	}
	
	/**
	 * Calls heartbeat on each listed device while holding the list lock, so adds and removes wait
	 * until the round finishes.
	 */
	public void allHeartBeat(){
		synchronized (deviceList) {
			for(CDevice d : deviceList){
				d.heartbeat();
			}
		}
	}
}
