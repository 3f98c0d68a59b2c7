/*
 * Builds the 32-byte command that starts downloading a recorded file. m_recordInfo must be set
 * first, because every field after the channel comes from it. The start time, drive number and
 * start cluster locate the file. When m_nDownloadByTime is 1, NativeProtocolHelper also packs the
 * end time into the last four bytes.
 */
package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.param.RecordFileInfo;
import com.mm.android.avnetsdk.utilty.ExtByte;

public class DownloadFileStartRequest implements IPDU
{
	public int m_nChannelID = 0;
	public byte m_byteCutFrameRate = 0;
	public int m_nDownloadByTime = 0;
	public RecordFileInfo m_recordInfo = null;

	@Override
	public byte[] Serialize()
	{
		byte[] byteRet = new byte[32];
		byteRet[0] = (byte) 0xCB;
		byteRet[8] = (byte) ( m_nChannelID + 1 );
		ExtByte.SHORT( byteRet, 9, m_recordInfo.startTime.nYear );
		byteRet [11] = (byte) m_recordInfo.startTime.nMonth;
		byteRet [12] = (byte) m_recordInfo.startTime.nDay;
		byteRet [13] = (byte) m_recordInfo.startTime.nHour;
		byteRet [14] = (byte) m_recordInfo.startTime.nMinute;
		byteRet [15] = (byte) m_recordInfo.startTime.nSecond;
		byteRet [16] = (byte) ( m_recordInfo.nDriveNo );
		ExtByte.DWORD( byteRet, 17, m_recordInfo.nStartCluster );

		// Offset 21 is 1 only for record type 4.
		byteRet[21] = (byte) ( 4 == m_recordInfo.RecType ? 1 : 0 );
		byteRet[22] = m_recordInfo.HInt;
		// The cut frame rate goes out unchanged; a value of 0 leaves the byte at zero.
		byteRet[24] = m_byteCutFrameRate;

		if ( 1 == m_nDownloadByTime )
		{
			byteRet[27] = (byte)m_nDownloadByTime;
			byte[] byteDate = new byte[4];
			NativeProtocolHelper.getDHTIMEBuffer( byteDate, m_recordInfo.endTime.nYear, m_recordInfo.endTime.nMonth, m_recordInfo.endTime.nDay, 
				m_recordInfo.endTime.nHour, m_recordInfo.endTime.nMinute, m_recordInfo.endTime.nSecond );
			System.arraycopy( byteDate, 0, byteRet, 28, byteDate.length );
		}

		return byteRet;
	}

	@Override
	public boolean Deserialize( byte[] buffer )
	{
		return false;
	}
}
