/*
 * Is a general configuration structure; only the 16-bit VideoFmt is declared.
 */
package com.mm.android.avnetsdk.protocolstack.classstruct;

public class GeneralConfig
{
    public short VideoFmt;
}
