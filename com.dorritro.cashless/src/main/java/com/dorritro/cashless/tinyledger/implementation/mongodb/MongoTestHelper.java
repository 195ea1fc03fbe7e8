/*
 * Runs one end-to-end ledger scenario against MongoDB from main. It wires a LedgerStoreMongoDB
 * into a TinyLedgerImplementation and creates a customer with an address. It ensures AUD and EUR
 * wallets exist, then pushes one order of 4000.00 AUD through payin, payout to the AUD wallet,
 * acceptance and validation. Finally it prints the wallet balance and the stored addresses to
 * standard error. The helpers share one static TinyLedgerConnector built from a BenchMark Access,
 * and each run reuses a wallet already present for a currency but creates a new order.
 */
package com.dorritro.cashless.tinyledger.implementation.mongodb;

import com.dexels.navajo.mongo.MongoManager;
import com.dorritro.cashless.adapters.sendukupay.Address;
import com.dorritro.cashless.adapters.sendukupay.Customer;
import com.dorritro.cashless.adapters.sendukupay.Order;
import com.dorritro.cashless.adapters.sendukupay.Payin;
import com.dorritro.cashless.adapters.sendukupay.Wallet;
import com.dorritro.cashless.adapters.sendukupay.WalletPayout;
import com.dorritro.cashless.api.ATMPayin;
import com.dorritro.cashless.performance.BenchMark;
import com.dorritro.cashless.tinyledger.LedgerStoreInterface;
import com.dorritro.cashless.tinyledger.TinyLedgerImplementation;
import com.dorritro.cashless.tinyledger.connector.TinyLedgerConnector;

import java.util.List;
import java.util.Map;

public class MongoTestHelper {

	/**
	 * Initialised at class load, so BenchMark.createAccess runs before main creates the Mongo
	 * client.
	 */
	private static final TinyLedgerConnector connector = new TinyLedgerConnector(BenchMark.createAccess(), null);

	private static Customer createCustomer(TinyLedgerImplementation tiny) throws Exception {
		Customer c = new Customer("Test Customer","Test","","test@customer.example","5550100");
		c = tiny.upsertCustomer(c,connector);
		return c;
	}
	
	/**
	 * Returns the customer's first existing wallet in the given currency, otherwise creates one,
	 * passing the currency as both string arguments of createWallet.
	 */
	private static Wallet createWallet(TinyLedgerImplementation tiny, Customer c, String currency) throws Exception {
		List<Wallet> wallets = tiny.getWallets(c, connector);
		for ( Wallet w : wallets ) {
			if ( w.getCurrency().equals(currency) ) {
				System.err.println ("Returning existing AUD wallet: " + w.getId());
				return w;
			}
		}
		return tiny.createWallet(c, currency, currency, connector);
	}

	/**
	 * The order and its payin carry the same amount, and the order currency is fixed to AUD, so
	 * the wallet passed in is expected to be the AUD one. index only labels the order name and the
	 * log line.
	 */
	private static void fakeOrder(TinyLedgerImplementation tiny, Customer c, Wallet w, double amount, int index) throws Exception {
		Order order = tiny.createOrder( new Order("Test Order "  + index,amount,c.getId(),c.getId(),"AUD") , connector);
		ATMPayin atm = (ATMPayin) Payin.getInstance(order.id, 0, ATMPayin.PAYIN_TYPE);
		atm.value = amount;
		tiny.createPayin(atm,connector);
		WalletPayout payOut = new WalletPayout(order.id, w.getId());
		tiny.createPayout(payOut,connector);
		tiny.acceptOrder(order);
		tiny.validateOrder(order);
		System.err.println("Order " + index + " done!");
	}

	public static void main(String [] args) throws Exception {

		LedgerStoreInterface store = new LedgerStoreMongoDB();
		BenchMark.createMongoClient();
		((LedgerStoreMongoDB) store).setMongoManager(MongoManager.getInstance());
		
		// Activated with the developer programs' key only.
		store.activate(Map.of("SecretKey", BenchMark.SECRET_KEY));
		
		TinyLedgerImplementation tiny = new TinyLedgerImplementation();
		tiny.setLedgerStoreInterface(store);
		
		// Generate a single customer
		Customer customer = createCustomer(tiny);
	
		Address a = new Address("Examplestraat","9","","1234AB","Sampletown","NH","NL");
		
		// Stored straight through the store rather than through the ledger implementation.
		store.storeCustomerAddress(customer,a);
		
		// Generate an AUD and an EUR wallet
		
		Wallet wallet = createWallet(tiny, customer, "AUD");
		createWallet(tiny, customer, "EUR");
		
		fakeOrder(tiny,customer,wallet,4000.00,0);
		
		System.err.println("Completed order... getting balance..: " + wallet);
		
		System.err.println("--> " + wallet.getBalance());
		
		List<Address> all = store.findAddresses(customer);
		
		for ( Address ad : all ) {
			ad.print(System.err);
		}

	}
}
