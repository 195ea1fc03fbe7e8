/*
 * Presents a Wallet whose balance always comes from LedgerStoreMongoDB.getWalletBalance and never
 * from a local field; setBalance throws, so the balance cannot be assigned directly.
 */
package com.dorritro.cashless.tinyledger.implementation.mongodb;

import com.dorritro.cashless.adapters.sendukupay.Wallet;

import java.io.PrintStream;

public class WalletImpl extends Wallet {
	private final LedgerStoreMongoDB myStore;
	
	public WalletImpl(LedgerStoreMongoDB store) {
		this.myStore = store;
	}
	
	@Override
	public void print(PrintStream ps) {
		ps.println("************* WALLET ****************");
		ps.println("id\t\t: "  + this.id);
		ps.println("uuid\t\t: " + this.uuid);
		// Goes through getBalance, so printing queries the store and throws if that query fails.
		ps.println("balance\t\t: " + this.getBalance());
		ps.println("currency\t: " + this.currency);
		ps.println("tag\t\t: " + this.tag);
		ps.println("customerUUID\t: " + this.customerUUID);
		ps.println("*************************************");
	}

	@Override
	public void setBalance(double d) {
		throw new RuntimeException("SetBalance() is not supported");
	}

	@Override
	public double getBalance() {
		try {
			// Every call reaches the store; any failure comes back wrapped in a RuntimeException.
			return myStore.getWalletBalance(this);
		} catch ( Exception e) {
			throw new RuntimeException(e);
		}
	}
}
