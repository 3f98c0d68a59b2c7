/*
 * Lists the three states a player can be in.
 */
package com.mm.android.avnetsdk.module.playback;

public enum PlayerState {
	Stop,
	Playing,
	Pause
}
