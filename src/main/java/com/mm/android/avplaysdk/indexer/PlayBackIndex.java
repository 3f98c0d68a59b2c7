package com.mm.android.avplaysdk.indexer;

/**
 * The native buffer a playback stream is fed into before the engine hands it to the player.
 */
public class PlayBackIndex extends Indexer {
	public PlayBackIndex(){
		super();
	}
}
