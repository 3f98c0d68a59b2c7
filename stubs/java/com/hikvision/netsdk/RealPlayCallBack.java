/*
 * Stand-in for the Hikvision network SDK (com.hikvision.netsdk), which no registry serves: receives a live stream:
 * first its header (type 1), then its data (type 2).
 */
package com.hikvision.netsdk;

public interface RealPlayCallBack {
    void fRealDataCallBack(int iRealHandle, int iDataType, byte[] pDataBuffer, int iDataSize);
}
