/*
 * Maps a currency code to its symbol in the JVM default locale, falling back to the upper-cased
 * code itself when java.util.Currency does not know it.
 */
package com.dorritro.cashless.functions;

import com.dexels.navajo.expression.api.Function;

import java.util.Currency;
import java.util.Locale;

public class GetCurrencySymbol extends Function {

	
	private static String  getCurrencySymbol(String currencyCode)  {
        // The null check sits outside the try, so a null code throws instead of reaching the
        // fallback.
        if (currencyCode == null) {
            throw new IllegalArgumentException("currencyCode must not be null");
        }
        
        try{

        // Lower-case input such as "eur" is accepted because the code is upper-cased first.
        Currency currency = Currency.getInstance(currencyCode.toUpperCase());

        return currency.getSymbol(Locale.getDefault());
        } catch (IllegalArgumentException e) {
        	// just return the passed upper case string
        	return currencyCode.toUpperCase();
        }
	}

	@Override
	public String remarks() {
		return "Returns official currency symbol, given three digit currency code.";
	}

	@Override
	public Object evaluate() {
		String code = getStringOperand(0);
		return getCurrencySymbol(code);
    }
	
	public static void main(String[] args) {
		GetCurrencySymbol c = new GetCurrencySymbol();
		c.reset();
		c.insertStringOperand("EUR");
		System.err.println("--> " + c.evaluate());
	}
}
