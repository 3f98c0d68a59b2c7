/*
 * Pairs one player with the data source that feeds it; the engine loop finds a group by player
 * identity and reads the source's index through it.
 */
package com.mm.android.avplaysdk.engine;

import com.mm.android.avplaysdk.AVPlayer;
import com.mm.android.avplaysdk.indexer.DataSource;

public class PlayGroup {
	private AVPlayer player = null;
	private DataSource dataSource = null;
	
	public void setPlayer(AVPlayer player){
		this.player = player;
	}
	
	public AVPlayer getPlayer(){
		return player;
	}
	
	public void setDataSource(DataSource dataSource){
		this.dataSource = dataSource;
	}
	
	public DataSource getDataSource(){
		return dataSource;
	}
	
}
