/*
 * TCP client that listens to its own connection: onData cuts the incoming bytes into packets, each
 * a 32-byte header plus a body whose little-endian length sits at byte 4. It gives each packet
 * first to the registration handling and then to the attached COperateData. Registration replies
 * fill m_registerAck and set m_registerEvent, waking a thread blocked on it, and a disconnect is
 * passed on to the attached device. While operateData or m_device is null, packets or disconnects
 * do not reach it.
 */
package com.mm.android.avnetsdk.module.device;

import android.util.Log;

import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.utilty.Event;
import com.mm.android.avnetsdk.utilty.ParseVersionSix;
import com.mm.android.tplayer.ITPListener;
import com.mm.android.tplayer.TPTCPClient;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CTcpSocket extends TPTCPClient implements ITPListener{
	
	private  COperateData operateData = null;
	public Event m_registerEvent = new Event(false);
	public byte[] m_registerAck = new byte[64];
	public int m_nRegisterLen = 0;
	public int m_connectID = 0;
	public CDevice m_device = null;

	/**
	 * Registers itself as the listener, so the base client delivers data and disconnects to the
	 * overrides below.
	 */
	public CTcpSocket() {
		super.setListener(this);
	}
	public CDevice getDevice() {
		return m_device;
	}
	
	public void setDevice(CDevice device) {
		this.m_device = device;
	}
	
	public int getConnectID() {
		return m_connectID;
	}
	public void setConnectID(int connectID) {
		this.m_connectID = connectID;
	}
	
	public void setOperateData(COperateData operateData) {
		this.operateData = operateData;
	}
	
	/**
	 * Tries up to times connects, sleeping interval milliseconds after each failure, including the
	 * last. With times 3 and every attempt failing, retry falls 3, 2, 1, 0 and null is returned;
	 * success on the second try breaks with retry at 2 and returns the socket.
	 */
	public static CTcpSocket connectWithRetry(String host, int port, int times, int interval) {
        CTcpSocket tcpSocket = new CTcpSocket();
        int retry = times;
        while (retry > 0) {
            int result = tcpSocket.connect(host, port, CManager.instance().getNetWorkParam().nConnTime);
            if (result < 0) {
                try {
                    Thread.sleep(interval);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                break;
            }
            retry--;
        }
        if (retry == 0) {
            return null;
        } else {
            return tcpSocket;
        }
    }
	
	private void processRegisterData(byte[] source, int offset, int datalen) {
		// A 32-byte login reply only keeps its byte 9; no wakeup happens here.
		if((byte) 0xB0 == source[offset] && datalen == 32) {
			m_registerAck[9] = source[offset+9];
		} else if((byte) 0xF1 == source[offset]	&& datalen < 64) {
			// notify needs the event's monitor, so setting and waking happen inside the lock.
			synchronized(m_registerEvent) {
				m_registerEvent.setEvent();
				m_registerEvent.notify();
			}
		} else if((byte) 0xF4 == source[offset] && datalen > 32) {
			String message = null;
			try {
				message = new String(source, offset, datalen, "ISO-8859-1");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			if(message.indexOf("Dahua.Device.Network.ControlConnection.AckSubChannel") != -1) {
				// Parse results are stored under this socket's hash code, which keeps each
				// connection's keys apart.
				ParseVersionSix.getInstance().Parse(this.hashCode(), message);
				String faultCode = (String) ParseVersionSix.getInstance().getKeyVaule(this.hashCode()).get("FaultCode");
				// A FaultCode of "OK" stores 0 at byte 8; anything else, including a missing key,
				// stores 1.
				if (faultCode != null && faultCode.equals("OK")) {
					m_registerAck[8] = 0x00;
				} else {
					m_registerAck[8] = 0x01;
				}
				synchronized(m_registerEvent) {
					m_registerEvent.setEvent();
					m_registerEvent.notify();
				}
			}
		}
	}

	@Override
	public int onData(int connectID, byte[] data, int length) {
		// Returns the count of trailing bytes not yet consumed; if fewer than 32 bytes arrive, it
		// returns all of them unread.
		int ret = length;
		int offset = 0;
		ByteBuffer dataBuffer = ByteBuffer.wrap(data);
		while(length >= 32) {
			dataBuffer.position(offset);
			dataBuffer.order(ByteOrder.LITTLE_ENDIAN);
			int totalLen = dataBuffer.getInt(offset + 4) + 32;
			// A negative body length, or one larger than the buffer, stops parsing and returns 0.
			if(totalLen < 32 || totalLen > data.length) {
				ret = 0;
				Log.d("channel", "totalLen " + totalLen);
				break;
			} else if(length < totalLen){
				break;
			}
			processRegisterData(data, offset, totalLen);
			if(null != operateData) {
				operateData.processPacket(data, offset, totalLen);
			}
			length = length - totalLen;
			offset = offset + totalLen;
			ret = length;
		}
		return ret;
	}

	@Override
	public int onSendDataAck(int connectID, int length) {
		return 0;
	}

	
	@Override
	public int onDisconnect(int nLinkHandle) {
		if(m_device != null){
			m_device.onDisConnect();
		}
		return 0;
	}

	
	@Override
	public int onReconnect(int nLinkHandle) {
		return 0;
	}
}
