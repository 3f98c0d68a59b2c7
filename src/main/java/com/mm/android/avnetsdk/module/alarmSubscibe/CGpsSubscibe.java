/*
 * Holds one GPS subscription. sendGpsSubscibe pushes a subscribe request and then registers this
 * object in the device's operate data. Incoming GPS text then reaches onData, which parses it into
 * AV_GPSInfo and passes it to the listener. stopGpsSubscibe sends a request with enable false and
 * zero times.
 */
package com.mm.android.avnetsdk.module.alarmSubscibe;

import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.operate.COperate;
import com.mm.android.avnetsdk.param.AV_GPSInfo;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.IAV_GPSListener;
import com.mm.android.avnetsdk.protocolstack.GPSSubscribeRequest;

import java.io.UnsupportedEncodingException;

public class CGpsSubscibe implements AV_HANDLE {
	private CDevice device;
	private IAV_GPSListener listener;
	
	public CGpsSubscibe(CDevice device) {
		this.device = device;
	}
	
	public void setGpsListener(IAV_GPSListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Expects comma-separated decimal fields in this order: latitude, longitude, speed, height,
	 * angle, then a sixth field that is not read, antenna flag, orientation flag and star count.
	 */
	public int onData(byte[] buffer, int offset, int size){
		if (listener == null || this.device == null) {
			return -1;
		}
		String strGps = null;
		try {
			strGps = new String(buffer, offset, size, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		AV_GPSInfo objGPS = new AV_GPSInfo();
		String[] arr = strGps.split(",");
		// coordinates arrive shifted to be non-negative and scaled by 1e6
		objGPS.latidude = (Long.parseLong(arr[0]) - 90000000) / (double)1000000;
		// For example, a raw 300000000 gives (300000000 - 180000000) / 1e6 = 120.0 degrees.
		objGPS.longitude = (Long.parseLong(arr[1]) - 180000000) /(double)1000000;
		objGPS.speed = Long.parseLong(arr[2]);
		objGPS.height = Long.parseLong(arr[3]);
		objGPS.angle = Long.parseLong(arr[4]);
		// Only the exact text "1" gives true.
		objGPS.antennaState = arr[6].equals("1")?true:false;
		objGPS.orientationState = arr[7].equals("1")?true:false;
		objGPS.starCount = Integer.parseInt(arr[8]);
			
		listener.dealGPS(device, objGPS);
		
		return 0;
	}
	
	public boolean sendGpsSubscibe(boolean enable, int keepLive, int alarmInterval) {
		GPSSubscribeRequest req = new GPSSubscribeRequest(enable, keepLive, alarmInterval);
		
    	COperate operate = new COperate();
    	operate.setSendPDU(req);

    	// The request is built before this check, but nothing is sent when the device is null or
    	// disconnected.
    	if(device == null || device.isDisConnect()) {
    		return false;
    	}
    	int ret = device.pushOperate(operate);
			if ( ret < 0 ) {
				return false;
			}
			// Registration happens only after a non-negative push result, so onData is routed here
			// only for a subscription that was sent.
			this.device.getOperateData().setGps(this);
    	
    	return true;
	}
	
	public void stopGpsSubscibe() {
		GPSSubscribeRequest req = new GPSSubscribeRequest(false, 0, 0);
		
    	COperate operate = new COperate();
    	operate.setSendPDU(req);

    	if(null == this.device || this.device.isDisConnect()) {
    		return;
    	}
    	device.pushOperate(operate);
    	
    	return;
	}
}
