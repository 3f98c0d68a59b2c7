/*
 * Gives the result of a login. AV_OUT_Login starts at AV_Login_OK, so the outcome reads as success
 * unless the login sets another code.
 */
package com.mm.android.avnetsdk.param;

public enum AV_Login_ErrorCode {
    AV_Login_OK,
    AV_Login_Error,
    AV_Login_Error_Password,
    AV_Login_Error_UserName,
    AV_Login_Error_ReLogin,
    AV_Login_Error_Locked,
    AV_Login_Error_Blacklist,
    AV_Login_Error_DeviceBusy,
    AV_Login_Error_Wrong_Version,
    AV_Login_Error_Connect,
    AV_Login_Error_Timeout
}
