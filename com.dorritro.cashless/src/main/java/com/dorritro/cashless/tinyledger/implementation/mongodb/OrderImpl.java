/*
 * Backs an Order with LedgerStoreMongoDB. The payin and payout getters load lazily from the store
 * by order id and cache the result in the inherited fields. The setters write to the store before
 * updating those fields.
 */
package com.dorritro.cashless.tinyledger.implementation.mongodb;

import com.dorritro.cashless.adapters.sendukupay.Order;
import com.dorritro.cashless.adapters.sendukupay.Payin;
import com.dorritro.cashless.adapters.sendukupay.Payout;
import com.dorritro.cashless.tinyledger.LedgerStoreException;

public class OrderImpl extends Order {

	private final LedgerStoreMongoDB myStore;
	
	public OrderImpl(LedgerStoreMongoDB store) {
		this.myStore = store;
	}
	
	
	/**
	 * If the store yields null, null is cached, so the next call looks it up again.
	 */
	@Override
	public Payin getPayIn() {
		if ( payIn != null ) {
			return payIn;
		}
		
		Payin payin = myStore.findPayinByOrderId(id);
		payIn = payin;
		return payin;
	}

	@Override
	public Payout getPayOut() {
		if ( payOut != null ) {
			return payOut;
		}
		
		Payout payout = myStore.findPayoutByOrderId(id);
		payOut = payout;
		return payout;
	}

	/**
	 * The value is stored first and kept in memory only once stored. A store failure is thrown
	 * unchecked, as the setter declares no exception.
	 */
	@Override
	public void setPayIn(Payin payin) {
		try {
			myStore.storePayIn(payin);
		} catch ( LedgerStoreException e ) {
			throw new RuntimeException(e);
		}
		super.setPayIn(payin);
	}

	/**
	 * Same store-first order and unchecked wrapping as setPayIn.
	 */
	@Override
	public void setPayOut(Payout payout) {
		try {
			myStore.storePayOut(payout);
		} catch ( LedgerStoreException e ) {
			throw new RuntimeException(e);
		}
		super.setPayOut(payout);
	}
}
