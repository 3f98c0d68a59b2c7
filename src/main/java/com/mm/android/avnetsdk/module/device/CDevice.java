/*
 * Represents one device connection: a main TCP socket, sub sockets keyed by channel ID, login
 * details, device info and an operation table handed to the main and sub sockets. Requests go out
 * through pushOperate. It registers the operation in that table, writes its serialized PDU to the
 * main socket, and can block on the operation's wait event until that event is set or time runs
 * out. onDisConnect and clean both close the sockets and mark the device disconnected.
 */
package com.mm.android.avnetsdk.module.device;

import com.mm.android.avnetsdk.operate.COperate;
import com.mm.android.avnetsdk.operate.CSequenceOperate;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.ConnectStatusListener;
import com.mm.android.avnetsdk.protocolstack.Afk_dvrdevice_info;
import com.mm.android.avnetsdk.protocolstack.Afk_dvrdevice_info.afk_device_info_type;
import com.mm.android.avnetsdk.protocolstack.IPDU;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class CDevice implements AV_HANDLE{
	private CTcpSocket mainSocket = new CTcpSocket();
	/**
	 * Every access locks the map itself, because onDisConnect and cleanSubTcpSockets do not lock
	 * the device.
	 */
	private Map<Integer, CTcpSocket> subTcpSockets = new HashMap<Integer, CTcpSocket>();
	private COperateData operateData = new COperateData();
	
	private String username = null;
	private String password = null;
	private String devIp = null;
	private int devPort = 0;

	private Afk_dvrdevice_info devInfo = null;
	private int chnCfgProVersion = 0;
	private ConnectStatusListener connectStatusListener = null;
	
	private boolean disConnected = false;
	private boolean supportSub = true;
	
	private int infoValue = -1;	// value stored for dit_recordprotocol_type
	public CDevice() {
		mainSocket.setDevice(this);
		mainSocket.setOperateData(operateData);
		disConnected = false;
	}
	
	public void setConnectStatusListener(ConnectStatusListener listener) {
		connectStatusListener = listener;
	}
	
	public boolean isDisConnect() {
		return disConnected;
	}
	
	public void onDisConnect() {
		// Only the first call acts. Later calls, and any call after clean, return at once.
		if (disConnected) {
			return;
		}
		
		disConnected = true;
		mainSocket.close();
		
		synchronized (subTcpSockets) {
			Set<Integer> keys = subTcpSockets.keySet();
			for(Iterator<Integer> it = keys.iterator(); it.hasNext(); ) {
				CTcpSocket socket = subTcpSockets.get(it.next());
				socket.close();
			}
		}

		// The listener is called with false before operateData.onDisConnect runs.
		if (connectStatusListener != null) {
			connectStatusListener.onConnectStatus(this, false, devIp, devPort, null);
		}
		
		operateData.onDisConnect();
	}
	
	public COperateData getOperateData() {
		return operateData;
	}

	public void clean() {
		mainSocket.close();
		cleanSubTcpSockets();
		
		// Once the table is null, pushOperate still writes but no longer registers operations, and
		// sub sockets added later receive null.
		operateData = null;
		
		username = null;
		password = null;
		devIp = null;
		
		devInfo = null;
		
		disConnected = true;
	}
	
	public synchronized int pushOperate(COperate operate, int waitTime) {
		int nRet = 0;
		// A zero wait time sends without waiting and maps any nonzero write result to -1.
		if (0 == waitTime) {
			nRet = pushOperate(operate); 
			if (0 == nRet) {
				return 0;
			}
			return -1;
		} else {
			// The wait event's monitor is taken before pushing, so a fast reply cannot signal
			// before wait begins.
			synchronized (operate.getWaitEvent()) {
				nRet = pushOperate(operate);
				if (0 != nRet) {
					return -1;
				}
				
				try {
					operate.getWaitEvent().wait(waitTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
					// The interrupt flag is restored, and the outcome still depends on bSet below.
					Thread.currentThread().interrupt();
				}
			
				// bSet tells a real signal from a timeout. For example, with waitTime 3000 and no
				// reply, wait returns after about 3000 ms with bSet false, giving -1.
				if (!operate.getWaitEvent().bSet) { 
					return -1;
				} else {
					return 0;
				}
			}	
		}
	}
	
	public synchronized int pushOperate(COperate operate) {
		// The operation is added to the table before its bytes are written.
		if (operateData != null) {
			operateData.addOperate(operate);
		}
		
		int nRet = 0;
		if (mainSocket != null) {
			// Returns the socket write result, which every caller here treats as success when it
			// is 0. With no main socket, it returns 0 without sending.
			nRet = mainSocket.write(0, operate.getSendPDU().Serialize());
		}
		
		return nRet;
	}
	
	public synchronized int pushAsSequenceOperate(IPDU pduRequest, IPDU pduResponse, int nSequenceID, int nWaitTime) {
		// Wraps the PDUs in a CSequenceOperate that carries the caller's sequence ID, then uses
		// the timed push.
		CSequenceOperate operate = new CSequenceOperate();
		operate.setSequenceID(nSequenceID);
		operate.setSendPDU(pduRequest);
		operate.setRecvPDU(pduResponse);
		
		int nRet = pushOperate(operate, nWaitTime);
		return nRet;
	}
	
	public void setMainTcpSocket(CTcpSocket tcpSocket) {
		mainSocket = tcpSocket;
	}

	public CTcpSocket getMainSocket() {
		return mainSocket;
	}

	public synchronized void addSubTcpSocket(int channelId, CTcpSocket tcpSocket) {
		synchronized (subTcpSockets) {
			subTcpSockets.put(channelId, tcpSocket);
		}
		
		tcpSocket.setOperateData(getOperateData());
	}
	
	public synchronized CTcpSocket getSubTcpSocket(int channelId) {
		synchronized (subTcpSockets) {
			// Returns null for a channel that has no socket.
			if (subTcpSockets.containsKey(channelId)) {
				return subTcpSockets.get(channelId);
			}
			
			return null;
		}
		
	}
	
	public void cleanSubTcpSockets() {
		synchronized (subTcpSockets) {
			Collection<CTcpSocket> collection = subTcpSockets.values();
			for(Iterator<CTcpSocket> it = collection.iterator(); it.hasNext(); ) {
				CTcpSocket sock = it.next();
				sock.close();
			}
			
			// Unlike onDisConnect, which only closes the sockets, this also removes them.
			subTcpSockets.clear();
		}
	}

	public void updateDeviceInfo(Afk_dvrdevice_info devInfo, String devIp, int nPort, String username, String password) {
		this.devInfo = devInfo;
		this.devIp = devIp;
		this.devPort = nPort;
		this.username = username;
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getDevIp() {
		return devIp;
	}

	public int getDevPort() {
		return devPort;
	}

	public int getChnCfgProVersion() {
		return chnCfgProVersion;
	}
	
	public void setChnCfgProVersion(int nVersion) {
		chnCfgProVersion = nVersion;
	}

	public Afk_dvrdevice_info getDevInfo() {
		return devInfo;
	}
	
	public void heartbeat() {
		if (mainSocket != null) {
			mainSocket.heartbeat();
		}
	}
	public void setSupportSub(boolean supportSub){
		this.supportSub = supportSub;
	}
	
	public boolean getSupportSub(){
		return supportSub;
	}
	
	public void setInfo(afk_device_info_type type,int value){
		// Only dit_recordprotocol_type is stored. Other types are ignored and read back as -1.
		if (type == afk_device_info_type.dit_recordprotocol_type){
			infoValue = value;
		}
	}
	
	public int getInfo(afk_device_info_type value){
		if (value == afk_device_info_type.dit_recordprotocol_type){
			return this.infoValue;
		}
		return -1;
	}
}
