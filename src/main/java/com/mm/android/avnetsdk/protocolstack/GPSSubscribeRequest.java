/*
 * Builds a 32-byte GPS subscription packet: offset 8 holds 2 to subscribe or 3 to unsubscribe. The
 * start time goes at offset 24 and the end time at offset 28, even though the constructor takes
 * the end time first.
 */
package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.utilty.ExtByte;

public class GPSSubscribeRequest implements IPDU {

	private boolean subscribe;
	private int endTime;
	private int startTime;

	public GPSSubscribeRequest(boolean subscribe, int endTime, int startTime) {
		this.subscribe = subscribe;
		this.endTime = endTime;
		this.startTime = startTime;
	}

	@Override
	public byte[] Serialize() {
		byte[] bytRet = new byte[32];
		bytRet[0] = (byte) 0x68;
		bytRet[8] = (byte) (this.subscribe ? 2 : 3);
		bytRet[12] = (byte) 0x9B;
		ExtByte.DWORD(bytRet, 24, this.startTime);
		ExtByte.DWORD(bytRet, 28, this.endTime);
		return bytRet;
	}

	@Override
	public boolean Deserialize(byte[] bytSerialBuffer) {
		return false;
	}

}
