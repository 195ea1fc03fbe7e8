/*
 * Exercises the ledger connector end to end against a MongoDB database on the local machine,
 * covering customers, wallets, orders, pay-ins, payouts, bank transfers and currency exchange.
 * Before each test, setup drops the test database and wires a MongoDB ledger store into a
 * TinyLedgerImplementation, and that into a TinyLedgerConnector. It then creates two customers
 * with one EUR wallet each and seeds the exchange rates. Most money-moving tests follow the same
 * call order: createOrder, attach a pay-in, attach a payout, acceptOrder, then validateOrder.
 * Wallet and token pay-ins also need callLink before funds move. Failure cases catch the exception
 * and check that its message contains a fixed fragment.
 */
package com.dorritro.cashless.tinyledger;

import com.dexels.navajo.document.Navajo;
import com.dexels.navajo.document.NavajoFactory;
import com.dexels.navajo.mongo.MongoManager;
import com.dexels.navajo.mongo.client.MongoClient;
import com.dexels.navajo.mongo.client.MongoClientImpl;
import com.dexels.navajo.script.api.Access;
import com.dexels.navajo.script.api.CompiledScriptMock;
import com.dorritro.cashless.adapters.sendukupay.ATMPayout;
import com.dorritro.cashless.adapters.sendukupay.BankAccount;
import com.dorritro.cashless.adapters.sendukupay.Customer;
import com.dorritro.cashless.adapters.sendukupay.ForeignExchange;
import com.dorritro.cashless.adapters.sendukupay.Order;
import com.dorritro.cashless.adapters.sendukupay.Payin;
import com.dorritro.cashless.adapters.sendukupay.Payout;
import com.dorritro.cashless.adapters.sendukupay.Wallet;
import com.dorritro.cashless.adapters.sendukupay.WalletPayout;
import com.dorritro.cashless.api.ATMPayin;
import com.dorritro.cashless.api.WalletPayin;
import com.dorritro.cashless.tinyledger.connector.TinyLedgerConnector;
import com.dorritro.cashless.tinyledger.implementation.mongodb.LedgerStoreMongoDB;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * JUnit creates a new instance of this class for every test method, so setup rebuilds the instance
 * fields each time. The static mongoClient, by contrast, survives across all tests in the run.
 */
public class UTTinyLedger {

    /**
     * Connector under test; every test drives the ledger through it, and
     * testStoreOrderStateInvalidPayoutType also calls tli directly.
     */
    TinyLedgerConnector tlAdapter = null;
    TinyLedgerImplementation tli = null;

    /**
     * Rebuilt by setup for each test. c1 owns w1 and c2 owns w2; both wallets are in EUR and start
     * at a balance of zero.
     */
    Customer c1, c2;
    Wallet w1, w2;

    /**
     * The database that setup drops at the start of every test and that the ledger store is
     * activated against.
     */
    private static final String DATABASE_NAME = "ledger_unit_test";

    public static final String TEST_TENANT = "sometenant";
    public static final String DATASOURCE_NAME = "ledger";

    /**
     * Static, so the client is opened and registered with MongoManager only once per run rather
     * than once per test.
     */
    private static MongoClient mongoClient = null;

    /**
     * Returns the cached client when there is one. Otherwise it opens a client to a local server
     * for DATABASE_NAME and registers it with the MongoManager singleton, with DATASOURCE_NAME as
     * the name setting. Because of the early return, the registration happens only on the first
     * call, and later calls, including the one in cleanup, get the same instance back.
     */
    public static MongoClient createMongoClient() throws Exception {

        if (mongoClient != null) {
            return mongoClient;
        }

        mongoClient = new MongoClientImpl("mongodb://localhost", DATABASE_NAME);

        Map<String, Object> settings = new HashMap<>();
        settings.put("name", DATASOURCE_NAME);
        MongoManager.getInstance().addMongoClient(mongoClient, settings);

        return mongoClient;
    }


    public static void cleanupMongoClient(MongoClient mongoClient) {
        // no-op
    }


    public static Access createAccess() {
        return createAccess(null);
    }

    public static Access createAccess(Navajo inDoc) {
        return createAccess(inDoc, null);
    }

    /**
     * Builds an Access for TEST_TENANT backed by a CompiledScriptMock. A null input or output
     * document is replaced by a new empty one from NavajoFactory, so callers may pass null for
     * either. The one-argument and no-argument overloads delegate here with nulls.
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

    @Before
    public void setup() throws Exception {
        MongoClient client = createMongoClient();
        // Dropping the database first removes every customer, wallet, order and rate left by
        // earlier tests. Balances and duplicate checks then see only the data this test creates.
        client.getMongoDatabase().drop();

        System.err.println("client: " + client);

        LedgerStoreInterface store = new LedgerStoreMongoDB();
        Map<String, String> settings = new HashMap<>();
        settings.put("MongoDatabase", DATABASE_NAME);
        ((LedgerStoreMongoDB)store).setMongoManager(MongoManager.getInstance());
        store.activate(settings);

        // Wiring order: the store goes into tli, then tli into the connector. All fixtures below
        // are created through the connector after this point.
        tlAdapter = new TinyLedgerConnector(createAccess(null), null);
        tli = new TinyLedgerImplementation();
        tli.setLedgerStoreInterface(store);
        tlAdapter.setTinyLedgerImplementation(tli);


        c1 = new Customer("Test 1", null, null, "test1@test.nl", "ABC001");
        c2 = new Customer("Test 2", null, null, "test2@test.nl", "ABC002");

        // createCustomer returns the stored customer, which replaces the local reference. That way
        // c1 and c2 carry the id and uuid that the orders and wallets below refer to.
        c1 = tlAdapter.createCustomer(c1);
        c2 = tlAdapter.createCustomer(c2);

        // A false flag lets a customer hold several wallets in the same currency.
        // createWalletDuplicateCurrencyCheckUnique shows that true instead returns the customer's
        // existing wallet in that currency.
        w1 = tlAdapter.createWallet(c1, "EUR Wallet", "EUR", false);
        w2 = tlAdapter.createWallet(c2, "EUR Wallet", "EUR", false);


        w1.getBalance();


        Map<String, List<ExchangeRate>> exchangeRates = new HashMap<>();

        // Fills exchangeRates with the test rates
        new SetupExchangeRates(exchangeRates);

        // Every rate in the map is written to the store with both its rate and its net rate. The
        // calcForeignExchange tests therefore read their rates back from the database, not from
        // this map.
        for (String fromCurrency : exchangeRates.keySet()) {
            List<ExchangeRate> rates = exchangeRates.get(fromCurrency);
            for (ExchangeRate er : rates) {
                store.storeExchangeRate(er.getFromCurrency(), er.getToCurrency(), er.getRate(), er.getNetRate());
            }
        }

    }


    /**
     * Leaves the database in place; the next setup drops it before its own test runs.
     */
    @After
    public void cleanup() throws Exception {
        System.err.println("Calling after");
        createMongoClient();
    }

