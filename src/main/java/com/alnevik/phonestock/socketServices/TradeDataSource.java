/*
 * Wraps an unbounded LinkedBlockingQueue of strings: take blocks until an item arrives, poll
 * returns null when the queue is empty, and clear drops pending items.
 */
package com.alnevik.phonestock.socketServices;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class TradeDataSource {
	private BlockingQueue<String> dataSource;
	
	public TradeDataSource(){
	  dataSource = new LinkedBlockingQueue<String>();
	}
	
	
	public void put(String e) throws InterruptedException {
		dataSource.put(e);
	}


	/**
	 * Because take holds this object's lock while it blocks, a concurrent poll waits until take
	 * returns.
	 */
	public synchronized String take() throws InterruptedException {
		return dataSource.take();
	}


	public synchronized String poll() {
		return dataSource.poll();
	}	
	
	public void clear(){
		dataSource.clear();
	}
}
