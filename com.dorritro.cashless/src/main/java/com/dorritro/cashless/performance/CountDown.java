/*
 * Counts down from a starting total under a ReentrantLock, so that pool threads can each record a
 * finished task; finished reports when the count has reached zero.
 */
package com.dorritro.cashless.performance;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CountDown {

	private int remaining; 
	private int timeSpend;
	private final Lock lock = new ReentrantLock();
		
	public CountDown( int total ) {
		remaining = total;
	}
	
	public void decrease() throws Exception {
		if ( lock.tryLock( 1, TimeUnit.SECONDS) ) {
			remaining--;
		}
		lock.unlock();
	}
	
	/**
	 * True only while remaining equals exactly zero.
	 */
	public boolean finished() {
		if ( remaining == 0 ) {
			return true;
		}
		return false;
	}

	public int getTimeSpend() {
		return timeSpend;
	}
	

}