    @Test
    public void testWallet() throws Exception  {

    }

    /**
     * The returned customer has a uuid assigned and keeps the name and email it was created with.
     */
    @Test
    public void createCustomer() throws Exception {
        Customer c = new Customer("Test", null, null, "test_create@test.nl", "ABC003");
        c = tlAdapter.createCustomer(c);
        Assert.assertNotNull(c.uuid);
        Assert.assertEquals("test_create@test.nl", c.getEmail());
        Assert.assertEquals("Test", c.getName());
    }

    /**
     * A second create with the same name, email and code is expected to return the existing
     * record, with the same uuid and the same numeric id.
     */
    @Test
    public void createDuplicateCustomer() throws Exception {
        Customer c = new Customer("Test", null, null, "test_duplicate@test.nl", "ABC004");
        c = tlAdapter.createCustomer(c);

        Customer cd = new Customer("Test", null, null, "test_duplicate@test.nl", "ABC004");
        cd = tlAdapter.createCustomer(cd);

        Assert.assertEquals(c.getUuid(), cd.getUuid());
        Assert.assertEquals(c.getId(), cd.getId());
    }


    /**
     * A new wallet starts at zero and refers to its owner both by numeric id and by uuid.
     */
    @Test
    public void createWallet() throws Exception {
        Wallet w1 = tlAdapter.createWallet(c1, "SOS Wallet", "SOS", false);
        Assert.assertNotNull(w1);
        Assert.assertEquals("SOS", w1.getCurrency());
        Assert.assertEquals(0l, (long) w1.getBalance());
        Assert.assertEquals(c1.getId(), w1.getCustomer_id());
        Assert.assertEquals(c1.getUuid(), w1.getCustomerUUID());
    }

    /**
     * With the unique flag false, all three wallets for c1 get distinct uuids, including the two
     * SOS wallets that share a name.
     */
    @Test
    public void createMultipleWallets() throws Exception {
        Wallet w1 = tlAdapter.createWallet(c1, "SOS Wallet", "SOS", false);
        Wallet w2 = tlAdapter.createWallet(c1, "SDG Wallet", "SDG", false);
        Wallet w3 = tlAdapter.createWallet(c1, "SOS Wallet", "SOS", false);

        Assert.assertNotEquals(w1.getUuid(), w2.getUuid());
        Assert.assertNotEquals(w2.getUuid(), w3.getUuid());
        Assert.assertNotEquals(w1.getUuid(), w3.getUuid());
    }

    /**
     * With the unique flag true, the second request for an SOS wallet for c1 returns the first
     * wallet's uuid instead of creating a new wallet.
     */
    @Test
    public void createWalletDuplicateCurrencyCheckUnique() throws Exception {
        Wallet w1 = tlAdapter.createWallet(c1, "SOS Wallet", "SOS", true);
        Wallet w2 = tlAdapter.createWallet(c1, "SOS Wallet", "SOS", true);
        Assert.assertEquals(w1.getUuid(), w2.getUuid());
    }

    @Test
    public void createWalletDuplicateCurrencyCheckNotUnique() throws Exception {
        Wallet w1 = tlAdapter.createWallet(c1, "SOS Wallet", "SOS", false);
        Wallet w2 = tlAdapter.createWallet(c1, "SOS Wallet", "SOS", false);
        Assert.assertNotEquals(w1.getUuid(), w2.getUuid());
    }

    /**
     * An order fetched back by id keeps that id, and its value of 7.00 matches exactly, with a
     * delta of 0.
     */
    @Test
    public void createOrder() throws Exception {
        Order o = new Order("Test order", 7.00, c1.getId(), c2.getId(), "EUR");
        o = tlAdapter.createOrder(o);
        Assert.assertNotNull(o);
        Assert.assertEquals(7.00, o.value, 0);
        System.err.println("o: " + o.id);
        Order t = tlAdapter.getOrder(o.id);
        Assert.assertEquals(o.id, t.id);
    }

    /**
     * createPayin only registers the wallet pay-in. w1 stays at 0 because no funds move until the
     * pay-in's direct_link is called.
     */
    @Test
    public void createPayin() throws Exception {
        Order o = new Order("Test order", 7.00, c1.getId(), c2.getId(), "EUR");
        o = tlAdapter.createOrder(o);
        tlAdapter.createPayin(new WalletPayin(o.id, w1.getId()));
        Assert.assertNotNull(o.getPayIn());
        Assert.assertEquals(0, w1.getBalance(), 0);
    }

    /**
     * w1 still holds 0 from setup, so calling the link to charge 7.00 from it is expected to
     * throw.
     */
    @Test
    public void createPayinNotEnoughFunds() throws Exception {
        Order o = new Order("Test order", 7.00, c1.getId(), c2.getId(), "EUR");
        o = tlAdapter.createOrder(o);
        Payin p = tlAdapter.createPayin(new WalletPayin(o.id, w1.getId()));
        Assert.assertNotNull(o.getPayIn());
        Assert.assertEquals(0, w1.getBalance(), 0);
        boolean exception = false;
        try {
            tlAdapter.callLink(p.direct_link);
        } catch (Exception e) {
            exception = true;
        }
        Assert.assertTrue(exception);
    }

    /**
     * Because callLink is skipped, the pay-in is never paid, and acceptOrder is expected to refuse
     * the order.
     */
    @Test
    public void createPayinAcceptWithoutCallLink() throws Exception {
        Order o = new Order("Test order", 7.00, c1.getId(), c2.getId(), "EUR");
        o = tlAdapter.createOrder(o);
        tlAdapter.createPayin(new WalletPayin(o.id, w1.getId()));
        Assert.assertNotNull(o.getPayIn());
        Assert.assertEquals(0, w1.getBalance(), 0);
        boolean exception = false;
        try {
            tlAdapter.acceptOrder(o.id);
        } catch (Exception e) {
            System.err.println(e.getLocalizedMessage());
            exception = true;
        }
        Assert.assertTrue(exception);
    }

    /**
     * An ATM pay-in for exactly the order value is accepted without any link call.
     */
    @Test
    public void createATMPayin() throws Exception {
        Order o = new Order("Test order", 7.00, c1.getId(), c2.getId(), "EUR");
        o = tlAdapter.createOrder(o);
        ATMPayin atm = new ATMPayin(o.id, 7.00);
        atm = tlAdapter.createATMPayin(atm);
        Assert.assertNotNull(atm);
    }

