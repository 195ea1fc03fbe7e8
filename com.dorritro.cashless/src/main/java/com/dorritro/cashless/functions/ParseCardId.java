/*
 * Extracts a card id from its operand: the last path segment when it parses as a URL, otherwise
 * the input unchanged.
 */
package com.dorritro.cashless.functions;

import com.dexels.navajo.expression.api.Function;
import com.dexels.navajo.expression.api.TMLExpressionException;

import java.net.MalformedURLException;
import java.net.URL;

public class ParseCardId extends Function {


	@Override
	public String remarks() {
		return "Parses a card id";
	}

	@Override
	public Object evaluate() {
		if(getOperandValues().size() !=1) {
			throw new TMLExpressionException("Invalid number of operands");
		}
		String input = getStringOperand(0);
		try {
			URL url = new URL(input);
			String path = url.getPath();
			// For the first demo URL this yields 1D7B936C000003; a path that is empty or ends in a
			// slash yields an empty string.
			return  path.substring(path.lastIndexOf("/") + 1);
		} catch (MalformedURLException e) {
			// not a URL: the input itself is the card id
		}
		return input;
	}

	public static void main(String[] args) {
		String test ="https://id.cardissuer.example/ras/1D7B936C000003";
		String test1 ="https://event.cardissuer.example/wallet/105FA253";
		ParseCardId v = new ParseCardId();
		v.reset();
		v.insertStringOperand(test);
		System.err.println("-> " + v.evaluate());
	}
}
