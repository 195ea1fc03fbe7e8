/*
 * Maps SendukuPay operations onto a TinyLedgerImplementation kept in a static field, so every
 * connector instance uses whichever implementation was last set. Each operation obtains it through
 * getImplementation, which throws TinyLedgerException while none is set. Entities handed back to
 * callers are bound to this connector with setMySendukuPayAdapter, or the connector is passed into
 * the implementation call instead. The composite transfer methods chain order creation, a wallet
 * payin, a call to its direct link, a payout, and order acceptance and validation in a fixed
 * order. Wallet creation is serialised per customer through a lock obtained from the
 * implementation.
 */
package com.dorritro.cashless.tinyledger.connector;

import com.dexels.navajo.script.api.Access;
import com.dorritro.cashless.adapters.sendukupay.ATMPayout;
import com.dorritro.cashless.adapters.sendukupay.Address;
import com.dorritro.cashless.adapters.sendukupay.BankAccount;
import com.dorritro.cashless.adapters.sendukupay.BankPayout;
import com.dorritro.cashless.adapters.sendukupay.Customer;
import com.dorritro.cashless.adapters.sendukupay.ForeignExchange;
import com.dorritro.cashless.adapters.sendukupay.Order;
import com.dorritro.cashless.adapters.sendukupay.Payin;
import com.dorritro.cashless.adapters.sendukupay.Payout;
import com.dorritro.cashless.adapters.sendukupay.Seller;
import com.dorritro.cashless.adapters.sendukupay.SendukuPayInterface;
import com.dorritro.cashless.adapters.sendukupay.Wallet;
import com.dorritro.cashless.adapters.sendukupay.WalletPayout;
import com.dorritro.cashless.api.ATMPayin;
import com.dorritro.cashless.api.WalletPayin;
import com.dorritro.cashless.tinyledger.TinyLedgerException;
import com.dorritro.cashless.tinyledger.TinyLedgerImplementation;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connector that delegates all SendukuPay operations to the shared TinyLedger implementation.
 */
public class TinyLedgerConnector implements SendukuPayInterface {
	
	/**
	 * Static, so it is shared by all connector instances; the two methods below write it and
	 * getImplementation reads it.
	 */
	private static TinyLedgerImplementation implementation = null;
	private static final Logger logger = LoggerFactory.getLogger(TinyLedgerConnector.class);
	
	public void activate(Map<String, String> properties) {
		logger.info("Activated");
	}
	public void setTinyLedgerImplementation(TinyLedgerImplementation impl) {
		implementation = impl;
		logger.info("Set implementation: {}", impl);
	}
	/**
	 * The argument is not compared with the current value, so any call leaves every connector
	 * without an implementation.
	 */
	public void clearTinyLedgerImplementation(TinyLedgerImplementation impl) {
		implementation = null;
		logger.info("Cleared implementation");
	}
	/**
	 * myAccess and resource are set only by the two-argument constructor; getTenant reads myAccess
	 * and getResource returns resource.
	 */
	private Access myAccess;
	private String resource;
	public TinyLedgerConnector() {
	}
	public TinyLedgerConnector(Access access,String resource) {
		this.myAccess = access;
		this.resource = resource;
	}
	
	@Override
	public String getTenant() {
		return this.myAccess.getTenant();
	}
	
