/*
 * Builds one of three media packets, chosen by type. Type 0 takes the session, payload and two
 * parameters from the first constructor and forms a binary packet with a 16-byte body. Types 1 and
 * 2 take the channel, operate and stream fields from the second constructor, plus the connection
 * id for type 2, and build a text body of CRLF-separated key:value lines ending in a blank line.
 * Any other type makes Serialize return null.
 */
package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.utilty.ExtByte;

// 媒体流请求
public class MediaRequest implements IPDU {

	private int type;
	private byte[] sessionId;				// 会话id
	private int channel;					// 通道
	private int operate;
	private byte[] payload;					// 负载
	private int firstParam;					// 第一个参数
	private int secondParam;				// 第二个参数

	private int connectionId;
	private int stream;
	
	public MediaRequest(int type, byte[] sessionId, byte[] payload, int firstParam, int secondParam) {
		this.type = type;
		this.sessionId = sessionId;
		this.payload = payload;
		this.firstParam = firstParam;
		this.secondParam = secondParam;
	}
	
	public MediaRequest(int type, int channel, int operate, int connectionId, int stream) {
		this.type = type;
		this.channel = channel;
		this.operate = operate;
		this.connectionId = connectionId;
		this.stream = stream;
	}
	
	@Override
	public byte[] Serialize() {

		byte[] data = null;
		switch (type) {
		case 0:
			// The payload must be at most 16 bytes or its copy past the header throws; the octal
			// literal 04 below is simply offset 4.
			data = new byte[ProtocolDefine.HEADER_SIZE + 16];

			// 包类型标识, 包头部长度为0x20
			data[0x00] = (byte) 0x11;

			// 负载长度
			ExtByte.DWORD(data, 04, 0x10);

			// Only the low eight bits of each parameter are sent.
			data[0x18] = (byte) firstParam;
			data[0x19] = (byte) secondParam;

			// session
			System.arraycopy(
					sessionId, 0,
					data, 8,
					sessionId.length
			);

			// 负载
			System.arraycopy(
					payload, 0,
					data, ProtocolDefine.HEADER_SIZE,
					payload.length
			);
			break;
		case 1:
			String sTalk = String.format("ChannelName:%d\r\nStream:%d\r\nOperate:%d\r\nProtocol:tcp\r\n\r\n", channel, stream, operate);
			// The length is the character count of the text, which equals its byte count only
			// while the text stays single-byte.
			data = new byte[ProtocolDefine.HEADER_SIZE + sTalk.length()];

			// 包类型标识
			data[0] = (byte)0x11;
			
			// 负载长度
			ExtByte.DWORD(data, 0x04, sTalk.length());
			
			// Offset 0x1A is set only in this form; type 2 leaves it zero.
			data[0x1A] = 0x08;
			
			// 负载
			System.arraycopy(sTalk.getBytes(), 0, data, ProtocolDefine.HEADER_SIZE, sTalk.length());
			break;
		case 2:
			// Here operate fills the state field, and the body carries the connection id that only
			// this form uses.
			String strCenter = String.format("TransactionID:0\r\nMethod:GetParameterNames\r\nParameterName:Dahua.Device.Network.Monitor.General\r\nchannel:%d\r\nstate:%d\r\nConnectionID:%d\r\nstream:%d\r\n\r\n", channel, operate, connectionId, stream);
			data = new byte[ProtocolDefine.HEADER_SIZE + strCenter.length()];
			
			// 包类型标识
			data[0] = (byte)0xF4;
			
			// 负载长度
			ExtByte.DWORD(data, 0x04, strCenter.length());
			// 负载
			System.arraycopy(strCenter.getBytes(), 0, data, ProtocolDefine.HEADER_SIZE, strCenter.length());
			break;
		default:
			break;
		}
		return data;
	}

	@Override
	public boolean Deserialize(byte[] data) {
		return false;
	}

}
