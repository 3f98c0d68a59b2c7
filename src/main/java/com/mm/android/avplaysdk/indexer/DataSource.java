/*
 * Base data source that owns a playback index built at construction; notifyInputData passes the
 * engine's remaining-time value to the listener, and destroy releases the index.
 */
package com.mm.android.avplaysdk.indexer;

import com.mm.android.avplaysdk.IInputDataListener;

public class DataSource {
	
	protected PlayBackIndex m_indexPlay = null;
	
	private IInputDataListener listener = null;
	
	public DataSource(){
		initIndexer();
	}
	
	public DataSource(IInputDataListener listener){
		this.listener = listener;
		initIndexer();
	}
	
	public PlayBackIndex getIndexer(){
		return m_indexPlay;
	}
	
	public void destroy(){
		m_indexPlay.destroy();
	}
	
	public void notifyInputData(int dateTime){
		listener.notifyInputData(dateTime);
	}
	
	private void initIndexer(){
		m_indexPlay = new PlayBackIndex(); 
	}

}