    /**
     * The order names c2 as its second customer id, so a wallet payout into c1's w1 must throw.
     * createATMPayinToWallet shows that the same payout into c2's w2 succeeds.
     */
    @Test
    public void createATMPayinToWalletWrongCustomer() throws Exception {
        Order o = new Order("Test order", 7.00, c1.getId(), c2.getId(), "EUR");
        o = tlAdapter.createOrder(o);
        ATMPayin atm = new ATMPayin(o.id, 7.00);
        atm = tlAdapter.createATMPayin(atm);
        Assert.assertNotNull(atm);
        boolean exception = false;
        try {
            tlAdapter.createWalletPayout(o.id, w1.getId());
        } catch (Exception e) {
            exception = true;
        }
        Assert.assertTrue(exception);
    }
    
    /**
     * Trace: a 100.00 ATM pay-in paid out to w2 brings it to 100 after validation. The second
     * order, from c2 to c2, pays 80.00 out of w2 through a wallet pay-in and pays it out at an
     * ATM. After callLink, acceptance and validation, w2 holds 100 - 80 = 20 and the order reads
     * RELEASED.
     */
    @Test
    public void testATMPayout() throws Exception  {
        
        Order o = new Order("Test order", 100.00, c1.getId(), c2.getId(), "EUR");
        o = tlAdapter.createOrder(o);
        ATMPayin atm = new ATMPayin(o.id, 100.00);
        atm = tlAdapter.createATMPayin(atm);
        Assert.assertNotNull(atm);
        WalletPayout out = tlAdapter.createWalletPayout(o.id, w2.getId());
        Assert.assertNotNull(out);
        tlAdapter.acceptOrder(o.id);
        tlAdapter.validateOrder(o.id);
        Assert.assertEquals(100, w2.getBalance(), 0);
        
        Order o_payout = new Order("Payout to ATM", 80.00, c2.getId(), c2.getId(), "EUR");
        o_payout = tlAdapter.createOrder(o_payout);

        // The pay-in is built from the order id, the wallet id and the type WALLET. Its
        // direct_link must be present because the card-swipe step below calls it.
        Payin fromWalletPayin = Payin.getInstance(o_payout.getId(), w2.getId(), "WALLET");
        fromWalletPayin = tlAdapter.createPayin(fromWalletPayin);
        
        Assert.assertNotNull(fromWalletPayin.direct_link);

        // Create payout and add to order
        ATMPayout atmPayout = tlAdapter.createATMPayout(new ATMPayout(o_payout.getId()));

        Assert.assertNotNull(atmPayout);
        Assert.assertNotNull(atmPayout.uuid);
        Assert.assertNotNull(atmPayout.id);
        o_payout.setPayOut(atmPayout);
        
        // Swipe card
        tlAdapter.callLink(fromWalletPayin.direct_link);
        
        // Cash withdraw
        tlAdapter.acceptOrder(o_payout.id);
        tlAdapter.validateOrder(o_payout.id);
        
        Assert.assertEquals(20, w2.getBalance(), 0);
        
        Order find = tlAdapter.getOrder(o_payout.id);
        
        Assert.assertEquals("RELEASED", find.status);
    }

    @Test
    public void createATMPayinToWallet() throws Exception {
        Order o = new Order("Test order", 7.00, c1.getId(), c2.getId(), "EUR");
        o = tlAdapter.createOrder(o);
        ATMPayin atm = new ATMPayin(o.id, 7.00);
        atm = tlAdapter.createATMPayin(atm);
        Assert.assertNotNull(atm);
        Payout out = tlAdapter.createWalletPayout(o.id, w2.getId());
        Assert.assertNotNull(out);
    }

    /**
     * A 6.00 pay-in against a 7.00 order. The check may fire in either createATMPayin or
     * acceptOrder, since both calls sit inside the try; either way the message must contain
     * "Invalid atm payin amount".
     */
    @Test
    public void createATMPayinToWalletOrderExceedsPayin() throws Exception {
        Order o = new Order("Test order", 7.00, c1.getId(), c2.getId(), "EUR");
        o = tlAdapter.createOrder(o);
        ATMPayin atm = new ATMPayin(o.id, 6.00);
        boolean exception = false;
        try {
            atm = tlAdapter.createATMPayin(atm);
            tlAdapter.acceptOrder(o.id);
        } catch (Exception e) {
            exception = e.getLocalizedMessage().indexOf("Invalid atm payin amount") != -1;
        }
        Assert.assertTrue(exception);
    }

    /**
     * Overpaying, 8.00 for a 7.00 order, is rejected with the same message. Together with the test
     * above, this means the ATM amount must equal the order value exactly.
     */
    @Test
    public void createATMPayinToWalletPayinExceedsOrder() throws Exception {
        Order o = new Order("Test order", 7.00, c1.getId(), c2.getId(), "EUR");
        o = tlAdapter.createOrder(o);
        ATMPayin atm = new ATMPayin(o.id, 8.00);
        boolean exception = false;
        try {
            atm = tlAdapter.createATMPayin(atm);
            tlAdapter.acceptOrder(o.id);
        } catch (Exception e) {
            exception = e.getLocalizedMessage().indexOf("Invalid atm payin amount") != -1;
        }
        Assert.assertTrue(exception);
    }

    /**
     * The full flow credits w2 with 7 only once validateOrder runs. The next test shows that
     * acceptOrder on its own leaves w2 at 0.
     */
    @Test
    public void createATMPayinToWalletWithBalance() throws Exception {
        Order o = new Order("Test order", 7.00, c1.getId(), c2.getId(), "EUR");
        o = tlAdapter.createOrder(o);
        ATMPayin atm = new ATMPayin(o.id, 7.00);
        atm = tlAdapter.createATMPayin(atm);
        Assert.assertNotNull(atm);
        Payout out = tlAdapter.createWalletPayout(o.id, w2.getId());
        Assert.assertNotNull(out);
        tlAdapter.acceptOrder(o.id);
        tlAdapter.validateOrder(o.id);
        Assert.assertEquals(7, w2.getBalance(), 0);
    }

    @Test
    public void createATMPayinToWalletWithBalanceNoValidate() throws Exception {
        Order o = new Order("Test order", 7.00, c1.getId(), c2.getId(), "EUR");
        o = tlAdapter.createOrder(o);
        ATMPayin atm = new ATMPayin(o.id, 7.00);
        atm = tlAdapter.createATMPayin(atm);
        Assert.assertNotNull(atm);
        Payout out = tlAdapter.createWalletPayout(o.id, w2.getId());
        Assert.assertNotNull(out);
        tlAdapter.acceptOrder(o.id);
        Assert.assertEquals(0, w2.getBalance(), 0);
    }

