/*
 * Keeps process-wide counters of lock waits and wallet updates in public static fields, which
 * other code updates directly. The getters read them, and reset zeroes all six.
 */
package com.dorritro.cashless.tinyledger;

/**
 * Process order statistics from a TinyLedger
 * Primarily useful for mocks
 *
 */
public final class Statistics {
	public static int waitTimeLedgerWide = 0;
	public static int waitTimeCustomer = 0;
	public static int totalLockCount =0;
	public static int zeroWaitCount = 0;
	public static int totalWalletUpdates = 0;
	public static int totalTimeWalletUpdates=0;
	
	public static void reset() {
		totalTimeWalletUpdates = 0;
		totalWalletUpdates = 0;
		zeroWaitCount = 0;
		totalLockCount =0;
		waitTimeCustomer = 0;
		waitTimeLedgerWide = 0;
	}
	
	public static int getTotalWalletUpdates() {
		return totalWalletUpdates;
	}
	
	public static int getTotalTimeWalletUpdates() {
		return totalTimeWalletUpdates;
	}
	
	public static int getTotalLedgerWideWaitTime() {
		return waitTimeLedgerWide;
	}
	
	public static int getTotalCustomerWaitTime() {
		return waitTimeCustomer;
	}
	

	public static int getTotalLockCount() {
		return totalLockCount;
	}
	
	public static int getZeroWaitCount() {
		return zeroWaitCount;
	}
	
	/**
	 * Returns a fraction, not a percentage: 3 zero waits out of 4 locks gives 0.75. When both
	 * counters are zero it returns NaN.
	 */
	public static double getZeroWaitPercentage() {
		return (double)zeroWaitCount / (double)totalLockCount;
	}
	
}
