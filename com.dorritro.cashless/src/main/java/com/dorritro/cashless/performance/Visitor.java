/*
 * Pairs a visitor's ledger customer with the EUR wallet that is topped up and spent from.
 */
package com.dorritro.cashless.performance;

import com.dorritro.cashless.adapters.sendukupay.Customer;
import com.dorritro.cashless.adapters.sendukupay.Wallet;

public class Visitor {

	public Customer customer;
	public Wallet wallet;

}
