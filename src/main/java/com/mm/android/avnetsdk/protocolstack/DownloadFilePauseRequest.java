/*
 * Builds the 32-byte command that pauses or resumes a download on one channel; call the two
 * setters before Serialize.
 */
package com.mm.android.avnetsdk.protocolstack;

public class DownloadFilePauseRequest implements IPDU
{
	public int m_nChannelID = 0;
	public boolean m_bPause = false;

	public void setChannelID( int channelID )
	{
		m_nChannelID = channelID;
	}

	public void setPause( boolean pause )
	{
		m_bPause = pause;
	}

	@Override
	public byte[] Serialize()
	{
		byte[] byteRet = new byte[32];
		byteRet[0] = (byte)0xCC;
		// Pause sends 0 and resume sends 1. The channel is sent one-based.
		byteRet[1] = m_bPause ? (byte)0x0 : (byte)0x1;
		byteRet[8] = (byte) ( m_nChannelID + 1 );

		return byteRet;
	}

	@Override
	public boolean Deserialize( byte[] buffer )
	{
		return false;
	}
}
