/*
 * Ledger event callbacks whose defaults do nothing, so implementers override only the events they
 * need.
 */
package com.dorritro.cashless.tinyledger;

import com.dorritro.cashless.adapters.sendukupay.Payin;
import com.dorritro.cashless.adapters.sendukupay.TokenizedCard;

public interface TinyLedgerListener {

	public default void onConfirmedPayin(Payin o) {
		// do nothing
	}
	
	public default void onUpdateExchangeRate(ExchangeRate e) {
		// do nothing
	}
	
	public default void onCardAdded(TokenizedCard tc) {
		
	}
}
