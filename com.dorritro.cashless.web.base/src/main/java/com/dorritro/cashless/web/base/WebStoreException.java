/*
 * Checked exception carrying only a message, thrown for token endpoint errors.
 */
package com.dorritro.cashless.web.base;

public class WebStoreException extends Exception {

	private static final long serialVersionUID = -8852865898164533352L;

	public WebStoreException(String message) {
		super(message);
	}
}
