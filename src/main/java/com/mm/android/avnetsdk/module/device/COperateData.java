/*
 * Routes each framed device reply to the code waiting for it. Pending request operations are
 * registered through addOperate, by type or, for sequence operations, by their sequence ID.
 * processPacket reads the command byte at the start of the packet (and for some commands byte 8)
 * to pick a type, takes the matching operation out of its map and hands it a copy of the packet.
 * Streaming packets go instead to the real-play, capture, playback, talk or GPS handler, the first
 * three kept per channel. Each map is guarded by locking that map object, and onDisConnect tells
 * the streaming handlers that the link has dropped.
 */
package com.mm.android.avnetsdk.module.device;

import android.util.Log;

import com.mm.android.avnetsdk.module.alarmSubscibe.CGpsSubscibe;
import com.mm.android.avnetsdk.module.capturePicture.CCapture;
import com.mm.android.avnetsdk.module.playback.CPlayBackByFile;
import com.mm.android.avnetsdk.module.playback.IPlayBack;
import com.mm.android.avnetsdk.module.realplay.CRealPlay;
import com.mm.android.avnetsdk.module.talk.CTalk;
import com.mm.android.avnetsdk.operate.COperate;
import com.mm.android.avnetsdk.operate.CSequenceOperate;
import com.mm.android.avnetsdk.operate.OpType;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

public class COperateData {

	/**
	 * At most one pending operation per type; registering a second operation of the same type
	 * replaces the first.
	 */
	private Map<OpType, COperate> operatesByType = new HashMap<OpType, COperate>();
	/**
	 * Pending sequence operations keyed by sequence ID, each removed when its reply arrives.
	 */
	private Map<Integer, COperate> operatesBySequence = new HashMap<Integer, COperate>();
	private Map<Integer, CRealPlay> realPlays = new HashMap<Integer, CRealPlay>();
	private Map<Integer, IPlayBack> playbacks = new HashMap<Integer, IPlayBack>();
	private Map<Integer, CCapture> captures = new HashMap<Integer, CCapture>();
	private CTalk talk = null;
	private CGpsSubscibe gps = null;

	/**
	 * NULL-type operations are not stored, so they never receive a reply.
	 */
	public void addOperate(COperate operate) {
		OpType type = operate.getOpType();

		switch (type) {
		case F5_F6_SEQUENCE: {
			CSequenceOperate sequenceOperate = (CSequenceOperate) operate;
			int sequenceID = sequenceOperate.getSequenceID();
			synchronized (this.operatesBySequence) {
				this.operatesBySequence.put(Integer.valueOf(sequenceID),
						operate);
			}
			break;
		}
		case NULL:
			break;
		default:
			synchronized (this.operatesByType) {
				this.operatesByType.put(operate.getOpType(), operate);
			}
			break;
		}
	}

