/*
 * Bridges a script layer to a wallet-and-order ledger. The caller first calls load, which stores
 * the Access, and then setResource, which looks up the tenant's resource and builds the pay
 * adapter and cache that almost every other method uses. Inputs are set as fields or through
 * setters. Each action is started by a boolean setter such as setCreateTopUp, setWithdraw or
 * setTransferBetweenCustomers, and its outcome is left in fields (status, orderId, order,
 * paymentLink) for the getters to read. The resource registry, the connector presence check and
 * the transfer thread pool are static, so every instance shares them.
 */
package com.dorritro.cashless.adapters;

import com.dexels.navajo.document.Message;
import com.dexels.navajo.script.api.Access;
import com.dexels.navajo.script.api.Access.Status;
import com.dexels.navajo.script.api.AccessException;
import com.dexels.navajo.script.api.Mappable;
import com.dexels.navajo.script.api.MappableException;
import com.dorritro.cashless.adapters.sendukupay.Address;
import com.dorritro.cashless.adapters.sendukupay.BankAccount;
import com.dorritro.cashless.adapters.sendukupay.Customer;
import com.dorritro.cashless.adapters.sendukupay.ForeignExchange;
import com.dorritro.cashless.adapters.sendukupay.Order;
import com.dorritro.cashless.adapters.sendukupay.Payin;
import com.dorritro.cashless.adapters.sendukupay.Payout;
import com.dorritro.cashless.adapters.sendukupay.Seller;
import com.dorritro.cashless.adapters.sendukupay.SendukuPayCache;
import com.dorritro.cashless.adapters.sendukupay.SendukuPayInterface;
import com.dorritro.cashless.adapters.sendukupay.Wallet;
import com.dorritro.cashless.adapters.sendukupay.transaction.SendukuRetryStore;
import com.dorritro.cashless.adapters.sendukupay.transaction.WalletTransfer;
import com.dorritro.cashless.api.ATMPayin;
import com.dorritro.cashless.api.BankPayin;
import com.dorritro.cashless.api.Currency;
import com.dorritro.cashless.api.TokenPayin;
import com.dorritro.cashless.api.TokenizedCardPayin;
import com.dorritro.cashless.functions.CurrencyConvert;
import com.dorritro.cashless.tinyledger.connector.TinyLedgerConnector;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every action setter ignores its boolean argument: calling it is what triggers the action, and
 * the action reads only the fields set before the call.
 */
public class Senduku implements Mappable {
    private String resource;
    public String name;
    public String email;
    public String phone = "";
    public String prefix = "";
    public String tag;

    public String currency;
    /**
     * spendCoupons first looks only at wallets in this currency and falls back to any eligible
     * wallet when none has a balance.
     */
    public String currencyHint; // used as hint to decrease sourcecurrency to use
    public String countryCode;
    public Double value;
    // How much transaction fee should be applied? *only used for bank transfers
    public Double fee_value = 0.0;

    public String fromCurrency;
    public String toCurrency;

    /**
     * Used as the order description and, when countryCode is set, as the shopperStatement entry.
     */
    public String description = "-";
    /**
     * Passed unchanged to createWallet by setCreateWallet.
     */
    public boolean unique = false;

    public Address address;
    // Address fields used when no address is set
    public String line1;
    public String line2;
    public String zipCode;
    public String city;
    public String state;
    public String country;
    /**
     * spendCoupons refuses to run while this is null; every WalletTransfer it builds carries this
     * same value.
     */
    public String uuid;

    public BankAccount account;
    public String accountName;
    public String accountNumber;
    public String accountType;
    public String accountBic;
    public String accountId;
    public String token;
    public String tokenizedCard;
    public boolean saveCard;
    /**
     * Appended to the top-up description only when saveCard is set and countryCode is given.
     */
    public String recurringProcessingModel = null;
    /**
     * Added as a store entry to the top-up description when countryCode is set.
     */
    public String store = null;
    public Message splitConfiguration;
    /**
     * Added as an attemptAuthentication entry to the top-up description when countryCode is set.
     */
    public String attemptAuthentication = null;

    public String returnUrl;

    public String customerId;
    public String sellerId;
    public String toCustomerId;

    public Customer customer;
    public String shopperReference; // reference for saved cards; defaults to the customer UUID

    public Customer toCustomer;
    public Seller seller;

    public String walletId;
    public Wallet wallet;
    public Wallet toWallet;

    /**
     * Zero means no order. setCallLink and setFinishTopup reject values of zero or less, and
     * getOrder loads by this id when no order is held.
     */
    public int orderId;
    /**
     * Used as the destination wallet id by setFinishAcceptPayoutValidate.
     */
    public int to_wallet;

    public Order order;
    public String orderStatus;
    public List<Order> orderList;

    public String paymentLink;
    /**
     * Passed to Payin.getInstance. The class of the payin it returns decides which extra input
     * setCreateTopUp demands: accountId, token or tokenizedCard.
     */
    public String paymentType = "ADYEN";

    /**
     * When false, setTransferBetweenCustomers hands the transfer to the pool and returns at once.
     * status and orderId are then written later by the pool thread, and errors are only printed
     * there.
     */
    public boolean block = true;

    private SendukuPayInterface mySendukuPayAdapter;
    private SendukuPayCache mySendukuPayCache;
    /**
     * Static, so one registry is shared by all instances. The set and clear methods replace it for
     * every instance at once.
     */
    private static SendukuResourceRegistry sendukuResources;
    /**
     * setResource only checks that this is non-null; it still builds a new connector of its own
     * for each call.
     */
    private static TinyLedgerConnector tinyLedgerConnector = null;
    /**
     * A cached pool keeps no queue and has no upper bound on threads, so every asynchronous
     * transfer gets its own thread.
     */
    private static final ThreadPoolExecutor asyncHandler = (ThreadPoolExecutor) Executors.newCachedThreadPool();

    private static final Logger logger = LoggerFactory.getLogger(Senduku.class);
    /**
     * The status written after a successful customer-to-customer transfer.
     */
    public static final String OK = "SUCCESS";
    public static final String ADDRESS_NAME = "billing";
    /**
     * Replaces the order status after a withdrawal whose payout reports failure.
     */
    public static final String PAYOUT_FAILED = "PAYOUT_FAILED";

