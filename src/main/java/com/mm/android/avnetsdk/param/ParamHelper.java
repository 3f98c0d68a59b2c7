/*
 * Converts numeric login error codes from a device into AV_Login_ErrorCode values.
 */
package com.mm.android.avnetsdk.param;

public class ParamHelper {

    /**
     * Codes 0, 1 and 3 through 9 each map to one constant, with 8 mapping to AV_Login_OK; 2,
     * negatives and any other value fall through to the generic AV_Login_Error. Example: 4 gives
     * AV_Login_Error_Locked.
     */
    public static final AV_Login_ErrorCode loginErrorConvert(int errorCode) {
        AV_Login_ErrorCode code = AV_Login_ErrorCode.AV_Login_Error;
        switch (errorCode) {
            case 0:
                code = AV_Login_ErrorCode.AV_Login_Error_Password;
                break;
            case 1:
                code = AV_Login_ErrorCode.AV_Login_Error_UserName;
                break;
            case 3:
                code = AV_Login_ErrorCode.AV_Login_Error_ReLogin;
                break;
            case 4:
                code = AV_Login_ErrorCode.AV_Login_Error_Locked;
                break;
            case 5:
                code = AV_Login_ErrorCode.AV_Login_Error_Blacklist;
                break;
            case 6:
                code = AV_Login_ErrorCode.AV_Login_Error_DeviceBusy;
                break;
            case 7:
                code = AV_Login_ErrorCode.AV_Login_Error_Wrong_Version;
                break;
            case 8:
                code = AV_Login_ErrorCode.AV_Login_OK;
                break;
            case 9:
                code = AV_Login_ErrorCode.AV_Login_Error_Connect;
                break;

        }

        return code;
    }
}
