/*
 * Reads a config-set reply: a zero byte at offset 8 means success and changes nResultCode from 1
 * to 0.
 */
package com.mm.android.avnetsdk.protocolstack;

public class ConfigSetResponse implements IPDU
{
	public int nResultCode = 1;

	@Override
	public byte[] Serialize() {
		return null;
	}

	@Override
	public boolean Deserialize(byte[] buffer) 
	{
		if (buffer[8] != 0)
		{
			return false;
		}
		else
		{
			nResultCode = 0;
			return true;
		}
	}
}
