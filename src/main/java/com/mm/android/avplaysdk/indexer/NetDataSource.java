package com.mm.android.avplaysdk.indexer;

import com.mm.android.avplaysdk.IInputDataListener;

/**
 * Data source of a playback fed from the network: the caller pushes the data and is told through
 * the listener how much the player still holds.
 */
public class NetDataSource extends DataSource {
	public NetDataSource(IInputDataListener listener){
		super(listener);
	}
}
