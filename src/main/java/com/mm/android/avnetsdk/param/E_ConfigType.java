/*
 * Lists the kinds of configuration an AV_IN_Config names through its type.
 */
package com.mm.android.avnetsdk.param;

public enum E_ConfigType {
    NORMAL_CFG,
    CHANNEL_NAME,
    MEDIA_CAPABILITY
}
