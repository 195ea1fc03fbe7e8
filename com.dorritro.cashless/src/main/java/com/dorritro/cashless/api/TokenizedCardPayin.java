/*
 * Abstract base for payins paid with a tokenized card; it keeps the token string alongside the
 * order, wallet and type held by Payin.
 */
package com.dorritro.cashless.api;

import com.dorritro.cashless.adapters.sendukupay.Payin;

public abstract class TokenizedCardPayin extends Payin {

    /**
     * Starts as an empty string, so the getter returns an empty string rather than null when no
     * token was given.
     */
    public String tokenizedCard = "";

    public TokenizedCardPayin() {

    }

    public TokenizedCardPayin(String type) {
        this.type = type;
    }

    public TokenizedCardPayin(int orderId, int walletId, String tokenizedCard, String type) {
        super(orderId, walletId, type);
        this.tokenizedCard = tokenizedCard;
    }




    public int getOrderId() {
        return order_id;
    }




    public String getErrorCode() {
        return  errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getTokenizedCard() {
        return tokenizedCard;
    }

    public void setTokenizedCard(String tokenizedCard) {
        this.tokenizedCard = tokenizedCard;
    }
}
