/*
 * Wraps an array of orders and prints each one followed by a separator line; it builds no post
 * body and returns null.
 */
package com.dorritro.cashless.adapters.sendukupay;

import java.io.PrintStream;

public class OrderList extends SendukuEntity {


	public Order [] data;
	@Override
	public void print(PrintStream ps) {
		for ( Order o : data) {
			o.print(ps);
			ps.println("------------------------------------------------------");
		}
		
	}
	@Override
	public byte[] getPostBody() throws Exception {
		return null;
	}
	
}
