/*
 * Builds the login packet from the username, password and random string set through the setters;
 * Deserialize is unused. The body after the 32-byte header holds the UTF-8 username, "&&", the
 * password, a zero byte, and then "Random:<value>" ended by a blank line. The body's length is
 * written at offset 4.
 */
package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.utilty.ExtByte;

import java.io.UnsupportedEncodingException;

public class LoginRequest implements IPDU
{

	public String m_strUsername;
	public String m_strPassword;
	public String m_strRandom;

	@Override
	public byte[] Serialize() {

		byte[] byteUserName = null;
		byte[] bytePasswd = null;
		try {
		  byteUserName = m_strUsername.getBytes( "utf-8" );
		  bytePasswd = m_strPassword.getBytes( "utf-8" );

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		int nSizeOfUserName = (null != byteUserName) ? byteUserName.length : 0;
		int nSizeOfPassword = (null != bytePasswd) ? bytePasswd.length : 0;

		String szConf = String.format( "Random:%s\r\n\r\n", m_strRandom );
		byte[]byteDog = null;
		try
		{
			byteDog = szConf.getBytes( "utf-8" );
		}
		catch ( UnsupportedEncodingException e )
		{
			e.printStackTrace();
		}

		// For example, user "admin" (5 bytes), password "abc" (3 bytes) and random "x" (12-byte
		// text "Random:x\r\n\r\n") give 2+5+3+12+1 = 23.
		int nPktLen = 2 + nSizeOfUserName + nSizeOfPassword + byteDog.length + 1;

		byte[] bytRet = new byte[32 + nPktLen];

		bytRet[0] = (byte)0xa0;
		bytRet[3] = (byte)0x60;
		
		ExtByte.DWORD( bytRet, 4, nPktLen );

		bytRet[24] = 0x04;
		bytRet[25] = 0x01;
		bytRet[26] = 0x03;
		bytRet[27] = 0x00;

		bytRet[30] = (byte)0xA1;
		bytRet[31] = (byte)0xAA;

		int nPos = 32;
		System.arraycopy( byteUserName, 0, bytRet, nPos, nSizeOfUserName );

		nPos += nSizeOfUserName;

		bytRet[nPos] = (byte)'&';
		bytRet[nPos+1] = (byte)'&';

		nPos += 2;

		System.arraycopy( bytePasswd, 0, bytRet, nPos, nSizeOfPassword );

		nPos += nSizeOfPassword;
		// This zero byte separates the password from the random text.
		bytRet[nPos] = (byte)'\0';

		nPos++;

		System.arraycopy( byteDog, 0, bytRet, nPos, byteDog.length );

		// When both the name and the password fit in 8 bytes, they are also copied into the header
		// at offsets 8 and 16.
		if ( nSizeOfUserName <= 8 && nSizeOfPassword <= 8 )
		{
			if ( null != byteUserName )
				System.arraycopy( byteUserName, 0, bytRet,8 , nSizeOfUserName );
			if ( null != bytePasswd )
				System.arraycopy( bytePasswd, 0,bytRet, 16, nSizeOfPassword );
		}

		return bytRet;
	}

	@Override
	public boolean Deserialize(byte[] buffer) {
		return false;
	}

	public void setUsername( String username )
	{
		m_strUsername = username;
	}

	public void setPassword( String password )
	{
		m_strPassword = password;
	}

	public void setRandom( String random )
	{
		m_strRandom = random;
	}
}
