package com.mm.android.avnetsdk.protocolstack;

/**
 * Reply to a JSON (0xF5) request, matched by sequence: byte 12 is the device's result code, 0 for
 * success.
 */
public class F5CommonResponse implements IPDU
{
	public boolean bOK = false;
	public int nRetCode = -1;

	@Override
	public byte[] Serialize() {
		return null;
	}

	@Override
	public boolean Deserialize(byte[] buffer)
	{
		if (buffer == null || buffer.length < 32) {
			return false;
		}
		nRetCode = buffer[12] & 0xFF;
		bOK = (0 == nRetCode);
		return true;
	}
}