    /**
     * Number of running transfers above which a long-queue warning is logged. The pool has no
     * queue: it starts a thread for each transfer.
     */
    private final static int DANGEROUS_QUEUE_SIZE = 50;
    /**
     * Written by the transfer, withdrawal, top-up and call-link actions, and read through
     * getStatus.
     */
    private String status;
    private String errorCode;
    private String errorMessage;

    /**
     * Both this field and redeemCurrencies stay null until setResource runs. Methods that iterate
     * redeemCurrencies throw NullPointerException before then.
     */
    private String localCurrency;
    private Set<String> redeemCurrencies;

    private Access myAccess;

    /**
     * Per instance, so it only damps repeated warnings from calls on the same map.
     */
    private boolean longQueueFlag = false;

    public void setSendukuResourceRegistry(SendukuResourceRegistry tr) {
        sendukuResources = tr;
    }

    /**
     * Ignores its argument and clears the shared registry for all instances.
     */
    public void clearSendukuResourceRegistry(SendukuResourceRegistry tr) {
        sendukuResources = null;
    }

    public void setTinyLedgerConnector(TinyLedgerConnector tl) {
        tinyLedgerConnector = tl;
    }

    /**
     * Ignores its argument. After this call, setResource fails on every instance until a connector
     * is set again.
     */
    public void clearTinyLedgerConnector(TinyLedgerConnector tl) {
        tinyLedgerConnector = null;
    }

    public void setSplitConfiguration(Message splitConfiguration) {
        this.splitConfiguration = splitConfiguration;
    }

    public void setAttemptAuthentication(String attemptAuthentication) {
        this.attemptAuthentication = attemptAuthentication;
    }

    public void activate() {
        logger.info("Activating Senduku map");
    }

    public void deactivate() {
        logger.info("De-activating Senduku map");
    }

    /**
     * Requires load to have run first, because myAccess supplies the tenant. The registry lookup
     * comes first so that localCurrency and redeemCurrencies are known before the cache is built
     * with them. The adapter is named after the resource object's getName, not the string passed
     * in. A missing resource or connector throws an unchecked RuntimeException, not an
     * AccessException.
     */
    public void setResource(String resource) {
        this.resource = resource;
        SendukuResource sendukuResource = sendukuResources.getSendukuResource(myAccess.getTenant(), resource);
        if (sendukuResource == null) {
            throw new RuntimeException("Could not find senduku resource for tenant " + myAccess.getTenant() + " with name " + resource);
        }
        this.localCurrency = sendukuResource.getLocalCurrency();
        this.redeemCurrencies = sendukuResource.getRedeemCurrencies();
        if (tinyLedgerConnector == null) {
            throw new RuntimeException("Could not find tinyledger connector for tenant " + myAccess.getTenant() + " with name " + resource);
        }
        mySendukuPayAdapter = new TinyLedgerConnector(this.myAccess, sendukuResource.getName());
        mySendukuPayCache = new SendukuPayCache(myAccess, mySendukuPayAdapter, redeemCurrencies);
    }

    /**
     * Returns UNKNOWN both when no order exists and when loading it failed, because getOrder
     * returns null in either case.
     */
    public String getOrderStatus() {
        if (getOrder() == null) {
            return "UNKNOWN";
        }
        return getOrder().status;
    }

    public boolean isBlock() {
        return block;
    }

    public void setBlock(boolean block) {
        this.block = block;
    }