	/**
	 * 
	 * @return the currently set implementation
	 * @throws TinyLedgerException if no implementation is set
	 */
	private final TinyLedgerImplementation getImplementation() throws TinyLedgerException {
		// A null field means no implementation is bound yet, so callers get a TinyLedgerException
		// instead of a result.
		if(implementation != null) {
			return implementation;
		}
		throw new TinyLedgerException("Tinyledger (not yet) available...");
	}
	@Override
	public BankAccount createBankAccount(BankAccount bankAccount) throws Exception {
		return this.getImplementation().createBankAccount(bankAccount, this);
	}
	@Override
	public BankAccount getBankAccount(String uuid) throws Exception {
		BankAccount ba = this.getImplementation().getBankAccount(uuid);
		// A missing account is returned as null without binding; found accounts are bound to this
		// connector.
		if(ba == null) return null;
		ba.setMySendukuPayAdapter(this);
		return ba;
	}
	@Override
	public List<BankAccount> getBankAccounts(Customer c) throws Exception {
		List<BankAccount> baList = this.getImplementation().getBankAccounts(c);
		// Each returned account is bound so that later operations on it go back through this
		// connector.
		for (BankAccount ba : baList) {
			ba.setMySendukuPayAdapter(this);

		}
		return baList;
	}
	@Override
	public List<Address> findCustomerAddresses(Customer c) throws Exception {
		return this.getImplementation().findCustomerAddresses(c);
	}
	@Override
	public Address updateCustomerAddress(Customer c, Address a) throws Exception {
		Address address = this.getImplementation().updateCustomerAddress(c, a);
		address.setMySendukuPayAdapter(this);
		return address;
	}
	@Override
	public Customer createCustomer(Customer c) throws Exception {
		// Creating and updating a customer both map to the same upsert call.
		return this.getImplementation().upsertCustomer(c, this);
	}
	@Override
	public Seller createSeller(Seller c) throws Exception {
		return this.getImplementation().upsertSeller(c, this);
	}
	@Override
	public Customer updateCustomer(Customer c) throws Exception {
		return this.getImplementation().upsertCustomer(c, this);
	}
	@Override
	public List<Customer> getCustomers(String email) throws Exception {
		List<Customer> customerList = this.getImplementation().getCustomers(email);
		for(Customer c : customerList) {
			c.setMySendukuPayAdapter(this);
		}
		return customerList;
	}
	@Override
	public Customer getCustomer(String uuid) throws Exception {
		Customer c = this.getImplementation().getCustomer(uuid);
		if(c == null) return null;
		c.setMySendukuPayAdapter(this);
		return c;
	}
	@Override
	public Seller getSeller(String uuid) throws Exception {
		Seller seller = this.getImplementation().getSeller(uuid);
		if(seller == null) return null;
		seller.setMySendukuPayAdapter(this);
		return seller;
	}
	/**
	 * this method will fetch any wallet of given customer of given currency, and if not
	 * present it will create one
	 */
	@Override
	public Wallet fetchWallet(Customer c, String tag, String currency) throws Exception {
		// The first wallet whose currency matches is returned, for example an existing EUR wallet
		// for currency "EUR". With no match, createWallet is called with unique set to true, which
		// repeats the currency check while holding the customer lock.
		List<Wallet> wallets = this.getWallets(c);
		for(Wallet w : wallets) {
			if(w.getCurrency().equals(currency)) {
				w.setMySendukuPayAdapter(this);
				return w;
			}
		}
		Wallet wallet = this.createWallet(c, tag, currency, true);
		wallet.setMySendukuPayAdapter(this);
		return wallet;
	}
	@Override
	public Wallet createWallet(Customer c, String tag, String currency, boolean unique) throws Exception {
		// The lock comes from the implementation and is keyed by the customer's uuid. If it cannot
		// be taken within 5 seconds, a TinyLedgerException naming the customer id is thrown and
		// nothing is created.
		Lock lockCustomer = this.getImplementation().getLock(c.getUuid());
		if(lockCustomer.tryLock(5, TimeUnit.SECONDS)) {
			try {
				Wallet wallet;
				// When unique is true, an existing wallet in the same currency is returned instead
				// of a new one. When it is false, a new wallet is always created, even if one in
				// that currency already exists.
				if(unique) {
					List<Wallet> all = this.getImplementation().getWallets(c,this);
					for(Wallet w : all) {
						if(w.getCurrency().equals(currency)) {
							w.setMySendukuPayAdapter(this);
							return w;
						}
					}
					
					// The implementation takes currency before tag, the reverse of this method's
					// parameters.
					wallet = this.getImplementation().createWallet(c,currency,tag,this);
					wallet.setMySendukuPayAdapter(this);
					return wallet;
				} else {
					wallet = this.getImplementation().createWallet(c,currency,tag,this);
					wallet.setMySendukuPayAdapter(this);
					return wallet;
				}
				
			} finally {
				// Unlocking sits in finally so the lock is released on both the return paths and
				// on exceptions. It is reached only after tryLock succeeded.
				lockCustomer.unlock();
			}
		} else {
			throw new TinyLedgerException("Could not create wallet because unable to acquire lock on customer: "+c.getId());
		}
	}
	@Override
	public Payin createPayin(Payin p) throws Exception {
		return this.getImplementation().createPayin(p,this);
	}

