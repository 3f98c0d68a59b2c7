/*
 * Is a protocol structure class left with no members at all.
 */
package com.mm.android.avnetsdk.protocolstack.classstruct;

public class ClassEncodeOption
{
}
