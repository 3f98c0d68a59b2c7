/*
 * Wraps a native index builder handle; the two constructors differ only in the flag and name they
 * pass to the builder. destroy frees the handle once and zeroes it, so repeated calls do nothing.
 */
package com.mm.android.avplaysdk.indexer;

import com.mm.android.avplaysdk.nativeplayer.DHPlayer;

public class Indexer {
	protected long m_indexer = 0;
	
	public Indexer(){
		m_indexer = DHPlayer.createIndexBuilder(0, "null");
	}
	
	public Indexer(String fileName){
		m_indexer = DHPlayer.createIndexBuilder(1, fileName);
	}
	
	public long getIndexer(){
		return m_indexer;
	}
	
	public boolean inputStream(byte[] buffer, int size, int bufferSize){
		return DHPlayer.inputStream(m_indexer, buffer, size, bufferSize);
	}
	
	public void destroy(){
		if(0 != m_indexer){
			DHPlayer.destroyIndexBuilder(m_indexer);
			m_indexer = 0;
		}
	}
}
