/*
 * Holds the alarm trigger modes as bytes, with the channel count.
 */
package com.mm.android.avnetsdk.protocolstack;

public class Afk_alarm_trriger_mode_s {
    public int channel_count;
    public byte[] trriger_mode;
}
