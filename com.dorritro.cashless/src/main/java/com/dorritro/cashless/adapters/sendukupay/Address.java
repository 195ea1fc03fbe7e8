/*
 * Holds a postal address that is sent as a form body and printed for diagnostics. getPostBody
 * sends name, both lines, zip code, city, state, country and tag. Id, phone, connections and
 * customer_id are never sent, and print shows neither phone nor tag.
 */
package com.dorritro.cashless.adapters.sendukupay;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

public class Address extends SendukuEntity {

    public int id;
    public String name;
    public String phone;

    public String line1;
    public String line2;
    public String zip_code;
    public String city;

    public String state;
    public String country;
    /**
     * Defaults to "_billing", so an address whose tag is never changed is posted with that value.
     */
    public String tag = "_billing";

    public Object connections;
    public @JsonIgnore int customer_id;

    public Address() {
    }

    public Address(String name, String line1, String line2, String zip_code, String city, String state, String country) {
        this.name = name;
        this.line1 = line1;
        this.line2 = line2;
        this.zip_code = zip_code;
        this.city = city;
        this.state = state;
        this.country = country;
    }

    public byte[] getPostBody() throws Exception {
        Map<String, Object> args = new HashMap<>();
        args.put("name", name);
        args.put("line1", line1);
        args.put("line2", line2);
        args.put("zip_code", zip_code);
        args.put("city", city);
        args.put("state", state);
        args.put("country", country);
        args.put("tag", tag);
        return formatPostBody(args);
    }

    /**
     * Prints the inherited uuid with the address fields; a null field prints as "null".
     */
    public void print(PrintStream ps) {
        ps.println("************* ADDRESS *******************");
        ps.println("uuid\t: " + uuid);
        ps.println("name\t: " + name);
        ps.println("line1\t: " + line1);
        ps.println("line2\t: " + line2);
        ps.println("zip_code\t: " + zip_code);
        ps.println("city\t: " + city);
        ps.println("state\t: " + state);
        ps.println("country\t: " + country);
        ps.println("******************************************");

    }

}
