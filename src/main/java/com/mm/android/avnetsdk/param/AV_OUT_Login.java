/*
 * Holds the login result. emErrorCode starts as AV_Login_OK, the numbers start at zero and
 * strDeviceType at null until filled.
 */
package com.mm.android.avnetsdk.param;

public class AV_OUT_Login {
    public AV_Login_ErrorCode emErrorCode = AV_Login_ErrorCode.AV_Login_OK;
    public int nProtocolVersion;
    public String strDeviceType;
    public int nVideoStandard;
    public int nChannelCount;
    public int nDigitalChnNum;
}
