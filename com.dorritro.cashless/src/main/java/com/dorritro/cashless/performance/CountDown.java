package com.dorritro.cashless.performance;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Counts remaining operations down from the given total; finished() is true only at exactly zero.
 */
public class CountDown {

	private int start; 
	private int timeSpend;
	private final Lock l = new ReentrantLock();
		
	public CountDown( int i ) {
		start = i;
	}
	
	public void decrease() throws Exception {
		if ( l.tryLock( 1, TimeUnit.SECONDS) ) {
			start--;
		}
		l.unlock();
	}
	
	public boolean finished() {
		if ( start == 0 ) {
			return true;
		}
		return false;
	}

	public int getTimeSpend() {
		return timeSpend;
	}
	

}
