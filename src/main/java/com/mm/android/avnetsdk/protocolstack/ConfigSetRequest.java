/*
 * Serializes a config write: a 32-byte header laid out like ConfigGetRequest's, followed by
 * mBufLen bytes copied from mBuf, with that count written at offset 4. The config type selects how
 * the header is encoded, and only type 10 replaces the leading byte. Deserialize is unused.
 */
package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.utilty.ExtByte;

import java.io.UnsupportedEncodingException;

public class ConfigSetRequest implements IPDU
{
	public int    mConfigType;
	public int    mParam;
	public byte[] mBuf;
	public int    mBufLen;
	
	public ConfigSetRequest() 
	{
		mConfigType = 0;
		mParam = 0;
		mBuf = null;
		mBufLen = 0;
	}
	
	/**
	 * bufferLen sets both the packet size and how many bytes are copied from buffer, so it must
	 * not exceed buffer's length.
	 */
	public ConfigSetRequest( int configType, int param, byte[] buffer, int bufferLen )
	{
		mConfigType	= configType;
		mParam		= param;
		mBuf		= buffer;
		mBufLen		= bufferLen;
	}
	
	@Override
	public byte[] Serialize() 
	{
		byte[] byteRet = new byte[32+mBufLen];
		byteRet[0] = (byte)0xc1;

		try
		{
			byte[] byteType = "config".getBytes("utf-8");
			System.arraycopy(byteType, 0, byteRet, 8, byteType.length);

		} catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();		}
		
		if ( 10 == mConfigType )
		{
			// Type 10 gets a different leading byte and leaves offset 16 at zero.
			byteRet[0] = (byte)0xc6;
		}
		else if (mConfigType > 242 && mConfigType < 263)
		{
			// This uses the same mapping as the read request: types 243 to 262 go out as 124, with
			// the type minus 242 at offset 24.
			byteRet[16] = 124;
			byteRet[24] = (byte)(mConfigType - 242);
			byteRet[25] = (byte)(mParam & 0xFF);
		}
		else if ( 125 == mConfigType )
		{
			byteRet[16] = (byte)125;
			byteRet[24] = (byte)(mParam >> 16);
			byteRet[25] = (byte)(mParam & 0xFF);
		}
		else if ( 134 == mConfigType )
		{
			byteRet[16] = (byte)mConfigType;
			byteRet[24] = (byte)mParam;
		}
		else
		{
			byteRet[16] = (byte)mConfigType;
		}

		// These checks run after the chain above, so types 190, 34, 39, 30, 0 and 131 keep their
		// type at offset 16 and also get the param.
		if ( 190 == mConfigType || 34 == mConfigType )
		{
			byteRet[17] = (byte)mParam;
		}

		if ( 39 == mConfigType )
		{
			byteRet[24] = (byte)mParam;
		}

		if ( 30 == mConfigType )
		{
			byteRet[18] = (byte)mParam;
		}
		if (0 == mConfigType || 131 == mConfigType)
		{
			byteRet[24] = (byte)mParam;
		}

		ExtByte.DWORD(byteRet, 4, mBufLen);

		System.arraycopy(mBuf, 0, byteRet, 32, mBufLen);

		return byteRet;
	}

	@Override
    public boolean Deserialize(byte[] bytSerialBuffer)
	{
		return false;
	}
}
