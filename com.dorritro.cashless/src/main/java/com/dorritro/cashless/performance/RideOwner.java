/*
 * Pairs a ride owner's ledger customer with the EUR wallet that redeems pay into.
 */
package com.dorritro.cashless.performance;

import com.dorritro.cashless.adapters.sendukupay.Customer;
import com.dorritro.cashless.adapters.sendukupay.Wallet;

public class RideOwner {

	public Customer customer;
	public Wallet wallet;
	

}
