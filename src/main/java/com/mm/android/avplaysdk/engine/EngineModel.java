/*
 * A process-wide singleton runs one engine thread that pushes indexed media data into native
 * players. Callers register PlayGroup pairs of player and data source, then call notifySendData to
 * queue a send request for a player. The loop takes each request, finds the group for that player
 * and asks the native engine to send data from the group's index into the player's native decoder.
 * start must succeed before requests are served. stop posts an exit message, joins the thread,
 * destroys the native engine and forgets all groups.
 */
package com.mm.android.avplaysdk.engine;

import com.mm.android.avplaysdk.AVPlayer;
import com.mm.android.avplaysdk.nativeplayer.DHPlayer;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class EngineModel {
	
	/**
	 * Passed as the last argument of every native sendData call in the loop; it is public and
	 * static, so changing it affects all later sends.
	 */
	public static int SEND_DATA_MIN_THRESHOLD = 500;
	
	private static byte[] instanceLock = new byte[0];
	/**
	 * Volatile so the unlocked first check in instance() sees a fully built object; the second
	 * check under instanceLock stops two racing callers from building two instances.
	 */
	private static volatile EngineModel instance = null;
	
	/**
	 * Native engine handle; 0 means none. It is set by start and cleared only by a stop whose
	 * destroyEngine succeeds.
	 */
	private long engineHandle = 0;
	private boolean stopped = false;
	private Thread engineThread = null;
	private BlockingQueue<EngineMessage> messageQueue = null;
	private LinkedList<PlayGroup> playGroups = null;
	
	private boolean started = false;
	private byte[] startLock = new byte[0];
	
	private EngineModel(){
		messageQueue = new LinkedBlockingQueue<EngineMessage>();
		playGroups = new LinkedList<PlayGroup>();
	}
	
	public static EngineModel instance(){
		if(null == instance){
			synchronized (instanceLock) {
				if(null == instance){
					instance = new EngineModel();
				}
			}
		}
		
		return instance;
	}
		
	/**
	 * Idempotent under startLock: a second call while running returns true without making a new
	 * engine. If the native engine cannot be created (handle 0), no thread starts and started
	 * stays false, so a later call may retry.
	 */
	public boolean start(long const_dh_decorder_handle){
		synchronized (startLock) {
			if(started){
				return true;
			}
		
		engineHandle = DHPlayer.createEngine(const_dh_decorder_handle);
		if(0 == engineHandle){
			return false;
		}
		
		stopped = false;
		engineThread = new Thread(new EngineLoop());
		engineThread.start();
		
		started = true;
		}	
		
		return true;
	}
	
	/**
	 * <p>engine 停止</p>
	 * @return stop结果,true成功
	 */
	public boolean stop(){
		// Returns false if the engine never started or is already stopping. The exit message wakes
		// the loop if it is blocked in take(), and join waits for it so the engine is not
		// destroyed during a send. If destroyEngine fails, the handle and groups are kept and
		// started stays true.
		if(stopped || null == engineThread){
			return false;
		}
		
		stopped = true;
		
		postExitMessage();
		
		try {
			engineThread.join();		
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		if(!DHPlayer.destroyEngine(engineHandle)){
			return false;
		}
		
		engineHandle = 0;
		
		clearPlayGroups();
		
		synchronized (startLock) {
			started = false;
		}
		
		return true;
	}
	
	public void addPlayGroup(PlayGroup playGroup){
		synchronized (playGroups) {
			playGroups.add(playGroup);
		}
	}
	
	public void removePlayGroup(PlayGroup playGroup){
		synchronized (playGroups) {
			playGroups.remove(playGroup);
		}
	}
	
	private void clearPlayGroups(){
		synchronized (playGroups) {
			playGroups.clear();
		}
	}
	
	/**
	 * Keeps at most one queued send request per player: if one is already waiting, nothing is
	 * added, so repeated notifications before the loop runs collapse into one send.
	 */
	public void notifySendData(AVPlayer avPlayer){
		synchronized (messageQueue) {
			boolean find = false;
			
			Iterator iter = messageQueue.iterator();
			while(iter.hasNext()){
				EngineMessage msg = (EngineMessage)iter.next();
				if(msg.player == avPlayer){
					find = true;
					break;
				}
			}
			
			if(!find){
				EngineMessage msg = new EngineMessage();
				msg.player = avPlayer;
				msg.type = MessageType.MSG_TYPE_SEND_DATA;
				messageQueue.add(msg);
			}
		}
	}
	
	private void postExitMessage(){
		synchronized (messageQueue) {
			EngineMessage msg = new EngineMessage();
			msg.player = null;
			msg.type = MessageType.MSG_TYPE_EXIT;
			messageQueue.add(msg);
		}
	}
	
	class EngineLoop implements Runnable{
		@Override
		public void run() {	
			// The loop ends when it sees stopped or takes the exit message; requests whose player
			// has no registered group are dropped.
			while(!stopped){
				EngineMessage msg = null;
				try {
					msg = messageQueue.take();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				if(msg.type == MessageType.MSG_TYPE_EXIT){
					break;
				}
				
				PlayGroup playGroup = findPlayGroup(msg.player);
				if(null == playGroup){
					continue;
				}
				
				long indexer = playGroup.getDataSource().getIndexer().getIndexer();
				
				int result = DHPlayer.sendData(engineHandle, indexer, playGroup.getPlayer().getNativePlayer(), SEND_DATA_MIN_THRESHOLD);
				// Result 1 passes the index's remaining time to the data source, and result 2
				// drops every queued request for this player; any other result does nothing more.
				if(1 == result){
					int remainTime = DHPlayer.getIndexRemainTime(indexer);
					playGroup.getDataSource().notifyInputData(remainTime);
				}
				if(2 == result){
					removeMessagesFor(playGroup.getPlayer());
				}
			}
		}
		
		private PlayGroup findPlayGroup(AVPlayer player){
			synchronized (playGroups) {
				Iterator iter = playGroups.iterator();
				while(iter.hasNext()){
					PlayGroup playGroup = (PlayGroup)iter.next();
					if(playGroup.getPlayer() == player){
						return playGroup;
					}
				}
			}
			
			return null;
		}
		
		private void removeMessagesFor(AVPlayer player){
			synchronized (messageQueue) {
				Iterator iter = messageQueue.iterator();
				while(iter.hasNext()){
					EngineMessage msg = ((EngineMessage)iter.next());
					if(msg.player == player){
						messageQueue.remove(msg);
					}
				}
			}
		}
		
	}
	
	/**
	 * A new EngineMessage defaults to the exit type with no player, so a message queued without
	 * setting its type ends the loop.
	 */
	enum MessageType{ MSG_TYPE_SEND_DATA, MSG_TYPE_EXIT};
	class EngineMessage{
		AVPlayer player = null;
		MessageType type = MessageType.MSG_TYPE_EXIT;
	}
	
}
