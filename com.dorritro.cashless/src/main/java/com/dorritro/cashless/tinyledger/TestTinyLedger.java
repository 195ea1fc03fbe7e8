/*
 * Runs the tiny ledger end to end against a MongoDB-backed store and prints wallets along the way.
 * Wiring runs in a fixed order: the Mongo client is created, the store gets its manager and is
 * activated, then the store goes into TinyLedgerImplementation and that into a
 * TinyLedgerConnector. All orders, payins, payouts, exchanges and transfers then go through the
 * connector.
 */
package com.dorritro.cashless.tinyledger;

import com.dexels.navajo.mongo.MongoManager;
import com.dorritro.cashless.adapters.sendukupay.Customer;
import com.dorritro.cashless.adapters.sendukupay.ForeignExchange;
import com.dorritro.cashless.adapters.sendukupay.Order;
import com.dorritro.cashless.adapters.sendukupay.Payin;
import com.dorritro.cashless.adapters.sendukupay.Wallet;
import com.dorritro.cashless.api.ATMPayin;
import com.dorritro.cashless.api.WalletPayin;
import com.dorritro.cashless.performance.BenchMark;
import com.dorritro.cashless.tinyledger.connector.TinyLedgerConnector;
import com.dorritro.cashless.tinyledger.implementation.mongodb.LedgerStoreMongoDB;

import java.util.List;
import java.util.Map;

public class TestTinyLedger {
	public TestTinyLedger() {
		
	}
	
	public static void main(String []args) throws Exception {
		BenchMark.createMongoClient();
		LedgerStoreMongoDB store = new LedgerStoreMongoDB();
		store.setMongoManager(MongoManager.getInstance());
		store.activate(Map.of("SecretKey", BenchMark.SECRET_KEY));
		TinyLedgerImplementation implementation = new TinyLedgerImplementation();
		implementation.setLedgerStoreInterface(store);
		TinyLedgerConnector tl = new TinyLedgerConnector(BenchMark.createAccess(), null);
		tl.setTinyLedgerImplementation(implementation);
		
		Customer c = new Customer("Alice",null,null,"alice@mail.example","DGHADE");
		Customer firstCustomer = tl.createCustomer(c);
		firstCustomer.print(System.out);
		// A second customer with the same email but a different fifth argument; c then holds
		// whatever createCustomer returns.
		c = new Customer("Alice",null,null,"alice@mail.example","ADGHADE");
		c = tl.createCustomer(c);
		Wallet aliceWallet = tl.fetchWallet(c, "AUD Wallet", "AUD");
		// This prints firstCustomer, the first customer created, and not c or c2.
		firstCustomer.print(System.out);
		Customer c2 = new Customer("Bob",null,null,"bob@mail.example","AA0001");
		c2 = tl.createCustomer(c2);
		firstCustomer.print(System.out);

		Wallet sdgWallet = tl.fetchWallet(c2, "SDG Wallet", "SDG");
		Wallet bobWallet = tl.fetchWallet(c2, "AUD Wallet", "AUD");
		
		List<Wallet> all = tl.getWallets(c);
		for (Wallet w : all) {
			w.print(System.out);
		}
		
		// top up a wallet through the ATM
		System.err.println("BEFORE ATM \n\n");

		aliceWallet.print(System.err);
		// A 100.0 AUD top-up order with c's id as both parties. An ATM payin of 100.0 funds it,
		// and after acceptance the payout goes to aliceWallet before validation.
		Order o = new Order("Topup wallet - "+System.currentTimeMillis(), 100.0, c.getId(), c.getId(), "AUD");
		o = tl.createOrder(o);
		// Looks up the payin registered for the ATM type with wallet id 0, and casts the result to
		// ATMPayin.
		ATMPayin atm = (ATMPayin) Payin.getInstance(o.id, 0, ATMPayin.PAYIN_TYPE);
		atm.value = 100.0;
		atm = tl.createATMPayin(atm);
		// auto accept the order
		tl.acceptOrder(o.id);
		
		
		tl.createWalletPayout(o.id, aliceWallet.getId());
		
		tl.validateOrder(o.id);
		System.err.println("AFTER ATM \n\n");
		aliceWallet.print(System.err);
		
		// transfer 78 AUD between the two customers' wallets
		Order o2 = new Order("Transfer", 78.0, c.getId(), c2.getId(), "AUD");
		o2 = tl.createOrder(o2);
		// The payin draws on aliceWallet, which is c's wallet, the buyer of o2. The direct link is then
		// called to complete it.
		Payin payin = tl.createPayin(new WalletPayin(o2.id,aliceWallet.getId()));
		System.err.println("direct_link: "+payin.direct_link);
		tl.callLink(payin.direct_link);
		// automatically
		tl.acceptOrder(o2.id);
		tl.createWalletPayout(o2.id, bobWallet.getId());
		tl.validateOrder(o2.id);
		aliceWallet.print(System.err);
		bobWallet.print(System.err);
		
		// Exchanges 20.0 from bobWallet into sdgWallet; both wallets belong to c2.
		ForeignExchange fe = new ForeignExchange(bobWallet,sdgWallet, 20.0);
		tl.exchangeCurrency(fe);
		sdgWallet.print(System.err);
		System.err.println("Left in AUD wallet.. ");
		bobWallet.print(System.err);
		System.err.println("Use transfer");

		// Moves 22.0 AUD from c's wallet aliceWallet to c2's wallet bobWallet.
		tl.transferValueBetweenWallets(c.getId(), c2.getId(), aliceWallet.getId(), bobWallet.getId(), 22.0,"Wallet Transfer","AUD");
		System.err.println("After transfer");
		bobWallet.print(System.err);
		aliceWallet.print(System.err);

		double converted_sdg = tl.calcForeignExchange("SDG", "AUD", 10.0);
		System.err.println("Converted: "+converted_sdg);
	}
	
}
