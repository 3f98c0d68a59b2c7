/*
 * Builds a seek command for a running download, in one of two layouts chosen by
 * m_nProtocolVersion. Below version 6 it is a fixed 32-byte packet holding the channel, time
 * offset and byte offset. From version 6 on it is a 32-byte header followed by a text request made
 * of key:value lines.
 */
package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.utilty.ExtByte;

public class DownloadFileSeekRequest implements IPDU
{
	public int m_nProtocolVersion = 0;
	public int m_nOffsetTime = 0;
	public int m_nOffsetByte = 0;
	public int m_nChannelID = 0;
	public int m_nConnectID = 0;

	@Override
	public byte[] Serialize()
	{
		byte[] byteRet;
		if ( m_nProtocolVersion < 6 )
		{
			byteRet = new byte[32];
			byteRet[0] = (byte)0xCA;
			byteRet[8] = (byte) ( m_nChannelID + 1 );
			ExtByte.DWORD( byteRet, 9, m_nOffsetTime );
			ExtByte.DWORD( byteRet, 16, m_nOffsetByte );
		}
		else
		{
			// A byte offset of -1 means seek by time
			byte offsetType = (byte)( (-1 == m_nOffsetByte) ? 1 : 0 );
			// For example, a byte offset of -1 with a time offset of 120 gives OffsetType 1 and
			// Length 120.
			int nOffset = (0 == offsetType) ? m_nOffsetByte : m_nOffsetTime;

			String szConf = String.format( "TransactionID:0\r\n" + 
					"Method:GetParameterNames\r\n" + 
					"ParameterName:Dahua.Device.Network.PlayBack.Offset\r\n" + 
					"channel:%d\r\n" + 
					"ConnectionID:%d\r\n" + 
					"OffsetType:%d\r\n" + 
					"Length:%d\r\n" + 
					"\r\n", 
					(m_nChannelID + 1), 
					m_nConnectID, 
					offsetType, 
					nOffset );

			// The buffer keeps two zero bytes after the text, and the length at offset 4 counts
			// one of them as a terminator.
			int nLength = szConf.length();
			byteRet = new byte[32+nLength+2];
			
			byteRet[0] = (byte)0xF4;

			ExtByte.DWORD( byteRet, 4, nLength+1 );

			System.arraycopy( szConf.getBytes(), 0, byteRet, 32, szConf.getBytes().length );
		}

		return byteRet;
	}

	@Override
	public boolean Deserialize( byte[] buffer )
	{
		return false;
	}
}
