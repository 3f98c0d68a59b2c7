/*
 * Holds the input of a system-info query: its type, subtype and a value.
 */
package com.mm.android.avnetsdk.param;

public class AV_IN_SysInfo {
    public byte nType;
    public byte nSubType;
    public Object value;
}
