/*
 * Plays PCM audio through an AudioTrack in streaming mode. inputData gathers incoming bytes in a
 * staging buffer and, once at least 4096 bytes are held, hands an exact-size copy to a shared
 * list. A render thread drains that list and writes each chunk to the track, sleeping 5 ms when
 * the list is empty. playSound must run before inputData accepts data, and stopSound joins the
 * thread before it releases the track.
 */
package com.mm.android.avplaysdk.render;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.ArrayList;
import java.util.List;

public class AudioRender implements Runnable{
	
	/*播放线程*/
	private Thread renderThread;	
	/*结束播放*/
	private volatile boolean stopRequested = false;	
	/*音频数据长度*/
	private byte[] pcmBuffer = new byte[1024 * 5];
	private int pcmBufferLength = 0;
	
	/*用于播放声音的AudioTrack*/
	private int bufferSize = 0;
	private AudioTrack audioTrack = null;
	private List<byte[]> pendingChunks = new ArrayList<byte[]>();
	
	public void clearBuffer (){
		synchronized (pendingChunks){
			pendingChunks.clear();
		}
	}
	
	public boolean playSound(int wBitsPerSample, int dwChannel, int dwSamplesPerSec){
		// The first argument picks the channel layout (1 mono, 2 stereo) and the second picks the
		// sample encoding (8 or 16 bit); any other value returns false before a track is created.
		int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
		if(wBitsPerSample==1){
			channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
		}else if(wBitsPerSample==2){
			channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
		}else{
			return false;
		}		
		int audioFormat = AudioFormat.ENCODING_PCM_8BIT;
		if(dwChannel==8){
			audioFormat = AudioFormat.ENCODING_PCM_8BIT;
		}else if(dwChannel==16){
			audioFormat = AudioFormat.ENCODING_PCM_16BIT; 
		}else{
			return false;
		}
		int streamType = AudioManager.STREAM_MUSIC;		
		int mode = AudioTrack.MODE_STREAM;
		
		//AudioTrack
		bufferSize =AudioTrack.getMinBufferSize(dwSamplesPerSec, channelConfiguration, audioFormat) * 4;
		audioTrack = new AudioTrack(streamType, dwSamplesPerSec, channelConfiguration, audioFormat,
				bufferSize, mode);
		
		//play
		try {
			audioTrack.play();
			stopRequested = false;
			pendingChunks.clear();
			pcmBufferLength = 0;
			// stopSound nulls renderThread, so the next playSound builds a fresh Thread, since a
			// Thread can only be started once.
			if (renderThread == null) renderThread = new Thread(this);
			renderThread.start();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public boolean stopSound(){
		if (audioTrack == null) return false;
		if (renderThread != null) {
			try {
				stopRequested = true;
				renderThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		renderThread = null;

		try {
			audioTrack.stop();
			audioTrack.release();
			audioTrack = null;
			pendingChunks.clear();
			pcmBufferLength = 0;
		} catch (Exception e) {
			audioTrack = null;
			pendingChunks.clear();
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	public int inputData(byte[] buffer, int offset, int length) {
		//播放单元没有打开
		if(audioTrack == null) return -1; 
				
		//数据处理
		System.arraycopy(buffer, offset, pcmBuffer, pcmBufferLength, length);
		pcmBufferLength += length;
		if (pcmBufferLength < 4096) return 0;
		//转换数据大小
		byte[] pcmBufferExact = new byte[pcmBufferLength];	
		System.arraycopy(pcmBuffer,	0, pcmBufferExact, 0, pcmBufferLength);
		
		synchronized (pendingChunks) {
			// If more than five chunks are waiting, the older audio is discarded before the new
			// chunk is added.
			if (pendingChunks.size() > 5) pendingChunks.clear();
			pendingChunks.add(pcmBufferExact);
			pcmBufferLength = 0;
		}
		
		return 0;
	}

	public boolean setVolume(short volume) {
		return true;
	}
	
	public short getVolume(){
		return 0;
	}

	@Override
	public void run() {
		List<byte[]> localBuffers = new ArrayList<byte[]>();
		//loop
		while (!stopRequested) {
			//本地缓存
			boolean wait = false;
			// The list is copied and cleared under the lock so that AudioTrack.write, which can
			// block, runs without holding it and does not stall inputData.
			synchronized (pendingChunks) {
				wait = (pendingChunks.size() == 0);
				localBuffers.clear();
				for (byte[] bufRef : pendingChunks) localBuffers.add(bufRef);
				pendingChunks.clear();
			}
			//沉睡
			if (wait) {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}				
			}
			//播放声音
			while (localBuffers.size() != 0) {
				byte[] bufRefer = localBuffers.get(0);
				localBuffers.remove(0);
				//立即停止
				if (stopRequested) break;
				//播放声音
				audioTrack.write(bufRefer, 0, bufRefer.length);
			}
		}
	}
}
