/*
 * Creates a Payout bound to the given order id and wallet id.
 */
package com.dorritro.cashless.api;

import com.dorritro.cashless.adapters.sendukupay.Payout;

public interface PayOutFactory {
    Payout getInstance(int order_id, int wallet_id);
}
