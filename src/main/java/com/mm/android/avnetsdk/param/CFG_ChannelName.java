/*
 * Empty class with no fields or methods.
 */
package com.mm.android.avnetsdk.param;

public class CFG_ChannelName {
}
