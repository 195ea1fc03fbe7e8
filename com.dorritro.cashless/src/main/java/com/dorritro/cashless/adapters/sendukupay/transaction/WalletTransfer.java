/*
 * Describes a move of a value between two wallets, or to or from a customer's wallet instead,
 * together with its order, resource name and commit and pay-in state. There are two ways to build
 * one. The short constructor, for new transfers, applies the value to the wallet balances at once.
 * The Jackson constructor rebuilds a stored transfer, as read by the retry store, and leaves
 * balances untouched. Every field except the order and the two flags is final.
 */
package com.dorritro.cashless.adapters.sendukupay.transaction;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dorritro.cashless.adapters.sendukupay.Customer;
import com.dorritro.cashless.adapters.sendukupay.Order;
import com.dorritro.cashless.adapters.sendukupay.Wallet;

public class WalletTransfer {
	public final Wallet fromWallet;
	public final Wallet toWallet;
	public final Customer fromCustomer; // alternative to fromWallet. Must transfer from wallet of fromCustomer
	public final Customer toCustomer; // alternative to toWallet. Must transfer to wallet of toCustomer
	/**
	 * Applied with opposite signs: a value of 12.5 lowers fromWallet by 12.5 and raises toWallet
	 * by 12.5.
	 */
	public final double value;
	public final String description; 
	public final String uuid;
	/**
	 * SendukuRetryStore.retry uses this name to pick the tenant's resource.
	 */
	public final String sendukuResourceName;
	
	/*
	 * internal fields
	 */
	public Order order;
	/**
	 * New transfers start uncommitted and without a completed pay-in.
	 */
	private boolean committed = false;
	private boolean payinCompleted = false;

	
	/**
	 * Jackson builds the object through this constructor. It sets the fields itself, without the
	 * short constructor's balance change, as the stored wallets already carry it, then restores
	 * order and state flags. The last flag is read from the JSON property "payCompleted".
	 */
	@JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
	public WalletTransfer(
			@JsonProperty("uuid") String uuid,
			@JsonProperty("fromWallet") Wallet fromW,
			@JsonProperty("fromCustomer") Customer fromC,
			@JsonProperty("toWallet") Wallet toW,
			@JsonProperty("toCustomer") Customer toC,
			@JsonProperty("value") double value,
			@JsonProperty("description") String description,
			@JsonProperty("sendukuResourceName") String sendukuResourceName,
			@JsonProperty("order") Order order,
			@JsonProperty("committed") boolean committed,
			@JsonProperty("payCompleted") boolean payinCompleted) {
		this.fromWallet = fromW;
		this.toWallet = toW;
		this.fromCustomer = fromC;
		this.toCustomer = toC;
		this.description = description;
		this.value = value;
		this.uuid = uuid;
		this.sendukuResourceName = sendukuResourceName;
		this.order = order;
		this.committed = committed;
		this.payinCompleted = payinCompleted;
	}

	
	/**
	 * The order is not set here and the flags keep their false defaults.
	 */
	public WalletTransfer(String uuid, Wallet fromW, Customer fromC, Wallet toW, Customer toC, double value, String description, String sendukuResourceName ) {

		this.fromWallet = fromW;
		this.toWallet = toW;
		this.fromCustomer = fromC;
		this.toCustomer = toC;
		this.description = description;
		this.value = value;
		this.uuid = uuid;
		this.sendukuResourceName = sendukuResourceName;
		
		// A null wallet is skipped, so a side given only as a customer changes no balance here.
		if(this.fromWallet != null) {
			this.fromWallet.updateBalance(-value);
		}
		if(this.toWallet != null) {
			this.toWallet.updateBalance(value);
		}
	}

	
	public Order getOrder() {
		return order;
	}


	public void setOrder(Order order) {
		this.order = order;
	}


	public boolean isCommitted() {
		return committed;
	}


	public void setCommitted(boolean committed) {
		this.committed = committed;
	}


	public boolean isPayinCompleted() {
		return payinCompleted;
	}


	public void setPayinCompleted(boolean payinCompleted) {
		this.payinCompleted = payinCompleted;
	}


	public Wallet getFromWallet() {
		return fromWallet;
	}


	public Wallet getToWallet() {
		return toWallet;
	}


	public Customer getFromCustomer() {
		return fromCustomer;
	}


	public Customer getToCustomer() {
		return toCustomer;
	}


	public double getValue() {
		return value;
	}


	public String getDescription() {
		return description;
	}


	public String getSendukuResourceName() {
		return sendukuResourceName;
	}
	
}