    /**
     * Runs 1000 complete 10.00 self-transfer cycles into w1 and checks the running balance each
     * time. After iteration i the balance is (i + 1) * 10, for example 1010 after i = 100. Timings
     * go to order_times.csv in the working directory.
     */
    @Test
    public void createManyOrders() throws Exception {
        long start = System.currentTimeMillis();
        FileWriter fw = new FileWriter(new File("order_times.csv"));
        int MAX = 1000;
        try {
            for (int i = 0; i < MAX; i++) {
                Order o = new Order("Test order", 10.00, c1.getId(), c1.getId(), "EUR");
                o = tlAdapter.createOrder(o);
                ATMPayin atm = new ATMPayin(o.id, 10.00);
                atm = tlAdapter.createATMPayin(atm);
                tlAdapter.createWalletPayout(o.id, w1.getId());
                tlAdapter.acceptOrder(o.id);
                tlAdapter.validateOrder(o.id);
                Assert.assertEquals((i + 1) * 10, w1.getBalance(), 0);
                // Fires when i is 100, 200, up to 900, that is after 101, 201 and so on up to 901
                // orders; i = 0 is skipped. The average is elapsed milliseconds divided by i + 1,
                // so 5050 ms at i = 100 gives 50.0.
                if (i > 0 && (i % 100) == 0) {
                    long end = System.currentTimeMillis();
                    double avg = (double) (end - start) / (i + 1);
                    System.err.println((i + 1) + ": Average time per full order: " + avg);
                    fw.write((i + 1) + ", " + avg + "\n");
                    fw.flush();
                }
            }
        } finally {
            // Runs in the finally block, so the writer is closed even when an assertion fails
            // partway through the loop.
            fw.close();
        }
        long end = System.currentTimeMillis();
        // The overall average divides the total elapsed time by all MAX orders, not by the count
        // at the last log line.
        double avg = (double) (end - start) / MAX;
        System.err.println("Average time per full order: " + avg);
    }

    /**
     * Fills w1 with 7 through an ATM order from c1 to c1, then charges 4.00 from w1 for an order
     * to c2. Creating the pay-in leaves w1 at 7 and callLink takes it to 3. w2 stays at 0 through
     * payout creation and acceptance, and reaches 4 only on validateOrder. w1 is still 3
     * afterwards, so validation does not debit it again.
     */
    @Test
    public void transferWalletToWallet() throws Exception {
        Order o = new Order("Test order", 7.00, c1.getId(), c1.getId(), "EUR");
        o = tlAdapter.createOrder(o);
        ATMPayin atm = new ATMPayin(o.id, 7.00);
        atm = tlAdapter.createATMPayin(atm);
        Assert.assertNotNull(atm);
        Payout out = tlAdapter.createWalletPayout(o.id, w1.getId());
        Assert.assertNotNull(out);
        tlAdapter.acceptOrder(o.id);
        tlAdapter.validateOrder(o.id);
        Assert.assertEquals(7, w1.getBalance(), 0);

        Order o2 = new Order("Test order", 4.00, c1.getId(), c2.getId(), "EUR");
        o2 = tlAdapter.createOrder(o2);
        Payin p = tlAdapter.createPayin(new WalletPayin(o2.id, w1.getId()));
        Assert.assertEquals(7, w1.getBalance(), 0);
        tlAdapter.callLink(p.direct_link);

        Assert.assertEquals(3, w1.getBalance(), 0);

        tlAdapter.createWalletPayout(o2.id, w2.getId());
        Assert.assertEquals(0, w2.getBalance(), 0);
        tlAdapter.acceptOrder(o2.id);
        Assert.assertEquals(0, w2.getBalance(), 0);
        // Accepting an order that has its payout waits for the release, and refunds nothing.
        Assert.assertEquals("PENDING_RELEASE", tlAdapter.getOrder(o2.id).status);
        tlAdapter.validateOrder(o2.id);
        Assert.assertEquals(4, w2.getBalance(), 0);
        Assert.assertEquals(3, w1.getBalance(), 0);
    }

    /**
     * w1 is filled to 7 and then charged 4 for an order to c2 whose payout goes to a bank account
     * the test expects to fail. Acceptance still reaches PENDING_RELEASE. validateOrder must then
     * throw a TinyLedgerException mentioning "Payout failed", after which the order is CANCELED
     * and w1 is back at 7.
     */
    @Test
    public void failedBankPayoutOfAnAcceptedOrderRefundsThePayin() throws Exception {
        Order o = tlAdapter.createOrder(new Order("Test order", 7.00, c1.getId(), c1.getId(), "EUR"));
        tlAdapter.createATMPayin(new ATMPayin(o.id, 7.00));
        tlAdapter.createWalletPayout(o.id, w1.getId());
        tlAdapter.acceptOrder(o.id);
        tlAdapter.validateOrder(o.id);

        Order o2 = tlAdapter.createOrder(new Order("Test order", 4.00, c1.getId(), c2.getId(), "EUR"));
        tlAdapter.callLink(tlAdapter.createPayin(new WalletPayin(o2.id, w1.getId())).direct_link);
        BankAccount failing = tlAdapter.createBankAccount(new BankAccount(c2.getId(), "Bank", "IBAN", "NL01", "__FAIL__"));
        tlAdapter.createBankPayout(o2.id, failing.getId());
        tlAdapter.acceptOrder(o2.id);
        Assert.assertEquals("PENDING_RELEASE", tlAdapter.getOrder(o2.id).status);
        try {
            tlAdapter.validateOrder(o2.id);
            Assert.fail("The failed payout must fail the validation");
        } catch (TinyLedgerException e) {
            Assert.assertTrue(e.getMessage(), e.getMessage().contains("Payout failed"));
        }
        Assert.assertEquals(7, w1.getBalance(), 0);
        Assert.assertEquals("CANCELED", tlAdapter.getOrder(o2.id).status);
    }

    /**
     * After 4 has been paid out of w1, routing the payout for an order to c2 back into w1, which
     * belongs to c1, is refused with "Payout wallet does not belong".
     */
    @Test
    public void transferWalletToWalletWrongWalletOwner() throws Exception {
        Order o = new Order("Test order", 7.00, c1.getId(), c1.getId(), "EUR");
        o = tlAdapter.createOrder(o);
        ATMPayin atm = new ATMPayin(o.id, 7.00);
        atm = tlAdapter.createATMPayin(atm);
        Assert.assertNotNull(atm);
        Payout out = tlAdapter.createWalletPayout(o.id, w1.getId());
        Assert.assertNotNull(out);
        tlAdapter.acceptOrder(o.id);
        tlAdapter.validateOrder(o.id);
        Assert.assertEquals(7, w1.getBalance(), 0);
        Order o2 = new Order("Test order", 4.00, c1.getId(), c2.getId(), "EUR");
        o2 = tlAdapter.createOrder(o2);
        Payin p = tlAdapter.createPayin(new WalletPayin(o2.id, w1.getId()));
        Assert.assertEquals(7, w1.getBalance(), 0);
        tlAdapter.callLink(p.direct_link);
        Assert.assertEquals(3, w1.getBalance(), 0);
        boolean exception = false;
        try {
            tlAdapter.createWalletPayout(o2.id, w1.getId());
        } catch (Exception e) {
            exception = e.getLocalizedMessage().indexOf("Payout wallet does not belong") != -1;
        }
        Assert.assertTrue(exception);
    }

