/*
 * Serializes a 32-byte config query: a fixed leading byte, "config" at offset 8, the config type
 * at offset 16, and m_nParam at an offset that depends on the type. Deserialize is unused and
 * returns false.
 */
package com.mm.android.avnetsdk.protocolstack;

import java.io.UnsupportedEncodingException;

public class ConfigGetRequest implements IPDU
{
	public int    m_nConfigType;
	public int    m_nParam;
	
	public ConfigGetRequest() 
	{
		m_nConfigType = 0;
		m_nParam = 0;
	}

	@Override
	public byte[] Serialize() 
	{
		byte[] byteRet = new byte[32];
		try {
			byte[] byteType = "config".getBytes("utf-8");
			System.arraycopy(byteType, 0, byteRet, 8, byteType.length);
		} catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		}

		byteRet[0] = (byte)0xA3;
		byteRet[16] = (byte)m_nConfigType;
		
		// Types 243 to 262 go out as type 124, with a sub-index at offset 24; for example, type
		// 250 gives 8.
		if (m_nConfigType > 242 && m_nConfigType < 263)
		{
			byteRet[16] = 124;
			byteRet[24] = (byte)(m_nConfigType - 242);
			byteRet[25] = (byte)(m_nParam & 0xFF);
		}
		
		if ( 125 == m_nConfigType )
		{
			byteRet[16] = (byte)125;
			// Bits 16 to 23 of the param go to offset 24 and its low byte to offset 25.
			byteRet[24] = (byte)(m_nParam >> 16);
			byteRet[25] = (byte)(m_nParam & 0xFF);
		}

		

		if ( 134 == m_nConfigType )
		{
			byteRet[24] = (byte)m_nParam;
		}

		if ( 190 == m_nConfigType || 34 == m_nConfigType )
		{
			byteRet[17] = (byte)m_nParam;
		}

		if ( 39 == m_nConfigType )
		{
			byteRet[24] = (byte)m_nParam;
		}

		if ( 30 == m_nConfigType )
		{
			byteRet[18] = (byte)m_nParam;
		}
		if (0 == m_nConfigType || 131 == m_nConfigType)
		{
			byteRet[24] = (byte)m_nParam;
		}

		return byteRet;
	}

	@Override
    public boolean Deserialize(byte[] buf)
	{
		return false;
	}
}
