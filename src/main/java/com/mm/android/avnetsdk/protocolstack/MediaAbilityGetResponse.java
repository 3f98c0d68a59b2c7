/*
 * Keeps the body of a media ability reply, everything after the 32-byte header, in m_retBuffer for
 * the caller to parse.
 */
package com.mm.android.avnetsdk.protocolstack;

public class MediaAbilityGetResponse implements IPDU{

	public byte [] m_retBuffer = null;
	
	@Override
	public boolean Deserialize(byte[] pBuffer) {
		// The input must be at least 32 bytes long; a shorter one gives a negative array length
		// and throws.
		int nRetBufLen = pBuffer.length - ProtocolDefine.HEADER_SIZE;
		m_retBuffer = new byte[nRetBufLen];
		System.arraycopy(pBuffer, ProtocolDefine.HEADER_SIZE, m_retBuffer, 0, nRetBufLen);
		return true;
	}

	@Override
	public byte[] Serialize() {
		return null;
	}

}
