/*
 * Declares native routines that work on raw device buffers, channel numbers, date parts and
 * strings, with all the logic on the native side. The static block loads two native libraries when
 * the class is first initialised, the encryption one before the helper. A missing library
 * therefore makes that first use fail with UnsatisfiedLinkError. Methods that return void can hand
 * results back only through the arrays the caller passes in, so those arrays must be allocated and
 * sized before the call.
 */
package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.param.AV_Audio_Format;
import com.mm.android.avnetsdk.protocolstack.classstruct.ClassDevDspCap;
import com.mm.android.avnetsdk.protocolstack.classstruct.ClassEncodeOption;
import com.mm.android.avnetsdk.protocolstack.classstruct.ClassPrevideoCapture;
import com.mm.android.avnetsdk.protocolstack.classstruct.DIRINFO2;
import com.mm.android.avnetsdk.protocolstack.classstruct.RecordEnable;

public class NativeProtocolHelper {

	static {
		System.loadLibrary("DahuaEncrypt");
		System.loadLibrary("NativeProtocolHelper");
	}
	
	/**
	 * Integer selectors whose meaning is set on the native side; getStructSize takes such an int.
	 */
	public static final int SN_CONFIG_CAPTURE = 1;	// 编码参数
	public static final int SN_CONFIG_CAPTURE_V2201 = 2;
	public static final int SN_NEW_CONFIG_CAPTURE = 3;
	public static final int SN_DIRINFO = 4;			// dirinfo
	public static final int SN_DIRINFO2 = 5;			// dirinfo2
	public static final int SN_DIRINFO3	= 6;		// dirinfo3
	
	public static native int getStructSize(int structType);
	public static native int getVideoStandard(byte[] pBuffer, int channel);
	/**
	 * Results can come back only through firstParam, so the caller allocates it with room for the
	 * entries the native code fills.
	 */
	public static native void getDirInfo(byte[] pBuffer, int channel, int nSize, DIRINFO2[] firstParam);
	public static native void getDirInfo3(byte[] pBuffer, int channel, int nSize, DIRINFO2[] firstParam);
	public static native RecordEnable getRecordEnable(byte[] pBuffer, int channel);
	public static native  ClassEncodeOption[] getAssiOption(byte[] pBuffer, int channel, int start);
	public static native  void setAssiOption(byte[] data, ClassEncodeOption[] assistCap, int nSize);
	public static native ClassPrevideoCapture[] getPreCapture(byte[] pBuffer, int channel);
	public static native int getEncodeCap(byte[] flag);
	public static native ClassDevDspCap getDevDspCap(byte[] pBuffer, int channel);
	//talk对讲
	public static native int getTalkFormat(byte[] data, int nTalkCoding, int nEncodeLength, AV_Audio_Format[] pAudioFormat, int iMaxResultNumber);
	/**
	 * Start and end dates are passed as separate year, month and day ints; with a void return, any
	 * output can only be written into data.
	 */
	public static native void getDHTIMEBuffer(byte[]data, int start_year,int start_month,int start_day, int end_year, int end_month, int end_day);
	public static native void getDHTIMEBuffer2(byte[]data, int start_year,int start_month,int start_day, int end_year, int end_month, int end_day);
	
	/**
	 * nExtStream is an int array the native code can write into, in addition to the int it
	 * returns.
	 */
	public static native int getExtStream(byte[] pBuffer, int []nExtStream);
	
	/**
	 * These three take Java strings or nothing and return ints whose meaning is defined by the
	 * native library.
	 */
	public native static int DahuaAuthorizationCheck(String strUsername, String strPassword, String strRandom );
	public native static int DahuaEncryptInit();
	public native static int DahuaMacValidate(String strMac);
}
