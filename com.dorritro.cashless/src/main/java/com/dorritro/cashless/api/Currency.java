/*
 * Holds a currency name set once at construction; the final field is never reassigned.
 */
package com.dorritro.cashless.api;

public class Currency {
    private final String name;

    public Currency(String s) {
        this.name = s;
    }

    public String getName() {
        return name;
    }

}
