/*
 * Builds the keep-alive packet: 32 bytes, all zero except the leading byte.
 */
package com.mm.android.avnetsdk.protocolstack;

public class HeartBeatRequest implements IPDU
{

	@Override
	public byte[] Serialize() {
		byte[] byteRet = new byte[32];
		byteRet[0] = (byte) 0xA1;
		return byteRet;
	}

	@Override
	public boolean Deserialize(byte[] buffer) {
		return false;
	}

}
