/*
 * Builds the 32-byte request for a key frame on the channel given to the constructor. The channel
 * goes at offset 9 as given, not one-based.
 */
package com.mm.android.avnetsdk.protocolstack;

public class ForceIframeRequest implements IPDU
{
    private int channelId;
	public ForceIframeRequest(int index)
    {
        channelId = index;
    }
	@Override
	public byte[] Serialize() 
	{
		byte[] byteRet = new byte[32];
		byteRet[0] = (byte) 0x80;
		byteRet[8] = 0;
		byteRet[9] = (byte) channelId;
		byteRet[12] = 1;
		return byteRet;
	}

	@Override
	public boolean Deserialize(byte[] buffer) 
	{
		return false;
	}

}
