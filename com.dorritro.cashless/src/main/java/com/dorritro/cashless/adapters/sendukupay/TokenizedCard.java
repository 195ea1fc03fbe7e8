/*
 * Holds a saved card record for a tenant and username, with its card id, name, cardNumberLast,
 * expiry month and year, and the date it was added.
 */
package com.dorritro.cashless.adapters.sendukupay;

import java.util.Date;

public class TokenizedCard {

    /**
     * tenant, cardAdded and username are final and set only by the constructor, while the other
     * fields are public and can be changed directly.
     */
    private final String tenant;
    public String cardNumberLast;
    public String cardName;
    public String cardID;
    public int cardExpiryMonth;
    public int cardExpiryYear;
    private final Date cardAdded;
    private final String username;

    /**
     * Arguments come in the order cardID, cardName, cardNumberLast, which differs from the field
     * order, so check positions when calling; cardAdded keeps the same Date reference that was
     * passed in.
     */
    public TokenizedCard (String tenant, String cardID, String cardName, String cardNumberLast, int cardExpiryMonth, int cardExpiryYear, Date cardAdded, String username) {
        this.tenant = tenant;
        this.cardID = cardID;
        this.cardNumberLast = cardNumberLast;
        this.cardName = cardName;
        this.cardExpiryMonth = cardExpiryMonth;
        this.cardExpiryYear = cardExpiryYear;
        this.cardAdded = cardAdded;
        this.username = username;
    }

    public String getTenant() {
        return tenant;
    }


    public String getCardNumberLast() {
        return cardNumberLast;
    }

    public String getCardName() {
        return cardName;
    }

    public String getCardID() {
        return cardID;
    }

    public int getCardExpiryMonth() {
        return cardExpiryMonth;
    }

    public int getCardExpiryYear() {
        return cardExpiryYear;
    }

    public Date getCardAdded() {
        return cardAdded;
    }

    public String getUsername() {
        return username;
    }
}
