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

    List<Customer> getCustomers(String phoneOrEmail) throws Exception;
    Customer getCustomer(String uuid) throws Exception;
    Seller getSeller(String uuid) throws Exception;

    Wallet fetchWallet(Customer customer, String currency, String tag) throws Exception;

    Wallet createWallet(Customer customer, String currency, String tag, boolean multiple) throws Exception;
    Payin createPayin(Payin payIn) throws Exception;
    ATMPayin createATMPayin(ATMPayin atmPayin) throws Exception;
    ATMPayout createATMPayout(ATMPayout atmPayout) throws Exception;
    void acceptOrder(int orderUuid) throws Exception;
    void validateOrder(int orderUuid) throws Exception;
    Order createOrder(Order newOrder) throws Exception;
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

    void callLink(String histuuid) throws Exception;

    Order transferValueBetweenWallets( int amount, int senderUuid, int sourceWalletUuid, int destWalletUuid,
            double fixedvalue, String currencyCode, String vehicleNumber) throws Exception;

    void acceptPayoutValidate(int orderUuid, int payoutUuid) throws Exception;

    void exchangeCurrency(ForeignExchange foreignExchange) throws Exception;

    double calcForeignExchange(String originCurrency, String destinationCurrency, double originAmount)
            throws Exception;

    double calcForeignExchange(String originCurrency, String destinationCurrency, double originAmount,
            boolean formatNumber) throws Exception;

    public void setForeignExchange(ForeignExchange fx) throws Exception;

    String getTenant();

    Order transferToBankAccount(int amount, int customerId, int orderId,
            int sourceWalletUuid, double fixedvalue, String currencyCode,
            String vehicleNumber, double ledgerValueFixedNegative) throws Exception;

    Order createOrderAndPayin(int customerUuid, int sourceWalletUuid,
            int destinationWalletUuid, double payInAmount, String currencyCode,
            String hash) throws Exception;

	WalletPayout createWalletPayout(int orderUuid, int walletUuid)
			throws Exception;

	BankPayout createBankPayout(int orderUuid, int bankAccountUuid) throws Exception;

    Payin refundPayin(Payin payin) throws Exception;

	BankAccount upsertBankAccount(BankAccount bankAccount, Customer customer)
			throws Exception;

	WalletPayout createPayout(WalletPayout payout)
			throws Exception;

    String getResource();
	List<Payout> getPayOutsForOrder(int wallet_id) throws Exception;
	List<Payin> getPayInsForOrder(int wallet_id) throws Exception;
	void storeExchangeRate(String from, String to, double bid, double ask) throws Exception;
	public List<Address> findCustomerAddresses(Customer customer) throws Exception;
}
