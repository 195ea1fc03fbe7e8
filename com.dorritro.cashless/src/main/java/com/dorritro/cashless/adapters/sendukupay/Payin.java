/*
 * Models a pay-in for the Senduku payment adapter, holding order and wallet ids, type, status,
 * dates and card details, mostly as public fields. A static registry maps type strings to
 * PayInFactory objects. getInstance looks up the factory for a type, lets it build the Payin, then
 * sets the type on it. getPostBody sends order_id, wallet_id and type as a form-encoded body
 * through formatPostBody. createDirectLink builds a repeatable link from the order's id, amount
 * and uuid plus its tenant, and stores it in direct_link.
 */
package com.dorritro.cashless.adapters.sendukupay;

import com.dexels.navajo.document.Message;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dorritro.cashless.api.ATMPayin;
import com.dorritro.cashless.api.PayInFactory;
import com.dorritro.cashless.api.WalletPayin;

import java.io.PrintStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Payin extends SendukuEntity {

	/* Properties */

	public long id;
	public int order_id;
	public String type;

	public int wallet_id;
	public Integer card_id;
	
	public String tag;
	public String metadata;
	public Date created_at;
	public Date confirmed_at;
	public Date denied_at;
	public Object connections;
	public Object reference;

	public String status;
	public Object provider;
	public String direct_link;
	public String externalTransactionId;
	public String errorCode;
	public String errorMessage;

	/**
	 * Excluded from Jackson output by the annotation and from Java serialization by transient.
	 */
	@JsonIgnore
	public transient Message extraConfig;

	public enum PayInStatus {
		PENDING, REFUNDED, PAID, FAILED
	}

	/** Info for Credit Card **/
	public String cardNumber = "";
	public String brand;
	public String expiryMonth;
	public String expireYear;
	public String bankName;
	public String country;
	public String fundingSource;
	public String cardHolderName;
	public String terminalId;
	public String store;

	/**
	 * Shared by every caller; the static block seeds the wallet and ATM factories under their own
	 * PAYIN_TYPE keys.
	 */
	private static Map<String, PayInFactory> payinTypes = new HashMap<String, PayInFactory>();

	static {
		payinTypes.put(WalletPayin.PAYIN_TYPE, new WalletPayin());
		payinTypes.put(ATMPayin.PAYIN_TYPE, new ATMPayin());
	}

	public Payin() {
	}

	/**
	 * First registration wins: a type already present, including the two seeded ones, keeps its
	 * factory and the new one is ignored.
	 */
	public static synchronized void addPayInType(String type, PayInFactory factory) {
		if (!payinTypes.containsKey(type)) {
			payinTypes.put(type, factory);
		}
	}

	/**
	 * A type that was never registered yields a null factory, so the call throws
	 * NullPointerException; type is set after the factory builds the object.
	 */
	public static synchronized Payin getInstance(int order_id, int wallet_id, String type) {
		PayInFactory fac = payinTypes.get(type);
		Payin pi = fac.getInstance(order_id, wallet_id);
		pi.type = type;
		return pi;
	}

	public Message getExtraConfig() {
		return extraConfig;
	}

	public void setExtraConfig(Message extraConfig) {
		this.extraConfig = extraConfig;
	}
	
	
	public long getId() {
		return id;
	}

	public int getWalletId() {
		return wallet_id;
	}

	public String getType() {
		return type;
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public String getBrand() {
		return brand;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public String getExpiryMonth() {
		return expiryMonth;
	}

	public void setExpiryMonth(String expiryMonth) {
		this.expiryMonth = expiryMonth;
	}

	public String getExpireYear() {
		return expireYear;
	}

	public void setExpireYear(String expireYear) {
		this.expireYear = expireYear;
	}

	public String getBankName() {
		return bankName;
	}

	public void setBankName(String bankName) {
		this.bankName = bankName;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public Payin(int order_id, int wallet_id, String payInType) {
		super();
		this.order_id = order_id;
		this.type = payInType;
		this.wallet_id = wallet_id;
	}

	@Override
	public void print(PrintStream ps) {
		ps.println("************* PAYIN *******************");
		ps.println("id:\t" + id);
		ps.println("order_id:\t" + order_id);
		ps.println("wallet_id:\t" + wallet_id);
		ps.println("card_id:\t" + card_id);
		ps.println("direct_link:\t" + direct_link);
		ps.println("status:\t" + status);
		ps.println("***************************************");
	}

	@Override
	public byte[] getPostBody() throws Exception {
		Map<String, Object> args = new HashMap<String, Object>();

		args.put("order_id", order_id);
		args.put("wallet_id", wallet_id);
		args.put("type", type);

		return formatPostBody(args);
	}

	public String getDirectLinkBase(String tenant) {
		return "unknown://";
	}
	
	public void createDirectLink(Order order) {

		// The same id, amount and uuid always give the same name-based UUID; with id 12, an amount
		// printing as 500 and uuid "abc", the base is "12-500-abc".
		String base = order.id + "-" + order.amount + "-" + order.uuid;
		String uuid = UUID.nameUUIDFromBytes(base.getBytes()).toString();

		// The adapter is only checked here, not used; an order without one aborts before
		// direct_link is set.
		if (order.getMySendukuPayAdapter() == null) {
			throw new RuntimeException("No adapter associated to this order");
		}

		String tenant = order.tenant;
		
		direct_link = 				
				getDirectLinkBase(tenant)		
				+ "?uuid=" + uuid 
				+ "&tenant=" + tenant;

	}
}
