/*
 * Integration tests for the MongoDB-backed ledger store, run against a local database named
 * ledger_unit_test, both by calling the store directly and through TinyLedgerImplementation with a
 * TinyLedgerConnector. Before each test, setup registers a client with MongoManager under the
 * datasource name "ledger", drops the whole database, activates a fresh LedgerStoreMongoDB and
 * plugs it into the ledger, so ids and counts start from an empty store. After each test, cleanup
 * shuts the client down and deactivates the store. Helper methods create customers, sellers and
 * wallets and run a full order flow (fakeOrder), which the balance, locking, concurrency and
 * timing tests build on. Overloaded equals helpers compare a stored entity with its reloaded copy
 * field by field.
 */
package com.dorritro.cashless.tinyledger.implementation.mongodb;

import com.dexels.navajo.document.Navajo;
import com.dexels.navajo.document.NavajoFactory;
import com.dexels.navajo.mongo.MongoManager;
import com.dexels.navajo.mongo.client.MongoClient;
import com.dexels.navajo.mongo.client.MongoClientImpl;
import com.dexels.navajo.script.api.Access;
import com.dexels.navajo.script.api.CompiledScriptMock;
import com.dorritro.cashless.adapters.sendukupay.Address;
import com.dorritro.cashless.adapters.sendukupay.BankAccount;
import com.dorritro.cashless.adapters.sendukupay.BankPayout;
import com.dorritro.cashless.adapters.sendukupay.Customer;
import com.dorritro.cashless.adapters.sendukupay.Order;
import com.dorritro.cashless.adapters.sendukupay.Payin;
import com.dorritro.cashless.adapters.sendukupay.Payout;
import com.dorritro.cashless.adapters.sendukupay.Seller;
import com.dorritro.cashless.adapters.sendukupay.Wallet;
import com.dorritro.cashless.adapters.sendukupay.WalletPayout;
import com.dorritro.cashless.api.ATMPayin;
import com.dorritro.cashless.tinyledger.LedgerStoreException;
import com.dorritro.cashless.tinyledger.TinyLedgerImplementation;
import com.dorritro.cashless.tinyledger.connector.TinyLedgerConnector;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ITTestMongoDBStore {

    /**
     * Database used by every test; setup drops it before each test, so nothing kept in it survives
     * a run.
     */
    private static final String DATABASE_NAME = "ledger_unit_test";

    /**
     * Tenant written into every Access built by createAccess and set by hand on most entities
     * before they reach the store.
     */
    public static final String TEST_TENANT = "sometenant";

    /**
     * Passed as the "name" setting when the client is registered with MongoManager.
     */
    public static final String DATASOURCE_NAME = "ledger";

    /**
     * Created by createMongoClient. JUnit 4 builds a new instance for each test method, so each
     * test registers its own client.
     */
    private MongoClient mongoClient = null;

    /**
     * Store under test, rebuilt and activated in setup for each test.
     */
    LedgerStoreMongoDB store;

    /**
     * Ledger logic wired to the store in setup; the helpers use it for customers, wallets and
     * order flows.
     */
    TinyLedgerImplementation tiny;

    /**
     * Connector shared by the customer and wallet helpers; fakeOrder builds its own instead.
     */
    TinyLedgerConnector connector;

    /**
     * The null check returns early when a client already exists on this instance, so a repeat call
     * neither opens a second connection nor registers it twice with MongoManager.
     */
    public void createMongoClient() throws Exception {
        if (mongoClient != null) {
            return;
        }
        mongoClient = new MongoClientImpl("mongodb://localhost", DATABASE_NAME);

        Map<String, Object> settings = new HashMap<>();
        settings.put("name", DATASOURCE_NAME);
        MongoManager.getInstance().addMongoClient(mongoClient, settings);
    }

    /**
     * Shortcut for an Access whose input and output documents are both fresh empty Navajo
     * documents.
     */
    public static Access createAccess() {
        return createAccess(null);
    }

    /**
     * Passes a null output document on, which the three-argument overload replaces with an empty
     * one.
     */
    public static Access createAccess(Navajo inDoc) {
        return createAccess(inDoc, null);
    }

    /**
     * Builds an Access for TEST_TENANT with a mock compiled script. Null input or output documents
     * are replaced with empty Navajo documents, so callers never get an Access with a missing
     * document.
     */
    public static Access createAccess(Navajo inDoc, Navajo outDoc) {
        Access access = new Access();
        access.setTenant(TEST_TENANT);
        access.setCompiledScript(new CompiledScriptMock());
        if (inDoc == null) {
            inDoc = NavajoFactory.getInstance().createNavajo();

        }
        access.setInDoc(inDoc);

        if (outDoc == null) {
            outDoc = NavajoFactory.getInstance().createNavajo();
        }
        access.setOutDoc(outDoc);

        return access;
    }

    /**
     * The client must exist before the database can be dropped. The store is then activated with a
     * settings map that names the same database, and only after that is it handed to the ledger,
     * so every ledger call in a test reaches an empty, active store.
     */
    @Before
    public void setup() throws Exception {
        createMongoClient();
        System.err.println("client: " + mongoClient + ", db: " + mongoClient.getDatabase());
        // Dropping the database resets the generated ids; testStoreBankAccount depends on this
        // when it expects id 1.
        mongoClient.getMongoDatabase().drop();

        store = new LedgerStoreMongoDB();
        Map<String, String> settings = new HashMap<String, String>();
        settings.put("MongoDatabase" , DATABASE_NAME);
        // The manager has to be set before activate, because activation is given only the database
        // name and the client was registered with MongoManager just above.
        store.setMongoManager(MongoManager.getInstance());
        store.activate(settings);

        tiny = new TinyLedgerImplementation();

        tiny.setLedgerStoreInterface(store);

        // The null second argument is passed unchanged into the connector constructor.
        connector = new TinyLedgerConnector(createAccess(),null);

    }

    /**
     * Exceptions from shutdown or deactivate are caught and dropped, so cleanup itself never makes
     * a test fail.
     */
    @After
    public void cleanup() throws Exception {
        try {
            System.err.println("Calling after");
            mongoClient.shutdown();
            store.deactivate();
        } catch (Exception e) {
        }
    }

    
    /**
     * Runs one full order for amount: create the order with customer c as both parties, pay it in
     * through an ATM payin, pay it out to wallet w, then accept and validate it. The balance tests
     * expect w.getBalance() on this same Wallet object to have grown by amount afterwards. For
     * example, one call with 10.0 on a new wallet leaves a balance of 10.0.
     */
    private void fakeOrder(Customer c, Wallet w, double amount, int index) throws Exception {

        // Each call builds its own connector and Access, so the threads in the concurrency tests
        // never share one.
        TinyLedgerConnector connector = new TinyLedgerConnector(createAccess(), null);
        connector.setTinyLedgerImplementation(tiny);


        Order order = new Order(
                "Test Order "+index, 
                amount, c.getId(), c.getId(), "AUD"
        );
        
        // The order has to be stored first, because the payin and payout below are keyed on the id
        // it returns.
        order = tiny.createOrder(order, connector);
    
        // The payin covers the whole order amount.
        ATMPayin atm = new ATMPayin(order.id, amount);
        tiny.createPayin(atm, connector);
        
        
        WalletPayout payOut = new WalletPayout(order.id, w.getId());
        tiny.createPayout(payOut, connector);
        
        // Accept comes before validate; the balance checks are made only after both have run.
        tiny.acceptOrder(order);
        tiny.validateOrder(order);

        
        System.err.println("fakeOrder: "+index+" done!");

    }

    /**
     * Leaves the tenant unset and goes through upsertCustomer with the shared connector. The store
     * call in failedStoresAreThrown rejects a customer that has no tenant.
     */
    private Customer createCustomer() throws Exception {

        Customer c = new Customer("Test Customer", "Test", "", "test@test.nl", "8987987");

        c = tiny.upsertCustomer(c, connector);

        return c;
    }

    /**
     * Second customer with a different email from createCustomer, so the email lookups and
     * per-customer filters can tell the two apart.
     */
    private Customer createCustomer2() throws Exception {

        Customer c = new Customer("Test 2 Customer", "Test2", "", "test2@test2.nl", "8987987");

        c.tenant = TEST_TENANT;

        c = tiny.upsertCustomer(c, connector);

        return c;
    }

    /**
     * Third distinct customer, used only by testConcurrencyMultipleCustomers.
     */
    private Customer createCustomer3() throws Exception {

        Customer c = new Customer("Test 3 Customer", "Test3", "", "test3@test3.nl", "8987987");

        c.tenant = TEST_TENANT;

        c = tiny.upsertCustomer(c, connector);

        return c;
    }

    /**
     * Saved straight to the store rather than through the ledger, with the tenant set by hand.
     */
    private Seller createSeller() throws Exception {

        Seller c = new Seller("Aap", "NL", "23232", "seller@aap.nl");

        c.tenant = TEST_TENANT;

        c = store.storeSeller(c);

        return c;
    }

    /**
     * Returns the customer's existing wallet in the given currency if there is one, otherwise
     * creates it. Two calls for the same currency therefore give back the same wallet. The log
     * line says AUD whatever currency was asked for.
     */
    private Wallet createWallet(Customer c, String currency) throws Exception {

        List<Wallet> wallets = tiny.getWallets(c, connector);

        for (Wallet w : wallets) {
            if (w.getCurrency().equals(currency)) {
                System.err.println("Returning existing AUD wallet: " + w.getId());
                return w;
            }
        }

        // The currency is passed for both string arguments.
        Wallet w = tiny.createWallet(c, currency, currency, connector);
        // The tenant is set only on the returned object, after the wallet has already been
        // created.
        w.tenant = TEST_TENANT;
        
        return w;
    }

    /**
     * Saves one bank account into the freshly dropped database, so it is expected to receive id 1
     * and a generated uuid.
     */
    @Test
    public void testStoreBankAccount() throws Exception {

        Customer customer = createCustomer();

        BankAccount ba = new BankAccount(customer.getId(), "Rabobank", "IBAN", "NL52RABO022134323232", "RABO2U");

        ba.tenant = TEST_TENANT;

        ba = store.storeBankAccount(ba);

        Assert.assertEquals(1L, ba.getId());
        Assert.assertNotNull(ba.getUuid()); // Generated

    }

    /**
     * Round trip: the uuid assigned on storing must find a record with the same name, type, number
     * and bic.
     */
    @Test
    public void testFindBankAccount() throws Exception {

        Customer customer = createCustomer();

        BankAccount ba = new BankAccount(customer.getId(), "Rabobank", "IBAN", "NL52RABO022134323232", "RABO2U");

        ba.tenant = TEST_TENANT;

        ba = store.storeBankAccount(ba);

        BankAccount found = store.findBankAccount(ba.getUuid());

        Assert.assertEquals(ba.getName(), found.getName());
        Assert.assertEquals(ba.getType(), found.getType());
        Assert.assertEquals(ba.getNumber(), found.getNumber());
        Assert.assertEquals(ba.getBic(), found.getBic());

    }

    /**
     * Changes all four fields in memory, writes them with updateBankAccount and reloads by uuid to
     * confirm that every change was persisted.
     */
    @Test
    public void testUpdateBankAccount() throws Exception {

        Customer customer = createCustomer();

        BankAccount ba = new BankAccount(customer.getId(), "Rabobank", "IBAN", "NL52RABO022134323232", "RABO2U");

        ba.tenant = TEST_TENANT;

        ba = store.storeBankAccount(ba);

        ba.setName("Amro");
        ba.setType("BSB");
        ba.setNumber("123456789");
        ba.setBic("BIC");

        store.updateBankAccount(ba);

        BankAccount found = store.findBankAccount(ba.getUuid());

        Assert.assertEquals(ba.getName(), found.getName());
        Assert.assertEquals(ba.getType(), found.getType());
        Assert.assertEquals(ba.getNumber(), found.getNumber());
        Assert.assertEquals(ba.getBic(), found.getBic());

    }

    /**
     * Stores two accounts for the first customer and one for the second, then checks that
     * findBankAccounts returns only the accounts owned by the customer it is given.
     */
    @Test
    public void testFindBankAccounts() throws Exception {

        Customer customer = createCustomer();
        Customer customer2 = createCustomer2();

        BankAccount ba1 = new BankAccount(customer.getId(), "Rabobank", "IBAN", "NL52RABO022134323232", "RABO2U");
        // These accounts get the connector instead of an explicit tenant; in failedStoresAreThrown
        // an account with neither is rejected.
        ba1.setMySendukuPayAdapter(connector);

        BankAccount ba2 = new BankAccount(customer.getId(), "ING", "BSB", "P4137677", "ING123");
        ba2.setMySendukuPayAdapter(connector);

        BankAccount ba3 = new BankAccount(customer2.getId(), "ABN", "BSB", "123456789", "ABN001");
        ba3.setMySendukuPayAdapter(connector);

        ba1 = store.storeBankAccount(ba1);
        ba2 = store.storeBankAccount(ba2);
        ba3 = store.storeBankAccount(ba3);

        List<BankAccount> all = store.findBankAccounts(customer);
        List<BankAccount> all2 = store.findBankAccounts(customer2);

        Assert.assertEquals(2L, all.size());
        Assert.assertEquals(1L, all2.size());

        // Counts matches by id; it must end at 2, so both accounts of the first customer have to
        // appear in the result.
        int found = 0;
        for (BankAccount t : all) {
            if (t.getId() == ba1.getId()) {
                Assert.assertEquals(t.getName(), ba1.getName());
                Assert.assertEquals(t.getNumber(), ba1.getNumber());
                Assert.assertEquals(t.getType(), ba1.getType());
                Assert.assertEquals(t.getUuid(), ba1.getUuid());
                found++;
            }
            if (t.getId() == ba2.getId()) {
                Assert.assertEquals(t.getName(), ba2.getName());
                Assert.assertEquals(t.getNumber(), ba2.getNumber());
                Assert.assertEquals(t.getType(), ba2.getType());
                Assert.assertEquals(t.getUuid(), ba2.getUuid());
                found++;
            }
        }

        Assert.assertEquals(2L, found);

    }

    /**
     * Asserts that the identity and contact fields match, and that the powerseller flag survives a
     * store and reload.
     */
    private void equals(Customer c1, Customer c2) {
        Assert.assertEquals(c1.getId(), c2.getId());
        Assert.assertEquals(c1.getUuid(), c2.getUuid());
        Assert.assertEquals(c1.getEmail(), c2.getEmail());
        Assert.assertEquals(c1.getName(), c2.getName());
        Assert.assertEquals(c1.getPrefix(), c2.getPrefix());
        Assert.assertEquals(c1.getPhone(), c2.getPhone());
        Assert.assertEquals(c1.getTag(), c2.getTag());
        Assert.assertEquals(c1.is_powerseller, c2.is_powerseller);
    }

    /**
     * Compares payouts on id, uuid, link, type, creation time, tag and status; the callers set the
     * expected status by hand first.
     */
    private void equals(Payout c1, Payout c2) {
        Assert.assertEquals(c1.id, c2.id);
        Assert.assertEquals(c1.getUuid(), c2.getUuid());
        Assert.assertEquals(c1.direct_link, c2.direct_link);
        Assert.assertEquals(c1.type, c2.type);
        Assert.assertEquals(c1.created_at, c2.created_at);
        Assert.assertEquals(c1.tag, c2.tag);
        Assert.assertEquals(c1.status, c2.status);
    }

    /**
     * Same comparison as for payouts, applied to payins.
     */
    private void equals(Payin c1, Payin c2) {
        Assert.assertEquals(c1.id, c2.id);
        Assert.assertEquals(c1.getUuid(), c2.getUuid());
        Assert.assertEquals(c1.direct_link, c2.direct_link);
        Assert.assertEquals(c1.type, c2.type);
        Assert.assertEquals(c1.created_at, c2.created_at);
        Assert.assertEquals(c1.tag, c2.tag);
        Assert.assertEquals(c1.status, c2.status);
    }
    
    /**
     * The balance is compared with a delta of 0.0, so it must match exactly after the reload.
     */
    private void equals(Wallet c1, Wallet c2) {
        Assert.assertEquals(c1.getId(), c2.getId());
        Assert.assertEquals(c1.getUuid(), c2.getUuid());
        Assert.assertEquals(c1.getCurrency(), c2.getCurrency());
        Assert.assertEquals(c1.getTag(), c2.getTag());
        Assert.assertEquals(c1.getBalance(), c2.getBalance(), 0.0);
        Assert.assertEquals(c1.getCustomerUUID(), c2.getCustomerUUID());
        Assert.assertEquals(c1.getCustomer_id(), c2.getCustomer_id());
    }

    /**
     * Does not compare the state field; the address tests check that field separately.
     */
    private void equals(Address c1, Address c2) {
        Assert.assertEquals(c1.getUuid(), c2.getUuid());
        Assert.assertEquals(c1.id, c2.id);
        Assert.assertEquals(c1.name, c2.name);
        Assert.assertEquals(c1.line1, c2.line1);
        Assert.assertEquals(c1.line2, c2.line2);
        
        Assert.assertEquals(c1.city, c2.city);
        Assert.assertEquals(c1.zip_code, c2.zip_code);
        Assert.assertEquals(c1.country, c2.country);
        Assert.assertEquals(c1.customer_id, c2.customer_id);

    }

    /**
     * The value and fee doubles are compared with a delta of 0.0, so any rounding in storage would
     * fail the check.
     */
    private void equals(Order c1, Order c2) {
        
        Assert.assertEquals(c1.getId(), c2.getId());
        Assert.assertEquals(c1.getUuid(), c2.getUuid());
        Assert.assertEquals(c1.getCurrency(), c2.getCurrency());
        Assert.assertEquals(c1.amount, c2.amount);
        Assert.assertEquals(c1.value, c2.value,0.0);
        Assert.assertEquals(c1.description, c2.description);
        Assert.assertEquals(c1.fee_amount, c2.fee_amount);
        Assert.assertEquals(c1.fee_percent, c2.fee_percent,0.0);
        Assert.assertEquals(c1.fee_value, c2.fee_value,0.0);
        Assert.assertEquals(c1.name, c2.name);
        Assert.assertEquals(c1.payin_amount, c2.payin_amount);
        Assert.assertEquals(c1.tag, c2.tag);
        Assert.assertEquals(c1.buyer_id, c2.buyer_id);
        Assert.assertEquals(c1.seller_id, c2.seller_id);
    }

    /**
     * Each customer must be found by its own email, which shows the two stored records are kept
     * apart.
     */
    @Test
    public void testFindCustomerByEmail() throws Exception {

        Customer customer = createCustomer();
        Customer customer2 = createCustomer2();

        Customer found = store.findCustomerByEmail(customer.getEmail());
        Customer found2 = store.findCustomerByEmail(customer2.getEmail());

        equals(customer, found);
        equals(customer2, found2);
    }

    /**
     * c1 and c2 share an email but differ in name and tag; c3 has a different email.
     */
    @Test
    public void testStoreCustomer() throws Exception {

        Customer c1 = new Customer("henk", "1", "2", "henk@henk.nl", "FFFFF");
        c1.tenant = TEST_TENANT;
        Customer c2 = new Customer("henk2", "1", "2", "henk@henk.nl", "AAAAA");
        c2.tenant = TEST_TENANT;
        
        Customer c3 = new Customer("henk3", "1", "2", "henk3@henk.nl", "AAAAA");
        c3.tenant = TEST_TENANT;

        Customer s1 = store.storeCustomer(c1);
        Customer s2 = store.storeCustomer(c2);
        // All three go straight to the store with the tenant set, skipping the ledger.
        Customer s3 = store.storeCustomer(c3);

        // Customer with same email address is same customer
        equals(s1, s2);
        
        // A different email must give a different generated id.
        Assert.assertNotEquals(s1.getId(), s3.getId());
    }

    /**
     * Storing a seller is expected to set is_powerseller to 1, and storing a second seller with
     * the same email returns the same record.
     */
    @Test
    public void testStoreSeller() throws Exception {
        Seller c1 = new Seller("henk", "1", "2", "henk@henk.nl");
        c1.tenant = TEST_TENANT;
        Seller s1 = store.storeSeller(c1);
        s1.tenant = TEST_TENANT;
        Assert.assertEquals(1L, s1.is_powerseller);

        Seller c3 = new Seller("henk", "1", "2", "henk@henk.nl");
        c3.tenant = TEST_TENANT;

        // Same email as c1, so this returns the record already stored rather than a new one.
        Seller s2 = store.storeSeller(c3);

        // Customer with same email address is same customer
        equals(s1, s2);    }

    /**
     * AUD and EUR are different currencies, so createWallet makes two wallets and the customer is
     * expected to own exactly two.
     */
    @Test
    public void testFindCustomerWallets() throws Exception {

        Customer customer = createCustomer();

        createWallet(customer, "AUD");
        createWallet(customer, "EUR");

        List<Wallet> all = store.findCustomerWallets(customer);

        Assert.assertEquals(2L, all.size());
    }

    /**
     * Looks up both customers by their generated ids; each must match the object returned when it
     * was created.
     */
    @Test
    public void testFindCustomerById() throws Exception {

        Customer customer = createCustomer();
        Customer customer2 = createCustomer2();

        Customer found = store.findCustomerById(customer.getId());
        Customer found2 = store.findCustomerById(customer2.getId());

        equals(customer, found);
        equals(customer2, found2);

    }

    /**
     * Same check as the id lookup, keyed on the generated uuid.
     */
    @Test
    public void testFindCustomerByUuid() throws Exception {

        Customer customer = createCustomer();
        Customer customer2 = createCustomer2();

        Customer found = store.findCustomerByUUID(customer.getUuid());
        Customer found2 = store.findCustomerByUUID(customer2.getUuid());

        equals(customer, found);
        equals(customer2, found2);

    }

    /**
     * A new wallet made through the store gets a uuid and id, is linked to the customer's id,
     * keeps its tag and currency, and starts at a balance of exactly 0.0.
     */
    @Test
    public void testCreateWallet() throws Exception {

        Customer customer = createCustomer();

        Wallet wallet = new Wallet();
        wallet.setCurrency("AUD");
        wallet.setTag("AUD Wallet");

        Wallet stored = store.createWallet(customer, wallet);

        Assert.assertNotNull(stored.uuid);
        Assert.assertNotNull(stored.getId());
        Assert.assertEquals(stored.getCustomer_id(), customer.getId());
        Assert.assertEquals(wallet.getTag(), stored.getTag());
        Assert.assertEquals(wallet.getCurrency(), stored.getCurrency());
        Assert.assertEquals(0.0, stored.getBalance(), 0.0);

    }

    /**
     * The buyer and seller ids 2 and 3 refer to no stored customer; createOrder is still expected
     * to assign a uuid, id and creation time, leave cancelled_at null and set the status to
     * CREATED.
     */
    @Test
    public void testCreateOrder() throws Exception {

        Order o = new Order("Test Order", 33.33, 2, 3, "AUD");
        o.tenant = TEST_TENANT;
        
        Order s = store.createOrder(o);

        Assert.assertNotNull(s.getUuid());
        Assert.assertNotNull(s.getId());
        Assert.assertEquals(o.getAmount(), s.getAmount());
        Assert.assertEquals(o.value, s.value, 0.0);
        Assert.assertEquals(o.name, s.name);
        Assert.assertEquals(o.getCurrency(), s.getCurrency());
        Assert.assertEquals(o.seller_id, s.seller_id);
        Assert.assertEquals(o.buyer_id, s.buyer_id);
        Assert.assertNotNull(s.created_at);
        Assert.assertNull(s.cancelled_at);
        Assert.assertEquals(s.status, "CREATED");

    }

    
    /**
     * Registers a direct link for a payin, then expects a second registration with a different
     * link for the same payin to throw.
     */
    @Test
    public void createDirectLink() throws Exception {
        
        
        // The arguments are the order id, the wallet id and the payin type, as
        // testFindWalletPayinsByOrderId shows with its order and wallet ids.
        Payin payin = Payin.getInstance(0, 7, "ATM");
        payin.tenant = TEST_TENANT;
        payin.direct_link = "http://dsdsdsds";
        
        store.createDirectLink(payin.direct_link, payin);
        
        Exception e=null;
        try {
            // Any exception counts; the test checks only that one was thrown.
            store.createDirectLink("http://", payin);            
        }catch(Exception e2){
            e = e2;
        }
        
        Assert.assertNotNull(e);
    }

    /**
     * The assertions read the payin object passed in, so storePayIn is expected to fill its id,
     * uuid and creation time in place.
     */
    @Test
    public void testStorePayIn() throws Exception {

        
        Payin payin = Payin.getInstance(0, 7, "ATM");
        
        payin.tenant = TEST_TENANT;
        
        store.storePayIn(payin);

        Assert.assertNotNull(payin.id);
        Assert.assertNotNull(payin.uuid);
        Assert.assertNotNull(payin.created_at);
    }

    /**
     * Same in-place filling as for payins, for a wallet payout whose order and wallet ids refer to
     * no stored records.
     */
    @Test
    public void testStorePayOut() throws Exception {
        
        Payout payout = new WalletPayout(0, 7);
        
        payout.tenant = TEST_TENANT;

        store.storePayOut(payout);

        Assert.assertNotNull(payout.id);
        Assert.assertNotNull(payout.uuid);
        Assert.assertNotNull(payout.created_at);
    }

    /**
     * A bank payout must come back from findPayoutByOrderId as a BankPayout with the same order
     * and bank account ids, so the stored type decides which subclass the lookup returns.
     */
    @Test
    public void testStoreBankPayOut() throws Exception {

        Customer c = createCustomer();


        BankAccount bankAccount = new BankAccount(c.getId(), "MyBank", "IBAN", "NL7800001212121", "RABO2U");
        bankAccount.tenant = TEST_TENANT;
        bankAccount = store.storeBankAccount(bankAccount);

        Order o = new Order("Test Order", 33.33, 2, 3, "AUD");
        o.tenant = TEST_TENANT;
        o = store.createOrder(o);

        
        BankPayout bankPayout = new BankPayout(o.id, bankAccount.getId());
        
        bankPayout.tenant = TEST_TENANT;
        store.storePayOut(bankPayout);

        Assert.assertNotNull(bankPayout.id);
        Assert.assertNotNull(bankPayout.uuid);
        Assert.assertNotNull(bankPayout.created_at);

        // Finds the payout by the order it belongs to, not by its own id.
        Payout bankPayoutFound = store.findPayoutByOrderId(o.id);

        Assert.assertNotNull(bankPayoutFound);

        Assert.assertTrue(bankPayoutFound instanceof BankPayout);

        BankPayout bankPayoutFound2 = (BankPayout) bankPayoutFound;

        Assert.assertEquals(bankPayout.order_id, bankPayoutFound2.order_id);
        Assert.assertEquals(bankPayout.bankaccount_id, bankPayoutFound2.bankaccount_id);

    }

    /**
     * Same round trip for a wallet payout: the lookup must return a WalletPayout carrying the
     * original wallet and order ids.
     */
    @Test
    public void testStoreWalletPayOut() throws Exception {

        Customer c = createCustomer();

        Wallet w = createWallet(c, "AUD");

        Order o = new Order("Test Order", 33.33, 2, 3, "AUD");
        o.tenant = TEST_TENANT;
        o = store.createOrder(o);

        WalletPayout payout = new WalletPayout(o.id, w.getId());
        
        payout.tenant = TEST_TENANT;
        
        store.storePayOut(payout);

        Payout walletPayOutFound = store.findPayoutByOrderId(o.id);

        Assert.assertNotNull(walletPayOutFound);

        Assert.assertTrue(walletPayOutFound instanceof WalletPayout);

        WalletPayout walletPayOutFound2 = (WalletPayout) walletPayOutFound;

        Assert.assertEquals(payout.getWalletId(), walletPayOutFound2.getWalletId());
        Assert.assertEquals(payout.getOrderId(), walletPayOutFound2.getOrderId());

    }

    /**
     * Order id 88 never exists as an order; storing and finding the payout by that id is expected
     * to work anyway.
     */
    @Test
    public void testFindPayoutByOrderId() throws Exception {
        
        Payout payout = new WalletPayout(88, 7);
        
        payout.tenant = TEST_TENANT;
        
        store.storePayOut(payout);

        Payout found = store.findPayoutByOrderId(88);

        Assert.assertNotNull(found);
        
        if(found!=null){
            // Stored payouts are expected to carry the status CREATED, so the local copy is set to
            // match before the field-by-field comparison.
            payout.status="CREATED";
            equals(payout, found);
        }
    }
    
    @Test
    public void testFindPayinByOrderId() throws Exception {
        
        // A WALLET-type payin for order 88 and wallet 7, neither of which is stored.
        Payin payin = Payin.getInstance(88, 7, "WALLET");
        
        payin.tenant = TEST_TENANT;
        
        store.storePayIn(payin);

        Payin found = store.findPayinByOrderId(88);

        Assert.assertNotNull(found);
        
        if(found!=null){
            // Stored payins are expected to carry the status PENDING.
            payin.status="PENDING";
            equals(payin, found);
        }
    }
    
    
    /**
     * The direct link assigned before storing must be enough to find the payin again.
     */
    @Test
    public void testFindPayinByDirecLink() throws Exception {
        
        Payin payin = Payin.getInstance(88, 7, "WALLET");
        
        payin.tenant = TEST_TENANT;
        payin.direct_link="http://www.payments.example";
        store.storePayIn(payin);

        Payin found = store.findPayinByDirectLink("http://www.payments.example");

        Assert.assertNotNull(found);
        
        if(found!=null){
            payin.status="PENDING";
            equals(payin, found);
        }
    }
    
    /**
     * No explicit store call is made: the test expects setPayOut on the stored order to save the
     * payout, so that findPayoutsByOrderId returns exactly one WalletPayout with the order and
     * wallet ids.
     */
    @Test
    public void testFindPayoutsByOrderId() throws Exception {
        Customer customer = createCustomer();

        Wallet out = createWallet(customer, "AUD");

        Order o = new Order("Test Order", 77.77, customer.id, customer.id, "AUD");
        o.tenant = TEST_TENANT;
        o = store.createOrder(o);

        WalletPayout wp = new WalletPayout(o.id, out.getId());
        wp.tenant = TEST_TENANT;

        o.setPayOut(wp);

        List<Payout> payouts = store.findPayoutsByOrderId(o.id);

        Assert.assertNotNull(payouts);
        Assert.assertEquals(1L, payouts.size());

        Payout found = payouts.get(0);

        Assert.assertTrue(found instanceof WalletPayout);
        Assert.assertEquals(o.id, ((WalletPayout) found).order_id);
        Assert.assertEquals(out.getId(), ((WalletPayout) found).wallet_id);

    }

    /**
     * Like the payout case, setPayIn is expected to save the ATM payin, and the list lookup must
     * return it as an ATMPayin.
     */
    @Test
    public void testFindPayinsByOrderId() throws Exception {
        Customer customer = createCustomer();

        createWallet(customer, "AUD");

        Order o = new Order("Test Order", 77.77, customer.id, customer.id, "AUD");
        o.tenant = TEST_TENANT;
        o = store.createOrder(o);

        System.err.println("o = "+o);
        ATMPayin atm = new ATMPayin(o.id, 33.3);
        atm.tenant = TEST_TENANT;
        o.setPayIn(atm);

        List<Payin> payins = store.findPayinsByOrderId(o.id);

        Assert.assertNotNull(payins);
        Assert.assertEquals(1L, payins.size());

        Payin found = payins.get(0);

        Assert.assertTrue(found instanceof ATMPayin);
        Assert.assertEquals(o.id, ((ATMPayin) found).order_id);

    }

    /**
     * A WALLET-type payin built by Payin.getInstance must come back with the order id and the
     * wallet id it was given.
     */
    @Test
    public void testFindWalletPayinsByOrderId() throws Exception {
        Customer customer = createCustomer();

        Wallet out = createWallet(customer, "AUD");

        Order o = new Order("Test Order", 77.77, customer.id, customer.id, "AUD");
        o.tenant = TEST_TENANT;
        o = store.createOrder(o);

        Payin wallet = Payin.getInstance(o.id, out.getId(), "WALLET");

        wallet.tenant = TEST_TENANT;
        o.setPayIn(wallet);

        List<Payin> payins = store.findPayinsByOrderId(o.id);

        Assert.assertNotNull(payins);
        Assert.assertEquals(1L, payins.size());

        Payin found = payins.get(0);

        Assert.assertTrue(found instanceof Payin);
        Assert.assertEquals(o.id, found.order_id);
        Assert.assertEquals(out.getId(), found.wallet_id);

    }

    /**
     * Moves a freshly created order with a payin to the PAID state and checks it by reloading the
     * order by id.
     */
    @Test
    public void testStoreOrderState() throws Exception {
        Customer customer = createCustomer();

        Wallet in = createWallet(customer, "AUD");
        // Returns the same AUD wallet again, so the customer still has only one.
        createWallet(customer, "AUD");

        Order o = new Order("Test Order", 77.77, customer.id, customer.id, "AUD");
        o.tenant = TEST_TENANT;
        o = store.createOrder(o);

        Payin payin = Payin.getInstance(o.id, in.getId(), "WALLET");
        payin.tenant = TEST_TENANT;
        o.setPayIn(payin);

        store.updateOrderState(o, "PAID");

        Order f = store.findOrderById(o.id);

        Assert.assertEquals("PAID", f.status);
    }

    /**
     * After a payin is confirmed, attaching a new payin for the same order must leave the stored
     * status back at PENDING.
     */
    @Test
    public void aPayinWithoutStatusResetsTheStoredOne() throws Exception {
        Customer customer = createCustomer();
        Wallet in = createWallet(customer, "AUD");
        Order o = new Order("Test Order", 7.0, customer.id, customer.id, "AUD");
        o.tenant = TEST_TENANT;
        o = store.createOrder(o);
        Payin payin = Payin.getInstance(o.id, in.getId(), "WALLET");
        payin.tenant = TEST_TENANT;
        o.setPayIn(payin);
        // The payin is reloaded from the store before being confirmed.
        store.confirmPayin(store.findPayinByOrderId(o.id));

        Payin again = Payin.getInstance(o.id, in.getId(), "WALLET");
        again.tenant = TEST_TENANT;
        o.setPayIn(again);
        // The lookup by order id is expected to return the replacement payin with its PENDING
        // status.
        Assert.assertEquals("PENDING", store.findPayinByOrderId(o.id).status);
    }

    @Test
    public void failedStoresAreThrown() throws Exception {
        // Without a tenant nothing is stored, so nothing may come back as stored.
        Customer customer = createCustomer();
        // The wallet id is used later for a payin and a payout that carry no tenant.
        Wallet in = createWallet(customer, "AUD");
        Assert.assertThrows(LedgerStoreException.class, () -> store.storeCustomer(new Customer("No", "", "", "no@tenant.nl", "1")));
        Assert.assertThrows(LedgerStoreException.class,
                () -> store.storeBankAccount(new BankAccount(customer.getId(), "Bank", "IBAN", "NL01", "BIC")));
        Order o = new Order("Test Order", 7.0, customer.id, customer.id, "AUD");
        o.tenant = TEST_TENANT;
        Order order = store.createOrder(o);
        // This payin has no tenant. The test expects setPayIn to throw and to leave the order
        // without a payin, and the same for setPayOut just below.
        Assert.assertThrows(RuntimeException.class, () -> order.setPayIn(Payin.getInstance(order.id, in.getId(), "WALLET")));
        Assert.assertNull(order.getPayIn());
        Assert.assertThrows(RuntimeException.class, () -> order.setPayOut(new WalletPayout(order.id, in.getId())));
        Assert.assertNull(order.getPayOut());
    }

    /**
     * Activating the store with null settings must not make wallet hashes match a hash computed
     * with the key below, and an order flow must still add money normally.
     */
    @Test
    public void withoutSecretKeyTheHashesHaveNoKnownKey() throws Exception {
        // Reactivates the store set up in setup, this time without a settings map.
        store.activate(null);
        Customer customer = createCustomer();
        Wallet w = createWallet(customer, "AUD");
        // The digest is MD5 over the key bytes followed by the wallet id joined to
        // "/MASTER/0.0/AUD", encoded as Base64. For wallet id 1 the hashed text is
        // "1/MASTER/0.0/AUD", with 0.0 being the starting balance and AUD the currency.
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update("UnsafeSecretKey".getBytes());
        String knownKeyHash = Base64.getEncoder().encodeToString(md.digest((w.getId() + "/MASTER/0.0/AUD").getBytes(StandardCharsets.UTF_8)));
        Assert.assertNotEquals(knownKeyHash, store.findWalletById(w.getId()).getHash());
        // A 5.0 order flow on a new wallet must leave a balance of exactly 5.0.
        fakeOrder(customer, w, 5.0, 1);
        Assert.assertEquals(5.0, w.getBalance(), 0.0);
    }

    /**
     * The wallet from the helper is passed through store.createWallet once more, and the lookup by
     * id must match the result of that call.
     */
    @Test
    public void testFindWalletById() throws Exception {

        Customer customer = createCustomer();

        Wallet in = createWallet(customer, "AUD");
        in = store.createWallet(customer, in);

        Wallet found = store.findWalletById(in.getId());

        equals(in, found);
    }

    /**
     * Same as the id lookup, keyed on the wallet's uuid.
     */
    @Test
    public void testFindWalletByUUID() throws Exception {

        Customer customer = createCustomer();

        Wallet in = createWallet(customer, "AUD");
        in = store.createWallet(customer, in);

        Wallet found = store.findWalletByUUID(in.getUuid());

        equals(in, found);
    }

    /**
     * Looking up a seller by a customer's uuid must give null, while the seller's own uuid must
     * find a record equal to the stored seller.
     */
    @Test
    public void testFindSellerByUuid() throws Exception {
        Customer customer = createCustomer();

        Seller seller = createSeller();

        Seller found = store.findSellerByUUID(customer.getUuid());
        
        Assert.assertNull(found);
        
        // Prints the seller to stderr.
        seller.print(System.err);
        found = store.findSellerByUUID(seller.getUuid());
        
        Assert.assertNotNull(found);
        
        equals(seller, found);
    }

    /**
     * An order reloaded by uuid must match the stored order on every field the Order equals helper
     * compares.
     */
    @Test
    public void testFindOrderByUUID() throws Exception {
        Customer customer = createCustomer();

        Order o = new Order("Test Order", 77.77, customer.id, customer.id, "AUD");
        o.tenant = TEST_TENANT;
        o = store.createOrder(o);

        Order f = store.findOrderByUUID(o.uuid);
        
        Assert.assertNotNull(f);
        
        equals(o, f);
        
    }

    /**
     * Same check as the uuid lookup, keyed on the generated order id.
     */
    @Test
    public void testFindOrderById() throws Exception {
        Customer customer = createCustomer();

        Order o = new Order("Test Order", 77.77, customer.id, customer.id, "AUD");
        o.tenant = TEST_TENANT;
        o = store.createOrder(o);

        Order f = store.findOrderById(o.id);
        
        Assert.assertNotNull(f);
        
        equals(o, f);
        
    }

    /**
     * A new order reports CREATED; after updateOrderState to CANCELED, fetchOrderState must report
     * the new value.
     */
    @Test
    public void testFetchOrderState() throws Exception {
        Order o = new Order("Test Order", 77.77, 0, 0, "AUD");
        o.tenant = TEST_TENANT;
        o = store.createOrder(o);

        String state = store.fetchOrderState(o);

        Assert.assertEquals("CREATED", state);

        store.updateOrderState(o, "CANCELED");

        state = store.fetchOrderState(o);

        Assert.assertEquals("CANCELED", state);
    }
    
    /**
     * The Address constructor takes name, line1, line2, zip code, city, state and country, as the
     * assertions in the update test show.
     */
    @Test
    public void testStoreCustomerAddress() throws Exception{
        Customer c = createCustomer();
        Address address = new Address("Thuis", "Dorpsstraat 1", "", "1000AA", "Ons Dorp", "NN", "NL");
        
        Address result = store.storeCustomerAddress(c, address);
        
        Assert.assertNotNull(result);
        Assert.assertNotNull(result.getUuid());
        
        Assert.assertEquals("Thuis", result.name);
        Assert.assertEquals("Dorpsstraat 1", result.line1);
        Assert.assertEquals("1000AA", result.zip_code);
        Assert.assertEquals("NL", result.country);
        // State is checked here because the Address equals helper leaves it out.
        Assert.assertEquals("NN", result.state);
        
        
        String uuid = result.getUuid();
        
        Address found = store.findAddress(uuid);
        
        Assert.assertNotNull(found);
        
        equals(result, found);
        
    }
    
    /**
     * Stores addresses for one customer three times with the same name "Thuis": an identical copy
     * gives back the same record, and changed fields update that record without changing its uuid.
     */
    @Test
    public void testStoreCustomerAddressUpdate() throws Exception{

        Customer c = createCustomer();
        
        Address address = new Address("Thuis", "Dorpsstraat 1", "", "1000AA", "Ons Dorp", "NN", "NL");
        Address result = store.storeCustomerAddress(c, address);

        
        Address address2 = new Address("Thuis", "Dorpsstraat 1", "", "1000AA", "Ons Dorp", "NN", "NL");
        Address result2 = store.storeCustomerAddress(c, address2);
        
        // An identical second address gives back the record already stored, so every compared
        // field, uuid included, matches.
        equals(result, result2);
        
        
        Address address3 = new Address("Thuis", "Dorpsstraat 45", "77", "1111AA", "Stad", "AA", "BE");
        Address result3 = store.storeCustomerAddress(c, address3);
         
        // Only the name is unchanged, yet the uuid is kept, so the same customer and name lead to
        // the existing record being updated.
        Assert.assertEquals(result.getUuid(), result3.getUuid());
        
        Assert.assertEquals("Dorpsstraat 45", result3.line1);
        Assert.assertEquals("77", result3.line2);
        Assert.assertEquals("1111AA", result3.zip_code);
        Assert.assertEquals("Stad", result3.city);
        Assert.assertEquals("AA", result3.state);
        Assert.assertEquals("BE", result3.country);
        
        Address result4 = store.findAddress(result3.getUuid());
        
        equals(result3, result4);
    }
    
    /**
     * Two names for one customer give two separate records, each found by its own uuid.
     */
    @Test
    public void testFindAddress() throws Exception{
        Customer c = createCustomer();
        Address address1 = new Address("Thuis", "Dorpsstraat 1", "", "1000AA", "Ons Dorp", "NN", "NL");
        Address address2 = new Address("Werk", "Dorpsstraat 111", "", "1000AA", "Ons Dorp", "NN", "NL");

        Address result1 = store.storeCustomerAddress(c, address1);
        Address result2 = store.storeCustomerAddress(c, address2);      
        
        Address found1 = store.findAddress(result1.getUuid());
        Address found2 = store.findAddress(result2.getUuid());
        
        equals(result1, found1);
        equals(result2, found2);
    }

    /**
     * Both customers store identical pairs of addresses; each customer must get back only its own
     * two.
     */
    @Test
    public void testFindAddresses() throws Exception{
        Customer c = createCustomer();
        
        Customer c2 = createCustomer2();
        
        Address address1 = new Address("Thuis", "Dorpsstraat 1", "", "1000AA", "Ons Dorp", "NN", "NL");
        Address address2 = new Address("Werk", "Dorpsstraat 111", "", "1000AA", "Ons Dorp", "NN", "NL");

        Address address3 = new Address("Thuis", "Dorpsstraat 1", "", "1000AA", "Ons Dorp", "NN", "NL");
        Address address4 = new Address("Werk", "Dorpsstraat 111", "", "1000AA", "Ons Dorp", "NN", "NL");
        
        Address result1 = store.storeCustomerAddress(c, address1);
        Address result2 = store.storeCustomerAddress(c, address2);      
        
        Address result3 = store.storeCustomerAddress(c2, address3);
        Address result4 = store.storeCustomerAddress(c2, address4);
        
        List<Address> all = store.findAddresses(c);
        
        Assert.assertEquals(2L, all.size());

        // Records are told apart by name, since both customers use the same two names.
        for(Address a : all){
            if(a.name.equals("Thuis")){
                equals(result1, a);
            }else{
                equals(result2, a);
            }
        }
        
        List<Address> all2 = store.findAddresses(c2);
        
        Assert.assertEquals(2L, all2.size());
        
        for(Address a : all2){
            if(a.name.equals("Thuis")){
                equals(result3, a);
            }else{
                equals(result4, a);
            }
        }
        
    }
    
    
    
    /**
     * A lock for a customer uuid taken with tryLock must block a second lock for the same uuid
     * even in the same thread, so the test requires that this lock not be reentrant for its
     * holder.
     */
    @Test
    public void testGetLock() throws Exception{
        Customer c = createCustomer();
        Lock l = null;
        try {
            l = store.getLock(c.getUuid());
            Assert.assertTrue(l.tryLock());
            
            Lock l2 = store.getLock(c.getUuid());
            // The second lock is never acquired, so only the first is unlocked in the finally
            // block.
            Assert.assertFalse(l2.tryLock());
 
        }finally{
            if(l!=null){
                l.unlock();
            }
        }
        
 
    }
    
    
    
    /**
     * T1 holds the uuid lock for 1.5 s while T2 waits up to 2 s for it, so both threads are
     * expected to report success.
     */
    @Test
    public void testGetLockWitThreadsAndNoTimeOut() throws Exception{
        Customer c = createCustomer();

        final Map<String,String> results = new ConcurrentHashMap<String,String>();
        
        Thread t1 = new Thread(new Runnable() {

            @Override
            public void run() {
                Lock l = store.getLock(c.getUuid());
                // The result of tryLock is not checked; T1 assumes it gets the lock because it
                // starts first.
                l.tryLock();
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    // Unlocking in finally frees the lock for T2 even if the sleep is interrupted.
                    l.unlock();
                }
                results.put("T1", "SUCCESS");
                
            }
        });

        Thread t2 = new Thread(new Runnable() {

            @Override
            public void run() {
                Lock l = store.getLock(c.getUuid());
                try {
                    // The 2-second wait is longer than T1's 1.5-second hold.
                    l.tryLock(2, TimeUnit.SECONDS);    
                    results.put("T2", "SUCCESS");
                    l.unlock();
                } catch(Exception e){
                    System.err.println("Lock NOT acquired... test failed");
                }
            }
        });

        t1.start();
        System.err.println("Thread 1 started");
        t2.start();
        System.err.println("Thread 2 started");
        
        // Joining both threads before reading results makes their writes to the map visible to
        // this thread.
        t1.join();
        t2.join();
        
        Assert.assertNotNull(results.get("T1"));
        Assert.assertNotNull(results.get("T2"));
        
    }
    
    /**
     * T1 holds the lock for 1.5 s while T2 waits only 1 s, so T2 must time out.
     */
    @Test
    public void testGetLockWitThreadsAndTimeOut() throws Exception{
        Customer c = createCustomer();

        final Map<String,String> results = new ConcurrentHashMap<String,String>();
        
        Thread t1 = new Thread(new Runnable() {

            @Override
            public void run() {
                Lock l = store.getLock(c.getUuid());
                l.tryLock();
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    l.unlock();
                }
                results.put("T1", "SUCCESS");
                
            }
        });

        Thread t2 = new Thread(new Runnable() {

            @Override
            public void run() {
                Lock l = store.getLock(c.getUuid());
                try {
                    // The wait is shorter than T1's hold, so the lock cannot be acquired in time.
                    l.tryLock(1, TimeUnit.SECONDS);
                    System.err.println("Lock  acquired... test failed");    
                } catch(Exception e){
                    // Success is recorded only in the catch block, so the test passes only when
                    // the store's lock reports the one-second timeout by throwing.
                    results.put("T2", "SUCCESS");
                    
                }
            }
        });

        t1.start();
        System.err.println("Thread 1 started");
        t2.start();
        System.err.println("Thread 2 started");
        
        // Joining both threads before reading the map makes their writes visible here.
        t1.join();
        t2.join();
        
        Assert.assertNotNull(results.get("T1"));
        Assert.assertNotNull(results.get("T2"));
        
    }
    
    
    /**
     * While the first lock is held, a timed tryLock on a second lock for the same uuid must wait
     * the full 2000 ms before giving up.
     */
    @Test
    public void testGetLockWithTimeout() throws Exception{
        Customer c = createCustomer();
        Lock l = null;
        try {
            l = store.getLock(c.getUuid());
            Assert.assertTrue(l.tryLock());
            
            Lock l2 = store.getLock(c.getUuid());
            long start = System.currentTimeMillis();
            try {
                // An interrupt is caught and ignored; only the elapsed time is checked.
                l2.tryLock(2000,TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
            }
            long end = System.currentTimeMillis();
            System.err.println("end - start: "+(end-start));
            // The elapsed wall time must be at least 2000 ms, showing the call blocked for the
            // whole timeout rather than returning at once.
            Assert.assertTrue(end - start >= 2000);
        }finally{
            if(l!=null){
                l.unlock();
            }
        }
 
    }
    
    
    /**
     * Forty threads each run one 9.0 order into the same wallet at the same time; the final
     * balance must be exactly 40 × 9 = 360.0, so no update may be lost.
     */
    @Test
    public void testConcurrency1() throws Exception {
        
        final int MAX = 40;
        
        final double AMOUNT = 9;
        
        final Customer customer = createCustomer();
        
        Address a = new Address("Voorbeeldweg", "9", "", "1234AB", "Voorbeeldstad", "NH", "NL");
        // An address is stored for the customer before the orders run.
        store.storeCustomerAddress(customer, a);
        
        
        final Wallet wallet = createWallet(customer, "AUD");
        
        double balance = wallet.getBalance();
        
        System.err.println("Created wallet with initial balance: " + balance);
        
        Thread[] threads = new Thread[MAX];

        for (int i = 0; i < MAX; i++) {
            final int index = i;            
            // Each thread runs one complete fakeOrder with its own index, which appears in the
            // order name.
            threads[i] = new Thread() {
                @Override
                public void run() {
                    try {
                        try {
                            fakeOrder(customer, wallet, AMOUNT, index);
                            System.err.println("New balance: " + wallet.getBalance());
                        } catch (Throwable t) {
                            t.printStackTrace(System.err);
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                }
            };
        }

        // All threads start before any join, so the orders overlap in time.
        for (int i = 0; i < MAX; i++) {
            threads[i].start();;
        }
        
        for (int i = 0; i < MAX; i++) {
            threads[i].join();
        }

        // Checked on the shared Wallet object that every thread's order updated.
        Assert.assertEquals(MAX * AMOUNT, wallet.getBalance(), 0.0);

        }

    /**
     * Three customers each get nine 5.0 orders running in parallel on their own wallets; each
     * wallet must end at exactly 9 × 5 = 45.0.
     */
    @Test
    public void testConcurrencyMultipleCustomers() throws Exception {

        final int MAX = 9;

        final double AMOUNT = 5;

        final Customer customer1 = createCustomer();
        final Customer customer2 = createCustomer2();
        final Customer customer3 = createCustomer3();

        final Wallet wallet1 = createWallet(customer1, "AUD");
        final Wallet wallet2 = createWallet(customer2, "AUD");
        final Wallet wallet3 = createWallet(customer3, "AUD");

        double balance1 = wallet1.getBalance();
        double balance2 = wallet2.getBalance();
        double balance3 = wallet3.getBalance();

        System.err.println("Created wallet1 with initial balance: " + balance1);
        System.err.println("Created wallet1 with initial balance: " + balance2);
        System.err.println("Created wallet3 with initial balance: " + balance3);

        Thread[] threads1 = new Thread[MAX];
        Thread[] threads2 = new Thread[MAX];
        Thread[] threads3 = new Thread[MAX];

        for (int i = 0; i < MAX; i++) {
            final int index = i;
            threads1[i] = new Thread() {
                @Override
                public void run() {
                    try {
                        try {
                            fakeOrder(customer1, wallet1, AMOUNT, index);
                            System.err.println("New balance: " + wallet1.getBalance());
                        } catch (Throwable t) {
                            t.printStackTrace(System.err);
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                }
            };

            threads2[i] = new Thread() {
                @Override
                public void run() {
                    try {
                        try {
                            fakeOrder(customer2, wallet2, AMOUNT, index);
                            System.err.println("New balance: " + wallet2.getBalance());
                        } catch (Throwable t) {
                            t.printStackTrace(System.err);
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                }
            };
            threads3[i] = new Thread() {
                @Override
                public void run() {
                    try {
                        try {
                            fakeOrder(customer3, wallet3, AMOUNT, index);
                            System.err.println("New balance: " + wallet3.getBalance());
                        } catch (Throwable t) {
                            t.printStackTrace(System.err);
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                }
            };

        }

        // The three customers' threads are started in turn, so orders for different wallets
        // interleave.
        for (int i = 0; i < MAX; i++) {
            threads1[i].start();
            threads2[i].start();
            threads3[i].start();
        }

        for (int i = 0; i < MAX; i++) {
            threads1[i].join();
            threads2[i].join();
            threads3[i].join();
        }

        // Each wallet is checked on its own, so a lost or misdirected update shows up for that
        // wallet.
        Assert.assertEquals(MAX * AMOUNT, wallet1.getBalance(), 0.0);
        Assert.assertEquals(MAX * AMOUNT, wallet2.getBalance(), 0.0);
        Assert.assertEquals(MAX * AMOUNT, wallet3.getBalance(), 0.0);

        }

    /**
     * Fifty 9.0 orders are submitted to a pool of five threads; the final balance must be 450.0
     * and the average wall time per order under 80 ms.
     */
    @Test
    public void testSpeedParallel() throws Exception{
        
        final Customer customer = createCustomer();
        
        Address a = new Address("Voorbeeldweg", "9", "", "1234AB", "Voorbeeldstad", "NH", "NL");
        store.storeCustomerAddress(customer, a);
        
        final Wallet wallet = createWallet(customer, "AUD");
        
        int thread_count = Runtime.getRuntime().availableProcessors() > 1 ? 2 : 1;
        // At most five orders run at the same time.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) Executors.newFixedThreadPool(5);
        
        long start = System.currentTimeMillis();

        final int MAX = 50;
        
        final double AMOUNT = 9;
        
        Future<?>[] futures = new FutureTask[MAX];
                
        for(int i=0;i<MAX;i++){
            final int index = i;
            // Errors are caught inside the task, so get on its future does not throw for a failed
            // order.
            futures[i] = pool.submit( new Runnable() {

                @Override
                public void run()  {
                    try {
                        fakeOrder(customer, wallet, AMOUNT, index);
                    System.err.println("New balance: " + wallet.getBalance());
                    } catch(Throwable t){
                    t.printStackTrace(System.err);                        
                    }
                }
            });
            
        }
        
        int alldone = MAX;
        while(alldone!=0){
            for(int i=0;i<MAX;i++){
                
                // get blocks until that task has finished, and a submitted Runnable's future
                // yields null on success.
                if(futures[i].get() == null){
                    alldone--;
                }
            }    
        }
        pool.shutdown();
        
        long end = System.currentTimeMillis();
        
        // The average is total elapsed time divided by 50, e.g. 2000 ms overall gives 40 ms per
        // order.
        double avg = ((double)(end-start))/MAX;
        
        System.err.println("Average parallel transaction: "+avg);
        
        Assert.assertEquals(MAX * AMOUNT, wallet.getBalance(), 0.0);
        
        Assert.assertTrue(avg<80);
        
    }
    
    /**
     * One 10.0 order flow on a new AUD wallet must leave a balance of exactly 10.0.
     */
    @Test
    public void testSimpleOrder() throws Exception {

        final Customer customer = createCustomer();
        
        Address a = new Address("Voorbeeldweg", "9", "", "1234AB", "Voorbeeldstad", "NH", "NL");
        store.storeCustomerAddress(customer, a);
        
        
        final Wallet wallet = createWallet(customer, "AUD");
        
        fakeOrder(customer, wallet, 10.0, 1);
        
        Assert.assertEquals(10.0, wallet.getBalance(), 0.0);
    }
    
    
    /**
     * Runs fifty 9.0 orders one after another on one wallet; the balance must reach 450.0 and the
     * average time per order must stay under 100 ms.
     */
    @Test
    public void testSpeedSerial() throws Exception {

        final Customer customer = createCustomer();
                
        Address a = new Address("Voorbeeldweg", "9", "", "1234AB", "Voorbeeldstad", "NH", "NL");
        store.storeCustomerAddress(customer, a);
        
        
        final Wallet wallet = createWallet(customer, "AUD");
        
        long start = System.currentTimeMillis();

        final int MAX = 50;
        
        final double AMOUNT = 9;

        for (int i = 0; i < MAX; i++) {
            fakeOrder(customer, wallet, AMOUNT, i );
        }

        long end = System.currentTimeMillis();
        
        // For example, 3000 ms for all fifty orders gives 60 ms each, which passes the check
        // below.
        double avg = ((double)(end-start))/MAX;
        
        System.err.println("Average transaction: "+avg);

        Assert.assertEquals(MAX * AMOUNT, wallet.getBalance(), 0.0);

        Assert.assertTrue(avg<100);
        
    }

}
