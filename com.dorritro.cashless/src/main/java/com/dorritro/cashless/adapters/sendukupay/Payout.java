/*
 * Models a payout for the Senduku adapter, tied to an order, with WALLET as the default type.
 * Status text is read through PayOutStatus.valueOfOrElse, which turns unknown text into a chosen
 * default instead of throwing, and hasFailed builds on it. getPostBody sends order_id and type as
 * a form-encoded body.
 */
package com.dorritro.cashless.adapters.sendukupay;

import com.dorritro.cashless.api.PayOutFactory;

import java.io.PrintStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Payout extends SendukuEntity {

	private static final Logger logger = LoggerFactory.getLogger(Payout.class);
	
	private static final String TYPE_BASE = "ADDON_HPP";
	
	public enum PayOutType {
		ADDON_HPP, WALLET, UNKNOWN, ATM, AZUPAY, MW_PAYOUT

	}
	
	public enum PayOutStatus {
		SUCCESS, CREATED, CONFIRMED, DENIED;

		  public boolean hasFailed() {
			   return this.equals(DENIED);  
		  }
		  
		  /**
		   * valueOf throws IllegalArgumentException for an unknown name, which is logged, and
		   * NullPointerException for null, which is not; both cases return defaultValue.
		   */
		  public static PayOutStatus valueOfOrElse(String name, PayOutStatus defaultValue) {
			  try {
				  return valueOf(name);
			  } catch (IllegalArgumentException e) {
				  logger.warn("Illegal argument for enum PayOutStatus: " + name);
				  return defaultValue;
			  } catch (NullPointerException e) {
				  return defaultValue;
			  }
		  }

	}
	
	/* Properties */
	public long id;
	public int order_id;
	public String type;	

	public Integer card_id;	
	public String tag;
	public Date created_at;
	public Date confirmed_at;
	public Object connections;
	
	public String status;
	public String direct_link;
	
	public Object azupay;
	
	public int walletId;	
	public String externalTransactionId;
	public String errorCode;
	public String errorMessage;
	
	private static Map<String, PayOutFactory> payoutTypes = new HashMap<String, PayOutFactory>();
		
	public Payout() {
		this.type = PayOutType.WALLET.toString();
	}
	
	public Payout(int order_id) {
		super();
		this.order_id = order_id;
		this.type = PayOutType.WALLET.toString();
	}
	
	public long getId() {
		return id;
	}
	
	public int getOrderId() {
		return order_id;
	}
	
	public String getType() {
		return type;
	}

	/**
	 * Throws IllegalArgumentException when type is not exactly a PayOutType name.
	 */
	public PayOutType getPayOutType() {
		return PayOutType.valueOf(this.type);
	}
	
	protected String getPayoutType(PayOutType payoutType) throws RuntimeException {
		return payoutType.toString();		
	}
		
	/**
	 * A null status is not a failure; other text is trimmed, and text that is not a constant name
	 * falls back to DENIED, so " SUCCESS " gives false while "DECLINED" gives true.
	 */
	public boolean hasFailed() {
		if (status != null &&  PayOutStatus.valueOfOrElse(status.trim(), PayOutStatus.DENIED).hasFailed()) {
			return true;
		}
		return false;
	}

	public String getFailedReason() {
		return "";
	}

	
	@Override
	public void print(PrintStream ps) {

	}

	public void performExternalPayout() {
	}
	
	
	@Override
	public byte[] getPostBody() throws Exception {
		Map<String,Object> args = new HashMap<String,Object>();
		args.put("order_id", order_id);
		args.put("type", type);
		return formatPostBody(args);
	}
	
}
