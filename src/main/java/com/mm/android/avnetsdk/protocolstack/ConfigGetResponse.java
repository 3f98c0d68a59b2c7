/*
 * Keeps the reply body that follows the 32-byte header by copying it into m_retBuffer; Serialize
 * is unused.
 */
package com.mm.android.avnetsdk.protocolstack;

public class ConfigGetResponse implements IPDU
{
	public byte m_retBuffer[] = null;

	@Override
	public byte[] Serialize() {
		return null;
	}

	@Override
	public boolean Deserialize(byte[] buffer) 
	{
		m_retBuffer = new byte[buffer.length-32];
		System.arraycopy(buffer, 32, m_retBuffer, 0, (buffer.length-32));
			return true;
	}
}
