/*
 * Senduku seller: a Customer whose is_powerseller flag is set to 1 by both constructors, with its
 * own console print.
 */
package com.dorritro.cashless.adapters.sendukupay;

import java.io.PrintStream;

/**
 * 
 * Senduku Seller
 *
 */
public class Seller extends Customer {

	/* Constructors */
	public Seller() {
		super();
		// Set after super() so it overrides whatever the Customer constructor left there.
		super.is_powerseller = 1; // Hardcode seller-flag 
	}	

	public Seller(String name, String prefix, String phone, String email) {
		super();
		this.name = name;
		this.prefix = prefix;
		this.phone = phone;
		this.email = email;
		super.is_powerseller = 1; // Hardcode seller-flag  
	}	
	
	@Override
	public void print(PrintStream ps) {
		ps.println("************* SELLER *********************");
		ps.println("uuid" + "\t: " + uuid );
		ps.println("id" + "\t: " + getId());
		ps.println("name" + "\t: " + getName());
		ps.println("email" + "\t: " + getEmail());
		ps.println("phone" + "\t: " + getPrefix() + getPhone());
		ps.println("tag" + "\t: " + getTag());
		// Prints an empty balance when no card is attached.
		ps.println("balance" + "\t: " + (myCard!=null ? myCard.getBalance(): ""));
		ps.println("******************************************");

	}

}
