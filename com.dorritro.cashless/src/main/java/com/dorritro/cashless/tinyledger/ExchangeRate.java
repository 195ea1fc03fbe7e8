package com.dorritro.cashless.tinyledger;

/**
 * Exchange rate from one currency to another. This object also has
 * a net rate. This is the rate without rounded decimals, 
 * so it should retain results of the form .33333333 or .166666666
 * Use the netRate for doing calculations to the customer, and the
 * rounded rate is for human consumption.
 */
public class ExchangeRate {
	private final double rate;
	private final double netRate;
	private final String fromCurrency;
	private final String toCurrency;
	/**
	 * The rounded rate comes before the net rate. Swapping the arguments changes customer amounts,
	 * since calculations use netRate.
	 */
	public ExchangeRate(String fromCurrency, String toCurrency, double rate, double netRate) {
		this.fromCurrency = fromCurrency;
		this.toCurrency = toCurrency;
		this.rate = rate;
		this.netRate = netRate;
	}

	public double getRate() {
		return rate;
	}

	public double getNetRate() {
		return netRate;
	}

	public String getFromCurrency() {
		return fromCurrency;
	}

	public String getToCurrency() {
		return toCurrency;
	}
 
}
