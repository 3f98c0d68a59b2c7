/*
 * Reads the video standard from the reply body at offset 32 through NativeProtocolHelper and
 * stores it in a new GeneralConfig. getGeneralConfig returns null until Deserialize has run.
 */
package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.protocolstack.classstruct.GeneralConfig;

public class GeneralConfigGetResponse implements IPDU
{

	private GeneralConfig generalConfig = null;
	
	@Override
	public byte[] Serialize() 
	{
		return null;
	}

	@Override
	public boolean Deserialize(byte[] buffer) 
	{
		generalConfig = new GeneralConfig();
		int videoMode = NativeProtocolHelper.getVideoStandard(buffer, 32);
		generalConfig.VideoFmt = (short)videoMode;
		return true;
	}
	
	public GeneralConfig getGeneralConfig() {
		return generalConfig;
	}
}
