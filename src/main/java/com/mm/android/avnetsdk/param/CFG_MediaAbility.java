/*
 * Holds a channel and an info type for a media capability configuration.
 */
package com.mm.android.avnetsdk.param;

public class CFG_MediaAbility {
    public int nChannelID;
    public int nInfoType;
}
