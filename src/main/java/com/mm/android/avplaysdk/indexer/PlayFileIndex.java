/*
 * Collects the entries that the native builder reports through onAddOneIndex and serves them in
 * order through a cursor, which setPlayPos can move to the entry for a given time. Start and end
 * times come from the first and last entries.
 */
package com.mm.android.avplaysdk.indexer;

import com.mm.android.avplaysdk.nativeplayer.DHPlayer;

import java.util.ArrayList;

public class PlayFileIndex extends Indexer implements IIndexListener {
	private ArrayList<IndexInfo> indexList = null;
	private int currentPos = 0;
	private byte[] indexLock = new byte[0];
	
	public PlayFileIndex(String fileName){
		super(fileName);
		indexList = new ArrayList<IndexInfo>();
		DHPlayer.setIndexListener(m_indexer, this);
	}
	
	@Override
	public boolean onAddOneIndex(IndexInfo indexInfo) {
		return indexList.add(indexInfo);
	}
	
	public IndexInfo getOneIndex(){
		synchronized (indexLock) {
			IndexInfo result = null;
			if(currentPos<indexList.size()){
				result = (IndexInfo)indexList.get(currentPos);
			}
			// The cursor advances even past the end, so once the list is used up each call returns
			// null until setPlayPos moves it back.
			currentPos++;
			
			return result;
		}
	}
	
	public int getIndexCount() {
		return indexList.size();
	}
	
	public void cleanAll(){
		indexList.clear();
	}

	public int getStartTime() {
		int nSize = indexList.size();
		if (nSize == 0)
		{
			return 0;
		}
		return ((IndexInfo)indexList.get(0)).nDateTime;
	}

	public int getEndTime() {
		int nSize = indexList.size();
		if (nSize == 0)
		{
			return 0;
		}
		return ((IndexInfo)indexList.get(nSize - 1)).nDateTime;
	}

	/**
	 * The checks run in order and later ones override earlier ones; the loop picks the last pair
	 * i, i+1 whose times enclose pos. Example with times 10, 20, 30: pos 5 gives 0, pos 20 or 25
	 * gives 1, and pos 35 gives 2.
	 */
	public boolean setPlayPos(int pos)
	{
		int nSize = indexList.size();
		int nStartTime = getStartTime();
		if (pos <= nStartTime)
		{
			synchronized (indexLock) {
				currentPos = 0;
			}			
		}
		int nEndTime = getEndTime();
		if (pos >= nEndTime)
		{
			synchronized (indexLock) {
				currentPos = Math.max(nSize - 1, 0);
			}
		}
		
		for (int i = 0; i < nSize - 1; i++)
		{
			IndexInfo curIndexInfo = (IndexInfo)indexList.get(i);
			IndexInfo nextIndexInfo = (IndexInfo)indexList.get(i+1);
			if (pos >= curIndexInfo.nDateTime && pos <= nextIndexInfo.nDateTime)
			{
				synchronized (indexLock) {
					currentPos = i;
				}			
			}
		}
		return true;
	}
}
