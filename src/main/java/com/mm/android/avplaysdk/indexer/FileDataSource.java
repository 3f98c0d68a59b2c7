/*
 * Reads a media file on a background thread in two passes. The first pass streams the whole file
 * into a file index builder, whose callbacks collect entries holding file positions and times. The
 * second pass walks those entries and pushes each byte range into the playback index inherited
 * from DataSource. When that index refuses data, the reader waits on bufferLock until the engine's
 * notifyInputData or stop wakes it. start opens the file and launches the thread; stop ends it,
 * closes the file and drops the collected entries.
 */
package com.mm.android.avplaysdk.indexer;

import com.mm.android.avplaysdk.AVErrorCenter;
import com.mm.android.avplaysdk.nativeplayer.DHPlayer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileDataSource extends DataSource implements Runnable{
	private Thread readerThread = null;
	private volatile boolean stopped = false;
	private String filePath = null;
	private RandomAccessFile file = null;
	private PlayFileIndex index = null;
	/**
	 * Shared by both passes, so each read and each native input uses at most 4096 bytes.
	 */
	private byte[] buffer = new byte[4096];
	private byte[] bufferLock = new byte[1];
	
	/**
	 * Filled from the first and last index entries only after run() finishes both passes; until
	 * then the getters return 0.
	 */
	private int startTime = 0;//视频的时间
	private int endTime = 0;
	
	public FileDataSource(String filePath){
		this.filePath = filePath;
	}
	
	public boolean start(){
		stopped = false;
		try {
			file = new RandomAccessFile(filePath, "r");
		} catch (FileNotFoundException e) {
			AVErrorCenter.put(-7);//文件路径错误
			e.printStackTrace();
			return false;
		} 
		
		index = new PlayFileIndex(filePath);
		
		readerThread = new Thread(this);
		readerThread.start();
		
		return true;
	}
	
	public boolean stop(){
		// Setting stopped before notify lets a reader blocked in bufferLock.wait leave its loop
		// once woken; join then waits for run() to return before the file is closed.
		stopped = true;
		
		if(null == readerThread){
			return false;
		}
		
		try {
			synchronized (bufferLock) {
				bufferLock.notify();
			}
			
			readerThread.join();
			file.close();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		readerThread = null;
		
		index.cleanAll();
		
		return true;
	}
	
	@Override
	public void destroy(){
		index.destroy();
		super.destroy();
	}
	
	@Override
	public void run() {
		buildIndex();
		feedIndexedData();
		startTime = index.getStartTime();
		endTime = index.getEndTime();
	}
	
	// Feeds the whole file to the index builder
	private void buildIndex(){
		boolean dataEnd = false;
		while(!stopped && !dataEnd){
			try {
				int readSize = file.read(buffer);
				if(-1 == readSize){
					dataEnd = true;
				} else {
					// The index builder is retried every 10 ms until it accepts the chunk, so no
					// bytes are skipped.
					while(!DHPlayer.inputStream(index.getIndexer(), buffer, 0, readSize)){
						Thread.sleep(10);
					}
				} 
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void feedIndexedData(){
		long fileSize = 0;
		
		try {
			file.seek(0);
			fileSize = file.length();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		IndexInfo indexInfo = index.getOneIndex();
		while(!stopped && null != indexInfo){
			
			IndexInfo nextIndexInfo = index.getOneIndex();
			long oneDataLength = 0;
			// Each entry's byte range runs up to the next entry's position, and the last one runs
			// to the end of the file. Example: entries at 0 and 1500 in a 4000-byte file give
			// lengths 1500 and 2500.
			if(null == nextIndexInfo){
				oneDataLength = fileSize - indexInfo.nFilePos;
			} else {
				oneDataLength = nextIndexInfo.nFilePos - indexInfo.nFilePos;
			}
			
			try {
				
				file.seek(indexInfo.nFilePos);
				
				long readed = 0;
				// Reads each range in chunks of at most 4096 bytes: a 9000-byte range is read as
				// 4096, 4096 and 808.
				while(!stopped && readed < oneDataLength){
					long remainder = oneDataLength - readed;
					int readSize = remainder < buffer.length ? (int)remainder : buffer.length;
					
					int real = file.read(buffer, 0, readSize);
					// When the playback index refuses a chunk, the thread blocks on bufferLock
					// until notifyInputData or stop calls notify, then retries the same chunk.
					while(!stopped && !DHPlayer.inputStream(m_indexPlay.getIndexer(), buffer, 0, real)){
						synchronized (bufferLock) {
							try {
								if(!stopped){
									bufferLock.wait();
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					
					readed += real;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			indexInfo = nextIndexInfo;
		}
	}

	@Override
	public void notifyInputData(int dateTime) {	
		synchronized (bufferLock) {
			bufferLock.notify();
		}
	}

	public int getStartTime() {
		return startTime;
	}

	public int getEndTime() {
		return endTime;
	}

	/**
	 * Moves the cursor that the second pass reads through getOneIndex, so it changes which entry
	 * is fed next.
	 */
	public boolean setPlayPos(int pos) {
		return index.setPlayPos(pos);
	}

}
