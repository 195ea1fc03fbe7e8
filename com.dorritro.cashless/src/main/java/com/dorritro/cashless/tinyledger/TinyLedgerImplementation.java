/*
 * Keeps a ledger of customers, sellers, wallets, orders and their payins and payouts, persisting
 * everything through one store held in a static field and shared by every instance, as is the
 * listener list. Orders move between states only through storeOrderState. createPayin sets
 * PENDING_PAYMENT, or PAID for ATM. callLink, confirmPayIn or failedPayin then settle the payin.
 * acceptOrder moves a PAID order that has a payout to PENDING_RELEASE, and validateOrder runs the
 * external payout and sets RELEASED. Wallet transactions are inserted only through updateWallet,
 * under a per-customer lock obtained from the store, and a store must be set before most calls
 * because they dereference it.
 */
package com.dorritro.cashless.tinyledger;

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
import com.dorritro.cashless.adapters.sendukupay.TokenizedCard;
import com.dorritro.cashless.adapters.sendukupay.Wallet;
import com.dorritro.cashless.adapters.sendukupay.WalletPayout;
import com.dorritro.cashless.api.ATMPayin;
import com.dorritro.cashless.api.BankPayin;
import com.dorritro.cashless.api.TokenPayin;
import com.dorritro.cashless.api.TokenizedCardPayin;
import com.dorritro.cashless.api.WalletPayin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TinyLedgerImplementation {
    /**
     * Static, so every instance shares one store; setLedgerStoreInterface and
     * clearLedgerStoreInterface swap it for all of them, and most methods use it without a null
     * check.
     */
    private static LedgerStoreInterface ledgerStore;
    /**
     * Also static, so a listener added through any instance is notified by every instance;
     * ArrayList accepts the same listener twice, and it is then called twice per event.
     */
    private static List<TinyLedgerListener> callbackListeners = new ArrayList<TinyLedgerListener>();
    private static final Logger logger = LoggerFactory.getLogger(TinyLedgerImplementation.class);
    /**
     * The tryLock wait, in seconds, used by updateWallet and exchangeCurrency.
     */
    private final static int CUSTOMER_LOCK_TIMEOUT = 20; // seconds

    public void activate(Map<String, String> properties) {
        logger.info("Started");
    }

    public void setLedgerStoreInterface(LedgerStoreInterface lsi) {
        ledgerStore = lsi;
        logger.info("Set store: {}", lsi);
    }

    public void clearLedgerStoreInterface(LedgerStoreInterface lsi) {
        // Clears the store whatever argument is passed; lsi is not compared with the current
        // store.
        ledgerStore = null;
    }

    // Bank Accounts
    public BankAccount getBankAccount(String uuid) {
        return ledgerStore.findBankAccount(uuid);
    }

    public List<BankAccount> getBankAccounts(Customer c) {
        return ledgerStore.findBankAccounts(c);
    }

    /**
     * Synchronized on this instance only, so it serializes calls on the same object even though
     * the store is shared; the store's returned account is returned rather than the argument.
     */
    public synchronized BankAccount createBankAccount(BankAccount ba, SendukuPayInterface mpi) throws LedgerStoreException {
        ba.setMySendukuPayAdapter(mpi);
        ba = ledgerStore.storeBankAccount(ba);
        return ba;
    }

    // Orders
    public String getOrderState(Order o) {
        return ledgerStore.fetchOrderState(o);
    }

    // Customers
    public List<Customer> getCustomers(String email) {
        // The email lookup yields at most one customer, so the list has zero or one element.
        Customer c = ledgerStore.findCustomerByEmail(email);
        List<Customer> l = new ArrayList<Customer>();
        if (c != null)
            l.add(c);
        return l;
    }

    public Seller getSeller(String uuid) {
        return ledgerStore.findSellerByUUID(uuid);
    }

    public Customer getCustomer(String uuid) {
        return ledgerStore.findCustomerByUUID(uuid);
    }

    public Customer getCustomer(int customer_id) {
        return ledgerStore.findCustomerById(customer_id);
    }

    /**
     * Tries three keys in turn: the numeric id if non-zero, then the uuid if non-null and
     * non-empty, then the email. The first hit wins and null comes back when all miss; a customer
     * with id 0 and uuid "" is looked up by email alone.
     */
    public Customer findCustomer(Customer c, SendukuPayInterface mpi) {
        Customer f = null;
        try {
            if (c.id != 0) {
                f = ledgerStore.findCustomerById(c.id);
                if (f != null)
                    return f;
            }

            if (c.uuid != null && !c.uuid.equals("")) {
                f = ledgerStore.findCustomerByUUID(c.uuid);
                if (f != null)
                    return f;
            }
            f = ledgerStore.findCustomerByEmail(c.getEmail());
            return f;
        } finally {
            if (f != null)
                f.setMySendukuPayAdapter(mpi);
        }
    }

    public Seller upsertSeller(Seller c, SendukuPayInterface mpi) throws LedgerStoreException {
        // An existing seller is matched only by uuid and returned as stored; no field of c is
        // copied onto it.
        Seller find = ledgerStore.findSellerByUUID(c.getUuid());

        if (find == null) {
            c.setMySendukuPayAdapter(mpi);
            c = ledgerStore.storeSeller(c);
            return c;
        } else {
            find.setMySendukuPayAdapter(mpi);
            return find;
        }
    }

    public Customer upsertCustomer(Customer c, SendukuPayInterface mpi) throws LedgerStoreException {
        // The adapter is set on c before the lookup, so it is already attached if c itself is
        // stored as a new customer.
        c.setMySendukuPayAdapter(mpi);
        Customer find = findCustomer(c, mpi);

        if (find == null) {
            c = ledgerStore.storeCustomer(c);
            return c;
        } else {
            // Only phone and prefix are copied onto an existing customer; any other changed field
            // on c is ignored.
            find.setPhone(c.getPhone());
            find.setPrefix(c.getPrefix());
            ledgerStore.updateCustomer(find);
            return find;
        }
    }

    // Wallet
    public Wallet createWallet(Customer c, String currency, String tag, SendukuPayInterface mpi)
            throws TinyLedgerException, LedgerStoreException {
        Wallet w;

        // findCustomer runs twice, once for the existence check and once to get the customer the
        // wallet is created for.
        if (findCustomer(c, mpi) == null) {
            throw new TinyLedgerException("Customer not found: " + c.getEmail());
        }
        Customer useCustomer = findCustomer(c, mpi);

        w = new Wallet();
        w.setCurrency(currency);
        w.setTag(tag);

        // The new wallet carries only currency and tag; the store links it to the customer and its
        // returned wallet is what the caller gets.
        w = ledgerStore.createWallet(useCustomer, w);

        return w;
    }

    public List<Wallet> getWallets(Customer c, SendukuPayInterface mpi) throws TinyLedgerException {
        if (findCustomer(c, mpi) == null)
            throw new TinyLedgerException("Customer not found: " + c.getEmail());
        Customer useCustomer = findCustomer(c, mpi);

        return ledgerStore.findCustomerWallets(useCustomer);
    }

    public Wallet getWallet(int id) {
        return ledgerStore.findWalletById(id);
    }

    public Wallet getWallet(String uuid) {
        return ledgerStore.findWalletByUUID(uuid);
    }

    // Orders
    public Order findOrder(int order_id) {
        return ledgerStore.findOrderById(order_id);
    }

    public Order findOrder(String uuid) {
        return ledgerStore.findOrderByUUID(uuid);
    }

    public Order createOrder(Order o, SendukuPayInterface mpi) throws LedgerStoreException {
        o.setMySendukuPayAdapter(mpi);
        o = ledgerStore.createOrder(o);
        return o;
    }

    /**
     * Requires an existing order with no payin in state CREATED; any of these checks throws before
     * anything is written.
     */
    public Payin createPayin(Payin p, SendukuPayInterface mpi) throws TinyLedgerException, LedgerStoreException {
        String state;
        Order o = ledgerStore.findOrderById(p.order_id);
        if (o == null)
            throw new TinyLedgerException("Order not found: " + p.order_id);
        o.setMySendukuPayAdapter(mpi);

        if (o.getPayIn() != null)
            throw new TinyLedgerException("Order already has a payin: " + o.id);

        state = getOrderState(o);
        if (!state.equals(OrderState.CREATED))
            throw new TinyLedgerException("Order in wrong state");

        // A fresh payin of the request's type is built from its order and wallet ids, and the
        // type-specific fields are copied by hand below, so a new payin subtype needs its own copy
        // step here.
        Payin payIn = Payin.getInstance(p.order_id, p.wallet_id, p.getType());
        if (p.getExtraConfig() != null) {
            payIn.setExtraConfig(p.getExtraConfig());
        }

        if (payIn instanceof ATMPayin) {
            ((ATMPayin) payIn).value = ((ATMPayin) p).value;
        }
        if (payIn instanceof TokenPayin) {
            ((TokenPayin) payIn).token = ((TokenPayin) p).token;
        }
        if (payIn instanceof TokenizedCardPayin) {
            ((TokenizedCardPayin) payIn).tokenizedCard = ((TokenizedCardPayin) p).tokenizedCard;
        }
        if (payIn instanceof BankPayin) {
            ((BankPayin) payIn).bankaccount_uuid = ((BankPayin) p).bankaccount_uuid;
        }

        payIn.setMySendukuPayAdapter(mpi);
        // The direct link is created before the payin is attached and the state stored, and it is
        // the key used to read the payin back below.
        payIn.createDirectLink(o);
        o.setPayIn(payIn);

        // ATM payins go straight to PAID; every other type waits in PENDING_PAYMENT until
        // callLink, confirmPayIn or failedPayin settles it.
        if (payIn instanceof ATMPayin)
            storeOrderState(o, OrderState.PAID); // automatically confirm ATM payins
        else
            storeOrderState(o, OrderState.PENDING_PAYMENT);
        // The payin is re-read from the store by its direct link so the caller gets the persisted
        // version, with the adapter attached again.
        Payin latest = findByDirectLink(payIn.direct_link);
        latest.setMySendukuPayAdapter(mpi);
        return latest;
    }

    /**
     * Finds the stored payin by direct link and its order, then sets the order to FAILED, which
     * through storeOrderState also records the payin as failed in the store.
     */
    public void failedPayin(Payin payin) throws TinyLedgerException {

        Payin found = ledgerStore.findPayinByDirectLink(payin.direct_link);
        if (found == null) {
            throw new TinyLedgerException("Payin cannot be confirmed. Not found: " + payin.direct_link);
        }
        Order o = ledgerStore.findOrderById(found.order_id);
        if (o == null) {
            throw new TinyLedgerException("Payin cannot be confirmed. Order not found: " + found.order_id);
        }
        o.setPayIn(payin);


        try {
            storeOrderState(o, OrderState.FAILED);
            // Listeners receive the payin re-read after the state change, through the same
            // onConfirmedPayin callback that confirmPayIn uses.
            for (TinyLedgerListener listener : callbackListeners) {
                listener.onConfirmedPayin(ledgerStore.findPayinByDirectLink(payin.direct_link));
            }
        } catch (LedgerStoreException e) {
            // Store failures are rethrown as TinyLedgerException carrying the store's message.
            throw new TinyLedgerException(e.getLocalizedMessage());
        }
    }

    public void confirmPayIn(Payin payin) throws TinyLedgerException {

        // Same lookup as failedPayin: the argument's direct link must match a stored payin whose
        // order still exists.
        Payin found = ledgerStore.findPayinByDirectLink(payin.direct_link);
        if (found == null) {
            throw new TinyLedgerException("Payin cannot be confirmed. Not found: " + payin.direct_link);
        }
        Order o = ledgerStore.findOrderById(found.order_id);
        if (o == null) {
            throw new TinyLedgerException("Payin cannot be confirmed. Order not found: " + found.order_id);
        }
        o.setPayIn(payin);

        try {
            // Setting PAID makes storeOrderState call confirmPayin on the store before the order
            // state itself is updated.
            storeOrderState(o, OrderState.PAID);
            for (TinyLedgerListener listener : callbackListeners) {
                listener.onConfirmedPayin(ledgerStore.findPayinByDirectLink(payin.direct_link));
            }
        } catch (LedgerStoreException e) {
            throw new TinyLedgerException("Payin cannot be confirmed. LedgerStore exception: " + e.getLocalizedMessage());
        }
    }

    public void cardAdded(TokenizedCard tokenizedCard) {
        for (TinyLedgerListener listener : callbackListeners) {
            listener.onCardAdded(tokenizedCard);
        }
    }

    /**
     * When the order already has a payout, that payout is returned instead of failing, unlike
     * createATMPayout and the bank variant of createPayout.
     */
    public Payout createPayout(Payout output, SendukuPayInterface mpi) throws TinyLedgerException {
        String errorMessage = null;
        try {
            Order o = ledgerStore.findOrderById(output.order_id);
            if (o == null)
                throw new TinyLedgerException("Order not found: " + output.order_id);

            o.setMySendukuPayAdapter(mpi);

            if (o.getPayOut() != null) {
                // Order has an associated payout
                logger.warn("Order already has a payout: " + o.id + ". Returning existing");
                return o.getPayOut();
            }

            // Only wallet payouts are checked: the wallet must exist, use the order's currency and
            // belong to the order's seller; ATM and bank payouts pass on without checks.
            if (output instanceof WalletPayout) {
                int walletId = ((WalletPayout) output).wallet_id;
                Wallet out = ledgerStore.findWalletById(walletId);
                if (out == null) {
                    errorMessage = "Could not find wallet with id: " + walletId;
                    throw new TinyLedgerException(errorMessage);
                }
                out.setMySendukuPayAdapter(mpi);

                if (!out.getCurrency().equals(o.getCurrency())) {
                    errorMessage = "Invalid currency for payout: " + out.getCurrency();
                    throw new TinyLedgerException(errorMessage);
                }

                // check wallet ownership
                if (out.getCustomer_id() != o.seller_id) {
                    errorMessage = "Payout wallet does not belong to seller: " + out.getCustomer_id() + "/" + o.seller_id;
                    throw new TinyLedgerException(errorMessage);
                }
            } else if (output instanceof ATMPayout) {

            } else if (output instanceof BankPayout) {

            }

            output.setMySendukuPayAdapter(mpi);
            o.setPayOut(output);

            // The payout is read back from the store as the first one listed for the order; an
            // empty list throws here and the catch below wraps it.
            Payout latest = ledgerStore.findPayoutsByOrderId(o.id).get(0);
            latest.setMySendukuPayAdapter(mpi);
            return latest;
        } catch (Exception e) {
            // errorMessage is set only by the three wallet checks, so only those failures are
            // recorded through failedPayout with errorCode "-1"; a missing order or any other
            // error is only rethrown.
            if (errorMessage != null) {
                // record the payout failure before rethrowing
                output.errorCode = "-1";
                output.errorMessage = errorMessage;
                try {
                    output.setMySendukuPayAdapter(mpi);
                    ledgerStore.failedPayout(output);
                } catch (LedgerStoreException e1) {
                    // If recording the failure itself fails, the original error's message is still
                    // the one thrown.
                    throw new TinyLedgerException(e.getLocalizedMessage());
                }
            }

            throw new TinyLedgerException(e.getLocalizedMessage());
        }
    }

    /**
     * Releases an order that is PAID, VALIDATED or PENDING_RELEASE and has a payout, by running
     * the external payout; an order already RELEASED is ignored, so repeat calls do nothing.
     */
    public void validateOrder(Order o) throws TinyLedgerException, LedgerStoreException {

        Order use = ledgerStore.findOrderById(o.id);
        if (use == null)
            throw new TinyLedgerException("Order not found: " + o.id);

        String state = getOrderState(use);
        if (state.equals(OrderState.RELEASED)) {
            // Order was already validated and released. Do nothing
            logger.warn("Validating already released order {}. Ignoring", o.id);
            return;
        }

        if (!state.equals(OrderState.VALIDATED) && !state.equals(OrderState.PAID) && !state.equals(OrderState.PENDING_RELEASE)) {
            throw new TinyLedgerException("Cannot validate order " + o.id + ". Wrong state: " + o.status);
        }


        if (use.getPayOut() == null)
            throw new TinyLedgerException("Payout not found: " + o.id);
        use.getPayOut();
        // For a wallet payout, updateWallet credits the seller wallet with the order value and
        // sets RELEASED; an order value of 25.0 inserts a +25.0 transaction on that wallet.
        if (use.getPayOut() instanceof WalletPayout) {

            int wallet_id = ((WalletPayout) use.getPayOut()).getWalletId();
            Wallet out = ledgerStore.findWalletById(wallet_id);

            // The external payout runs before the wallet credit, so on failure the payin is
            // refunded and nothing is credited.
            use.getPayOut().performExternalPayout();
            if (use.getPayOut().hasFailed()) {
                // refundPayin returns null for a null payin and throws for a non-wallet payin, in
                // which case its exception replaces the one below.
                refundPayin(use.getPayIn());
                throw new TinyLedgerException("Cannot validated order. Payin refunded. Payout failed: "
                        + use.getPayOut().getFailedReason());
            }
            updateWallet(out, use.value, use, OrderState.RELEASED, null, null);
        } else {

            // Bank payouts need their bank account loaded from the store and attached before the
            // external call.
            if (use.getPayOut() instanceof BankPayout) {
                BankPayout bpo = (BankPayout) use.getPayOut();

                BankAccount bankAccout = ledgerStore.findBankAccount(bpo.getBankAccountId());
                bpo.setBankAccount(bankAccout);
            }

            use.getPayOut().performExternalPayout();
            if (use.getPayOut().hasFailed()) {
                // Unlike the wallet branch, this branch records the failed payout in the store
                // before refunding.
                ledgerStore.failedPayout(use.getPayOut());
                refundPayin(use.getPayIn());
                throw new TinyLedgerException("Cannot validated order. Payout failed: "
                        + use.getPayOut().getFailedReason());
            }

            // storeOrderState reloads the order by id, so passing the caller's o has the same
            // effect as passing use.
            storeOrderState(o, OrderState.RELEASED);
        }
    }

    /**
     * Returns the store's lock for a customer uuid; updateWallet and exchangeCurrency take this
     * same lock.
     */
    public Lock getLock(final String customerUUID) {
        return ledgerStore.getLock(customerUUID);
    }

    /**
     * @param usedLock  If you want to update the wallet  while outside holding the lock, pass it in this argument.
     */
    private void updateWallet(Wallet wallet, double value, Order o, String newState, ForeignExchange fe, Lock usedLock)
            throws TinyLedgerException, LedgerStoreException {
        // Start time for the duration added to Statistics; an exception skips the duration update,
        // though totalWalletUpdates has already been incremented.
        long start = System.currentTimeMillis();
        Statistics.totalWalletUpdates++;
        // The transaction type is FOREIGN_EXCHANGE whenever fe is given, otherwise ORDER.
        String type = fe != null ? "FOREIGN_EXCHANGE" : "ORDER";
        boolean newLock = false;
        boolean locked = false;

        // With no lock passed in, the customer's lock is fetched and must be acquired here within
        // the timeout; a passed-in lock is neither locked nor unlocked here, so the caller must
        // already hold it.
        if (usedLock == null) {
            usedLock = ledgerStore.getLock(wallet.getCustomerUUID());
            newLock = true;
        }
        try {
            if (newLock && !usedLock.tryLock(CUSTOMER_LOCK_TIMEOUT, TimeUnit.SECONDS)) {
                throw new TinyLedgerException("Could not insert transaction. Lock not acquired for " + o.description);
            } else {
                // locked mirrors newLock so the finally block releases only a lock that this call
                // acquired.
                locked = newLock;
                ledgerStore.insertTransaction(wallet, o, fe, value, type);
            }
        } catch (TinyLedgerException tle) {
            throw tle;
        } catch (LedgerStoreException lse) {
            throw lse;
        } catch (InterruptedException e) {
            // An interrupt while waiting becomes a TinyLedgerException; the lock was not acquired,
            // so nothing is unlocked.
            throw new TinyLedgerException("Could not acquire lock for " + wallet.getCustomerUUID() + ": "
                    + e.getLocalizedMessage());
        } finally {
            if (locked)
                usedLock.unlock();
        }

        // The order state is stored after the lock is released, so the transaction and the state
        // change are not under the same lock; foreign exchange calls pass a null order and store
        // no state.
        if (o != null)
            storeOrderState(o, newState);

        int duration = (int) (System.currentTimeMillis() - start);
        Statistics.totalTimeWalletUpdates += duration;
    }

    /**
     * Moves a PAID order towards release after checking that the payin fits the order. An ATM
     * amount must equal the order value and a wallet payin's currency must equal the order
     * currency, while bank and token payins are not checked. An order already RELEASED is ignored.
     */
    public void acceptOrder(Order o) throws TinyLedgerException, LedgerStoreException {

        Order use = ledgerStore.findOrderById(o.id);
        if (use == null)
            throw new TinyLedgerException("Order not found: " + o.id);

        String state = getOrderState(use);
        if (state.equals(OrderState.RELEASED)) {
            // Order was already validated and released. Do nothing
            logger.warn("Accepting already released order {}. Ignoring", o.id);
            return;
        }

        if (!state.equals(OrderState.PAID)) {
            throw new TinyLedgerException("Order does not have status PAID");
        }

        // Make sure that the payments data  equal values associated with Order
        Payin payin = use.getPayIn();

        if ((payin instanceof BankPayin) || (payin instanceof TokenPayin)) {
            // Bank payment cannot be immediately validated
        } else if (payin instanceof ATMPayin) {
            double d = ((ATMPayin) payin).getValue();
            // The comparison is exact on doubles, so 10.0 against 10.000000001 is rejected.
            if (d != use.value) {
                throw new TinyLedgerException("Invalid atm payin amount");
            }
        } else {
            int wallet_id = use.getPayIn().getWalletId();
            Wallet in = ledgerStore.findWalletById(wallet_id);

            // On a currency mismatch the payin is refunded before throwing, which sets the order
            // to CANCELED through refundPayin.
            if (!in.getCurrency().equals(use.currency)) {
                refundPayin(use.getPayIn());
                throw new TinyLedgerException("Invalid currency for payin: " + in.getCurrency());
            }
        }

        // Without a payout the order stays PAID; with one it becomes PENDING_RELEASE, and only a
        // wallet payout's currency is checked first. The PAID test below always holds here, since
        // every other state returned or threw above.
        if (use.getPayOut() != null) {

            if (state.equals(OrderState.PAID)) {
                if (use.getPayOut() instanceof WalletPayout) {
                    int wallet_id = ((WalletPayout) use.getPayOut()).getWalletId();
                    Wallet out = ledgerStore.findWalletById(wallet_id);

                    if (!out.getCurrency().equals(use.currency)) {
                        refundPayin(use.getPayIn());
                        throw new TinyLedgerException("Invalid currency for payout: " + out.getCurrency());
                    }

                } else if (use.getPayOut() instanceof ATMPayout) {
                } else if (use.getPayOut() instanceof BankPayout) {
                }
                storeOrderState(use, OrderState.PENDING_RELEASE);
            }
        }
    }

    public Payin findByDirectLink(String directLink) {
        return ledgerStore.findPayinByDirectLink(directLink);
    }

    public Payin findByExternalReferenceId(String externalReferenceId) {
        return ledgerStore.findPayinByExternalReferenceId(externalReferenceId);
    }

    /**
     * Settles a payin from its direct link: a wallet payin debits the payer wallet and sets PAID,
     * while a token payin is claimed and then confirmed or failed. Orders already PAID,
     * PENDING_RELEASE or RELEASED are rejected, so the same link cannot charge twice.
     */
    public Payin callLink(String directLink, SendukuPayInterface mpi) throws TinyLedgerException, LedgerStoreException {

        Payin found = ledgerStore.findPayinByDirectLink(directLink);
        if (found == null) {
            throw new TinyLedgerException("Invalid payment link");
        }
        found.setMySendukuPayAdapter(mpi);

        Order use = ledgerStore.findOrderById(found.order_id);
        if (use == null) {
            throw new TinyLedgerException("Could not find order " + found.order_id);
        }

        String state = ledgerStore.fetchOrderState(use);
        if (state.equals(OrderState.PAID) || state.equals(OrderState.PENDING_RELEASE) || state.equals(OrderState.RELEASED)) {
            throw new TinyLedgerException("Order is in wrong state. Cannot call direct_link twice");
        } else {
            if (found instanceof WalletPayin) {
                Wallet in = ledgerStore.findWalletById(use.getPayIn().getWalletId());
                in.setMySendukuPayAdapter(mpi);
                // The debit is the negated order value, so 25.0 becomes a -25.0 transaction on the
                // payer wallet, and updateWallet stores PAID afterwards.
                updateWallet(in, -1.0 * use.value, use, OrderState.PAID, null, null);
            }
            else if (found instanceof TokenPayin) {
                TokenPayin tokenPayin = (TokenPayin) found;
                tokenPayin.setMySendukuPayAdapter(mpi);
                // claimToken's result decides between confirmPayIn, which sets PAID, and
                // failedPayin, which sets FAILED; both notify listeners.
                if (tokenPayin.claimToken()) {
                    confirmPayIn(tokenPayin);
                } else {
                    System.err.println("error code: " + tokenPayin.errorCode);
                    use.setPayIn(tokenPayin);
                    failedPayin(tokenPayin);
                }
            } else {
                throw new TinyLedgerException("Unsupported Payin method for callLink: " + found.getType());
            }
        }
        return found;
    }

    /**
     * Reverses a wallet payin by crediting the order value back to the payer wallet and setting
     * CANCELED. A null payin or one whose status is not PAID returns null with no change, and any
     * other payin type throws.
     */
    public Payin refundPayin(Payin payin) throws TinyLedgerException, LedgerStoreException {
        if (payin == null) {
            logger.warn("Cannot refund payin. Payin is null");
            return null;
        }

        if (!payin.getType().equals(WalletPayin.PAYIN_TYPE))
            throw new TinyLedgerException("Can only refund payin that has type WALLET");

        // Cannot refund a payin that is not confirmed
        if (!payin.status.equals(Payin.PayInStatus.PAID.toString())) {
            logger.warn("Cannot refund payin. Payin status is not PAID.");
            return null;
        }

        Order use = ledgerStore.findOrderById(payin.order_id);
        if (use == null)
            throw new TinyLedgerException("Could not find order " + payin.order_id);

        String state = ledgerStore.fetchOrderState(use);
        // Refunds are allowed only before release, in PAID, PENDING_RELEASE or VALIDATED;
        // storeOrderState would also refuse to move a RELEASED order to CANCELED.
        if (!state.equals(OrderState.PAID) && !state.equals(OrderState.PENDING_RELEASE) && !state.equals(OrderState.VALIDATED))
            throw new TinyLedgerException("Order is in wrong state. Can only refund an order with status PAID, PENDING_RELEASE or VALIDATED");

        // The wallet comes from the order's stored payin, not from the argument.
        Wallet in = ledgerStore.findWalletById(use.getPayIn().getWalletId());

        // CANCELED makes storeOrderState call refundPayin on the store, after the +value
        // transaction has been inserted.
        updateWallet(in, use.value, use, OrderState.CANCELED, null, null);
        // Returns the payin re-read from the store after the refund.
        return ledgerStore.findPayinByDirectLink(payin.direct_link);
    }

    /**
     * Moves money between two distinct wallets, debiting the from wallet by fe's value and
     * crediting the to wallet with the amount fe.calcForeignExchange returns, both while holding
     * the from customer's lock.
     */
    public void exchangeCurrency(ForeignExchange fe, SendukuPayInterface mpi) throws TinyLedgerException,
            LedgerStoreException {
        Wallet from, to;
        double convertedValue;
        double fromValue;

        from = ledgerStore.findWalletById(fe.getWallet_from());
        if (from == null)
            throw new TinyLedgerException("In exchangeCurrency. From wallet not found: " + fe.getWallet_from());
        to = ledgerStore.findWalletById(fe.getWallet_to());
        if (to == null)
            throw new TinyLedgerException("In exchangeCurrency. To wallet not found: " + fe.getWallet_to());

        // Wallets are compared by id, so two lookups of the same wallet are rejected.
        if (from.getId() == to.getId())
            throw new TinyLedgerException("In exchangeCurrency. To and from wallets cannot be the same");
        fe.setMySendukuPayAdapter(mpi);
        convertedValue = fe.calcForeignExchange(mpi);
        fromValue = fe.getValue();

        // A missing uuid is filled with the first 12 characters of a random UUID string after its
        // dashes are removed.
        if (fe.uuid == null)
            fe.uuid = UUID.randomUUID().toString().replace(" ", "").replace("-", "").substring(0, 12);

        // Only the from wallet's customer lock is taken; it is passed to both updateWallet calls
        // so they do not try to lock again.
        Lock lock = ledgerStore.getLock(from.getCustomerUUID());
        boolean isLockAcquired = false;
        boolean firstSucceeded = false;
        try {
            isLockAcquired = lock.tryLock(CUSTOMER_LOCK_TIMEOUT, TimeUnit.SECONDS);
            if (isLockAcquired) {

                updateWallet(from, -1 * fromValue, null, null, fe, lock);
                // firstSucceeded records that the debit was inserted, so the catch knows whether
                // to compensate.
                firstSucceeded = true;
                updateWallet(to, convertedValue, null, null, fe, lock);
            } else
                throw new TinyLedgerException("Could not get lock for customer " + from.getUuid() + " in " + CUSTOMER_LOCK_TIMEOUT + " seconds");
        } catch (Exception e) {
            // Any failure is logged. When it happens before the debit, including the lock timeout,
            // it is rethrown as TinyLedgerException with the original message.
            logger.error(e.getLocalizedMessage());
            if (firstSucceeded) {
                //since its in the multiple transactions we need to rollback this portion
                logger.error("Reverting first part of exchange due to failed second part...");
                // Compensation credits back exactly fromValue as another transaction under the
                // still-held lock, so a failed credit after a 100.0 debit inserts +100.0 on the
                // from wallet. If this call throws, its exception propagates instead, and finally
                // still releases the lock.
                updateWallet(from, 1.0 * fromValue, null, null, fe, lock);
                throw new TinyLedgerException("Could not exchange currency due to failed second part of exchange...");
            } else
                throw new TinyLedgerException(e.getLocalizedMessage());
        } finally {
            if (isLockAcquired)
                lock.unlock();
        }
    }

    public void storeExchangeRate(String fromCurrency, String toCurrency, double rate, double netRate) {
        // The rate the store returns is passed to every listener.
        ExchangeRate er = ledgerStore.storeExchangeRate(fromCurrency, toCurrency, rate, netRate);
        for (TinyLedgerListener listener : callbackListeners) {
            listener.onUpdateExchangeRate(er);
        }
    }

    public double calcForeignExchange(String fromCurrency, String toCurrency, double amount)
            throws TinyLedgerException {
        // Defaults to the gross rate rather than the net rate.
        return calcForeignExchange(fromCurrency, toCurrency, amount, false);
    }

    public double calcForeignExchange(String fromCurrency, String toCurrency, double amount, boolean useNet)
            throws TinyLedgerException {
        List<ExchangeRate> rates = ledgerStore.findExchangeRates(fromCurrency);
        if (rates == null || rates.isEmpty()) {
            throw new TinyLedgerException("Unknown currency in calculating forex: " + fromCurrency);
        }

        // -1 marks that no rate matched, so a stored rate of exactly -1 would be reported as
        // missing; only the first rate whose target currency matches is used.
        double rate = -1;
        for (ExchangeRate er : rates) {
            if (er.getToCurrency().equals(toCurrency)) {
                rate = useNet ? er.getNetRate() : er.getRate();
                break;
            }
        }
        if (rate == -1)
            throw new TinyLedgerException("Could not find exchangerate for " + fromCurrency + " to " + toCurrency);
        // The product goes through Double.toString before BigDecimal and is then rounded to 14
        // decimals HALF_UP: rate 1.1 times amount 3 gives 3.3000000000000003, which rounds to
        // 3.30000000000000 and returns 3.3.
        BigDecimal bd = new BigDecimal(Double.toString(rate * amount));
        bd = bd.setScale(14, RoundingMode.HALF_UP);

        return bd.doubleValue();
    }

    /**
     * Same lookup as calcForeignExchange, but it always takes the gross rate and sets it on forex
     * instead of computing an amount.
     */
    public void setForeignExchange(ForeignExchange forex) throws TinyLedgerException {
        List<ExchangeRate> rates = ledgerStore.findExchangeRates(forex.getFrom());
        if (rates == null || rates.isEmpty()) {
            throw new TinyLedgerException("Unknown currency in calculating forex: " + forex.getFrom());
        }

        double rate = -1;
        for (ExchangeRate er : rates) {
            if (er.getToCurrency().equals(forex.getTo())) {
                rate = er.getRate();
                break;
            }
        }
        if (rate == -1)
            throw new TinyLedgerException("Could not find exchangerate for " + forex.getFrom() + " to " + forex.getTo());

        forex.setRate(rate);
    }

    public Address updateCustomerAddress(Customer c, Address a) throws LedgerStoreException {
        return ledgerStore.storeCustomerAddress(c, a);
    }

    /**
     * Returns the first address whose name equals the argument, or null when none does.
     */
    public Address findCustomerAddress(Customer c, String name) {
        List<Address> all = ledgerStore.findAddresses(c);
        for (Address a : all) {
            if (a.name.equals(name))
                return a;
        }
        return null;
    }

    public List<Address> findCustomerAddresses(Customer c) throws LedgerStoreException {
        return ledgerStore.findAddresses(c);
    }

    public void addCallBackListener(TinyLedgerListener listener) {
        callbackListeners.add(listener);
    }

    public void removeCallBackListener(TinyLedgerListener listener) {
        // ArrayList.remove drops only the first occurrence, so a listener added twice stays
        // registered once.
        callbackListeners.remove(listener);
    }


    /**
     * Unlike createPayout(Payout), this fails when the order already has a payout. The new
     * ATMPayout is built from the order id alone, so no other field of atm is used.
     */
    public Payout createATMPayout(ATMPayout atm, SendukuPayInterface mpi) throws TinyLedgerException {
        Order o = ledgerStore.findOrderById(atm.order_id);
        if (o == null)
            throw new TinyLedgerException("Order not found: " + atm.order_id);

        if (o.getPayOut() != null)
            throw new TinyLedgerException("Order already has a payout: " + o.id);

        ATMPayout payOut = new ATMPayout(atm.order_id);
        payOut.setMySendukuPayAdapter(mpi);
        o.setPayOut(payOut);

        return payOut;
    }

    public List<Payout> findPayoutsByOrderId(int order_id) throws LedgerStoreException {
        return ledgerStore.findPayoutsByOrderId(order_id);
    }

    public List<Payin> findPayinsByOrderId(int order_id) throws LedgerStoreException {
        return ledgerStore.findPayinsByOrderId(order_id);
    }

    /**
     * Bank variant: fails on an existing payout and builds the payout from the order and bank
     * account ids.
     */
    public BankPayout createPayout(int order_id, int bankaccount_id, SendukuPayInterface mpi)
            throws TinyLedgerException {
        Order o = ledgerStore.findOrderById(order_id);
        if (o == null)
            throw new TinyLedgerException("Order not found: " + order_id);

        if (o.getPayOut() != null)
            throw new TinyLedgerException("Order already has a payout: " + o.id);

        BankPayout payOut = new BankPayout(order_id, bankaccount_id);
        payOut.setMySendukuPayAdapter(mpi);
        o.setPayOut(payOut);

        return payOut;
    }

    /**
     * Reloads the order and refuses to leave RELEASED, then checks that any wallet named by a
     * wallet payin or payout exists. It records FAILED, PAID or CANCELED on the payin in the
     * store, writes the order state, and for RELEASED confirms the payout.
     */
    public void storeOrderState(Order o, String state) throws LedgerStoreException {
        o = ledgerStore.findOrderById(o.id);

        // RELEASED to RELEASED is allowed and any other move away from RELEASED throws; the check
        // reads the reloaded order's status, not the argument's.
        if (o.status.equals(OrderState.RELEASED) && !state.equals(OrderState.RELEASED))
            throw new LedgerStoreException("Cannot change state of order that has been RELEASED");

        // Verify wallet
        if (o.getPayIn() != null && o.getPayIn().getType().equals(WalletPayin.PAYIN_TYPE)) {
            int w_id = o.getPayIn().getWalletId();
            Wallet w = ledgerStore.findWalletById(w_id);
            if (w == null)
                throw new LedgerStoreException("Invalid wallet id specified for payin: " + w_id);
        }

        if (o.getPayOut() != null && o.getPayOut().getType().equals(WalletPayout.PAYOUT_TYPE)) {
            int w_id = ((WalletPayout) o.getPayOut()).getWalletId();
            Wallet w = ledgerStore.findWalletById(w_id);
            if (w == null)
                throw new LedgerStoreException("Invalid wallet id specified for payout: " + w_id);
        }

        // The payin is recorded before the order state is written, so if updateOrderState then
        // fails the payin change is already stored.
        if (state.equals(OrderState.FAILED)) {
            if (o.getPayIn() == null)
                throw new LedgerStoreException("No Payin associated with Order");
            ledgerStore.failedPayin(o.getPayIn());
        } else if (state.equals(OrderState.PAID)) {
            if (o.getPayIn() == null)
                throw new LedgerStoreException("No Payin associated with Order");
            ledgerStore.confirmPayin(o.getPayIn());
        } else if (state.equals(OrderState.CANCELED)) {
            if (o.getPayIn() == null)
                throw new LedgerStoreException("No Payin associated with Order");
            ledgerStore.refundPayin(o.getPayIn());
        }

        try {
            ledgerStore.updateOrderState(o, state);
        } catch (Exception e) {
            throw new LedgerStoreException(e);
        }

        // The payout is confirmed after the order state is written, so an order without a payout
        // is already set to RELEASED when this throws.
        if (state.equals(OrderState.RELEASED)) {
            if (o.getPayOut() == null)
                throw new LedgerStoreException("No Payout associated with Order");
            ledgerStore.confirmPayout(o.getPayOut());
        }
    }

}
