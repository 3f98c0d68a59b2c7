/*
 * Is told of each index entry as it is added to an index.
 */
package com.mm.android.avplaysdk.indexer;

public interface IIndexListener {
	boolean onAddOneIndex(IndexInfo indexInfo);
}
