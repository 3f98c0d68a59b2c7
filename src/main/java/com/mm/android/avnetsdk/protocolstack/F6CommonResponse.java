/*
 * Parses a generic reply: bOK is true when byte 12 is zero, and the text after the 32-byte header
 * is decoded as UTF-8 and logged. It returns true whatever the status.
 */
package com.mm.android.avnetsdk.protocolstack;

import android.util.Log;

import java.io.UnsupportedEncodingException;

public class F6CommonResponse implements IPDU
{
	public boolean bOK = false;

	@Override
	public byte[] Serialize() {
		return null;
	}

	@Override
	public boolean Deserialize(byte[] buffer) 
	{
		bOK = (0 == buffer[12]);

		try 
		{
			String strQueryResult = new String(buffer, 32, buffer.length-32 , "utf-8");

			Log.d("C2DM", strQueryResult);

		} catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		}

		return true;
	}
}
