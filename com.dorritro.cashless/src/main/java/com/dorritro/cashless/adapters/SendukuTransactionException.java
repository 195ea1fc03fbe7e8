/*
 * Checked exception that carries a transaction status string, with NO_BALANCE as the one
 * predefined status; no message is set.
 */
package com.dorritro.cashless.adapters;

public class SendukuTransactionException extends Exception {

	private static final long serialVersionUID = -3825631676504162055L;
	public static final String NO_BALANCE = "NO_BALANCE";
	
	private String status;

	public SendukuTransactionException(String status) {
		super();
		this.status = status;
	}

	public String getStatus() {
		return status;
	}

}
