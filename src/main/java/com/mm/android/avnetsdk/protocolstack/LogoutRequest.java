/*
 * Builds the 32-byte logout packet: type byte 0x0A at offset 0 and the login session id at offsets
 * 8 to 11, with every other byte zero.
 */
package com.mm.android.avnetsdk.protocolstack;

//登出请求
public class LogoutRequest implements IPDU {
	private byte[] sessionId;
	@Override
	public byte[] Serialize()
	{
		byte[] data=new byte[32];
		data[0]=(byte)0x0A;
		// sessionId must be set to at least four bytes before Serialize is called.
		System.arraycopy(sessionId, 0, data, 8, 4);
		return data;
	}
	@Override
	public boolean Deserialize(byte[] data)
	{
		return false;
	}
	public byte[] getSessionId() {
		return sessionId;
	}
	public void setSessionId(byte[] sessionId) {
		this.sessionId = sessionId;
	}
	
}
