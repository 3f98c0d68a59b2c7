package com.mm.android.avplaysdk;

/**
 * Marker for the player handles AVPlaySDK hands out.
 */
public interface IPlayHandle
{
}