    /**
     * A link that createPayin never returned must be rejected with "Invalid payment link".
     */
    @Test
    public void invalidCallLink() throws Exception {
        boolean exception = false;
        try {
            tlAdapter.callLink("https://invalind.link.com/");
        } catch (Exception e) {
            exception = e.getLocalizedMessage().indexOf("Invalid payment link") != -1;
        }
        Assert.assertTrue(exception);
    }

    /**
     * w1 holds 7 and the order asks for 8, so the link call must fail with "Not enough balance".
     * The catch takes Throwable, so an Error carrying that message would also satisfy the check.
     */
    @Test
    public void transferWalletToWalletNotEnoughFunds() throws Exception {
        System.err.println("seller/buyer id: " + c1.getId());
        Order o = new Order("Test order", 7.00, c1.getId(), c1.getId(), "EUR");
        o = tlAdapter.createOrder(o);
        ATMPayin atm = new ATMPayin(o.id, 7.00);
        atm = tlAdapter.createATMPayin(atm);
        Assert.assertNotNull(atm);
        System.err.println("--> " + o.seller_id + ", " + w1.getCustomer_id());
        Payout out = tlAdapter.createWalletPayout(o.id, w1.getId());
        Assert.assertNotNull(out);
        tlAdapter.acceptOrder(o.id);
        tlAdapter.validateOrder(o.id);
        Assert.assertEquals(7, w1.getBalance(), 0);
        Order o2 = new Order("Test order", 8.00, c1.getId(), c2.getId(), "EUR");
        o2 = tlAdapter.createOrder(o2);
        Payin p = tlAdapter.createPayin(new WalletPayin(o2.id, w1.getId()));
        Assert.assertEquals(7, w1.getBalance(), 0);
        boolean exception = false;
        try {
            tlAdapter.callLink(p.direct_link);
        } catch (Throwable e) {
            exception = e.getLocalizedMessage().indexOf("Not enough balance") != -1;

        }
        Assert.assertTrue(exception);
    }

    /**
     * The balance covers the 7.00 exactly. The first link call pays, and reusing the same link
     * must throw "Cannot call direct_link twice", so each link can pay at most once.
     */
    @Test
    public void transferWalletToWalletCallLinkTwice() throws Exception {
        Order o = new Order("Test order", 7.00, c1.getId(), c1.getId(), "EUR");
        o = tlAdapter.createOrder(o);
        ATMPayin atm = new ATMPayin(o.id, 7.00);
        atm = tlAdapter.createATMPayin(atm);
        Assert.assertNotNull(atm);
        Payout out = tlAdapter.createWalletPayout(o.id, w1.getId());
        Assert.assertNotNull(out);
        tlAdapter.acceptOrder(o.id);
        tlAdapter.validateOrder(o.id);
        Assert.assertEquals(7, w1.getBalance(), 0);
        Order o2 = new Order("Test order", 7.00, c1.getId(), c2.getId(), "EUR");
        o2 = tlAdapter.createOrder(o2);
        Payin p = tlAdapter.createPayin(new WalletPayin(o2.id, w1.getId()));
        Assert.assertEquals(7, w1.getBalance(), 0);
        boolean exception = false;
        try {
            tlAdapter.callLink(p.direct_link);
            tlAdapter.callLink(p.direct_link);
        } catch (Exception e) {
            exception = e.getLocalizedMessage().indexOf("Cannot call direct_link twice") != -1;
        }
        Assert.assertTrue(exception);
    }
    
    /**
     * An unknown source currency fails with "Unknown currency".
     */
    @Test
    public void calcForeignExchangeUnknowCurrency1() throws Exception {
        
        boolean exception = false;
        try {
            tlAdapter.calcForeignExchange("TKL", "AUD", 10.0);
        } catch (Exception e) {
            exception = e.getLocalizedMessage().indexOf("Unknown currency") != -1;
        }
        Assert.assertTrue(exception);
    }
    
    
    /**
     * An unknown target currency gives a different message from an unknown source, "Could not find
     * exchangerate", so the two sides fail at different checks.
     */
    @Test
    public void calcForeignExchangeUnknowCurrency2() throws Exception {
        
        boolean exception = false;
        try {
            tlAdapter.calcForeignExchange("AUD", "TKL", 10.0);
        } catch (Exception e) {
            exception = e.getLocalizedMessage().indexOf("Could not find exchangerate") != -1;
        }
        Assert.assertTrue(exception);
    }
    
    /**
     * Converts 60.0 from each currency into AUD and back. With a tolerance of 0.0001 on 60.0, any
     * relative mismatch between the two directions above about 1.7e-6 fails the test.
     */
    @Test
    public void exchangeRatesRoundTrip() throws Exception {
        // Each rate from AUD is the inverse of the rate to AUD.
        for (String currency : new String[] { "SSP", "SZL", "SOS", "SDG", "SHP", "SCR" }) {
            double aud = tlAdapter.calcForeignExchange(currency, "AUD", 60.0);
            Assert.assertEquals(currency, 60.0, tlAdapter.calcForeignExchange("AUD", currency, aud), 0.0001);
        }
    }

    /**
     * The expected pairs follow from the seeded rates. 113 AUD gives 140 SCR and back again, so
     * one AUD is worth 140 / 113, about 1.239 SCR. SOS trades 1:1 with AUD. For SZL and SSP, 11
     * AUD buys only 10, so each unit is worth more than an AUD.
     */
    @Test
    public void calcForeignExchange() throws Exception {
        
        double result = tlAdapter.calcForeignExchange("SOS", "AUD", 10.0);
        Assert.assertEquals(10.0, result, 0.0001);
        result = tlAdapter.calcForeignExchange("AUD", "SOS", 10.0);
        Assert.assertEquals(10.0, result, 0.0001);
        
        result = tlAdapter.calcForeignExchange("AUD", "SCR", 113.0);
        Assert.assertEquals(140.0, result, 0.0001);
        result = tlAdapter.calcForeignExchange("SCR", "AUD", 140.0);
        Assert.assertEquals(113.0, result, 0.0001);
        
        result = tlAdapter.calcForeignExchange("AUD", "SHP", 100.0);
        Assert.assertEquals(115.0, result, 0.0001);
        result = tlAdapter.calcForeignExchange("SHP", "AUD", 115.0);
        Assert.assertEquals(100.0, result, 0.0001);
        
        result = tlAdapter.calcForeignExchange("AUD", "SDG", 80.0);
        Assert.assertEquals(85.0, result, 0.0001);
        result = tlAdapter.calcForeignExchange("SDG", "AUD", 85.0);
        Assert.assertEquals(80.0, result, 0.0001);
        
        result = tlAdapter.calcForeignExchange("AUD", "SZL", 11.0);
        Assert.assertEquals(10.0, result, 0.0001);
        result = tlAdapter.calcForeignExchange("SZL", "AUD", 10.0);
        Assert.assertEquals(11.0, result, 0.0001);
        
        result = tlAdapter.calcForeignExchange("AUD", "SSP", 11.0);
        Assert.assertEquals(10.0, result, 0.0001);
        result = tlAdapter.calcForeignExchange("SSP", "AUD", 10.0);
        Assert.assertEquals(11.0, result, 0.0001);
    }
    
