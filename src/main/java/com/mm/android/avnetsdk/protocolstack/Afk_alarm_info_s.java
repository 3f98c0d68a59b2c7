/*
 * Holds the states of the input or output alarm channels, with their count and a trigger-mode
 * support flag.
 */
package com.mm.android.avnetsdk.protocolstack;

public class Afk_alarm_info_s {
    public boolean bInput;
    public boolean bSupportTriggerMode;
    public byte[] state;
    public int count;
}
