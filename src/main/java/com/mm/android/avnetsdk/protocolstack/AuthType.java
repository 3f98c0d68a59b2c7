/*
 * Lists the authorities a permission check can ask about, for live view or playback.
 */
package com.mm.android.avnetsdk.protocolstack;

public enum AuthType {
    MONITOR,
    REPLAY
}
