/*
 * Guards either one customer's record or the ledger-wide transaction sequence with a lock that is
 * taken through MongoGetLock and given back through MongoReleaseLock, both evaluated with the
 * Access held by the instance. tryLock builds a fresh lock function for each attempt and polls it.
 * Between attempts it waits on a monitor shared by every instance, which unlock notifies after
 * releasing. Lock counts and wait times go into static Statistics counters. tryLock and unlock
 * never call into ReentrantLock itself.
 */
package com.dorritro.cashless.tinyledger.implementation.mongodb;

import com.dexels.navajo.mongo.functions.MongoGetLock;
import com.dexels.navajo.mongo.functions.MongoReleaseLock;
import com.dexels.navajo.script.api.Access;
import com.dorritro.cashless.tinyledger.Statistics;

import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class LedgerLock extends ReentrantLock {
	
	private static final long serialVersionUID = -3234123705484998657L;
	/**
	 * Null selects the ledger-wide sequence lock; otherwise the lock is keyed to the customer
	 * document with this UUID.
	 */
	private final String customerUUID;
	private Access myAccess;
	private Random rand = new Random(System.currentTimeMillis());
	/**
	 * Static, so an unlock on any instance wakes one waiter of any instance, which then simply
	 * retries its own Mongo lock.
	 */
	private final static Object sempahore = new Object();

	public LedgerLock(Access access) {
		this.myAccess = access;
		this.customerUUID = null;
	}
	
	public LedgerLock(String customerUUID, Access access) {
		this.customerUUID = customerUUID;
		this.myAccess = access;
	}

	/**
	 * Converts seconds to milliseconds and passes milliseconds through; tryLock rejects every
	 * other unit before this is reached. Example: 3 SECONDS gives 3000.
	 */
	private long getTimeoutInMillis(long original_time, long time_out, TimeUnit unit) {
		long time_out_in_ms = time_out;
		if ( unit == TimeUnit.SECONDS ) {
			time_out_in_ms = time_out * 1000;
		}
		
		return time_out_in_ms;
	}
	
	/**
	 * True once strictly more than the timeout has passed since original_time, both measured in
	 * wall-clock milliseconds.
	 */
	private boolean timeout(long original_time, long time_out, TimeUnit unit) {
		long current = System.currentTimeMillis();
		long time_out_in_ms = getTimeoutInMillis(original_time, time_out, unit);
		
		if ( (current - original_time) > time_out_in_ms ) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * The four operands are datasource, collection, match field and match value; unlock must
	 * insert the same four to release the same lock.
	 */
	private MongoGetLock getMongoLock() {

		MongoGetLock getLock = null;
		if ( customerUUID != null ) {
			// Customer-related locking.  
			getLock = new MongoGetLock();
			getLock.reset();
			getLock.setAccess(myAccess);
			getLock.insertStringOperand(LedgerStoreMongoDB.LEDGER_DATASOURCE);
			getLock.insertStringOperand(LedgerStoreMongoDB.CUSTOMER_COLLECTION);
			getLock.insertStringOperand(LedgerStoreMongoDB.UUID_FIELD);
			getLock.insertStringOperand(customerUUID);
		} else {
			// Non-customer related sequential lock.
			getLock = new MongoGetLock();
			getLock.reset();
			getLock.setAccess(myAccess);
			getLock.insertStringOperand(LedgerStoreMongoDB.LEDGER_DATASOURCE);
			getLock.insertStringOperand("__sequences__");
			getLock.insertStringOperand("name");
			getLock.insertStringOperand(LedgerStoreMongoDB.TRANSACTION_SEQUENCE);
		}
		
		return getLock;
	}
	
	
	/**
	 * Returns true once the Mongo lock is taken. With a zero timeout it returns false after a
	 * single busy attempt. With a positive timeout it throws InterruptedException when time runs
	 * out instead of returning false.
	 */
	@Override
	public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {

		if ( unit != TimeUnit.SECONDS && unit != TimeUnit.MILLISECONDS ) {
			throw new RuntimeException("Only seconds and millis timeouts are supported");
		}
		
		boolean result = false;
		
		long start = System.currentTimeMillis();
		
		// Counted on every call, including calls that end in a timeout or in a busy zero-timeout
		// return.
		Statistics.totalLockCount++;
		
		int iterations = 0;
		
		while ( !result  ) {
		
			MongoGetLock getLock = getMongoLock();
			
			result = (Boolean) getLock.evaluate();
			
			if ( !result && time == 0 ) {
				// A 0 timeout means: do not wait for the lock at all if it is busy.
				return result;
			}
			
			if ( !result ) {
				
				++iterations;
				
				if (timeout(start,time,unit) ) {
					throw new InterruptedException("Trying lock timed-out");
				}
				
				try {
					long waitStart = System.currentTimeMillis();
					// unlock notifies the semaphore; to avoid hammering, wait a random
					// amount of time bound by the timeout.
					synchronized(sempahore) {
						// The wait is max(nextInt(timeout/5), 5) ms: a 2 second timeout gives 400,
						// so the wait is 5 to 399 ms; a 10 ms timeout gives 2, nextInt yields 0 or
						// 1, and the wait is 5 ms. A notify from unlock ends it early.
						sempahore.wait( Math.max( rand.nextInt(Math.max((int) getTimeoutInMillis(start,time,unit)/5, 1)), 5));
					}
					if ( customerUUID != null ) {
						Statistics.waitTimeCustomer += (int) ( System.currentTimeMillis() - waitStart );
					} else {
						Statistics.waitTimeLedgerWide += (int) ( System.currentTimeMillis() - waitStart );
					}
				} catch (InterruptedException e) {
					throw e;
				}
			}
		}
		
		// Counts only acquisitions that succeeded on the first attempt.
		if ( iterations == 0 ) {
			Statistics.zeroWaitCount++;
		}
		
		return result;
	}

	@Override
	public boolean tryLock() {
		try {
			return tryLock(0,TimeUnit.SECONDS);
		} catch ( InterruptedException e ) {
			return false;
		}
	}
	
	@Override
	public void unlock() {
		MongoReleaseLock releaseLock = new MongoReleaseLock();
		releaseLock.reset();
		releaseLock.setAccess(myAccess);
		releaseLock.insertStringOperand(LedgerStoreMongoDB.LEDGER_DATASOURCE);
		
		if ( customerUUID != null ) {
			releaseLock.insertStringOperand(LedgerStoreMongoDB.CUSTOMER_COLLECTION);
			releaseLock.insertStringOperand(LedgerStoreMongoDB.UUID_FIELD);
			releaseLock.insertStringOperand(customerUUID);
		} else {
			releaseLock.insertStringOperand("__sequences__");
			releaseLock.insertStringOperand("name");
			releaseLock.insertStringOperand(LedgerStoreMongoDB.TRANSACTION_SEQUENCE);
		}

		// notify wakes a single thread; any other waiters fall back on their timed wait expiring.
		releaseLock.evaluate();
		
		synchronized(sempahore) {
			sempahore.notify();
		}
	}
}
