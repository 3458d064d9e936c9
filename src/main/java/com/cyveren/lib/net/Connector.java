/*
 * Base class for queued network jobs. start passes the job to HttpConnectorQueueManager, which
 * picks a pool by type, and a pool thread later calls run. State moves from waiting to running
 * (set by the queue when it hands the job out) to finished (set by run once process returns).
 * Higher priority values are handed out first.
 */
package com.cyveren.lib.net;

public  abstract class Connector implements Runnable {
	
	public static final int PRIORITY_LOWEST = -2;
	public static final int PRIORITY_LOW = -1;
	public static final int PRIORITY_NORMAL = 0;
	public static final int PRIORITY_HIGH = 1;
	public static final int PRIORITY_HIGHEST = 2;
	public static final int STATE_WAITTING = 0 ;
	public static final int STATE_RUNNING = 1 ;
	public static final int STATE_FINISHED = 2 ;

	/**
	 * Overwritten with the current time in milliseconds each time the job is added to a queue.
	 */
	public long id ;
	int priority = PRIORITY_NORMAL;
	int state = STATE_WAITTING;
	
	public void start(){
		HttpConnectorQueueManager.add(this);
	}
	
	public void setPriority(int pr){
		priority = pr;
	}
	
	@Override
	public final void run() {
		process();
		state = STATE_FINISHED;
	}
	public abstract void process();
}
