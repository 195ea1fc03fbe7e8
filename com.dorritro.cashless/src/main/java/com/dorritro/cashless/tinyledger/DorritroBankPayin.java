package com.dorritro.cashless.tinyledger;

import com.dorritro.cashless.adapters.sendukupay.Payin;
import com.dorritro.cashless.api.BankPayin;
import com.dorritro.cashless.api.PayInFactory;

/**
 * Bank to bank Payin. It has no direct link.
 */
public class DorritroBankPayin extends BankPayin implements PayInFactory {

	public static final String PAYIN_TYPE = "DORRITRO_BANK";

	public DorritroBankPayin(int order_id) {
		super(order_id, PAYIN_TYPE);
	}

	/**
	 * @param order_id
	 * @param accountUuid bank account UUID
	 */
	public DorritroBankPayin(int order_id, String accountUuid) {
		super(order_id, accountUuid, PAYIN_TYPE);
	}

	/**
	 * Always returns null, because bank-to-bank payins have no direct link. Callers must handle
	 * null.
	 */
	@Override
	public String getDirectLinkBase(String tenant) {
		return null;
	}

	@Override
	public Payin getInstance(int order_id, int wallet_id) {
		// wallet_id is ignored: the bank account is set on the payin afterwards.
		return new DorritroBankPayin(order_id);
	}

	@Override
	public void setDirectLinkBase(String tenant, String link) {

	}


}
