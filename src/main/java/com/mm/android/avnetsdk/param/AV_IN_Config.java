/*
 * Holds the input of an IConfig get, set or delete call on a device.
 */
package com.mm.android.avnetsdk.param;

public class AV_IN_Config {
    public E_ConfigType type;
    public Object value;
    public int nNormalCfgType;
    public int nNormalCfgSubType;
    public byte[] setBuffer;
}
