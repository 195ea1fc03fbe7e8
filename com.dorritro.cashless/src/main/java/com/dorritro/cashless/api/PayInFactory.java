/*
 * Creates a Payin for an order and wallet, and reads or sets a direct link base per tenant.
 */
package com.dorritro.cashless.api;

import com.dorritro.cashless.adapters.sendukupay.Payin;

public interface PayInFactory {
    Payin getInstance(int order_id, int wallet_id);
    void setDirectLinkBase(String tenant, String link);

    String getDirectLinkBase(String tenant);
}
