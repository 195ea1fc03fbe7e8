package com.dorritro.cashless.adapters.sendukupay;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

/**
 * A wallet belongs to a customer and can hold payment credits for payments. It has a balance in one currency.
 * 
 * @see Customer
 */
public class Wallet extends SendukuEntity implements Comparable<Wallet> {
    /**
     * The primary key, id, of the wallet.
     */
    protected int id;
    /**
     * The customer id of the wallet.
     */
    private int customer_id;
    /**
     * The current total credits in the wallet.
     */
    private double balance;
    /**
     * The currency of all credits in the wallet.
     */
    protected String currency;
    /**
     * The tag of the wallet. This is used to quickly identify the contents.
     */
    protected String tag;
    /**
     * An array of all connections associated with the object listed in one or more properties on the current object.
     */
    private Object connections;

    /**
     * The uuid of the Senduku customer this wallet belongs to.
     */
    @JsonIgnore
    protected String customerUUID;

	@JsonIgnore
    protected String hash;

    @JsonIgnore
    protected String lastTransactionUuid;
    
    public Wallet() {
        super();
    }


    /**
     * Builds the request body from the customer id, the currency and, if set, the tag.
     * @return the body
     * @throws Exception when formatting the body fails
     */
    @Override
    public byte[] getPostBody() throws Exception {

        Map<String, Object> args = new HashMap<>();

        args.put("customer_id", customer_id);
        args.put("currency", currency);
        if(tag != null){
            args.put("tag", tag);
        }
        return formatPostBody(args);

    }

    @Override
    public void print(PrintStream ps) {
        ps.println("************* WALLET ****************");

        ps.println("id\t\t: " + id);
        ps.println("uuid\t\t: " + uuid);
        ps.println("balance\t\t: " + balance);
        ps.println("currency\t: " + currency);
        ps.println("tag\t\t: " + tag);
        ps.println("customerUUID\t: " + customerUUID);
        ps.println("*************************************");
    }


    public int getId() {
        return id;
    }


    public void setId(int id) {
        this.id = id;
    }


    public int getCustomer_id() {
        return customer_id;
    }


    public void setCustomer_id(int customer_id) {
        this.customer_id = customer_id;
    }


    public double getBalance() {
        return balance;
    }


    public void setBalance(double balance) {
        this.balance = balance;
    }

    public void updateBalance(double delta) {
        this.balance += delta;
    }


    public String getCurrency() {
        return currency;
    }


    public void setCurrency(String currency) {
        this.currency = currency;
    }


    public String getTag() {
        if (this.tag == null) {
            return  "999 - unknown description [" + currency + "]";
        }
        return tag;
    }


    public void setTag(String tag) {
        this.tag = tag;
    }


    public Object getConnections() {
        return connections;
    }

    public void setCustomerUUID(String s) {
        this.customerUUID = s;
    }

    /**
     * Gets the senduku customer uuid this wallet should be associated with
     * @return uuid of the customer
     */
    public String getCustomerUUID() {
        return customerUUID;
    }

    public void setConnections(Object connections) {
        this.customerUUID = parseConnections("customer", connections+"");

    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getLastTransactionUuid() {
        return lastTransactionUuid;
    }

    public void setLastTransactionUuid(String lastTransactionUuid) {
        this.lastTransactionUuid = lastTransactionUuid;
    }

    @Override
    public int compareTo(Wallet o) {
        if (o.getTag() ==null || this.getTag() == null) {
            return 0;
        }
        return this.getTag().compareTo(o.getTag());
    }



}
