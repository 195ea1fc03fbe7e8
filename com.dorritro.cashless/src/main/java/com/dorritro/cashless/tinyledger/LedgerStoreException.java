/*
 * Checked exception declared by ledger store writes, wrapping a message or a cause.
 */
package com.dorritro.cashless.tinyledger;

public class LedgerStoreException extends Exception {

	public LedgerStoreException(String msg) {
		super(msg);
	}
	public LedgerStoreException(Throwable t) {
		super(t);
	}
}
