/*
 * Builds the outgoing packet that sets channel names, in one of two layouts chosen by mType;
 * Deserialize is not used and returns false. Both layouts start with a 32-byte header that has the
 * same leading byte and the ASCII text "config" at offset 8. Type 1 joins every name into one
 * UTF-8 body after the header. Any other type packs up to 16 names into fixed 32-byte slots.
 */
package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.utilty.ExtByte;

import java.io.UnsupportedEncodingException;

public class ChannelNameSetRequest implements IPDU
{
	public String[] mChannelNames;
	public int mType;
	
	public ChannelNameSetRequest(String[] names,int type){
		mChannelNames = names;
		mType = type;
	}
	
	@Override
	public byte[] Serialize()
	{
		// Type 1 joins the names with "&&", so {"A","B"} becomes "A&&B", and the body's byte count
		// is written at offset 4.
		if(mType == 1)
		{
			// A null or empty name array produces no packet.
			if(null == mChannelNames || mChannelNames.length <= 0)
			{
				return null;
			}
			
			StringBuffer strBuffer = new StringBuffer ();
			int length = mChannelNames.length;
			for (int i = 0; i < length;i++)
			{
				strBuffer.append(mChannelNames[i]);
				
				if(i != length - 1)
				{
					strBuffer.append("&&");
				}
			}
			
			byte[] encodeData = null;
			
			try
			{
				encodeData = strBuffer.toString().getBytes("utf-8");
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			
			if(encodeData == null)
			{
				return null;
			}
			
			int len = encodeData.length;
			byte[] bytRet = new byte[32+len];
			bytRet[0] = (byte)0xC6;
			

			ExtByte.DWORD( bytRet, 4, len );
			
			try
			{
				byte[] byteType = "config".getBytes("utf-8");
				System.arraycopy(byteType, 0, bytRet, 8, byteType.length);

			} catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
				return null;
			}
			
			System.arraycopy(encodeData, 0, bytRet, 32, len);
			return bytRet;
		}
		else
		{
			// The buffer is the header plus 16 slots of 32 bytes. Name i goes in slot i+1, so the
			// first name starts at offset 32. Names past the sixteenth are dropped, and UTF-8
			// bytes beyond 32 are cut off.
			byte[] bytRet = new byte[32*17];
			bytRet[0] = (byte)0xC6;
			
			int length = Math.min(mChannelNames.length, 16);
			for (int i = 0; i < length;i++)
			{
				try
				{
					byte[] byteType = "config".getBytes("utf-8");
					System.arraycopy(byteType, 0, bytRet, 8, byteType.length);
					
					byte[] encode = mChannelNames[i].getBytes("utf-8");
					System.arraycopy(encode, 0, bytRet, ((i + 1)) * 32, Math.min(encode.length, 32));
					
				} catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
					return null;
				}
			}	
			
			return bytRet;
		}

	}


	@Override
	public boolean Deserialize(byte[] buf)
	{
		return false;
	}
	
}
