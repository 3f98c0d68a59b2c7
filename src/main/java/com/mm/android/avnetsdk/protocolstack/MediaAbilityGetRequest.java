/*
 * Builds a header-only request with type byte 0x83 and the channel ID as a big-endian 16-bit value
 * in bytes 8 and 9.
 */
package com.mm.android.avnetsdk.protocolstack;

public class MediaAbilityGetRequest implements IPDU{

	public int m_nChannelID = 0;
	public int m_nInfoType = 0;
	
	@Override
	public boolean Deserialize(byte[] pBuffer) {
		return false;
	}

	@Override
	public byte[] Serialize() {
		byte[] data = new byte[ ProtocolDefine.HEADER_SIZE ];
		
		data[0] = (byte)0x83;
		// Example: channel 258 gives 0x01 then 0x02; any bits above 16 are dropped.
		data[8]=(byte)((m_nChannelID&0xFF00)>>8);
		data[9]=(byte)((m_nChannelID&0xFF));
		return data;
	}
}
