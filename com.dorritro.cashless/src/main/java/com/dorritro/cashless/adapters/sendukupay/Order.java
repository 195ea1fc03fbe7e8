/*
 * Models an order between a buyer and a seller customer; it is posted as a form body, and most of
 * its fields are filled from service responses. getPayIn and getPayOut fetch lazily through the
 * adapter from getMySendukuPayAdapter and keep the entry with the highest id. While no adapter is
 * set, or a fetch fails, they return null and try again on the next call. Orders sort by ascending
 * id.
 */
package com.dorritro.cashless.adapters.sendukupay;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.PrintStream;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Order extends SendukuEntity implements Comparable<Order> {
	
	public int id;
	private static final Logger logger = LoggerFactory.getLogger(Order.class);
	public final static String CANCELLED = "CANCELLED";
	
	public String self;
	public String public_id;
	public int buyer_id;
	public int seller_id;
	public String name;
	public String currency;
	public String countryCode;
	public String description;
	public double value;
	/**
	 * Text form of value, which the constructors set by concatenating it with an empty string, so
	 * 12.5 becomes "12.5"; it is not posted.
	 */
	public String amount;
	/**
	 * Only a value above zero is posted and printed, so the default 0.0 means no fee.
	 */
	public double fee_value = 0.0d;
	public double fee_percent;
	public String tag;
	public int payin_intents;
	public String payin_amount;
	public String payout_amount;
	public String fee_amount;
	public String shipping_amount;
	public String buyer_link;
	public String seller_link;
	public String status;
	public String status_nicename;
	public String sandbox;
	public Object[] images;

	public Object[] payin_types;
	public Object[] payin_fallback;
	

	public Object[] metadata;
	public int published_units;

	public Date created_at;
	public Date published_at;
	public Date accepted_at;
	public Date shipping_at;
	public Date cancelled_at;
	public Date validated_at;
	public Date released_at;

	public Object connections;
	
	/**
	 * Cached results of getPayIn and getPayOut; setPayIn and setPayOut fill them directly, so no
	 * fetch happens afterwards.
	 */
	protected @JsonIgnore Payin payIn;
	protected @JsonIgnore Payout payOut;
	
	public  Order() {
	}
	
	
	

	/**
	 * Picks the payin with the largest id among those for this order id; an empty list leaves
	 * payIn null. Errors are logged and never thrown.
	 */
	public Payin getPayIn() {
		SendukuPayInterface mpa  = getMySendukuPayAdapter();
		if ( this.payIn == null && mpa != null ) {
			try {
				List<Payin> payIns = mpa.getPayInsForOrder(this.id);
					payIn = payIns
						  	.stream()
					        .max(Comparator.comparingLong(p -> p.getId()))
					        .orElse(null);
			}
			catch (Exception e) {
				logger.error("Continuing without payin",e);
			}
			
		}
		
		return this.payIn;
	}

	public void setPayIn(Payin payIn) {
		this.payIn = payIn;
	}
	
	public Payout getPayOut() {
		SendukuPayInterface mpa  = getMySendukuPayAdapter();
		if ( this.payOut == null && mpa != null ) {
			try {
				List<Payout> payOuts = mpa.getPayOutsForOrder(this.id);
					payOut = payOuts
						  	.stream()
					        .max(Comparator.comparingLong(p -> p.getId()))
					        .orElse(null);	
			} catch (Exception e) {
				// A failed fetch is retried once right away; a second failure is logged and payOut
				// stays null.
				System.err.println("Retry...");
				try {
					List<Payout> payOuts = mpa.getPayOutsForOrder(this.id);
					payOut = payOuts
						  	.stream()
					        .max(Comparator.comparingLong(p -> p.getId()))
					        .orElse(null);	
				}
				catch (Exception e2) {
					logger.error("Continuing without payout",e2);
				}				
			}		
		}	
		return this.payOut;
	}





	public void setPayOut(Payout payOut) {
		this.payOut = payOut;
	}





	public int getId() {
		return id;
	}

	
	public String getCurrency() {
		return this.currency;
	}
	
	public String getAmount() {
		return this.amount;
	}

	/**
	 * Use this constructor you are not interested in a transaction fee
	 * 
	 * @param name - order name
	 * @param value - transaction value
	 * @param buyer_id - customer id of buyer
	 * @param seller_id - customer id of seller
	 * @param currency - redeem currency
	 */
	public  Order(String name, double value, int buyer_id, int seller_id, String currency) {
		this.name = name;
		this.value = value;
		this.amount = "" + value;
		this.buyer_id = buyer_id;
		this.seller_id = seller_id;
		this.currency = currency;
	}
	
	/**
	 * Use this constructor you are interested in a transaction fee
	 * 
	 * @param name - order name
	 * @param value - transaction value
	 * @param buyer_id - customer id of buyer
	 * @param seller_id - customer id of seller
	 * @param currency - redeem currency
	 * @param fee_value - transaction fee
	 */
	public  Order(String name, double value, int buyer_id, int seller_id, String currency, double fee_value) {
		// Delegates the shared fields to the five-argument constructor, so fee_value is the only
		// extra field set here.
		this(name, value, buyer_id, seller_id, currency);
		this.fee_value = fee_value;
	}
	
	@Override
	public byte[] getPostBody() throws Exception {
		// Sends name, value, currency and both customer ids; amount and the fields filled from
		// service responses are not sent.
		Map<String,Object> args = new HashMap<String,Object>();
		
		args.put("name", name);
		args.put("value", value);
		args.put("currency", currency);
		args.put("buyer_id", buyer_id);
		args.put("seller_id", seller_id);
		if ( fee_value > 0.0) {
			args.put("fee_value", fee_value);
		}
		

		
		return formatPostBody(args);
	}

	@Override
	public void print(PrintStream ps) {
		ps.println("************* ORDER *******************");
		ps.println("id:\t" + id);
		ps.println("public_id:\t" + public_id);
		ps.println("buyer_id:\t" + buyer_id);
		ps.println("seller_id:\t" + seller_id);
		ps.println("name:\t" + name);
		ps.println("value:\t" + value);
		ps.println("currency:\t" + currency);
		ps.println("amount:\t" + amount);
		if ( fee_value > 0.0) {
			ps.println("fee_value:\t" + fee_value);
		}
		ps.println("***************************************");
		
	}

	/**
	 * Compares by id through subtraction, so a negative result means this order's id is smaller.
	 */
	public int compareTo(Order o) {
		return this.id - o.id;
	}



}
