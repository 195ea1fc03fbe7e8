package com.dorritro.cashless.api;

import com.dorritro.cashless.adapters.sendukupay.Payin;

/**
 * Payin paid with a digital token: callLink claims the token, and the payin becomes PAID when
 * claimToken succeeds, FAILED otherwise.
 */
public abstract class TokenPayin extends Payin {

    public String token;

    public TokenPayin(String type) {
        this.type = type;
    }

    /**
     * Token payins pass wallet id 0 to Payin, like bank payins.
     */
    public TokenPayin(int order_id, String token, String type) {
        super(order_id, 0, type);
        this.token = token;
    }

    /**
     * Fills errorCode, errorMessage and externalTransactionId before returning false.
     */
    public abstract boolean claimToken();

}
