/*
 * Pushes wallet balance changes to passes. When a ledger store is bound, onChange queues a task
 * that finds the wallet's customer, takes the customer's RFID as the card id and sends the wallet
 * balance for it to the pass manager. Both collaborators are set and cleared through the bind
 * methods; with no ledger store, the change is dropped.
 */
package com.dorritro.cashless.adapters.applepass;

import com.dorritro.cashless.adapters.sendukupay.Customer;
import com.dorritro.cashless.adapters.sendukupay.Wallet;
import com.dorritro.cashless.api.WalletChangeListener;
import com.dorritro.cashless.nfc.apple.api.PassManagerInterface;
import com.dorritro.cashless.tinyledger.LedgerStoreInterface;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PassBalanceListener implements WalletChangeListener {

	public PassManagerInterface passManager;
	public LedgerStoreInterface ledgerStore;

	
	public PassBalanceListener() {
	}

	public void activate() {
		
	}

	public void deactivate() {
		// NOOP
	}

	/**
	 * The pool is static with one thread, so updates from every listener instance run one at a
	 * time, in the order they were queued.
	 */
	private static ExecutorService processWalletChanges = Executors.newFixedThreadPool(1);
	
	@Override
	public void onChange( Wallet wallet ) {

		if ( ledgerStore == null )
			return;
		
		// The lambda reads the ledgerStore and passManager fields when it runs, not when it is
		// queued, so a clear in between affects the queued task.
		processWalletChanges.execute(()->{
			Customer customer = ledgerStore.findCustomerById(wallet.getCustomer_id());
			String cardId = customer.getRFID();
			passManager.updatePassBalance(cardId, wallet.getBalance());
		});

	}

	public void setPassManager(PassManagerInterface passManager) {
        this.passManager = passManager;
    }

    public void clearPassManager(PassManagerInterface passManager) {
        this.passManager = null;
    }
    
    public void setLedgerStoreInterface(LedgerStoreInterface store) {
    	this.ledgerStore = store;
    }
    
    public void clearLedgerStoreInterface(LedgerStoreInterface store) {
    	this.ledgerStore = null;
    }

}
