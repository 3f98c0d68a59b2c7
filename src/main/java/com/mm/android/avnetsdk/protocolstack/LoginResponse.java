/*
 * Parses the device's reply to a login packet into a success flag, a result code and the fields of
 * one Afk_dvrdevice_info object. Deserialize first checks the header size and the status byte. It
 * then maps byte 12 to a device type name and an integer device type, which it passes with the raw
 * buffer to DvrCap to derive the alarm counts and the talk and transfer abilities. Fixed header
 * bytes fill the session, channel and flag fields. Optional text after the 32-byte header can
 * carry an Authorization line, whose value is kept as strBackRandom; Serialize returns null.
 */
package com.mm.android.avnetsdk.protocolstack;

import android.util.Log;

import com.mm.android.avnetsdk.param.DvrCap;

import java.io.UnsupportedEncodingException;

//登录返回
public class LoginResponse implements IPDU {
	private boolean loginSuccess;
	public boolean isLoginSuccess() {
		return loginSuccess;
	}
	public void setLoginSuccess(boolean loginSuccess) {
		this.loginSuccess = loginSuccess;
	}
	/**
	 * Created once per response and filled in place by Deserialize; the getter hands out this same
	 * instance.
	 */
	private Afk_dvrdevice_info stuDevInfo=new Afk_dvrdevice_info();
	
	public Afk_dvrdevice_info getM_stuDevInfo() {
		return stuDevInfo;
	}
	private int resultCode;
	private int cardQueryInfo;
	private int multiPlayEnable;
	private int quickConfig ; 
	public int getM_resultCode() {
		return resultCode;
	}
	
	public int getM_card_Query_Info()
	{
		return cardQueryInfo;
	}
	/**
	 * @return 1表示支持多路预览，0表示不支持多路预览
	 */
	public int getM_multiPlayEnable()
	{
		return multiPlayEnable;
	}
	
	public int getM_isQuickConfig()
	{
		return quickConfig;
	}

	@Override
	public byte[] Serialize()
	{
		return null;
	}

