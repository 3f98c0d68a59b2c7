/*
 * Builds the 32-byte command that stops the download on m_nChannelID, sent one-based at offset 8.
 */
package com.mm.android.avnetsdk.protocolstack;

public class DownloadFileStopRequest implements IPDU
{
	public int m_nChannelID = 0;

	@Override
	public byte[] Serialize()
	{
		byte[] byteRet = new byte[32];
		byteRet[0] = (byte) 0xC9;
		byteRet[8] = (byte) ( m_nChannelID + 1 );

		return byteRet;
	}

	@Override
	public boolean Deserialize( byte[] buffer )
	{
		return false;
	}

}
