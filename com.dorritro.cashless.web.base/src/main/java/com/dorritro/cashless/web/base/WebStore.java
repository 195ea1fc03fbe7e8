/*
 * Contract for looking up a client's secret by client id and tenant.
 */
package com.dorritro.cashless.web.base;

public interface WebStore {
	public String getSecret(String client_id, String tenant);
}
