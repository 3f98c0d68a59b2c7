package com.mm.android.avnetsdk.param;

/**
 * Told when a device connection goes up or down.
 */
public interface ConnectStatusListener {
    int onConnectStatus(AV_HANDLE handle, boolean connected, String ip, int port, Object userParam);
}
