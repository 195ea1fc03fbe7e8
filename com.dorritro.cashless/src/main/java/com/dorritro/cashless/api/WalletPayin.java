/*
 * A payin drawn from a wallet that also serves as its own factory: a default instance builds ones
 * bound to an order and wallet, and reports a direct link base that is the same for every tenant.
 */
package com.dorritro.cashless.api;

import com.dorritro.cashless.adapters.sendukupay.Payin;

public class WalletPayin extends Payin implements PayInFactory {
    public static final String PAYIN_TYPE = "WALLET";

    public WalletPayin() {

    }

    public WalletPayin(int order_id, int wallet_id) {
        super(order_id, wallet_id, PAYIN_TYPE);
    }

    @Override
    public Payin getInstance(int order_id, int wallet_id) {
        return new WalletPayin(order_id, wallet_id);
    }

    @Override
    public String getDirectLinkBase(String tenant) {
        return "wallet://";
    }

    @Override
    public void setDirectLinkBase(String tenant, String link) {

    }
}