    /**
     * Fills a new AUD wallet with 113 through an ATM order, then exchanges all 113 into an SCR
     * wallet. The SCR wallet must read 140, matching calcForeignExchange from AUD to SCR for
     * 113.0. The amount given to ForeignExchange is in the source wallet's currency.
     */
    @Test
    public void exchangeCurrency() throws Exception {
        Wallet aud = tlAdapter.createWallet(c1, "AUD Wallet", "AUD", false);
        Wallet scr = tlAdapter.createWallet(c1, "SCR Wallet", "SCR", false);
        Order o = new Order("Fill wallet", 113.0, c1.getId(), c1.getId(), "AUD");
        o = tlAdapter.createOrder(o);
        ATMPayin atm = new ATMPayin(o.id, 113.0);
        atm = tlAdapter.createATMPayin(atm);
        tlAdapter.createWalletPayout(o.id, aud.getId());
        tlAdapter.acceptOrder(o.id);
        tlAdapter.validateOrder(o.id);
        Assert.assertEquals(113.0, aud.getBalance(), 0);
        ForeignExchange fe = new ForeignExchange(aud, scr, 113.0);
        tlAdapter.exchangeCurrency(fe);
        Assert.assertEquals(140.0, scr.getBalance(), 0.0001);
    }
    
    
    /**
     * After the whole 113 AUD is exchanged the AUD wallet is empty. The second fill therefore
     * brings it to 113 and the third to 226, which shows the exchange debited the full amount from
     * the source.
     */
    @Test
    public void exchangeCurrency2() throws Exception {
        Wallet aud = tlAdapter.createWallet(c1, "AUD Wallet", "AUD", false);
        Wallet scr = tlAdapter.createWallet(c1, "SCR Wallet", "SCR", false);
        Order o = new Order("Fill wallet", 113.0, c1.getId(), c1.getId(), "AUD");
        o = tlAdapter.createOrder(o);
        ATMPayin atm = new ATMPayin(o.id, 113.0);
        atm = tlAdapter.createATMPayin(atm);
        tlAdapter.createWalletPayout(o.id, aud.getId());
        tlAdapter.acceptOrder(o.id);
        tlAdapter.validateOrder(o.id);
        Assert.assertEquals(113.0, aud.getBalance(), 0);
        ForeignExchange fe = new ForeignExchange(aud, scr, 113.0);
        tlAdapter.exchangeCurrency(fe);
        Assert.assertEquals(140.0, scr.getBalance(), 0.0001);
        
        Order o2 = new Order("Fill wallet", 113.0, c1.getId(), c1.getId(), "AUD");
        o2 = tlAdapter.createOrder(o2);
        ATMPayin atm2 = new ATMPayin(o2.id, 113.0);
        atm2 = tlAdapter.createATMPayin(atm2);
        tlAdapter.createWalletPayout(o2.id, aud.getId());
        tlAdapter.acceptOrder(o2.id);
        tlAdapter.validateOrder(o2.id);
        Assert.assertEquals(113.0, aud.getBalance(), 0);
        
        Order o3 = new Order("Fill wallet", 113.0, c1.getId(), c1.getId(), "AUD");
        o3 = tlAdapter.createOrder(o3);
        ATMPayin atm3 = new ATMPayin(o3.id, 113.0);
        atm3 = tlAdapter.createATMPayin(atm3);
        tlAdapter.createWalletPayout(o3.id, aud.getId());
        tlAdapter.acceptOrder(o3.id);
        tlAdapter.validateOrder(o3.id);
        Assert.assertEquals(226.0, aud.getBalance(), 0);
        
        
    }
    
    
    
