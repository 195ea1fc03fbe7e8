/*
 * Declares the operations of a Senduku payment client: creating and looking up customers, sellers,
 * bank accounts, addresses and wallets, recording payins and refunds, creating orders and paying
 * them out to wallets or bank accounts, and converting currencies and storing rates. Single
 * entities are looked up by String uuid, while orders and the wallets, bank accounts, customers
 * and sellers they involve are referenced by int id. All methods except getTenant and getResource
 * declare throws Exception, so callers must handle failure of any call.
 */
package com.dorritro.cashless.adapters.sendukupay;

import com.dorritro.cashless.api.ATMPayin;

import java.util.List;

public interface SendukuPayInterface {

    BankAccount createBankAccount(BankAccount bankAccount) throws Exception;
    BankAccount getBankAccount(String uuid) throws Exception;
    List<BankAccount> getBankAccounts(Customer customer) throws Exception;

    Address updateCustomerAddress(Customer customer, Address address) throws Exception;

    Customer createCustomer(Customer customer) throws Exception;
    Seller createSeller(Seller seller) throws Exception;
    Customer updateCustomer(Customer customer) throws Exception;

    List<Customer> getCustomers(String email) throws Exception;
    Customer getCustomer(String uuid) throws Exception;
    Seller getSeller(String uuid) throws Exception;

    Wallet fetchWallet(Customer customer, String tag, String currency) throws Exception;

    Wallet createWallet(Customer customer, String tag, String currency, boolean unique) throws Exception;
    Payin createPayin(Payin payIn) throws Exception;
    ATMPayin createATMPayin(ATMPayin atmPayin) throws Exception;
    ATMPayout createATMPayout(ATMPayout atmPayout) throws Exception;
    void acceptOrder(int order_id) throws Exception;
    void validateOrder(int order_id) throws Exception;
    Order createOrder(Order newOrder) throws Exception;
    /**
     * Returns nothing, so any orders it retrieves are not handed back to the caller.
     */
    void getOrders() throws Exception;
    Order getOrder(int orderId) throws Exception;
    List<Wallet> getWallets(Customer customer) throws Exception;

    /**
     * Gets a sendukupay wallet based on the senduku wallet id
     * 
     * @param uuid senduku wallet id
     * @return the wallet
     * @throws Exception
     */
    Wallet getWallet(String uuid) throws Exception;

    void callLink(String directLink) throws Exception;

    /**
     * Moves a double value in the given currency code between two wallets identified by int id,
     * and returns an Order for the transfer.
     */
    Order transferValueBetweenWallets( int customer_id, int seller_id, int from_wallet, int to_wallet,
            double value, String description, String currency) throws Exception;

    void acceptPayoutValidate(int orderId, int to_wallet) throws Exception;

    void exchangeCurrency(ForeignExchange foreignExchange) throws Exception;

    double calcForeignExchange(String originCurrency, String destinationCurrency, double originAmount)
            throws Exception;

    /**
     * Adds a useNet flag to the three-argument overload; both return a double computed from
     * originAmount.
     */
    double calcForeignExchange(String originCurrency, String destinationCurrency, double originAmount,
            boolean useNet) throws Exception;

    public void setForeignExchange(ForeignExchange fx) throws Exception;

    String getTenant();

    /**
     * Like transferValueBetweenWallets, but targets a bank account id and also takes a fee_value.
     */
    Order transferToBankAccount(int customer_id, int seller_id, int from_wallet,
            int to_bankaccount, double value, String description,
            String currency, double fee_value) throws Exception;

    Order createOrderAndPayin(int customer_id, int seller_id,
            int from_wallet, double value, String description,
            String currency) throws Exception;

	/**
	 * Pairs with createBankPayout: both pay out an existing order, one into a wallet id and one
	 * into a bank account id.
	 */
	WalletPayout createWalletPayout(int order_id, int wallet_id)
			throws Exception;

	BankPayout createBankPayout(int order_id, int bankaccount_id) throws Exception;

    Payin refundPayin(Payin payin) throws Exception;

	BankAccount upsertBankAccount(BankAccount bankAccount, Customer customer)
			throws Exception;

	WalletPayout createPayout(WalletPayout payout)
			throws Exception;

    String getResource();
	List<Payout> getPayOutsForOrder(int order_id) throws Exception;
	List<Payin> getPayInsForOrder(int order_id) throws Exception;
	void storeExchangeRate(String fromCurrency, String toCurrency, double rate, double netRate) throws Exception;
	public List<Address> findCustomerAddresses(Customer customer) throws Exception;
}
