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
	boolean isStop = true ;
	ConnectorQueue queue = new ConnectorQueue();
	public DaemonPool(int threadCount){
		super();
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
			while (!isStop ) {
				Connector connector = queue.get();
				if(connector!=null){
					executorService.execute(connector);
				}else{
					synchronized (this) {
						try {
							// Woken by a notify on this pool from the code that adds or stops
							// tasks.
							this.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		// After stopping, all pending protocols and queued tasks are dropped and the executor
		// accepts no new work.
		if(isStop){
			Protocol.penddingProtocols.clear();
			queue.clear();
			executorService.shutdown();
			Logger.e("ConnectorQueueManager : Pool has shutdown");
		}
	}

}
