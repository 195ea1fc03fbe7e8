/*
 * Collects a card's wallets and works out its spendable balance as the sum of the wallets whose
 * currency is in the redeem set, unless a nonzero override has been set. For example, wallets EUR
 * 5.0 and USD 3.0 with redeem set {EUR} give 5.0.
 */
package com.dorritro.cashless.adapters.sendukupay;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class CashlessCard {
	private final String UUID;
	/**
	 * A TreeSet, so Wallet must be comparable, and a wallet that compares equal to one already
	 * held is dropped.
	 */
	private final SortedSet<Wallet> wallets = new TreeSet<Wallet>();
	private double balance = 0;
	private Set<String> existingWalletTag = new HashSet<>();
	private final Set<String> redeemCurrencies;
	public CashlessCard(String UUID, Set<String> redeemCurrencies) {
		this.UUID = UUID;
		this.redeemCurrencies = redeemCurrencies;
		assert(redeemCurrencies != null);
	}
	
	public String getUUID() {
		return UUID;
	}
	public SortedSet<Wallet> getWallets() {
		return wallets;
	}
	
	public void addWallet(Wallet wallet) {
		wallets.add(wallet);
	}

	public void setWallets(List<Wallet> all) {
		for (Wallet w : all) {
			if ( existingWalletTag.contains(w.getTag()) ) {
				// A tag already seen, in this call or an earlier one, gets " - " and the current
				// milliseconds appended before the wallet is added.
				w.setTag(w.getTag() + " - " + System.currentTimeMillis());
			} else {
				existingWalletTag.add(w.getTag());
			}
			addWallet(w);
		}
	}
	/**
	 * This is an override of the balance function. This can be used
	 * to fall back on a database instead of looking up data on Senduku.
	 */
	public void setBalance(double balance) {
		this.balance  = balance;
	}
	
	public double getBalanceFromSenduku() {
		
		assert(redeemCurrencies != null);
		double t = 0.0;
		for ( Wallet w : wallets) {
			if ( redeemCurrencies.contains(w.getCurrency()) ) {
				t = t + w.getBalance();
			}
		}
		return t;
	}

	public double getBalance() {
		
		// An override of exactly 0.0 cannot be told apart from no override, so it falls through to
		// the wallet sum.
		if ( this.balance != 0.0d ) {
			return this.balance;
		}
		return getBalanceFromSenduku();
	}
}
