package com.cyveren.lib.net;

import com.cyveren.lib.util.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Dispatcher thread that moves queued tasks onto a fixed-size thread pool and sleeps while the
 * queue is empty.
 */
public class DaemonPool implements  Runnable{
	private ExecutorService executorService;
	private int threadCount;
	boolean isStop = true ;
	ConnectorQueue queue = new ConnectorQueue();
	public DaemonPool(int threadCount){
		super();
		this.threadCount = threadCount;
		executorService = Executors.newFixedThreadPool(threadCount);
	}
	public void addConnector(Connector connector){
		   queue.add(connector);
	}
	
	public void clearTask(){
		queue.clear();
	}

	@Override
	public void run() {
			// A pool stopped before is started again with a new executor, since a shut down one
			// takes no tasks.
			if (executorService.isShutdown())
				executorService = Executors.newFixedThreadPool(threadCount);
			while (!isStop ) {
				Connector connector = queue.get();
				if(connector!=null){
					executorService.execute(connector);
				}else{
					synchronized (this) {
						try {
							// Woken by a notify on this pool from the code that adds or stops
							// tasks. The flag and the queue are looked at again under the lock,
							// so a notify sent since the look above is not lost.
							if (!isStop && !queue.hasWaiting())
								this.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		// After stopping, all pending protocols and queued tasks are dropped and the executor is
		// shut down; a restart makes a new one.
		if(isStop){
			synchronized (Protocol.penddingProtocols) {
				Protocol.penddingProtocols.clear();
			}
			queue.clear();
			executorService.shutdown();
			Logger.e("ConnectorQueueManager : Pool has shutdown");
		}
	}

}
