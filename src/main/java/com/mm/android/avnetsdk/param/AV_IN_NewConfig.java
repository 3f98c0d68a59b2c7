/*
 * Holds the input of a configuration call by name for one channel, with its buffer.
 */
package com.mm.android.avnetsdk.param;

public class AV_IN_NewConfig {
    public String strCfgName;
    public int nChannelID;
    public byte[] setBuffer;
}
