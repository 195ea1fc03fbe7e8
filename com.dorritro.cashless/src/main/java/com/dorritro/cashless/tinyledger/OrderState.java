/*
 * String constants naming order states, so states are compared by string value rather than as an
 * enum.
 */
package com.dorritro.cashless.tinyledger;

public class OrderState {
	public static final String CREATED = "CREATED";
	public static final String PENDING_PAYMENT = "PENDING_PAYMENT";
	public static final String PENDING_RELEASE = "PENDING_RELEASE";
	public static final String PAID = "PAID";
	public static final String VALIDATED = "VALIDATED";
	public static final String RELEASED = "RELEASED";
	public static final String CANCELED = "CANCELED";
	public static final String FAILED = "FAILED";

}
