/*
 * Stand-in for the Hikvision network SDK (com.hikvision.netsdk), which no registry serves: told when a session or
 * a stream fails.
 */
package com.hikvision.netsdk;

public interface ExceptionCallBack {
    void fExceptionCallBack(int iType, int iUserID, int iHandle);
}
