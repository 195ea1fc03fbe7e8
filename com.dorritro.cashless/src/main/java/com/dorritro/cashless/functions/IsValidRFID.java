/*
 * Treats a value as a valid RFID when it is a non-empty hex string and MongoMatch, given the
 * "core" and "ValidRFID" operands, matches it.
 */
package com.dorritro.cashless.functions;

import com.dexels.navajo.expression.api.Function;
import com.dexels.navajo.expression.api.TMLExpressionException;
import com.dexels.navajo.mongo.functions.MongoMatch;

public class IsValidRFID extends Function {
	

	@Override
	public String remarks() {
		return "Checks if an RFID is valid";
	}

	@Override
	public Object evaluate() {
		if(getOperandValues().size() !=1) {
			throw new TMLExpressionException("Invalid number of operands");
		}
		String input = getStringOperand(0);
		// Null, empty or non-hex input returns false without a query, and the hex check also keeps
		// quotes out of the query string built below.
		if(input==null || !input.matches("[0-9a-fA-F]+")) {
			return false;
		}
		MongoMatch mongoMatch = new MongoMatch();
		mongoMatch.reset();
		mongoMatch.setAccess(getAccess());
		mongoMatch.insertStringOperand("core");
		mongoMatch.insertStringOperand("ValidRFID");
		mongoMatch.insertStringOperand("{RFID: \"" + input + "\"}");
		return mongoMatch.evaluate();
	}

	public static void main(String[] args) {
		String test ="jip";
		IsValidRFID v = new IsValidRFID();
		v.reset();
		v.insertStringOperand(test);
		System.err.println("-> " + v.evaluate());
	}
}
