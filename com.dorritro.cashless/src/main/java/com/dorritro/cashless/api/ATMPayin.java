/*
 * A payin settled through an escrow rather than a wallet: the escrow id doubles as the order id
 * and as the id returned by getId, and getPostBody sends only escrow_id and value. An instance
 * also acts as its own PayInFactory and builds new ATM payins for an order with value 0.
 */
package com.dorritro.cashless.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dorritro.cashless.adapters.sendukupay.Payin;

import java.util.HashMap;
import java.util.Map;

public class ATMPayin extends Payin implements PayInFactory {
    public static final String PAYIN_TYPE = "ATM";
    /**
     * Marked JsonIgnore so Jackson leaves it out when mapping this object; the value reaches the
     * server through getPostBody instead.
     */
    @JsonIgnore
    public int escrow_id;
    @JsonIgnore
    public double value;

    public ATMPayin() {
        type = PAYIN_TYPE;
    }

    public ATMPayin(int escrow_id, double value) {
        this.escrow_id = escrow_id;
        this.order_id = escrow_id;
        this.value = value;
        type = PAYIN_TYPE;
    }



    @Override
    public byte[] getPostBody() throws Exception {
        Map<String, Object> args = new HashMap<>();
        args.put("escrow_id", escrow_id);
        args.put("value", value);
        return formatPostBody(args);
    }

    public int getEscrow_id() {
        return escrow_id;
    }

    /**
     * Updates only escrow_id, so order_id keeps the value set by the constructor, while getOrderId
     * and getId follow this field.
     */
    public void setEscrow_id(int escrow_id) {
        this.escrow_id = escrow_id;
    }

    public double getValue() {
        return value;
    }


    public int getOrderId() {
        return escrow_id;
    }

    @Override
    public long getId() {
        return escrow_id;
    }

    @Override
    public Payin getInstance(int order_id, int wallet_id) {
        // An ATM payin has no wallet, and its value is set by the caller.
        return new ATMPayin(order_id, 0);
    }

    @Override
    public String getDirectLinkBase(String tenant) {
        return "atm://";
    }

    @Override
    public void setDirectLinkBase(String tenant, String link) {

    }
}
