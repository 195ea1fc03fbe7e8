/*
 * Builds a payout request that sends an order's value to a wallet, tagged with type WALLET.
 */
package com.dorritro.cashless.adapters.sendukupay;

import java.util.HashMap;
import java.util.Map;

/**
 *
 * A wallet payout pays the value of an order out to a senduku wallet
 */
public class WalletPayout extends Payout {
    public static final String PAYOUT_TYPE = "WALLET";
    public int wallet_id;

    public WalletPayout() {
        super();
        // Set after super() so WALLET replaces any type the Payout constructor may assign.
        this.type = PAYOUT_TYPE;
    }

    public WalletPayout(int orderId, int walletId) {
        super(orderId);
        this.wallet_id = walletId;
        this.type = PAYOUT_TYPE;
    }

    public int getWalletId() {
        return wallet_id;
    }

    @Override
    public byte[] getPostBody() throws Exception {
        // wallet_id is 0 in the body when the no-argument constructor was used and the public
        // field was never set.
        Map<String, Object> args = new HashMap<>();
        args.put("order_id", order_id);
        args.put("wallet_id", wallet_id);
        args.put("type", type);
        return formatPostBody(args);
    }
}