    /**
     * Asking for 400 AUD from a wallet holding 113 must fail with "Not enough balance".
     */
    @Test
    public void exchangeCurrencyNotEnoughFunds() throws Exception {
        Wallet aud = tlAdapter.createWallet(c1, "AUD Wallet", "AUD", false);
        Wallet scr = tlAdapter.createWallet(c1, "SCR Wallet", "SCR", false);
        Order o = new Order("Fill wallet", 113.0, c1.getId(), c1.getId(), "AUD");
        o = tlAdapter.createOrder(o);
        ATMPayin atm = new ATMPayin(o.id, 113.0);
        atm = tlAdapter.createATMPayin(atm);
        tlAdapter.createWalletPayout(o.id, aud.getId());
        tlAdapter.acceptOrder(o.id);
        tlAdapter.validateOrder(o.id);
        Assert.assertEquals(113.0, aud.getBalance(), 0);
        ForeignExchange fe = new ForeignExchange(aud, scr, 400.0);
        boolean exception = false;
        try {
            tlAdapter.exchangeCurrency(fe);
        } catch (Exception ex) {
            exception = ex.getLocalizedMessage().indexOf("Not enough balance") != -1;
            System.err.println(ex.getLocalizedMessage());
        }
        Assert.assertTrue(exception);
    }
    
    
    /**
     * The unknown Wallet is built locally with id 345 and never created through the connector.
     * Used as the source, it must fail with "From wallet not found".
     */
    @Test
    public void exchangeCurrencyUnknownFromWallet() throws Exception {
        Wallet unknown = new Wallet();
        unknown.setId(345);
        Wallet scr = tlAdapter.createWallet(c1, "SCR Wallet", "SCR", false);

        
        ForeignExchange fe = new ForeignExchange(unknown, scr, 120.0);
        boolean exception = false;
        try {
            tlAdapter.exchangeCurrency(fe);
        } catch (Exception ex) {
            exception = ex.getLocalizedMessage().indexOf("From wallet not found") != -1;
            System.err.println(ex.getLocalizedMessage());
        }
        Assert.assertTrue(exception);
    }
    
    
    /**
     * The same unregistered wallet used as the target fails with "To wallet not found", even
     * though the source wallet exists.
     */
    @Test
    public void exchangeCurrencyUnknownToWallet() throws Exception {
        Wallet unknown = new Wallet();
        unknown.setId(345);
        Wallet scr = tlAdapter.createWallet(c1, "SCR Wallet", "SCR", false);

        
        ForeignExchange fe = new ForeignExchange(scr, unknown, 120.0);
        boolean exception = false;
        try {
            tlAdapter.exchangeCurrency(fe);
        } catch (Exception ex) {
            exception = ex.getLocalizedMessage().indexOf("To wallet not found") != -1;
            System.err.println(ex.getLocalizedMessage());
        }
        Assert.assertTrue(exception);
    }
    
    
    /**
     * transferToBankAccount runs the whole order cycle in one call. After it moves 110.00 of the
     * 113 AUD to the bank account, the wallet holds 3, the order is RELEASED, its single pay-in is
     * PAID and its payout is CONFIRMED.
     */
    @Test
    public void testTransferToBankAccount() throws Exception {
        Wallet aud = tlAdapter.createWallet(c1, "AUD Wallet", "AUD", false);
        Order o = new Order("Fill wallet", 113.0, c1.getId(), c1.getId(), "AUD");
        o = tlAdapter.createOrder(o);
        ATMPayin atm = new ATMPayin(o.id, 113.0);
        atm = tlAdapter.createATMPayin(atm);
        tlAdapter.createWalletPayout(o.id, aud.getId());
        tlAdapter.acceptOrder(o.id);
        tlAdapter.validateOrder(o.id);
        Assert.assertEquals(113.0, aud.getBalance(), 0);
        
        BankAccount bankAccount = new BankAccount(c1.getId(), "BankCcount", "IBAN", "NL723232321", "RABO2U");
        bankAccount = tlAdapter.createBankAccount(bankAccount);
        Order transfer = tlAdapter.transferToBankAccount(c1.getId(), c1.getId(), aud.getId(), bankAccount.getId(), 110.00, "Withdraw", "AUD", 0);
        Wallet found = tlAdapter.fetchWallet(c1, "AUD", "AUD");
        Assert.assertEquals(3.00, found.getBalance(), 0);
        Order f = tlAdapter.getOrder(transfer.id);
        Assert.assertEquals("RELEASED", f.status);
        Payin pi = tlAdapter.getPayInsForOrder(transfer.id).get(0);
        Assert.assertEquals("PAID", pi.status);
        Payout po = tlAdapter.getPayOutsForOrder(transfer.id).get(0);
        Assert.assertEquals("CONFIRMED", po.status);
    }


    /**
     * The order is created through tli directly, moved to PENDING_PAYMENT and given a wallet
     * payout, after which storing PAID must throw. The payout's wallet_id is set both by the
     * constructor argument and by the field assignment.
     */
    @Test
    public void testStoreOrderStateInvalidPayoutType() throws Exception {
        Order o = new Order("Test Order", 77.77, c1.id, c1.id, "EUR");
        o = tli.createOrder(o, tlAdapter);
        System.err.println("Order state: " + o.status);
        tli.storeOrderState(o, "PENDING_PAYMENT");
        WalletPayout payout = new WalletPayout(o.id, w1.getId());
        payout.wallet_id = w1.getId();
        tli.createPayout(payout, tlAdapter);
        Exception e = null;
        try {
            tli.storeOrderState(o, "PAID");     // Storing PAID is expected to fail here
        } catch (Exception e2) {
            e = e2;
        }
        Assert.assertNotNull(e);

    }
    /**
     * With a bank account the test expects to fail, the same transfer is undone. The wallet keeps
     * 113, the order is CANCELED, the pay-in is REFUNDED and the payout is DENIED. Unlike
     * validateOrder in the bank payout tests, transferToBankAccount returns here without throwing.
     */
    @Test
    public void testTransferToBankAccountFailed() throws Exception {
        Wallet aud = tlAdapter.createWallet(c1, "AUD Wallet", "AUD", false);
        Order o = new Order("Fill wallet", 113.0, c1.getId(), c1.getId(), "AUD");
        o = tlAdapter.createOrder(o);
        ATMPayin atm = new ATMPayin(o.id, 113.0);
        atm = tlAdapter.createATMPayin(atm);
        tlAdapter.createWalletPayout(o.id, aud.getId());
        tlAdapter.acceptOrder(o.id);
        tlAdapter.validateOrder(o.id);
        Assert.assertEquals(113.0, aud.getBalance(), 0);
        BankAccount bankAccount = new BankAccount(c1.getId(), "BankCcount", "IBAN", "NL723232321", "__FAIL__");
        bankAccount = tlAdapter.createBankAccount(bankAccount);
        Order transfer = tlAdapter.transferToBankAccount(c1.getId(), c1.getId(), aud.getId(), bankAccount.getId(), 110.00, "__FAIL__", "AUD", 0);
        Wallet found = tlAdapter.fetchWallet(c1, "AUD", "AUD");
        Assert.assertEquals(113.00, found.getBalance(), 0);
        Order f = tlAdapter.getOrder(transfer.id);
        Assert.assertEquals("CANCELED", f.status);
        Payin pi = tlAdapter.getPayInsForOrder(transfer.id).get(0);
        Assert.assertEquals("REFUNDED", pi.status);
        Payout po = tlAdapter.getPayOutsForOrder(transfer.id).get(0);
        Assert.assertEquals("DENIED", po.status);
    }


    /**
     * A DorritroPayin built with SUCCESS becomes PAID once its link is called and records ABCDEFGH
     * as its external transaction id. The order moves to PAID as well.
     */
    @Test
    public void testTokenPayin() throws Exception {
        tlAdapter.createWallet(c1, "AUD Wallet", "AUD", false);
        Order o = new Order("Fill wallet", 113.0, c1.getId(), c1.getId(), "AUD");
        o = tlAdapter.createOrder(o);
        DorritroPayin payin = new DorritroPayin(o.getId(), "SUCCESS");
        Payin pi = tlAdapter.createPayin(payin);
        tlAdapter.callLink(pi.direct_link);
        pi = tlAdapter.getPayInsForOrder(o.id).get(0);
        Assert.assertEquals("PAID", pi.status);
        Assert.assertEquals("ABCDEFGH", pi.externalTransactionId);
        o = tlAdapter.getOrder(o.id);
        Assert.assertEquals("PAID", o.status);
    }


