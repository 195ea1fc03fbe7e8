/*
 * Describes a currency conversion between two wallets and computes the converted amount. The
 * constructor copies the wallets' ids and currencies plus the amount, and getPostBody posts
 * exactly those five values. calcForeignExchange passes this object to the adapter's
 * setForeignExchange and then multiplies the rate field by the value, rounding the product to four
 * decimal places.
 */
package com.dorritro.cashless.adapters.sendukupay;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dorritro.cashless.tinyledger.TinyLedgerException;

import java.io.PrintStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

public class ForeignExchange extends SendukuEntity  {
	
	public static final int SIGNIFICANT_DIGITS = 4;
	public static final int SIGNIFICANT_DIGITS_FOR_EXCHANGE_RATE = 14;

	private  int wallet_from;
	private  int wallet_to;
	private  String from;
	private  String to;
	private  double value;	
	/**
	 * Left out of JSON. calcForeignExchange reads it after the adapter call, and setRate is the
	 * visible way to fill it.
	 */
	private @JsonIgnore double rate;
	
	public ForeignExchange(Wallet fromWallet, Wallet toWallet, double amount) {
		this.wallet_from = fromWallet.getId();
		this.wallet_to = toWallet.getId();
		this.from = fromWallet.getCurrency();
		this.to = toWallet.getCurrency();
		this.value = amount;
		
	}

	
	
	@Override
	public byte[] getPostBody() throws Exception {
		
		Map<String,Object> args = new HashMap<String,Object>();
		args.put("wallet_from", wallet_from);
		args.put("wallet_to", wallet_to);
		args.put("from", from);
		args.put("to", to);
		args.put("value", value);
		
		return formatPostBody(args);
	}

	@Override
	public void print(PrintStream ps) {
		ps.println("************* FOREIGN EXCHANGE *******************");
		ps.println("uuid\t: " + uuid);
		ps.println("wallet_from\t: " + wallet_from);
		ps.println("wallet_to\t: " + wallet_to);
		ps.println("from\t: " + from);
		ps.println("to\t: " + to);
		ps.println("value\t: " + value);
		ps.println("******************************************");
		
	}


	public int getWallet_from() {
		return wallet_from;
	}


	public void setWallet_from(int wallet_from) {
		this.wallet_from = wallet_from;
	}


	public int getWallet_to() {
		return wallet_to;
	}


	public void setWallet_to(int wallet_to) {
		this.wallet_to = wallet_to;
	}


	public String getFrom() {
		return from;
	}


	public void setFrom(String from) {
		this.from = from;
	}


	public String getTo() {
		return to;
	}


	public void setTo(String to) {
		this.to = to;
	}


	public double getValue() {
		return value;
	}


	public void setValue(double value) {
		this.value = value;
	}


	public double getRate() {
		return rate;
	}


	public void setRate(double rate) {
		this.rate = rate;
	}


	public double calcForeignExchange(SendukuPayInterface mpi) throws TinyLedgerException {
		
			try {
				mpi.setForeignExchange(this);

			} catch (Exception e) {
				// Any adapter failure is rethrown as TinyLedgerException carrying only its
				// message.
				throw new TinyLedgerException(e.getLocalizedMessage());
			}
			// Going through Double.toString makes BigDecimal start from the shortest decimal text
			// rather than the exact binary value. With rate 0.5 and value 1.23455, the text
			// "0.617275" rounds HALF_UP at four places to 0.6173.
			BigDecimal bd = new  BigDecimal(Double.toString(this.rate * this.getValue()));
			bd  =   bd.setScale(SIGNIFICANT_DIGITS, RoundingMode.HALF_UP);
			

			return bd.doubleValue();
		
	}
}
