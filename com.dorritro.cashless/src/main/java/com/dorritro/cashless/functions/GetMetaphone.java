/*
 * Returns the Double Metaphone encoding of its single string operand, computed by Apache Commons
 * Codec with a fresh encoder on each call.
 */
package com.dorritro.cashless.functions;

import com.dexels.navajo.expression.api.Function;

import org.apache.commons.codec.language.Caverphone2;
import org.apache.commons.codec.language.DoubleMetaphone;

public class GetMetaphone extends Function {


	@Override
	public String remarks() {
		return "Calculates double metaphone of a string: GetMetaphone([string])";
	}

	@Override
	public Object evaluate() {
		String input = getStringOperand(0);
		DoubleMetaphone dmp = new DoubleMetaphone();
		return dmp.doubleMetaphone(input);
	}
	
	public static void main(String[] args) {
		String input = "janedoerington";
		// This demo prints a Caverphone2 code, not the metaphone that evaluate returns.
		Caverphone2 cp = new Caverphone2();
		System.err.println(cp.encode(input));
	}

}