    /**
     * Continues the token flow past PAID: a wallet payout, acceptance and validation credit the
     * AUD wallet with the full 113. The wallet is fetched again before its balance is read.
     */
    @Test
    public void testFullTokenPayin() throws Exception {
        Wallet aud = tlAdapter.createWallet(c1, "AUD Wallet", "AUD", false);
        Order o = new Order("Fill wallet", 113.0, c1.getId(), c1.getId(), "AUD");
        o = tlAdapter.createOrder(o);
        DorritroPayin payin = new DorritroPayin(o.getId(), "SUCCESS");
        Payin pi = tlAdapter.createPayin(payin);
        tlAdapter.callLink(pi.direct_link);
        pi = tlAdapter.getPayInsForOrder(o.id).get(0);
        Assert.assertEquals("PAID", pi.status);
        Assert.assertEquals("ABCDEFGH", pi.externalTransactionId);
        o = tlAdapter.getOrder(o.id);
        Assert.assertEquals("PAID", o.status);
        tlAdapter.createWalletPayout(o.id, aud.getId());
        tlAdapter.acceptOrder(o.id);
        tlAdapter.validateOrder(o.id);
        aud = tlAdapter.fetchWallet(c1, "AUD Wallet", "AUD");
        Assert.assertEquals(113.0, aud.getBalance(), 0.0);
    }

    /**
     * A paid token order whose payout goes to a bank account the test expects to fail. Acceptance
     * succeeds but validateOrder must throw. The EUR wallet created first is not part of the
     * order.
     */
    @Test
    public void testBankPayoutFailedPaymentFromTokenPayin() throws Exception {
        tlAdapter.createWallet(c1, "EUR Wallet", "EUR", false);
        Order o = new Order("Fill wallet", 113.0, c1.getId(), c1.getId(), "AUD");
        o = tlAdapter.createOrder(o);
        DorritroPayin payin = new DorritroPayin(o.getId(), "SUCCESS");
        Payin pi = tlAdapter.createPayin(payin);
        tlAdapter.callLink(pi.direct_link);
        pi = tlAdapter.getPayInsForOrder(o.id).get(0);
        Assert.assertEquals("PAID", pi.status);
        Assert.assertEquals("ABCDEFGH", pi.externalTransactionId);
        o = tlAdapter.getOrder(o.id);
        Assert.assertEquals("PAID", o.status);
        Exception failed = null;
        BankAccount bankAccount = new BankAccount(c1.getId(), "BankACcount", "IBAN", "NL723232321", "__FAIL__");
        bankAccount = tlAdapter.createBankAccount(bankAccount);
        tlAdapter.createBankPayout(o.id, bankAccount.getId());
        tlAdapter.acceptOrder(o.id);
        try {
            tlAdapter.validateOrder(o.id);
        } catch (Exception e) {
            failed = e;
        }
        Assert.assertNotNull(failed);
    }


    /**
     * Fills the EUR wallet with 113 using the generic createPayin and createPayout, then withdraws
     * all of it through a wallet pay-in to a failing bank payout. validateOrder throws, and the
     * wallet, fetched again by uuid, must show the full 113 once more.
     */
    @Test
    public void testBankPayoutFailedPaymentFromWallet() throws Exception {
        Wallet aud = tlAdapter.createWallet(c1, "EUR Wallet", "EUR", false);
        Order o = new Order("Fill wallet", 113.0, c1.getId(), c1.getId(), "EUR");
        o = tlAdapter.createOrder(o);
        ATMPayin atm = new ATMPayin(o.id, 113.00);
        tlAdapter.createPayin(atm);

        WalletPayout payout = new WalletPayout(o.id, aud.getId());
        tlAdapter.createPayout(payout);

        tlAdapter.acceptOrder(o.id);
        tlAdapter.validateOrder(o.id);

        // Withdraw from the wallet to a bank account whose payout fails

        Exception failed = null;

        Order o2 = new Order("Withdrawt to Bankaccount", 113.0, c1.getId(), c1.getId(), "EUR");
        o2 = tlAdapter.createOrder(o2);
        WalletPayin wp = new WalletPayin(o2.id, aud.getId());
        Payin pi = tlAdapter.createPayin(wp);
        tlAdapter.callLink(pi.direct_link);

        BankAccount bankAccount = new BankAccount(c1.getId(), "BankACcount", "IBAN", "NL723232321", "__FAIL__");
        bankAccount = tlAdapter.createBankAccount(bankAccount);
        tlAdapter.createBankPayout(o2.id, bankAccount.getId());
        tlAdapter.acceptOrder(o2.id);
        try {
            tlAdapter.validateOrder(o2.id);
        } catch (Exception e) {
            failed = e;
        }
        Assert.assertNotNull(failed);

        aud = tlAdapter.getWallet(aud.uuid);
        double balance = aud.getBalance();

        // The amount is expected back in the wallet after the failed payout
        Assert.assertEquals(113.0, balance, 0.0);
    }



    /**
     * The same paid AUD order as in testFullTokenPayin, but the target wallet is in EUR, so
     * createWalletPayout must throw. In testFullTokenPayin, the AUD wallet is accepted.
     */
    @Test
    public void testFullTokenPayinInvalidDestinationWallet() throws Exception {
        Wallet aud = tlAdapter.createWallet(c1, "EUR Wallet", "EUR", false);
        Order o = new Order("Fill wallet", 113.0, c1.getId(), c1.getId(), "AUD");
        o = tlAdapter.createOrder(o);
        DorritroPayin payin = new DorritroPayin(o.getId(), "SUCCESS");
        Payin pi = tlAdapter.createPayin(payin);
        tlAdapter.callLink(pi.direct_link);
        pi = tlAdapter.getPayInsForOrder(o.id).get(0);
        Assert.assertEquals("PAID", pi.status);
        Assert.assertEquals("ABCDEFGH", pi.externalTransactionId);
        o = tlAdapter.getOrder(o.id);
        Assert.assertEquals("PAID", o.status);
        Exception failed = null;
        try {
            tlAdapter.createWalletPayout(o.id, aud.getId());
        } catch (Exception e) {
            failed = e;
        }
        Assert.assertNotNull(failed);
    }

    /**
     * With BLEEP instead of SUCCESS, the link call itself does not throw. Instead the pay-in is
     * stored as FAILED with the exact message, code and external id asserted below, and the order
     * also becomes FAILED.
     */
    @Test
    public void testFailedTokenPayin() throws Exception {
        tlAdapter.createWallet(c1, "AUD Wallet", "AUD", false);
        Order o = new Order("Fill wallet", 113.0, c1.getId(), c1.getId(), "AUD");
        o = tlAdapter.createOrder(o);
        DorritroPayin payin = new DorritroPayin(o.getId(), "BLEEP");
        Payin pi = tlAdapter.createPayin(payin);
        tlAdapter.callLink(pi.direct_link);
        pi = tlAdapter.getPayInsForOrder(o.id).get(0);
        Assert.assertEquals("FAILED", pi.status);
        Assert.assertEquals("Payin did not succeed", pi.errorMessage);
        Assert.assertEquals("88", pi.errorCode);
        Assert.assertEquals("1234567890", pi.externalTransactionId);
        o = tlAdapter.getOrder(o.id);
        Assert.assertEquals("FAILED", o.status);
    }
}
