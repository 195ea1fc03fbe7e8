package com.dorritro.cashless.adapters;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Resource for instances of the senduku server.
 */
public class SendukuResource {

	private static final String REDEEM_CURRENCIES_PROPERTY = "redeemCurrencies";
	private static final String LOCAL_CURRENCY_PROPERTY = "localCurrency";
	private static final String RESOURCE_KEY = "key";
	private static final String RESOURCE_URL = "url";
	private static final String RESOURCE_NAME = "name";
	private String name;
	private String url;
	private String key;
	private String localCurrency;
	private Set<String> redeemCurrencies;

	/**
	 * Activates the configuration of the resource.
	 * 
	 * @param settings
	 */
	public void activate(Map<String, Object> settings) {
		// Every value must be a String; a missing name, url, key or localCurrency just leaves
		// null.
		name = (String) settings.get(RESOURCE_NAME);
		url = (String) settings.get(RESOURCE_URL);
		key = (String) settings.get(RESOURCE_KEY);
		localCurrency = (String) settings.get(LOCAL_CURRENCY_PROPERTY);
		// redeemCurrencies is required. It is split on commas and trimmed, so "SSP, SZL" gives
		// {"SSP", "SZL"}, and repeats collapse.
		redeemCurrencies = Stream.of(((String) settings.get(REDEEM_CURRENCIES_PROPERTY)).split(","))
				.map(currency -> currency.trim()).collect(Collectors.toSet());
	}

	/**
	 * Deactivates the configuration of the resource
	 */
	public void deactivate() {
		// NOOP
	}

	public String getName() {
		return name;
	}

	public String getKey() {
		return key;
	}

	public String getUrl() {
		return url;
	}

	public String getLocalCurrency() {
		return localCurrency;
	}

	/**
	 * @return a set of the currencies to be redeemed
	 */
	public Set<String> getRedeemCurrencies() {
		return redeemCurrencies;
	}
}
