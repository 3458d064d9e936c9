/*
 * Routes each connector to one of two shared pools by type: ImageHttp jobs go to a pool with 2
 * threads, all others to a pool with 4. A stopped pool is started on demand, and each add wakes
 * the pool loop.
 */
package com.cyveren.lib.net;

public class HttpConnectorQueueManager {
	private static  DaemonPool httpPool  = new DaemonPool(4);
	private static  DaemonPool imageConnectorPool  = new DaemonPool(2);
	private static DaemonPool getPool(Connector connector){
		return connector instanceof ImageHttp?imageConnectorPool:httpPool;
	}
	static void add(Connector connector){
		
		 DaemonPool pool = getPool(connector);
		 if(pool.isStop){
			 start(pool);
		 }
		 pool.addConnector(connector);
			// notify needs the pool's monitor and wakes the loop that waits on the pool when the
			// queue is empty.
			synchronized (pool) {
				pool.notify();
			}
	}
	static void remove(Connector c){
		 DaemonPool pool = getPool(c);
		 if(pool!=null)
			 pool.queue.remove(c);
	}
	public static void clear(){
		if(httpPool!=null)
			httpPool.queue.clear();
		if(imageConnectorPool!=null)
			imageConnectorPool.queue.clear();
	}
	/**
	 * 开启线程池
	 */
	public static synchronized void start(DaemonPool pool) {
		// A stopped pool gets a new thread running its loop. A running pool is only woken.
		if (pool == null || pool.isStop) {
			pool.isStop = false ;
			new Thread(pool).start();
		}else{
			synchronized (pool) {
				pool.notify();
			}
		}
	}

	/**
	 * 关闭线程池
	 */
	public static void stop(DaemonPool pool) {
		if (pool != null && !pool.isStop) {
			// The flag is set before the notify, so the woken loop sees it and exits, clearing its
			// queue.
			pool.isStop = true ;
			synchronized (pool) {
				pool.notify();
			}
		}
	}
}