	/**
	 * Ignores the call when source is null, offset is negative, the packet is shorter than the
	 * 32-byte header, or it runs past the end of source.
	 */
	public void processPacket(byte[] source, int offset, int dataLen) {
		if (source == null || offset < 0 || dataLen < 32
				|| dataLen > source.length - offset) {
			return;
		}
		// Works on a copy, so handlers and operations keep valid data after the caller reuses
		// source.
		byte[] buf = new byte[dataLen];
		OpType ackType = OpType.NULL;
		COperate operate = null;
		System.arraycopy(source, offset, buf, 0, buf.length);

		switch (source[offset]) {
		case (byte) 0xB5:
			// A bare 32-byte header carries no list, so only longer packets map to an operation.
			if (dataLen > 32) {
				byte type = buf[8];
				if (type == 0x01) {
					Log.d("permission", "get AuthList data");
					ackType = OpType.REQ_UA_AUTH_LIST;
				} else if (type == 0x09) {
					Log.d("permission", "get UserAccount data");
					ackType = OpType.REQ_UA_USER_ACCOUNT;
				}
			}
			break;
		case (byte) 0xB4:
			byte type_0 = buf[8];
			switch (type_0) {
			case 0x04:
				ackType = OpType.REQ_SI_VIDEO_PROPERTY;
				break;
			case 0x08:
				ackType = OpType.REQ_SI_DEVICE_VERSION;
				break;
			case 0x07:
				ackType = OpType.REQ_SI_DEVICE_ID;
				break;
			case 0x0a:
				ackType = OpType.REQ_SI_AUDIO_TALK_FORMAT;
				break;
			case 0x19:
				ackType = OpType.REQ_SI_DEVICE_PICTURE;
				break;
			case 0x1A:
				ackType = OpType.REQ_SI_DEVICE_FUN_LIST;
				break;
			case 0x20:
				ackType = OpType.REQ_SI_FRONT_CAPTURE;
				break;
			}
			break;
		case (byte) 0xF4:
			String message = null;
			try {
				message = new String(buf, 0, buf.length, "ISO-8859-1");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// ISO-8859-1 maps each byte to exactly one char, so the substring search runs over the
			// raw packet bytes.
			if (message.indexOf("Dahua.Device.Network.ControlConnection.AckSubChannel") != -1) {
				ackType = OpType.EXT_Dahua_Device_Network_ControlConnection_Passive;
			}
			break;
		case (byte) 0xBC:
			byte type_1 = buf[8];
			// Byte 8 is the channel key; byte 24 equal to 10 sends the packet to that channel's
			// capture, and any other value sends it to that channel's real-play stream.
			if (buf[24] == 10) {
				CCapture capture;
				synchronized (captures) {
					capture = captures.get(Integer.valueOf(type_1));
				}
				if (capture != null) {
					capture.onData(buf, dataLen);
				}
			} else {
				CRealPlay realPlay;
				synchronized (realPlays) {
					realPlay = realPlays.get(Integer.valueOf(type_1));
				}
				if (realPlay != null) {
					realPlay.onData(buf, dataLen);
				}
			}
			break;
		case (byte) 0xBB:
			byte type_2 = buf[8];
			IPlayBack playBack;
			synchronized (playbacks) {
				// Playbacks are stored by channel ID, which is one less than byte 8: a packet with
				// byte 8 equal to 3 is looked up under channel 2.
				playBack = playbacks.get(Integer.valueOf(type_2 - 1));
			}
			if(playBack != null) {
				ByteBuffer bBuf = ByteBuffer.wrap(buf, 0, dataLen);
				bBuf.order(ByteOrder.LITTLE_ENDIAN);
				// Reads little-endian ints at bytes 4 and 15; an error value of 0 or a value of 18
				// at byte 15 ends in OnEvent(0, null), and otherwise the body after the 32-byte
				// header is passed on.
				int error = bBuf.getInt(4);
				int timeOut = bBuf.getInt(15);
				if (error == 0 || timeOut == 18) {
					playBack.OnEvent(0, null);
				} else {
					playBack.onData(buf, 32, dataLen);
				}
			}
			break;
		case (byte) 0x69:
			// Only longer packets with byte 8 equal to 0x02 and byte 16 equal to zero are passed
			// on, without their 32-byte header.
			if (gps != null && buf[8] == 0x02 && dataLen > 32
					&& buf[16] == 0) {
				gps.onData(buf, 32, dataLen - 32);
			}
			break;
		case (byte) 0x1D:
			if (talk != null) {
				talk.onData(buf, 32, dataLen - 32);
			}
			break;
		case (byte) 0x83:
			ackType = OpType.REQ_MEDIA_ABILITY;
			break;
		case (byte) 0xC0:
			ackType = OpType.REQ_AUDIO_TALK;
			break;
		case (byte) 0xB0:
			ackType = OpType.REQ_LOGIN;
			break;
		case (byte) 0xB8:
			ackType = OpType.REQ_CFG_GET_CHANNEL_NAME;
			break;
		case (byte) 0xC1:
			ackType = OpType.REQ_CFG_SET;
			break;
		case (byte) 0xB3:
			ackType = OpType.REQ_CFG_GET_ENCODE;
			break;
		case (byte) 0xB6:
			ackType = OpType.REQ_SEARCH_RECORD;
			break;
		case (byte) 0xE3:
			ackType = OpType.REQ_ALARM_SEARCH;
			break;
		case (byte) 0xF6:
		case (byte) 0xF5:
			ackType = OpType.F5_F6_SEQUENCE;
			break;
		}
		// Sequence replies are matched by the little-endian int at byte 8 of the packet; the
		// wrapped buffer keeps the backing array's indexing, so the absolute index has to add
		// offset.
		if (ackType == OpType.F5_F6_SEQUENCE) {
			ByteBuffer bBuf = ByteBuffer.wrap(source, offset, dataLen);
			bBuf.order(ByteOrder.LITTLE_ENDIAN);
			int sequenceID = bBuf.getInt(offset + 8);
			synchronized (this.operatesBySequence) {
				// Removing the match makes each operation one-shot: a repeated reply with the same
				// key finds nothing and is dropped.
				if (this.operatesBySequence.containsKey(sequenceID)) {
					operate = this.operatesBySequence.get(sequenceID);
					this.operatesBySequence.remove(sequenceID);
				}
			}
		} else {
			synchronized (this.operatesByType) {
				if (this.operatesByType.containsKey(ackType)) {
					operate = this.operatesByType.get(ackType);
					this.operatesByType.remove(ackType);
				}
			}
		}

		// A packet with no pending operation, including every streaming packet, stops here.
		if (operate != null) {
			operate.setRecvBuf(buf, buf.length);
			operate.process();
		}

	}

	public void setTalk(CTalk talk) {
		this.talk = talk;
	}

	public void setGps(CGpsSubscibe gps) {
		this.gps = gps;
	}
	/**
	 * Keyed by the playback's channel ID, so a second playback on the same channel replaces the
	 * first.
	 */
	public void addPlayback(IPlayBack IPlayBack) {
		if (playbacks == null) {
			return;
		} else {
			synchronized (playbacks) {
				this.playbacks.put(IPlayBack.getChannelID(), IPlayBack);
			}
		}
	}

	public void removePlayback(CPlayBackByFile IPlayBack) {
		if (playbacks == null) {
			return;
		} else {
			synchronized (playbacks) {
				this.playbacks.remove(IPlayBack.getChannelID());
			}
		}
	}

	public IPlayBack getPlayback(int nChannelID) {
		return this.playbacks.get(Integer.valueOf(nChannelID));
	}
	public void addRealplay(CRealPlay realPlay) {
		if (realPlays == null) {
			return;
		} else {
			synchronized (realPlays) {
				this.realPlays.put(realPlay.getChannelID(), realPlay);
			}
		}
	}

	public void removeRealplay(CRealPlay realPlay) {
		if (realPlays == null) {
			return;
		} else {
			synchronized (realPlays) {
				this.realPlays.remove(realPlay.getChannelID());
			}
		}
	}

	public CRealPlay getRealplay(int nChannelID) {
		return this.realPlays.get(Integer.valueOf(nChannelID));
	}

	public void addCapture(CCapture cCapture) {
		if (captures == null) {
			return;
		} else {
			synchronized (captures) {
				this.captures.put(cCapture.getChannelId(), cCapture);
			}
		}
	}

	public void removeCapture(CCapture cCapture) {
		if (captures == null) {
			return;
		} else {
			synchronized (captures) {
				this.captures.remove(cCapture.getChannelId());
			}
		}
	}

	public CCapture getCapture(int nChannelID) {
		return this.captures.get(Integer.valueOf(nChannelID));
	}

	/**
	 * None of the maps is cleared here, and captures and the GPS subscriber are not notified.
	 */
	public void onDisConnect() {

		if (realPlays == null) {
		} else {
			synchronized (realPlays) {
				for (Integer key : this.realPlays.keySet()) {
					this.realPlays.get(key).onDisConnect();
				}
			}
		}

		if (playbacks == null) {
		} else {
			synchronized (playbacks) {
				for (Integer key : this.playbacks.keySet()) {
					this.playbacks.get(key).onDisConnect();
				}
			}
		}

		if (talk == null) {
		} else {
			synchronized (talk) {
				this.talk.onDisConnect();
			}
		}
	}
}
