/*
 * Storage contract behind the tiny ledger, covering customers, sellers, wallets, bank accounts,
 * addresses, orders, payins, payouts and exchange rates. An implementation receives its settings
 * through activate before use; TestTinyLedger passes a map with a SecretKey entry. Lookups go by
 * numeric id, UUID, email, external reference or direct link, and writes that can fail declare
 * LedgerStoreException.
 */
package com.dorritro.cashless.tinyledger;

import com.dorritro.cashless.adapters.sendukupay.Address;
import com.dorritro.cashless.adapters.sendukupay.BankAccount;
import com.dorritro.cashless.adapters.sendukupay.Customer;
import com.dorritro.cashless.adapters.sendukupay.ForeignExchange;
import com.dorritro.cashless.adapters.sendukupay.Order;
import com.dorritro.cashless.adapters.sendukupay.Payin;
import com.dorritro.cashless.adapters.sendukupay.Payout;
import com.dorritro.cashless.adapters.sendukupay.Seller;
import com.dorritro.cashless.adapters.sendukupay.Wallet;
import com.dorritro.cashless.api.WalletChangeListener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;

public interface LedgerStoreInterface {

	public void activate(Map<String,String> props);
	
	/**
	 * Returns a Lock chosen by key, which the caller acquires and must release itself.
	 */
	public Lock getLock(String key);
	
	public List<ExchangeRate> findExchangeRates(String fromCurrency);
	
	public BankAccount storeBankAccount(BankAccount ba) throws LedgerStoreException;
	
	/**
	 * Finds by UUID; the int overload further down finds by numeric id.
	 */
	public BankAccount findBankAccount(String uuid);
	
	public List<BankAccount> findBankAccounts(Customer user);
	
	public Customer findCustomerByEmail(String email);
	
	public Customer findCustomerById(int customer_id);
	
	public Customer findCustomerByUUID(String customer_uuid);
	
	public Seller findSellerByUUID(String seller_uuid);
	
	public Wallet createWallet(Customer user, Wallet wallet) throws LedgerStoreException;
	
	/**
	 * Records a transaction on wallet w for order o with a foreign exchange, a payout amount and a
	 * payin string, and returns a String.
	 */
	public String insertTransaction(Wallet w, Order o, ForeignExchange fe, double payout, String payin )  throws LedgerStoreException;
	
	public Customer storeCustomer(Customer user) throws LedgerStoreException;
	
	public void updateCustomer(Customer user);
	
	public List<Wallet> findCustomerWallets(Customer user);
	
	public Order createOrder(Order order) throws LedgerStoreException;
	
	public void createDirectLink(String type, Payin p) throws LedgerStoreException;
	
	public Payin findPayinByDirectLink(String directLink);
	
	public Wallet findWalletById(int wallet_id);
	
	public Wallet findWalletByUUID(String wallet_uuid);
	
	public Order findOrderById(long order_id);
	
	public Order findOrderByUUID(String order_uuid);
	
	public String fetchOrderState(Order o);
	
	/**
	 * Keeps both the rounded rate and the unrounded net rate for the pair, and returns the stored
	 * ExchangeRate.
	 */
	public ExchangeRate storeExchangeRate(String source, String dest, double rate, double netRate);
	
	public Address storeCustomerAddress(Customer c,Address address) throws LedgerStoreException;

	public Address findAddress(String address_uuid);
	
	public List<Address> findAddresses(Customer customer);
	
	public Seller storeSeller(Seller customer) throws LedgerStoreException;
		
	/**
	 * Confirm a payin.
	 * @param payin
	 */
	public void confirmPayin(Payin payin);
	
	public List<Payout> findPayoutsByOrderId(int order_id) throws LedgerStoreException;
	
	public List<Payin> findPayinsByOrderId(int order_id) throws LedgerStoreException;
	
	public BankAccount findBankAccount(int bank_account_id);
	
	public void updateOrderState(Order order, String newState)  throws Exception;
	
	public void confirmPayout(Payout payout);
	
	public void refundPayin(Payin payin);
	
	public void failedPayin(Payin payin);
	
	public void failedPayout(Payout payout) throws LedgerStoreException;

	public Payin findPayinByExternalReferenceId(String externalReferenceId);

	/**
	 * clearWalletChangeListener takes the same listener to remove it.
	 */
	public void addWalletChangeListener(WalletChangeListener walletChangeListener);

	public void clearWalletChangeListener(WalletChangeListener walletChangeListener);

}
