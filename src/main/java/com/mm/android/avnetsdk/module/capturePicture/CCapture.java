/*
 * Holds one picture capture. Constructing it registers it with the device's operate data.
 * startCapture and stopCapture push CapturePictureRequest PDUs under a shared command serial.
 * onData collects incoming packet payloads until an empty packet hands the assembled image to the
 * listener.
 */
package com.mm.android.avnetsdk.module.capturePicture;

import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.operate.COperate;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Capture;
import com.mm.android.avnetsdk.param.IAV_CaptureDataListener;
import com.mm.android.avnetsdk.protocolstack.CapturePictureRequest;
import com.mm.android.avnetsdk.utilty.SequenceHelper;

public class CCapture implements AV_HANDLE {
	private CDevice device;
	private IAV_CaptureDataListener captureListener;
	private AV_IN_Capture capture;
	
	/**
	 * Holds the collected image bytes and is reallocated for each packet. Only bufferLength marks
	 * how much of it counts.
	 */
	private byte[] buffer;
	private int bufferLength;
	/**
	 * Channel of the last request pushed; it is set in pushCaptureRequest.
	 */
	private int channelId;
	
	public CCapture(CDevice device, AV_IN_Capture param) {
		this.device = device;
		this.capture = param;
		this.device.getOperateData().addCapture(this);
	}
	
	public void setCaptureListener(IAV_CaptureDataListener captureListener) {
		this.captureListener = captureListener;
	}
	public int getChannelId() {
        return channelId;
    }
	/**
	 * Each packet has a 32-byte header. Header bytes 8 and 25 give the data type and extra info
	 * sent to the listener, and the rest is payload.
	 */
	public void onData(byte[] data, int length) {
        if ( data == null || length < 32 || length > data.length ) {
            return;
        }
        int datalen = length -32;
        
        byte dataType = data[ 8];
        byte extInfo = data[25];
        // A header-only packet ends an image. For example, payloads of 1000 and 500 bytes followed
        // by a 32-byte packet deliver a 1500-byte buffer.
        if( datalen == 0 ) {
            if ( bufferLength > 0 && captureListener!= null&& buffer!= null) {
                captureListener.captureData(dataType, extInfo, buffer);
            }
            // The buffer is kept but its length drops to 0, so the next payload copies no old
            // bytes and a new image starts fresh.
            bufferLength = 0;
        } else {
            if( buffer == null ) {
                buffer = new byte[datalen];
                System.arraycopy( data, 32, buffer, 0, datalen );
                bufferLength = datalen;
            } else {
                byte[] mbyData0;
                mbyData0 = new byte[bufferLength + datalen];
                System.arraycopy( buffer, 0, mbyData0, 0, bufferLength );
                System.arraycopy( data, 32, mbyData0, bufferLength, datalen );
                buffer = mbyData0;
                bufferLength += datalen;
            }
        }
    }
	public int startCapture() {
		if(this.capture == null) {
			return -1;
		}
		
		int cmdSerial = SequenceHelper.getNextID();
		
		if (!pushCaptureRequest( this.capture, cmdSerial)) {
			return -1;
		}
		// The buffer is cleared only after a successful push, dropping partial data from an
		// earlier capture.
		this.buffer = null;
		
		return cmdSerial;
	}
	
	public boolean stopCapture(int cmdSerial) {
		if(this.capture == null) {
			return false;
		}
		
		// Stop reuses the start parameters with mode set to -1, then restores mode so the same
		// AV_IN_Capture can be started again. cmdSerial should be the value that startCapture
		// returned.
		int savedMode = capture.mode;
		capture.mode = -1;
		
		boolean pushed = pushCaptureRequest( this.capture, cmdSerial);
		capture.mode = savedMode;
		if (!pushed) {
			return false;
		}
		return true;
	}
	
	private boolean pushCaptureRequest(AV_IN_Capture in_capture, int cmdSerial) {
		CapturePictureRequest req = new CapturePictureRequest();
		req.setChannelId(in_capture.channelId);
		this.channelId = in_capture.channelId;
		req.setCmdSerial(cmdSerial);
		req.setImageSize(in_capture.imageSize);
		
		req.setInterSnap(in_capture.interSnap);
		req.setMode(in_capture.mode);
		req.setQuality(in_capture.quality);
		
		COperate operate = new COperate();
		operate.setSendPDU(req);
		
		if(device == null || device.isDisConnect()) {
			return false;
		}
		
		// Any non-negative push result counts as success.
		return device.pushOperate(operate) < 0 ? false : true;		
	}
}