	@Override
	public ATMPayin createATMPayin(ATMPayin atm) throws Exception {
		// The cast depends on the implementation returning the ATMPayin subtype for an ATMPayin
		// input; any other type raises ClassCastException.
		ATMPayin atmPayin = (ATMPayin) this.getImplementation().createPayin(atm,this);
		atmPayin.setMySendukuPayAdapter(this);
		return atmPayin;
	}

	@Override
	public void acceptOrder(int order_id) throws Exception {
		this.getImplementation().acceptOrder(this.getImplementation().findOrder(order_id));
	}

	@Override
	public void validateOrder(int order_id) throws Exception {
		// Unlike acceptOrder, the order is bound to this connector before it is validated.
		Order o = this.getImplementation().findOrder(order_id);
		o.setMySendukuPayAdapter(this);
		this.getImplementation().validateOrder(o);
	}
	@Override
	public WalletPayout createPayout(WalletPayout input) throws Exception {
		return (WalletPayout) this.getImplementation().createPayout(input, this);
	}

	@Override
	public WalletPayout createWalletPayout(int order_id, int wallet_id) throws Exception {
		return (WalletPayout) this.getImplementation().createPayout(new WalletPayout(order_id,wallet_id), this);
	}
	@Override
	public ATMPayout createATMPayout(ATMPayout atm) throws Exception {
		Payout payout = this.getImplementation().createATMPayout(atm,this);
		// The payout from the implementation is rewrapped together with the escrow id taken from
		// the input.
		return new ATMPayout(payout,atm.escrow_id);
	}

	@Override
	public BankPayout createBankPayout(int order_id, int bankaccount_id) throws Exception {
		// The bank payout comes straight from the implementation and is not bound here.
		return this.getImplementation().createPayout(order_id, bankaccount_id, this);
	}
	@Override
	public Order createOrder(Order o) throws Exception {
		return this.getImplementation().createOrder(o, this);
	}

	@Override
	public void getOrders() throws Exception {
	}
	@Override
	public Order getOrder(int orderId) throws Exception {
		Order order = this.getImplementation().findOrder(orderId);
		if(order == null) return null;
		order.setMySendukuPayAdapter(this);
		return order;
	}

	@Override
	public List<Wallet> getWallets(Customer c) throws Exception {
		List<Wallet> walletList = this.getImplementation().getWallets(c,this);
		// A null list from the implementation is passed through as null.
		if(walletList == null) return null;
		for(Wallet w : walletList) {
			w.setMySendukuPayAdapter(this);
		}
		return walletList;
	}

	@Override
	public Wallet getWallet(String uuid) throws Exception {
		Wallet wallet = this.getImplementation().getWallet(uuid);
		if(wallet == null) return null;
		wallet.setMySendukuPayAdapter(this);
		return wallet;
	}
	@Override
	public void callLink(String directLink) throws Exception {
		this.getImplementation().callLink(directLink,this);
	}
	@Override
	public Order transferValueBetweenWallets(int customer_id, int seller_id, int from_wallet, int to_wallet, double value,String description, String currency) throws Exception {
		// The Payin only provides a direct link; it has to be called to register the value.

		// create order
		Order o = this.getImplementation().createOrder(new Order(description, value, customer_id, seller_id, currency),this);

		// create payin from wallet
		WalletPayin walletPayin = new WalletPayin(o.id,from_wallet);
		Payin payin = this.getImplementation().createPayin(walletPayin, this);
		// call the direct link
		this.getImplementation().callLink(payin.direct_link,this);

		// create payout to wallet
		WalletPayout payOut = new WalletPayout(o.id,to_wallet);
		payOut = (WalletPayout) this.getImplementation().createPayout(payOut,this);

		// accept the order
		this.getImplementation().acceptOrder(o);
		// validate the order
		this.getImplementation().validateOrder(o);
		return o;
	}

	@Override
	public void acceptPayoutValidate(int orderId, int to_wallet) throws Exception {
		// make sure previous Payin and/or Payin direct-links were already called!

		// find the order
		Order o = this.getImplementation().findOrder(orderId);

		// accept the order
		this.getImplementation().acceptOrder(o);

		// create payout
		WalletPayout payOut = new WalletPayout(o.id,to_wallet);
		payOut = (WalletPayout) this.getImplementation().createPayout(payOut,this);

		// validate the order
		this.getImplementation().validateOrder(o);
	}

