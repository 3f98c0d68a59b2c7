/*
 * Is told when a handle's connection goes up or down, along with its device.
 */
package com.mm.android.avnetsdk.param;

public interface IAV_NetWorkListener {
    int onConnectStatus(AV_HANDLE handle, boolean isConnected, AV_HANDLE device, Object userParam);
}
