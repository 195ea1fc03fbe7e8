/*
 * Checks its operand against the 8-4-4-4-12 hex layout that CreateUUID produces.
 */
package com.dorritro.cashless.functions;

import com.dexels.navajo.expression.api.Function;

import java.util.regex.Pattern;

public class IsValidUUID extends Function {

	static String hexString = "[ABCDEF0123456789]";
	/**
	 * Only upper-case hex digits are in the class, so a lower-case UUID returns false, and
	 * matches() requires the whole string to fit the pattern.
	 */
	static Pattern pattern = Pattern.compile(hexString + "{8}-" + hexString + "{4}-" + hexString + "{4}-" + hexString + "{4}-" + hexString + "{12}");

	@Override
	public String remarks() {
		return "Checks whether UUID is valid (16 bytes hex string)";
	}


	@Override
	public Object evaluate() {
		String match = getStringOperand(0);
		return pattern.matcher(match).matches();
	}
	
	public static void main(String[] args) {
		String match ="E142AE85-83C2-FC4F-5AF9-C782E927E575";
		IsValidUUID u = new IsValidUUID();
		u.reset();
		u.insertStringOperand(match);
		System.err.println("-> " + u.evaluate());
	}
}
