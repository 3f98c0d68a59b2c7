package com.mm.android.avplaysdk.indexer;

/**
 * One index entry of a file: where a frame starts and its time, in seconds since 1970.
 */
public class IndexInfo {
	public long nFilePos;
	public int nDateTime;
}