	@Override
	public boolean Deserialize(byte[] data)
	{
		// Default device type, kept for the 0x01 case, which sets only the name.
		int deviceType=9;
		// Anything shorter than the 32-byte header is rejected before any byte is read, so the
		// fixed offsets below, up to 31, are always in range.
		if(data == null || data.length < ProtocolDefine.HEADER_SIZE)
		{
			loginSuccess=false;
			return false;
		}
		// Read before the status check so a refused login still exposes the device's result code;
		// the byte is sign-extended, so 0xFF gives -1.
		resultCode=(int)data[9];
		// Byte 8 is the status: only zero counts as success, and any other value returns false
		// with the remaining fields left as they were.
		if(data[8]==0x00)
		{
			loginSuccess=true;
		}
		else
		{
			loginSuccess=false;
			return false;
		}
		// 设备类型标识 (按有符号字节比较)
        switch((int) data[12]) {

            // 34dvr
            case (byte) 0x00:
                // Each case label is cast to byte because the switch value is the sign-extended
                // byte, so the 0xFF label matches -1 and the other labels match their own small
                // values.
                stuDevInfo.szDevType="DHDVR_HB";
                deviceType=10;
                break;
            case (byte) 0x01:
                stuDevInfo.szDevType="DHDVR_GB";
                break;
            case (byte) 0x02:
                stuDevInfo.szDevType="DHDVR_LB";
                deviceType=8;
                break;
            case (byte) 0x03:
                stuDevInfo.szDevType="DHDVR_NONREALTIME";
                deviceType=2;
                break;
            case (byte) 0x04:
                stuDevInfo.szDevType="DHDVR_ATM";
                deviceType=15;
                break;
            case (byte) 0x05:
                stuDevInfo.szDevType="DHNVS_NVS_S";
                deviceType=23;
                break;
            case (byte) 0x06:
                stuDevInfo.szDevType="DHNVS_NVS_E";
                deviceType=24;
                break;
            case (byte) 0x07:
                stuDevInfo.szDevType="DHDVR_NB";
                deviceType=16;
                break;
            case (byte) 0x08:
                stuDevInfo.szDevType="DHDVR_LN";
                deviceType=17;
                break;
            case (byte) 0x09:
                stuDevInfo.szDevType="DHDVR_BAV";
                deviceType=18;
                break;
            // 50dvr
            case (byte) 0x0A:
                stuDevInfo.szDevType="DHDVR_NVS_B";
                deviceType=21;
                break;
            case (byte) 0x0B:
                stuDevInfo.szDevType="DHNVS_NVS_H";
                deviceType=22;
                break;
            case (byte) 0x0C:
                stuDevInfo.szDevType="DH_NVD_SERIAL";
                // This device type is refused: result code 11 is forced and the method fails even
                // though byte 8 reported success.
                resultCode=11;
                loginSuccess=false;
                return false;
            case (byte) 0xFF:
            	// The name comes from the text after the header, with its length taken from
            	// unsigned byte 4 and capped to what remains, so a buffer of exactly 32 bytes
            	// gives an empty name; it is decoded with the platform default charset.
            	stuDevInfo.szDevType = new String(data,32,Math.min(data[4] & 0xFF, data.length-32));
            	deviceType=25;
            	break;
            case (byte) 0x32:
                stuDevInfo.szDevType="DHSDIP";
                deviceType=19;
                break;
            case (byte) 0x33:
                stuDevInfo.szDevType="DHIPC";
            	deviceType=20;
                break;
            case (byte) 0x37:
                stuDevInfo.szDevType="DH_IPC_400";
            	deviceType=20;
                break;
            case (byte) 0x3C:
                stuDevInfo.szDevType="DH_IPC_A6";
                deviceType=20;
                break;
            case (byte) 0x46:
            	stuDevInfo.szDevType="DH_ITC_HWS";
            	deviceType=35;
            	break;
            case (byte) 0x3D:
            	stuDevInfo.szDevType="DH_DVR_N5";
            	deviceType=27;
            	break;
            case (byte) 0x41:
            	stuDevInfo.szDevType="DH_NVR_SERIAL";
            	deviceType=31;
            	break;
            case (byte) 0x42:
            	stuDevInfo.szDevType="DH_DVR_N51";
            	deviceType=32;
            	break;
            case (byte) 0x43:
            	stuDevInfo.szDevType="DH_ITSE_SERIAL";
            	deviceType=33;
            	break;
            case (byte) 0x44:
            	stuDevInfo.szDevType="DH_ITC_SERIAL";
            	deviceType=34;
            	break;
            case (byte) 0x3e:
            	stuDevInfo.szDevType="DH_DVR_MIX_DVR";
            	deviceType=28;
            	break;
            case (byte)0x3f:
            	deviceType=29;
        		stuDevInfo.szDevType="DH_SVR_SERIAL";
            	// Byte 13 picks between the two variants: 0x01 gives device type 30 and the second
            	// name, and any other value keeps 29.
            	if(data[13] == 0x01)
            	{
            		deviceType = 30;
            		stuDevInfo.szDevType="DH_SVR_BS";
            	}
            	break;
            default:
            	// Unrecognised bytes still count as a successful login, with the same device type
            	// 25 as the 0xFF case.
            	stuDevInfo.szDevType="Unknown device type.";
            	deviceType=25;
        }
        Log.d("aa", "deviceType: "+stuDevInfo.szDevType);
        // 协议版本
        stuDevInfo.protocol_version=data[0x03] >> 4;


        // session
        byte[] ipData = new byte[4];
        // The session id is the four bytes at offsets 16 to 19, copied into a fresh array so it
        // does not share the packet buffer.
        System.arraycopy(
                data, 16,
                ipData, 0,
                4);
        stuDevInfo.sessionId = ipData;

        // type
        stuDevInfo.type = deviceType;
        // channelcount
        stuDevInfo.channelcount = data[10];

        // isPreview
        stuDevInfo.ispreview = data[0x01] != 0x00;

        // ispal
        stuDevInfo.ispal = data[28] == 0x00;

        // version
        stuDevInfo.version = 0x00;

        // enctype
        stuDevInfo.enctype = data[11];

        // alarminputcount
        stuDevInfo.alarminputcount = DvrCap.alarminputCount(deviceType, data);

        // alarmoutputcount
        stuDevInfo.alarmoutputcount = DvrCap.alarmoutputCount(deviceType, data);

        // istrans
        stuDevInfo.istrans = DvrCap.transability(deviceType);

        // istalk
        stuDevInfo.istalk = DvrCap.talkability(deviceType);
        // Bit 0x08 of byte 31 becomes 1 or 0; for example 0x0C gives 1 and 0x04 gives 0.
        cardQueryInfo = ((data[31] & 0x08)!=0)?1:0;
        // Same byte 1 that sets ispreview above, kept as its signed value.
        multiPlayEnable = data[1];
        
		// Byte 20 is stored both here for the getter and on the device info object.
		quickConfig = data[20];
		stuDevInfo.IsQuickConfig = quickConfig;
		
		//advanced authorization
		String sAuthrization = null;
		try
		{
			// The whole body after the header is decoded as UTF-8; with exactly 32 bytes this is
			// the empty string and the search below is skipped.
			sAuthrization = new String(data,32,data.length - 32,"utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		if(sAuthrization != null && !sAuthrization.trim().equals(""))
		{
			// lastIndexOf picks the final Authorization line if several appear; the 14 added below
			// is the length of that label.
			int nIdx = sAuthrization.lastIndexOf("Authorization:");
			int nBegin = nIdx+14;
			int nEnd = sAuthrization.indexOf("\r\n", nBegin);
			// nIdx must be checked here because a missing label gives -1, which still yields a
			// begin of 13. Example: a body ending in Authorization:ab12\r\n stores ab12; any space
			// after the colon is kept, since the value is not trimmed.
			if(nIdx >= 0 && nEnd >= 0 && nBegin <= nEnd)
			{
				String rRandom = sAuthrization.substring(nBegin, nEnd);
				stuDevInfo.strBackRandom = rRandom;
			}
		}
		return true;
	}
}
