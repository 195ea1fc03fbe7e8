/*
 * Holds a customer's bank account as public fields with matching accessors, and turns it into a
 * request body by collecting customer_id, name, type, number, bic and tag into a map that the
 * inherited formatPostBody formats; print writes a readable summary, including the inherited uuid,
 * to a stream.
 */
package com.dorritro.cashless.adapters.sendukupay;

import java.io.PrintStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Bank account of a customer, the target of a withdrawal. A bic of "__FAIL__" makes the bank
 * payout fail.
 */
public class BankAccount extends SendukuEntity {

    /**
     * id and created_at are not part of getPostBody, so they are set only through their setters or
     * direct field writes.
     */
    public int id;
    public int customer_id;
    public String name;
    public String type;
    public String number;
    public String bic;
    /**
     * tag has a getter but no setter and is sent in getPostBody, so it stays null unless the
     * public field is written directly.
     */
    public String tag;
    public Date created_at;

    public BankAccount() {
    }

    /**
     * Leaves id at 0 and tag and created_at at null.
     */
    public BankAccount(int customer_id, String name, String type, String number, String bic) {
        this.customer_id = customer_id;
        this.name = name;
        this.type = type;
        this.number = number;
        this.bic = bic;
    }

    public byte[] getPostBody() throws Exception {
        // HashMap accepts null values, so an unset field such as tag is still put as a key with a
        // null value.
        Map<String, Object> args = new HashMap<>();
        args.put("customer_id", customer_id);
        args.put("name", name);
        args.put("type", type);
        args.put("number", number);
        args.put("bic", bic);
        args.put("tag", tag);
        return formatPostBody(args);
    }

    /**
     * Prints neither id, customer_id, tag nor created_at.
     */
    public void print(PrintStream ps) {
        ps.println("************* BANKACCOUNT ***************");
        ps.println("uuid\t: " + uuid);
        ps.println("name\t: " + name);
        ps.println("type\t: " + type);
        ps.println("number\t: " + number);
        ps.println("bic\t: " + bic);
        ps.println("******************************************");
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getBic() {
        return bic;
    }

    public void setBic(String bic) {
        this.bic = bic;
    }

    public String getTag() {
        return tag;
    }

    public Date getCreated_at() {
        return created_at;
    }

    public void setCreated_at(Date created_at) {
        this.created_at = created_at;
    }
}