    public String getStatus() {
        return status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getTag() {
        return tag;
    }

    /**
     * BigDecimal(double) takes the exact binary value, so 2.675, which is stored just below 2.675,
     * rounds HALF_UP to 2.67, not 2.68. A null argument throws NullPointerException on unboxing.
     */
    public void setValue(Double d) {
        BigDecimal bd = new BigDecimal(d).setScale(2, RoundingMode.HALF_UP);
        this.value = bd.doubleValue();
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setSaveCard(boolean saveCard) {
        this.saveCard = saveCard;
    }

    public void setRecurringProcessingModel(String recurringProcessingModel) {
        this.recurringProcessingModel = recurringProcessingModel;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setAccountType(String t) {
        accountType = t;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getReturnUrl() {
        return returnUrl;
    }

    public void setReturnUrl(String returnUrl) {
        this.returnUrl = returnUrl;
    }

    public void setShopperReference(String shopperReference) {
        this.shopperReference = shopperReference;
    }

    /**
     * After setCreateTopUp this holds the payin's direct link. Otherwise a fresh payin of
     * paymentType with order and wallet ids 0 supplies the tenant's base link.
     */
    public String getPaymentLink() {
        if (paymentLink != null) {
            return paymentLink;
        } else {
            Payin payin = Payin.getInstance(0, 0, paymentType);
            return payin.getDirectLinkBase(myAccess.getTenant());
        }
    }

    public String getCustomerId() {
        return this.customerId;
    }

    public void setCustomerId(String s) {
        this.customerId = s;
    }

    public String getSellerId() {
        return this.sellerId;
    }

    public void setSellerId(String s) {
        this.sellerId = s;
    }

    public String getWalletId() {
        return walletId;
    }

    public void setWalletId(String walletId) {
        this.walletId = walletId;
    }

    /**
     * Loads once by orderId and keeps the result, so changing orderId afterwards does not refresh
     * a held order. A failed load only prints the stack trace and leaves null.
     */
    public Order getOrder() {
        if (order == null) {
            try {
                order = mySendukuPayAdapter.getOrder(orderId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return order;
    }

    public List<Order> getOrderList() {
        return orderList;
    }

    public int getOrderId() {
        return orderId;
    }

    public void setOrderId(int o) {
        orderId = o;
    }

    public String getFromCurrency() {
        return fromCurrency;
    }

    public void setFromCurrency(String fromCurrency) {
        this.fromCurrency = fromCurrency;
    }

    public String getToCurrency() {
        return toCurrency;
    }

    public void setToCurrency(String toCurrency) {
        this.toCurrency = toCurrency;
    }

    public void setExchangeRate(double rate) {
        this.exchangeRate = rate;
    }

    public void setExchangeRateNet(double rate) {
        this.exchangeRateNet = rate;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public String getLocalCurrency() {
        return localCurrency;
    }

    public List<String> getRedeemCurrencies() {
        // Returns a copy, so callers can change the list without touching the resource's currency
        // set.
        return new ArrayList<>(redeemCurrencies);
    }

    public List<Currency> getRedeemCurrenciesAsList() {
        List<Currency> currenciesAsList = new ArrayList<>();
        for (String s : redeemCurrencies) {
            currenciesAsList.add(new Currency(s));
        }
        return currenciesAsList;
    }

    /**
     * Builds the account from the account* fields for the looked-up customer. The returned uuid is
     * kept in accountId, where setWithdraw and bank payins in setCreateTopUp read it.
     */
    public void setUpsertBankAccount(boolean b) throws AccessException {
        if (this.customerId == null) {
            throw new AccessException(Status.BadRequest, "Specify customerId for upserting bank account");
        }

        this.customer = getCustomer(this.customerId);
        if (this.customer == null) {
            throw new AccessException(Status.BadRequest, "Customer not found");
        }

        if (accountType == null) {
            throw new AccessException(Status.BadRequest, "Empty or invalid accountType");
        }

        this.account = new BankAccount(this.customer.getId(), this.accountName, this.accountType, this.accountNumber, this.accountBic);

        try {
            this.account = mySendukuPayAdapter.upsertBankAccount(this.account, this.customer);
            this.accountId = this.account.getUuid();
        } catch (Exception e) {
            logger.error(e.getLocalizedMessage(), e);
            throw new AccessException(Status.ServerError, "Could not update bankaccount: " + e.getLocalizedMessage(), e);
        }
    }

    public void setUpdateCustomerAddress(boolean b) throws AccessException {
        if (this.customerId == null) {
            throw new AccessException(Status.BadRequest, "Specify customerId for updating address");
        }

        this.customer = getCustomer(this.customerId);
        if (this.customer == null) {
            throw new AccessException(Status.BadRequest, "Customer not found");
        }

        // An explicitly set address wins. Otherwise one named billing is built from the loose
        // line, city, state and country fields, any of which may be null.
        if (this.address == null) {
            this.address = new Address(ADDRESS_NAME, line1, line2, zipCode, city, state, country);
        }

        try {
            mySendukuPayAdapter.updateCustomerAddress(this.customer, this.address);
        } catch (Exception e) {
            logger.error(e.getLocalizedMessage(), e);
            throw new AccessException(Status.ServerError, "Could not update customer: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Reloads the customer and overwrites phone and prefix with the current fields. Both default
     * to empty strings, so leaving them unset clears them on the customer.
     */
    public void setUpdateCustomer(boolean b) throws AccessException {
        if (this.customer == null && this.customerId == null) {
            throw new AccessException(Status.BadRequest, "Specify customerId for updating customer info");
        }

        this.customer = getCustomer(this.customerId);
        this.customer.setPhone(phone);
        this.customer.setPrefix(prefix);
        try {
            mySendukuPayAdapter.updateCustomer(this.customer);
        } catch (Exception e) {
            throw new AccessException(Status.ServerError, "Could not update customer: " + e.getLocalizedMessage());
        }
    }

    /**
     * The new customer's uuid is stored in customerId, so later actions in the same map can use it
     * without another lookup.
     */
    public void setCreateCustomer(boolean b) throws AccessException {
        Customer c = new Customer(name, prefix, phone, email, tag);
        c.setTag(tag);
        try {
            c = mySendukuPayAdapter.createCustomer(c);
            this.customerId = c.getUuid();
        } catch (Exception e) {
            throw new AccessException(Status.ServerError, "Could not create customer: " + e.getLocalizedMessage(), e);
        }
    }

    public void setCreateCustomer(Customer c) throws AccessException {
        try {
            c = mySendukuPayAdapter.createCustomer(c);
            this.customerId = c.getUuid();
        } catch (Exception e) {
            throw new AccessException(Status.ServerError, "Could not create customer: " + e.getLocalizedMessage(), e);
        }
    }

    public void setCreateSeller(boolean b) throws AccessException {
        try {
            this.setCreateSeller(new Seller(name, prefix, phone, email));
        } catch (Exception e) {
            throw new AccessException(Status.ServerError, "Could not create seller: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * The created seller's uuid replaces sellerId.
     */
    public void setCreateSeller(Seller c) throws AccessException {
        try {
            c = mySendukuPayAdapter.createSeller(c);
            this.sellerId = c.getUuid();
        } catch (Exception e) {
            throw new AccessException(Status.ServerError, "Could not create seller: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Always asks the adapter, not the cache, and overwrites the wallet field with the result.
     */
    public Wallet getWallet() throws AccessException {
        if (walletId == null) {
            throw new AccessException(Status.BadRequest, "Specify walletId for getting wallet info");
        }
        try {
            wallet = mySendukuPayAdapter.getWallet(walletId);
        } catch (Exception e) {
            throw new AccessException(Status.ServerError, "Could not get wallet: " + e.getLocalizedMessage());
        }
        return wallet;
    }

    /**
     * customerId takes priority over email. With neither set but a customer already held, that
     * customer is returned as is, its uuid is copied into customerId and the redeem currencies are
     * applied again.
     */
    public Customer getCustomer() throws AccessException {
        if (customer == null && (customerId == null && email == null)) {
            throw new AccessException(Status.BadRequest, "Specify customerId or email for getting customer info");
        }
        try {
            if (customerId != null) {
                customer = mySendukuPayCache.getCustomer(customerId);
            } else if (email != null) {
                customer = getCustomerByEmail(email);
            }
            if (customer != null) {
                customerId = customer.uuid;
            }
            if (customer != null) {
                customer.setRedeemCurrencies(redeemCurrencies);
            }
        } catch (Exception e) {
            logger.error(e.getLocalizedMessage(), e);
            throw new AccessException(Status.ServerError, "Could not get customer: " + e.getLocalizedMessage(), e);
        }
        return customer;
    }

    /**
     * Reads through the adapter, not the cache. As with customers, a held seller with no sellerId
     * is returned without a lookup.
     */
    public Seller getSeller() throws AccessException {
        if (seller == null && sellerId == null) {
            throw new AccessException(Status.BadRequest, "Specify sellerId for getting seller info");
        }
        try {
            if (sellerId != null) {
                seller = mySendukuPayAdapter.getSeller(sellerId);
            }
            if (seller != null) {
                sellerId = seller.uuid;
            }
            if (seller != null) {
                seller.setRedeemCurrencies(redeemCurrencies);
            }
        } catch (Exception e) {
            throw new AccessException(Status.ServerError, "Could not get seller: " + e.getLocalizedMessage(), e);
        }
        return seller;
    }

    /**
     * Resolves the customer by the same rules as getCustomer before asking the adapter for that
     * customer's wallets.
     */
    public List<Wallet> getWallets() throws AccessException {
        List<Wallet> wallets;
        try {
            this.customer = getCustomer();
            wallets = mySendukuPayAdapter.getWallets(this.customer);
        } catch (Exception e) {
            throw new AccessException(Status.ServerError, "Could not get wallets: " + e.getLocalizedMessage(), e);
        }
        return wallets;
    }

    /**
     * Moves value from one or more wallets into the toCurrency wallet. Only the single-source
     * path, when the source is localCurrency, also raises the cached balance by the converted
     * amount.
     */
    public void setPerformForex(boolean b) throws AccessException {
        if (customer == null && customerId == null) {
            throw new AccessException(Status.BadRequest, "Specify customerId for customer");
        }

        if (toCurrency == null) {
            throw new AccessException(Status.BadRequest, "Specify at least toCurrency");
        }

        try {
            Customer c = this.getCustomer();

            Wallet toWallet = mySendukuPayCache.getWallet(c, toCurrency);
            // Without fromCurrency, every other wallet feeds the target in list order. A null
            // value empties each wallet. Otherwise, with value 30 and wallets USD 20 then EUR 50,
            // USD gives its whole 20 (20 < 30), leaving 10; EUR then gives 10, and the loop moves
            // nothing more.
            if (fromCurrency == null) {
                List<Wallet> wallets = mySendukuPayCache.getWallets(c);

                boolean useAll = value == null;
                double leftOver = value != null ? value : 0;

                for (Wallet w : wallets) {
                    if (!w.getCurrency().equals(toCurrency) && (useAll || leftOver > 0)) {
                        double transferValue = !useAll && !(w.getBalance() < leftOver) ? leftOver : w.getBalance();
                        ForeignExchange forex = new ForeignExchange(w, toWallet, transferValue);
                        mySendukuPayAdapter.exchangeCurrency(forex);
                        leftOver -= transferValue;
                    }
                }

                // Returns before the cached-balance adjustment below, so a multi-wallet exchange
                // leaves the cached balance unchanged.
                return;
            }

            Wallet fromWallet = mySendukuPayCache.getWallet(c, fromCurrency);
            // A null value becomes the full source balance and is stored back into the value
            // field, where the conversion below reads it.
            if (value == null) {
                value = fromWallet.getBalance();
            }

            ForeignExchange forex = new ForeignExchange(fromWallet, toWallet, value);
            mySendukuPayAdapter.exchangeCurrency(forex);

            if (this.fromCurrency.equals(this.localCurrency)) {
                // Converts the exchanged amount from fromCurrency to toCurrency and adds the
                // result to the customer's cached balance. The operand order follows the insert
                // calls.
                CurrencyConvert convertCurrency = new CurrencyConvert();
                convertCurrency.setAccess(myAccess);
                convertCurrency.reset();
                convertCurrency.insertStringOperand(fromCurrency);
                convertCurrency.insertStringOperand(toCurrency);
                convertCurrency.insertFloatOperand(value);
                double couponValue = (Double) convertCurrency.evaluate();
                double balance = mySendukuPayCache.getBalance(customer);
                balance += couponValue;
                mySendukuPayCache.updateBalance(customer, balance);
            }
        } catch (Exception e) {
            logger.error(e.getLocalizedMessage(), e);
            throw new AccessException(Status.ServerError, e.getLocalizedMessage(), e);
        }
    }

    /**
     * Looks only at the order's first payin, and only a TokenPayin is acted on: its direct link is
     * called, then the payin is read again to copy its status and error fields. With any other
     * payin type, status is left untouched.
     */
    public void setCallLink(boolean b) throws AccessException {
        if (this.orderId <= 0) {
            throw new AccessException(Status.BadRequest, "Cannot finish topup without an orderId");
        }

        try {
            Payin payIn = mySendukuPayAdapter.getPayInsForOrder(this.orderId).get(0);

            if (payIn instanceof TokenPayin) {
                mySendukuPayAdapter.callLink(payIn.direct_link);
                Payin result = mySendukuPayAdapter.getPayInsForOrder(this.orderId).get(0);

                status = result.status;
                errorCode = result.errorCode;
                errorMessage = result.errorMessage;
            }
        } catch (Exception e) {
            e.printStackTrace(System.err);
            throw new AccessException(Status.ServerError, "Could not finish topup: " + e.getLocalizedMessage(), e);
        }
    }

    public void setCreateTopUp(boolean b) throws AccessException {
        logger.debug("In createTopUp: {}, currency: {}", customerId, currency);

        // Unlike getCustomer(), this requires customerId and throws NotFound when the customer
        // does not exist.
        customer = getCustomer(customerId);
        if (customer == null) {
            throw new AccessException(Status.BadRequest, "Cannot start topup without a customer");
        }

        Wallet useWallet = null;
        // currency must be set here: a null currency throws NullPointerException on the equals
        // call.
        for (Wallet w : customer.getMyCard(mySendukuPayAdapter, redeemCurrencies).getWallets()) {
            if (currency.equals(w.getCurrency())) {
                useWallet = w;
                break;
            }
        }

        if (useWallet == null) {
            throw new AccessException(Status.ServerError, "Could not find wallet for currency: " + currency);
        }

        try {
            // A held seller becomes the receiving party; without one, the customer is recorded on
            // both sides of the order.
            Order newOrder = new Order(this.getDescription(), this.value, customer.getId(), seller != null ? seller.getId() : customer.getId(), currency);
            // With a countryCode, the plain description is replaced by a semicolon-separated
            // key=value list, e.g. tenant=T;returnUrl=R;...;shopperStatement=-;store=S.
            // shopperEmail comes from the Access username, not the email field.
            if (countryCode != null) {
                newOrder.countryCode = countryCode;
                StringBuffer descriptionField = new StringBuffer();
                descriptionField.append("tenant=" + myAccess.getTenant() + ";");
                descriptionField.append("returnUrl=" + returnUrl + ";");
                descriptionField.append("shopperEmail=" + myAccess.getUsername() + ";");
                descriptionField.append("shopperName=" + name + ";");
                descriptionField.append("shopperPhone=" + phone + ";");
                if (this.line1 != null) {
                    descriptionField.append("addressLine1=" + line1 + ";");
                }
                if (this.city != null) {
                    descriptionField.append("addressCity=" + city + ";");
                }
                if (this.zipCode != null) {
                    descriptionField.append("addressZip=" + zipCode + ";");
                }
                if (this.state != null) {
                    descriptionField.append("addressState=" + state + ";");
                }
                if (saveCard) {
                    // An empty or null shopperReference falls back to the customer uuid, so saved
                    // cards are keyed per customer by default.
                    String reference = (shopperReference == null || shopperReference.isEmpty()) ? customer.getUuid() : shopperReference;
                    descriptionField.append("shopperReference=" + reference + ";");
                }
                // The only entry written without a trailing semicolon; each entry after it begins
                // with one, so separators stay single.
                descriptionField.append("shopperStatement=" + description);
                if (this.store != null) {
                    descriptionField.append(";store=" + store);
                }
                if (this.attemptAuthentication != null) {
                    descriptionField.append(";attemptAuthentication=" + attemptAuthentication);
                }
                if (saveCard) {
                    descriptionField.append(";storePaymentMethod=true");
                    if (recurringProcessingModel != null) {
                        descriptionField.append(";recurringProcessingModel=" + recurringProcessingModel);
                    }
                }

                newOrder.description = descriptionField.toString();
            }
            // The order is created first because the payin needs its id. The payout then links the
            // same order to the chosen wallet, so the paid amount lands there once the order is
            // finished.
            Order o = mySendukuPayAdapter.createOrder(newOrder);
            Payin payIn = Payin.getInstance(o.id, useWallet.getId(), this.paymentType);
            if (this.splitConfiguration != null) {
                payIn.setExtraConfig(splitConfiguration);
            }
            if (payIn == null) {
                throw new AccessException(Status.NotAcceptable, "Could not find payin method: " + paymentType);
            } else if (payIn instanceof BankPayin) {
                if (accountId == null) {
                    throw new AccessException(Status.BadRequest, "Cannot start bank payin without an bank account (accountId)");
                } else {
                    ((BankPayin) payIn).bankaccount_uuid = accountId;
                }
            } else if (payIn instanceof TokenPayin) {
                if (this.token == null) {
                    throw new AccessException(Status.BadRequest, "Cannot start apple payin without a digital wallet token (token)");
                }
                ((TokenPayin) payIn).token = this.token;
            } else if (payIn instanceof TokenizedCardPayin) {
                if (this.tokenizedCard == null) {
                    throw new AccessException(Status.BadRequest, "Cannot start tokenized card payin without a tokenized card");
                }
                ((TokenizedCardPayin) payIn).setTokenizedCard(this.tokenizedCard);
            }

            payIn = mySendukuPayAdapter.createPayin(payIn);
            order = o;

            orderId = o.id;
            mySendukuPayAdapter.createWalletPayout(o.getId(), useWallet.getId());
            paymentLink = payIn.direct_link;
            // The top-up stays pending until setFinishTopup accepts and validates the order.
            status = "PAYMENT_PENDING";
        } catch (Exception e) {
            throw new AccessException(Status.ServerError, "Could not find create topup: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Accepts and then validates the order, the same pair of calls fillWallet makes after its ATM
     * payin.
     */
    public void setFinishTopup(boolean b) throws AccessException {
        if (orderId <= 0) {
            throw new AccessException(Status.BadRequest, "Cannot finish topup without an orderId");
        }

        try {
            mySendukuPayAdapter.acceptOrder(orderId);
            mySendukuPayAdapter.validateOrder(orderId);
        } catch (Exception e) {
            e.printStackTrace(System.err);
            throw new AccessException(Status.ServerError, "Could not finish topup: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * With a currency set, one order moves value between the two customers' wallets in that
     * currency. Without one, spendCoupons spreads the amount across redeem currencies and orderId
     * takes the first resulting order's id. A null value means the whole available balance.
     */
    private void performTransferBetweenCustomers() throws AccessException {
        logger.debug("In setTransferBetweenCustomers, from {} to {}, value: {}, currency: {}, description: {}", new Object[]{customerId, toCustomerId, value, currency, description});

        if (customerId == null) {
            throw new AccessException(Status.BadRequest, "Cannot transfer credit without a customerId");
        }

        if (toCustomerId == null) {
            throw new AccessException(Status.BadRequest, "Cannot transfer credit topup without a destination customerId");
        }

        if (value != null && value <= 0) {
            throw new AccessException(Status.BadRequest, "Specify value larger than 0 for transfer");
        }

        try {
            if (currency != null) {
                order = transferBetweenWallets(customerId, toCustomerId, value, currency, description);
                orderId = order.getId();
            } else {
                orderList = transferCoupons(customerId, toCustomerId, value, description);
                if (orderList != null && orderList.size() > 0) {
                    orderId = orderList.get(0).getId();
                }
            }
            status = OK;
        } catch (SendukuTransactionException tte) {
            // A balance shortfall is reported as a ValidationError whose id carries the
            // exception's status, so callers can tell it apart from server errors.
            status = tte.getStatus();
            AccessException ae = new AccessException(Status.ValidationError, "Not enough balance on card.");
            ae.setId(tte.getStatus());
            throw ae;
        } catch (Exception e) {
            logger.error(e.getLocalizedMessage(), e);
            throw new AccessException(Status.ServerError, "Could not transfer: " + e.getLocalizedMessage(), e);
        }
    }

    public void setTransferBetweenCustomers(boolean b) throws AccessException {
        // In the asynchronous branch the pool thread works on this same instance, so fields
        // changed after this call can still affect the transfer.
        if (!block) {
            // warn when the async queue gets long
            if (!longQueueFlag && (asyncHandler.getActiveCount() > Senduku.DANGEROUS_QUEUE_SIZE)) {
                logger.warn("Long waiting line in asyncHandler in setTransferBetweenCustomers");
                longQueueFlag = true;
            } else {
                longQueueFlag = false;
            }

            asyncHandler.execute(() -> {
                try {
                    performTransferBetweenCustomers();
                } catch (AccessException e) {
                    e.printStackTrace();
                }
            });
        } else {
            this.performTransferBetweenCustomers();
        }

    }

    /**
     * value must be set, since comparing a null Double throws on unboxing, and it must be positive
     * and at least fee_value. A balance shortfall only sets status and returns normally, without
     * throwing.
     */
    public void setWithdraw(boolean b) throws AccessException {
        logger.debug("In setWithdraw, from {} to {}, value: {}, currency: {}, description: {}, fee_value: {}", new Object[]{customerId, accountId, value, currency, description, fee_value});

        if (customerId == null) {
            throw new AccessException(Status.BadRequest, "Cannot withdraw credit without a customerId");
        }

        if (accountId == null) {
            throw new AccessException(Status.BadRequest, "Cannot withdraw credit without a destination accountId");
        }

        if (value <= 0) {
            throw new AccessException(Status.BadRequest, "Specify value larger than 0 for withdraw");
        }

        if (value < fee_value) {
            throw new AccessException(Status.BadRequest, "Specify value larger than the fee_value for withdraw");
        }

        try {
            Customer from = this.getCustomer(customerId);
            Wallet fromWallet = mySendukuPayCache.getWallet(from, currency);
            BankAccount toAccount = mySendukuPayAdapter.getBankAccount(accountId);

            if (fromWallet == null) {
                throw new AccessException(Status.NotFound, "Source wallet not found");
            }

            if (toAccount == null) {
                throw new AccessException(Status.NotFound, "Destination account not found");
            }

            // Compares against the card's total balance, not the chosen wallet's. For example,
            // value 50 with a balance of 80 lowers the cached balance to 30 during the request and
            // puts it back to 80 if the request throws.
            double balance = from.getMyCard().getBalance();
            if (value > balance) {
                throw new SendukuTransactionException(SendukuTransactionException.NO_BALANCE);
            } else {
                // The cached balance is lowered before the bank transfer is requested, and put
                // back when the request throws.
                mySendukuPayCache.updateBalance(from, balance - value);
            }

            try {
                this.order = mySendukuPayAdapter.transferToBankAccount(from.getId(), from.getId(), fromWallet.getId(), toAccount.getId(), value, description, currency, this.fee_value);
            } catch (Exception e) {
                mySendukuPayCache.updateBalance(from, balance);
                throw e;
            }
            this.orderId = this.order.getId();
            this.status = this.order.status;
            // A payout that reports failure overrides whatever status the order carried.
            if (order.getPayOut() != null && order.getPayOut().hasFailed()) {
                this.status = PAYOUT_FAILED;
            }
        } catch (SendukuTransactionException tte) {
            this.status = tte.getStatus();
        } catch (Exception e) {
            logger.error(e.getLocalizedMessage(), e);
            throw new AccessException(Status.ServerError, "Could not withdraw: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Reads orderId and to_wallet from fields set beforehand; neither is checked here.
     */
    public void setFinishAcceptPayoutValidate(boolean b) throws AccessException {
        try {
            mySendukuPayAdapter.acceptPayoutValidate(this.orderId, this.to_wallet);
        } catch (Exception e) {
            throw new AccessException(Status.ServerError, "Could not perform accept payout validate: " + e.getLocalizedMessage(), e);
        }
    }

    public void setCreateWallet(boolean b) throws AccessException {
        if (customer == null & customerId == null) {
            throw new AccessException(Status.BadRequest, "Cannot create a wallet without a customerId");
        }

        // A held customer is used as is; otherwise getCustomer() resolves one by customerId or
        // email.
        if (customer == null) {
            customer = getCustomer();
        }

        if (customer == null) {
            throw new AccessException(Status.BadRequest, "Cannot find customer with id: " + customerId);
        }

        if (currency == null) {
            throw new AccessException(Status.BadRequest, "Cannot create a wallet without specifying a currency");
        }

        try {
            Wallet w = mySendukuPayAdapter.createWallet(customer, tag, currency, unique);
            this.wallet = w;
            this.walletId = w.getUuid();
        } catch (Exception e) {
            throw new AccessException(Status.ServerError, "Could not create wallet: " + e.getLocalizedMessage(), e);
        }
    }

    public void setFillWallet(boolean b) throws Exception {
        if (customer == null & customerId == null) {
            throw new AccessException(Status.BadRequest, "Cannot fill a wallet without a customerId");
        }

        if (currency == null) {
            throw new AccessException(Status.BadRequest, "Cannot fill a wallet without specifying a currency");
        }

        if (value == null) {
            throw new AccessException(Status.BadRequest, "Cannot fill a wallet without specifying a value");
        }

        if (customer == null) {
            customer = getCustomer(customerId);
        }

        // Fails early with BadRequest when the customer has no wallet in this currency; fillWallet
        // repeats the same cache lookup.
        Wallet sellerWallet = mySendukuPayCache.getWallet(customer, currency);

        if (sellerWallet == null) {
            throw new AccessException(Status.BadRequest, "Wallet with specified currency not found");
        }

        try {
            Order order = fillWallet(customer, currency, value, description);
            this.orderId = order.getId();
        } catch (Exception e) {
            throw new AccessException(Status.ServerError, "Could not fill wallet: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * The prefix and phone fields are passed along with the email to the cache lookup.
     */
    public Customer getCustomerByEmail(String email) throws AccessException {
        try {
            return mySendukuPayCache.getCustomerByEmail(email, prefix, phone);
        } catch (Exception e2) {
            throw new AccessException(Status.ServerError, e2.getLocalizedMessage(), e2);
        }
    }

    /**
     * A missing customer gives NotFound and passes through unwrapped, while other failures become
     * ServerError. Each returned customer gets the resource's redeem currencies applied.
     */
    public Customer getCustomer(String customerId) throws AccessException {
        try {
            Customer c = mySendukuPayCache.getCustomer(customerId);
            if (c == null) {
                throw new AccessException(Status.NotFound, "Customer not found: " + customerId);
            } else {
                c.setRedeemCurrencies(redeemCurrencies);
                return c;
            }
        } catch (AccessException e) {
            throw e;
        } catch (Exception e2) {
            throw new AccessException(Status.ServerError, e2.getLocalizedMessage(), e2);
        }
    }

    public Seller getSeller(String customerId) throws AccessException {
        try {
            return mySendukuPayAdapter.getSeller(customerId);
        } catch (Exception e) {
            throw new AccessException(Status.ServerError, "Could not get seller", e);
        }
    }

    private Order fillWallet(Customer c, String currency, double value, String description) throws Exception {
        Wallet sellerWallet = mySendukuPayCache.getWallet(c, currency);
        try {
            return fillWallet(c, sellerWallet, value, description);
        } catch (Exception e) {
            logger.error(e.getLocalizedMessage(), e);
            throw new AccessException(Status.ServerError, "Could not fill wallet", e);
        }
    }

    /**
     * Credits a wallet with no outside payment. The order runs from the customer to itself, an ATM
     * payin of the value is recorded against it, and the order is accepted, paid out into the
     * wallet and validated, in that order. Finally the in-memory wallet balance is raised by
     * value.
     */
    private Order fillWallet(Customer c, Wallet w, double value, String description) throws Exception {
        Order o = new Order(description == null ? "Topup wallet - " + System.currentTimeMillis() : description, value, c.getId(), c.getId(), w.getCurrency());

        o = mySendukuPayAdapter.createOrder(o);
        orderId = o.id;
        logger.debug("created order: {}", o.id);

        // Wallet id 0 is passed here; the target wallet is only attached later through the payout.
        ATMPayin atm = (ATMPayin) Payin.getInstance(o.id, 0, ATMPayin.PAYIN_TYPE);
        atm.value = value;

        atm = mySendukuPayAdapter.createATMPayin(atm);
        logger.debug("Created ATMPayin id: {}", atm.getId());
        mySendukuPayAdapter.acceptOrder(o.id);

        Payout po = mySendukuPayAdapter.createWalletPayout(o.id, w.getId());
        logger.debug("Payout id: {}, status: {}", po.id, po.status);
        mySendukuPayAdapter.validateOrder(o.id);
        logger.debug("Validated order");
        w.updateBalance(value);
        return o;
    }

    private List<Order> transferCoupons(String fromCustomerId, String toCustomerId, Double value, String description) throws Exception {
        Customer from = getCustomer(fromCustomerId);
        Customer to = getCustomer(toCustomerId);
        return transferCoupons(from, to, value, description);
    }

    /**
     * Both wallets must exist in the given currency. A null value moves the whole source wallet
     * balance.
     */
    private Order transferBetweenWallets(String fromCustomerId, String toCustomerId, Double value, String currency, String description) throws Exception {
        Customer from = getCustomer(fromCustomerId);
        Customer to = getCustomer(toCustomerId);

        Wallet fromWallet = mySendukuPayCache.getWallet(from, currency);
        Wallet toWallet = mySendukuPayCache.getWallet(to, currency);

        if (fromWallet == null) {
            throw new AccessException(Status.NotFound, "Buyer wallet not found");
        }
        if (toWallet == null) {
            throw new AccessException(Status.NotFound, "Buyer wallet not found");
        }

        if (value == null) {
            value = fromWallet.getBalance();
        }

        return mySendukuPayAdapter.transferValueBetweenWallets(from.getId(), to.getId(), fromWallet.getId(), toWallet.getId(), value, description, currency);

    }

    public List<Order> transferCoupons(Customer from, Customer to, Double value, String description) throws Exception {
        return spendCoupons(from, to, value, description);
    }

    private double exchangeRateNet;
    private double exchangeRate;
    private static AtomicLong orderCount = new AtomicLong(0);

    /**
     * Synchronized on the instance, so two transfers through the same map never pick wallets at
     * the same time. Affordability is checked against the card's total balance. Wallets are then
     * drained in order: for value 30 with redeemable wallets A 20 and B 50, A gives 20 and is
     * marked emptied, then B gives the remaining 10. This yields two WalletTransfers sharing uuid.
     */
    private synchronized List<Order> spendCoupons(Customer buyer, Customer seller, Double value, String description) throws Exception {
        if (this.uuid == null) {
            throw new Exception("No uuid specified for transaction from " + buyer.uuid + " to " + seller.uuid + " with value " + value);
        }
        if (value != null) {
            buyer.setTryValue(value);
        }
        seller.setTryValue(0.0);

        double buyerBalance = buyer.getMyCard().getBalance();
        double sellerBalance = seller.getMyCard().getBalance();

        if (value != null && value > buyerBalance) {
            throw new SendukuTransactionException(SendukuTransactionException.NO_BALANCE);
        }
        if (value == null) {
            value = buyerBalance;
        }

        Double leftOver = value;
        List<WalletTransfer> transfers = new ArrayList<>();
        Set<String> emptiedWallet = new HashSet<>();
        while (leftOver > 0.0) {
            Wallet customerWallet = null;

            // Only wallets in a redeem currency, not yet emptied and with a positive balance
            // qualify. When none is left, get() throws NoSuchElementException; with a currencyHint
            // the search is retried without it once, otherwise the exception propagates.
            try {
                customerWallet = buyer.getMyCard(mySendukuPayAdapter, redeemCurrencies)
                        .getWallets()
                        .stream()
                        .filter(w -> !emptiedWallet.contains(w.getCurrency()))
                        .filter(w -> redeemCurrencies.contains(w.getCurrency()))
                        .filter(w -> w.getBalance() > 0.0)
                        .filter(w -> currencyHint == null || w.getCurrency().equals(currencyHint)).findFirst().get();
            } catch (Exception e) {
                if (customerWallet != null || this.currencyHint == null) {
                    throw e;
                }
                // try again without currencyHint
                customerWallet = buyer.getMyCard(mySendukuPayAdapter, redeemCurrencies)
                        .getWallets()
                        .stream()
                        .filter(w -> !emptiedWallet.contains(w.getCurrency()))
                        .filter(w -> redeemCurrencies.contains(w.getCurrency()))
                        .filter(w -> w.getBalance() > 0.0)
                        .findFirst().get();
            }

            logger.debug("Found customer wallet [{}]: {}, leftOver: {}", customerWallet.getCurrency(), customerWallet.getBalance(), leftOver);

            double transferValue;
            if (customerWallet.getBalance() >= leftOver) {
                transferValue = leftOver;
                leftOver = 0.0;
            } else {
                transferValue = customerWallet.getBalance();
                leftOver = leftOver - customerWallet.getBalance();
                emptiedWallet.add(customerWallet.getCurrency());
            }

            String currency = customerWallet.getCurrency();

            // The seller receives each part in its own wallet of the same currency as the buyer
            // wallet it came from.
            Wallet sellerWallet = mySendukuPayCache.getWallet(seller, currency);
            if (uuid == null) {
                logger.warn("No UUID specified for spendcoupons. Generating one");
                uuid = UUID.randomUUID().toString();
            }
            transfers.add(new WalletTransfer(uuid, customerWallet, buyer, sellerWallet, seller, transferValue, description, this.resource));
        }
        // The buyer's cached balance is lowered by the full value once the wallets are picked,
        // before any transfer runs, and put back when the transfers fail.
        mySendukuPayCache.updateBalance(buyer, buyerBalance - value);
        if (!performTransfers(transfers)) {
            mySendukuPayCache.updateBalance(buyer, buyerBalance);
            throw new AccessException(Status.ServerError, "Could not commit SendukuTransaction (see logs).");
        } else {
            List<Order> orders = new ArrayList<>();
            for (WalletTransfer wt : transfers) {
                orders.add(wt.getOrder());
            }

            if (mySendukuPayCache != null) {
                // The seller's cached balance rises by the full value as soon as performTransfers
                // reports success, whether or not every payout has completed.
                mySendukuPayCache.updateBalance(seller, sellerBalance + value);
            }
            return orders;
        }
    }

    /**
     * Works in two phases. First it creates an order and payin for each transfer not yet done. If
     * any of these fails, it refunds every transfer whose payin completed, registers refunds that
     * themselves fail in the retry store, and returns false. Then it accepts and validates the
     * payout of each uncommitted transfer into its destination wallet. Failed payouts are stored
     * for retry but still lead to true, so true only means every payin was created.
     */
    public boolean performTransfers(List<WalletTransfer> transfers) throws Exception {

        try {
            int counter = 0;
            for (WalletTransfer t : transfers) {
                if (!t.isCommitted() && !t.isPayinCompleted()) {
                    // The Part suffix counts only the payins created in this call, e.g. "Lunch
                    // Part 0" and "Lunch Part 1" for a two-wallet split.
                    Order o = mySendukuPayAdapter.createOrderAndPayin(t.getFromCustomer().getId(), t.getToCustomer().getId(), t.getFromWallet().getId(), t.getValue(), t.getDescription() + " Part " + counter, t.getFromWallet().getCurrency());
                    t.setOrder(o);
                    t.setPayinCompleted(true);
                    counter++;
                }
            }
        } catch (Exception outer_ex) {
            logger.error("Something went wrong creating order or payin, proceeding to refund any completed payins", outer_ex);
            // try to refund the payins
            transfers
                    .stream()
                    .filter(WalletTransfer::isPayinCompleted)
                    .forEach(t -> {
                        try {
                            mySendukuPayAdapter.refundPayin(t.getOrder().getPayIn());
                        } catch (Exception inner_ex) {
                            logger.error("Problem at refunding the payin, registering for retry", inner_ex);
                            SendukuRetryStore.getInstance().store(t, myAccess.getTenant(), SendukuRetryStore.REFUND_PAYIN_ACTION);
                        }
                    });

            return false;
        }
        transfers
                .stream()
                .filter(Predicate.not(WalletTransfer::isCommitted)) // now lets process all success payins
                .forEach(t -> {
                    try {
                        mySendukuPayAdapter.acceptPayoutValidate(t.getOrder().getId(), t.getToWallet().getId());
                        t.setCommitted(true);
                    } catch (Exception e) {
                        logger.error("Problem at processing the payout, registering for retry", e);
                        SendukuRetryStore.getInstance().store(t, myAccess.getTenant(), SendukuRetryStore.PROCESS_PAYOUT_ACTION);
                    }
                });
        return true;

    }

    /**
     * Stores the rate pair for fromCurrency to toCurrency through the adapter. Both rates are
     * primitive fields, so they are 0.0 unless setExchangeRate and setExchangeRateNet were called
     * first.
     */
    public void setForex(boolean b) throws MappableException {
        try {
            CurrencyConvert cc = new CurrencyConvert();
            cc.reset();
            cc.setAccess(myAccess);
            cc.setResource();
            mySendukuPayAdapter.storeExchangeRate(fromCurrency, toCurrency, exchangeRate, exchangeRateNet);
        } catch (Exception e) {
            throw new MappableException(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Must run before setResource and before any action, since they read the tenant and username
     * from this Access.
     */
    @Override
    public void load(Access access) throws MappableException, AccessException {
        this.myAccess = access;
    }

    /**
     * Nothing is written back here: every action talks to the adapter as soon as its setter is
     * called.
     */
    @Override
    public void store() throws MappableException, AccessException {
    }

    @Override
    public void kill() {
    }
}