	@Override
	public void exchangeCurrency(ForeignExchange fe) throws Exception {
		this.getImplementation().exchangeCurrency(fe, this);
	}
	@Override
	public void storeExchangeRate(String fromCurrency, String toCurrency, double rate, double netRate) throws Exception {
		this.getImplementation().storeExchangeRate(fromCurrency, toCurrency, rate, netRate);
	}
	@Override
	public double calcForeignExchange(String fromCurrency, String toCurrency, double amount) throws Exception {
		return this.getImplementation().calcForeignExchange(fromCurrency, toCurrency, amount);
	}
	@Override
	public double calcForeignExchange(String fromCurrency, String toCurrency, double amount, boolean useNet)
			throws Exception {
		return this.getImplementation().calcForeignExchange(fromCurrency, toCurrency, amount, useNet);
	}
	@Override
	public void setForeignExchange(ForeignExchange fe) throws Exception {
		this.getImplementation().setForeignExchange(fe);
		
	}

	@Override
	public Order transferToBankAccount(int customer_id, int seller_id, int from_wallet, int to_bankaccount, double value, String description, String currency, double fee_value) throws Exception {
		// This method goes through the connector's own public methods, so intermediate entities
		// are bound to it. The fee value is carried on the order.
		Order o = this.createOrder(new Order(description, value, customer_id, seller_id, currency, fee_value));
		Payin payIn = Payin.getInstance(o.getId(), from_wallet, WalletPayin.PAYIN_TYPE);
		payIn = this.createPayin(payIn);
		o.setPayIn(payIn);
		this.callLink(payIn.direct_link);
		this.acceptOrder(o.getId());
		this.createBankPayout(o.getId(), to_bankaccount);
		// A validation failure is only logged. The transfer still returns, and the reloaded order
		// shows the state the ledger actually reached.
		try {
			this.validateOrder(o.getId());
		} catch (Exception e) {
			logger.error(e.getLocalizedMessage(), e);
		}

		// The order is fetched again so the caller sees its state after acceptance, payout and
		// validation. This can be null if the lookup finds nothing.
		o = this.getOrder(o.id);
		return o;
	}
	@Override
	public Payin refundPayin(Payin p) throws Exception {
		return this.getImplementation().refundPayin(p);
	}
	@Override
	public BankAccount upsertBankAccount(BankAccount bankAccount, Customer c) throws Exception {
		bankAccount.setCustomer_id(c.getId());
		return this.getImplementation().createBankAccount(bankAccount, this);
	}
	@Override
	public List<Payout> getPayOutsForOrder(int order_id) throws Exception {
		return this.getImplementation().findPayoutsByOrderId(order_id);
	}
	@Override
	public List<Payin> getPayInsForOrder(int order_id) throws Exception {
		return this.getImplementation().findPayinsByOrderId(order_id);
	}
	@Override
	public String getResource() {
		return this.resource;
	}

	/**
	 * Pause in milliseconds before the single retry of a direct-link call in createOrderAndPayin.
	 */
	private static final int CALL_LINK_RETRY_SLEEP = 500;
	@Override
	public Order createOrderAndPayin(int customer_id, int seller_id, int from_wallet, double value, String description, String currency) throws Exception {
		// The order is created and paid in but is neither accepted nor paid out.
		// acceptPayoutValidate can complete it once the direct link has been called.
		Order o = this.createOrder(new Order(description, value, customer_id, seller_id, currency));
		Payin payIn = Payin.getInstance(o.id, from_wallet, WalletPayin.PAYIN_TYPE);
		payIn.type = WalletPayin.PAYIN_TYPE;
		payIn = this.createPayin(payIn);
		o.setPayIn(payIn);
		// if the first call fails, wait briefly and retry once
		try {
			this.callLink(payIn.direct_link);
		} catch (Exception e) {
			Thread.sleep(CALL_LINK_RETRY_SLEEP);
			logger.warn("RETRY callLink: "+payIn.direct_link);
			this.callLink(payIn.direct_link);
		}
		return o;
	}

}
