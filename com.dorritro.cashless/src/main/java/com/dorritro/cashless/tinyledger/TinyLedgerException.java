/*
 * Checked exception with a message only; it has no constructor that takes a cause.
 */
package com.dorritro.cashless.tinyledger;

public class TinyLedgerException extends Exception {

	public TinyLedgerException(String msg) {
		super(msg);
	}
	
}
