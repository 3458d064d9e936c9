/*
 * A priority list of connectors that one pool thread drains. add inserts by priority, get hands
 * out and removes the first waiting entry, and every method locks the list so adders and the pool
 * thread can share it.
 */
package com.cyveren.lib.net;

import com.cyveren.lib.util.Logger;

import java.util.ArrayList;

public class ConnectorQueue  {
	private ArrayList<Connector> connectors = new ArrayList<Connector>();
	void add(Connector c){
		synchronized (connectors) {
			c.id = System.currentTimeMillis();
			// If the same waiting connector is added again, it is taken out first so it moves
			// instead of appearing twice.
			if(!connectors.isEmpty()){
				if(connectors.contains(c)&& c.state == Connector.STATE_WAITTING)
					connectors.remove(c);
				for(int i=0;i<connectors.size();i++){
					Connector temp = connectors.get(i);
					// The new entry goes before the first one with equal or lower priority, so the
					// newest entry runs first among equals: with priorities [1, 0, -1], a new 0
					// goes to index 1, ahead of the old 0.
					if(c.priority>=temp.priority){
						connectors.add(i, c);
						return;
					}
				}
				connectors.add(c);
				// Finished entries are swept only when the new entry goes at the end.
				clearFinished();
			}else{
				connectors.add(c);
			}
		}
	}
	private void clearFinished() {
		synchronized (connectors) {
			ArrayList<Connector> temp = new ArrayList<Connector>();
			for(int i=0;i<connectors.size();i++){
				Connector t = connectors.get(i);
				if(t.state == Connector.STATE_FINISHED){
					temp.add(t);
				}
			}
			connectors.removeAll(temp);
		}
		Logger.e("clearFinished : =======================> "+ connectors.size());
	}
	void remove(Connector c){
		synchronized (connectors) {
			connectors.remove(c);
		}
	}
	boolean hasWaiting(){
		synchronized (connectors) {
			for(int i=0;i<connectors.size();i++){
				if(connectors.get(i).state == Connector.STATE_WAITTING)
					return true;
			}
			return false;
		}
	}
	/**
	 * Marks the entry as running and removes it before returning it, so no other caller can take
	 * it.
	 */
	public Connector get(){
		synchronized (connectors) {
		for(int i=0;i<connectors.size();i++){
			Connector c = connectors.get(i);
			if(c.state== Connector.STATE_WAITTING){
				c.state = Connector.STATE_RUNNING;
				connectors.remove(c);
				return c;
				}
		}
		return null;
		}
	}
	public void clear() {
		synchronized (connectors) {
			connectors.clear();
		}
	}
}
