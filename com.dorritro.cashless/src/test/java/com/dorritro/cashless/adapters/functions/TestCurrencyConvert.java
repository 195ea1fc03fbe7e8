/*
 * Tests the CurrencyConvert function against a local MongoDB ledger. Before each test, setup drops
 * the test database and wires a Mongo-backed ledger store into a TinyLedgerImplementation and
 * connector. It then registers a senduku resource for tenant sometenant, with local currency AUD
 * and six redeem currencies, and stores the rates that SetupExchangeRates puts into a map. Each
 * test builds a CurrencyConvert, gives it an Access and resets it, then inserts the source
 * currency, the target currency and the amount as operands before calling evaluate.
 */
package com.dorritro.cashless.adapters.functions;

import com.dexels.navajo.document.Navajo;
import com.dexels.navajo.document.NavajoFactory;
import com.dexels.navajo.mongo.MongoManager;
import com.dexels.navajo.mongo.client.MongoClient;
import com.dexels.navajo.mongo.client.MongoClientImpl;
import com.dexels.navajo.script.api.Access;
import com.dexels.navajo.script.api.CompiledScriptMock;
import com.dorritro.cashless.adapters.SendukuResource;
import com.dorritro.cashless.adapters.SendukuResourceRegistry;
import com.dorritro.cashless.functions.CurrencyConvert;
import com.dorritro.cashless.tinyledger.ExchangeRate;
import com.dorritro.cashless.tinyledger.LedgerStoreInterface;
import com.dorritro.cashless.tinyledger.SetupExchangeRates;
import com.dorritro.cashless.tinyledger.TinyLedgerImplementation;
import com.dorritro.cashless.tinyledger.connector.TinyLedgerConnector;
import com.dorritro.cashless.tinyledger.implementation.mongodb.LedgerStoreMongoDB;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class TestCurrencyConvert {

	/**
	 * The loops run i from 1 up to 19, so each test checks 19 multiples of its base amounts.
	 */
	private static final int MULTIPLE_COUNT = 20;

	private final static String DATABASE_NAME = "ledger_unit_test";
	public final static String TEST_TENANT = "sometenant";

	public static final String DATASOURCE_NAME = "ledger";

	/**
	 * The client is static, so it is created once and registered with MongoManager, and every
	 * later setup reuses it.
	 */
	private static MongoClient mongoClient = null;

	TinyLedgerConnector tlAdapter = null;
	TinyLedgerImplementation tli = null;
	
	private static MongoClient createMongoClient() throws Exception {
		if ( mongoClient != null )
			return mongoClient;
		// The database name can be the tenant name, but any name will do.
		mongoClient = new MongoClientImpl("mongodb://localhost",DATABASE_NAME);
		
		// The name ledger is the key under which MongoManager holds this client.
		Map<String,Object> settings= new HashMap<>();
		settings.put("name",DATASOURCE_NAME);

		MongoManager.getInstance().addMongoClient(mongoClient, settings);
		return mongoClient;
	}
	
	/**
	 * A null document is replaced with a fresh empty Navajo, so callers can pass null for both.
	 */
	private static Access createAccess(Navajo inDoc,Navajo outDoc) {
		Access access = new Access();
		access.setTenant(TEST_TENANT);
		access.setCompiledScript(new CompiledScriptMock());
		if(inDoc==null) {
			inDoc = NavajoFactory.getInstance().createNavajo();
		}
		access.setInDoc(inDoc);
		if(outDoc==null) {
			outDoc = NavajoFactory.getInstance().createNavajo();
		}
		access.setOutDoc(outDoc);
		return access;
	}
	
	
	@Before
	public void setup() throws Exception {

		// The database is dropped before each test so that rates stored by an earlier test, such
		// as the one changed in changeCurrencyConvertRate, don't carry over.
		MongoClient client = createMongoClient();
		// this is tricky, but we do it for the unit test.
		client.getMongoDatabase().drop();
		System.err.println("client: "+client);
		
		LedgerStoreInterface store = new LedgerStoreMongoDB();
		// No mongo client here in this case
		Map<String,String> settings = new HashMap<>();
		// The store gets the database name and MongoManager's singleton, where createMongoClient
		// registered the client.
		settings.put("MongoDatabase", DATABASE_NAME);
		((LedgerStoreMongoDB)store).setMongoManager(MongoManager.getInstance());
		store.activate(settings);

		tlAdapter = new TinyLedgerConnector(createAccess(null,null), null);

		tli = new TinyLedgerImplementation();
		tli.setLedgerStoreInterface(store);

		tlAdapter.setTinyLedgerImplementation(tli);
		
		// Add senduku instance
		SendukuResourceRegistry registry = new SendukuResourceRegistry();
		// activate makes this registry the static instance that getInstance returns;
		// tenantsKeepTheirOwnRates uses that to add a second tenant.
		registry.activate();
		Map<String,Object> sendukuSettings = new HashMap<>();
		sendukuSettings.put("name", "senduku");
		sendukuSettings.put("type", "senduku");
		sendukuSettings.put("url", "tinyledger://");
		sendukuSettings.put("localCurrency", "AUD");
		// The instance key files the resource under tenant sometenant instead of the general map;
		// senduku is its name within that tenant.
		sendukuSettings.put("instance", TEST_TENANT);
		// SendukuResource.activate splits this on commas and trims each part, which gives six
		// currency codes.
		sendukuSettings.put("redeemCurrencies", "SSP, SZL, SOS, SDG, SHP, SCR");
		SendukuResource resource = new SendukuResource();
		resource.activate(sendukuSettings);
		registry.addSendukuResource(resource, sendukuSettings);

		// Add the exchange rates
		Map<String, List<ExchangeRate>> exchangeRates = new HashMap<>();

        // The constructor fills the passed map, keyed by source currency, with lists of rates; the
        // loop writes each rate to the store.
        new SetupExchangeRates(exchangeRates);
		for (String fromCurrency : exchangeRates.keySet()) {
			List<ExchangeRate> rates = exchangeRates.get(fromCurrency);
			for (ExchangeRate er : rates) {
				store.storeExchangeRate(er.getFromCurrency(), er.getToCurrency(), er.getRate(), er.getNetRate());
			}
		}
		
		CurrencyConvert cc = new CurrencyConvert();
		cc.setSendukuResourceRegistry(registry);
	}

	@Test
	public void testSCR() {
		// The expected ratio is 130 SCR to 120 AUD, so for i = 2, 260 SCR must give 240 AUD within
		// 0.00001.
		for(int i = 1; i < MULTIPLE_COUNT; ++i) {
			CurrencyConvert cc = new CurrencyConvert();
			cc.setAccess(createAccess(null,null));
			cc.reset();
			cc.insertStringOperand("SCR"); // source currency
			cc.insertStringOperand("AUD"); // target currency
			cc.insertFloatOperand(i * 130.0); // base value
			Double result = (Double) cc.evaluate();
			Assert.assertEquals(i * 120.0, result.doubleValue(), 0.00001);
		}
	}

	@Test
	public void testSCRReverse() {
		// This is the inverse of testSCR: for i = 3, 360 AUD must give 390 SCR.
		for(int i = 1; i < MULTIPLE_COUNT; ++i) {
			CurrencyConvert cc = new CurrencyConvert();
			cc.setAccess(createAccess(null,null));
			cc.reset();
			cc.insertStringOperand("AUD"); // source currency
			cc.insertStringOperand("SCR"); // target currency
			cc.insertFloatOperand(i * 120.0); // base value
			Double result = (Double) cc.evaluate();
			System.err.println(i+" -> "+(i*120.0)+" = "+result);
			Assert.assertEquals(i * 130.0, result.doubleValue(), 0.00001);
		}
	}

	@Test
	public void testSHP() {
		// The expected ratio is 115 SHP to 100 AUD; for i = 4, 460 SHP must give 400 AUD.
		for(int i = 1; i < MULTIPLE_COUNT; ++i) {
			CurrencyConvert cc = new CurrencyConvert();
			cc.setAccess(createAccess(null,null));
			cc.reset();
			cc.insertStringOperand("SHP"); // source currency
			cc.insertStringOperand("AUD"); // target currency
			cc.insertFloatOperand(i * 115.0); // base value
			Double result = (Double) cc.evaluate();
			Assert.assertEquals(i * 100.0, result.doubleValue(), 0.00001);
		}
	}

	@Test
	public void testSHPReverse() {
		for(int i = 1; i < MULTIPLE_COUNT; ++i) {
			CurrencyConvert cc = new CurrencyConvert();
			cc.setAccess(createAccess(null,null));
			cc.reset();
			cc.insertStringOperand("AUD"); // source currency
			cc.insertStringOperand("SHP"); // target currency
			cc.insertFloatOperand(i * 100.0); // base value
			Double result = (Double) cc.evaluate();
			Assert.assertEquals(i * 115.0, result.doubleValue(), 0.00001);
		}
	}

	@Test
	public void testSDG() {
		// SDG and AUD are expected to convert one to one in both directions.
		for(int i = 1; i < MULTIPLE_COUNT; ++i) {
			CurrencyConvert cc = new CurrencyConvert();
			cc.setAccess(createAccess(null,null));
			cc.reset();
			cc.insertStringOperand("SDG"); // source currency
			cc.insertStringOperand("AUD"); // target currency
			cc.insertFloatOperand(i * 90.0); // base value
			Double result = (Double) cc.evaluate();
			Assert.assertEquals(i * 90.0, result.doubleValue(), 0.00001);
		}
	}

	@Test
	public void testSDGReverse() {
		for(int i = 1; i < MULTIPLE_COUNT; ++i) {
			CurrencyConvert cc = new CurrencyConvert();
			cc.setAccess(createAccess(null,null));
			cc.reset();
			cc.insertStringOperand("AUD"); // source currency
			cc.insertStringOperand("SDG"); // target currency
			cc.insertFloatOperand(i * 90.0); // base value
			Double result = (Double) cc.evaluate();
			Assert.assertEquals(i * 90.0, result.doubleValue(), 0.00001);
		}
	}

	@Test
	public void testSOS() {
		// The expected ratio is 60 SOS to 65 AUD; for i = 2, 120 SOS must give 130 AUD.
		for(int i = 1; i < MULTIPLE_COUNT; ++i) {
			CurrencyConvert cc = new CurrencyConvert();
			cc.setAccess(createAccess(null,null));
			cc.reset();
			cc.insertStringOperand("SOS"); // source currency
			cc.insertStringOperand("AUD"); // target currency
			cc.insertFloatOperand(i * 60.0); // base value
			Double result = (Double) cc.evaluate();
			Assert.assertEquals(i * 65.0, result.doubleValue(), 0.00001);
		}
	}

	@Test
	public void testSOSReverse() {
		for(int i = 1; i < MULTIPLE_COUNT; ++i) {
			CurrencyConvert cc = new CurrencyConvert();
			cc.setAccess(createAccess(null,null));
			cc.reset();
			cc.insertStringOperand("AUD"); // source currency
			cc.insertStringOperand("SOS"); // target currency
			cc.insertFloatOperand(i * 65.0); // base value
			Double result = (Double) cc.evaluate();
			Assert.assertEquals(i * 60.0, result.doubleValue(), 0.00001);
		}
	}

	@Test
	public void testSZL() {
		// The expected ratio is 30 SZL to 35 AUD; for i = 19, 570 SZL must give 665 AUD.
		for(int i = 1; i < MULTIPLE_COUNT; ++i) {
			CurrencyConvert cc = new CurrencyConvert();
			cc.setAccess(createAccess(null,null));
			cc.reset();
			cc.insertStringOperand("SZL"); // source currency
			cc.insertStringOperand("AUD"); // target currency
			cc.insertFloatOperand(i  * 30.0); // base value
			Double result = (Double) cc.evaluate();
			System.err.println(i+" -> "+(i * 30)+" = "+result+" ["+(i * 35.0)+"]");
			Assert.assertEquals(i * 35.0, result.doubleValue(), 0.00001);
		}
	}

	@Test
	public void testSZLReverse() {
		for(int i = 1; i < MULTIPLE_COUNT; ++i) {
			CurrencyConvert cc = new CurrencyConvert();
			cc.setAccess(createAccess(null,null));
			cc.reset();
			cc.insertStringOperand("AUD"); // source currency
			cc.insertStringOperand("SZL"); // target currency
			cc.insertFloatOperand(i  * 35.0); // base value
			Double result = (Double) cc.evaluate();
			Assert.assertEquals(i * 30.0, result.doubleValue(), 0.00001);
		}
	}
	
	/**
	 * Works like the loops above, but the tenant is passed in, so conversions can run for a tenant
	 * other than sometenant.
	 */
	private static Double convert(String tenant, String from, String to, double amount) {
		CurrencyConvert cc = new CurrencyConvert();
		Access access = createAccess(null,null);
		access.setTenant(tenant);
		cc.setAccess(access);
		cc.reset();
		cc.insertStringOperand(from);
		cc.insertStringOperand(to);
		cc.insertFloatOperand(amount);
		return (Double) cc.evaluate();
	}

	/**
	 * Neither currency is AUD, so the expected value goes through the local currency: 130 SCR
	 * gives 120 AUD, and 120 × 115 / 100 gives 138 SHP.
	 */
	@Test
	public void convertsBetweenTwoCurrenciesThatAreNotLocal() {
		// 130 SCR gives 120 AUD, and 120 AUD gives 138 SHP.
		Assert.assertEquals(138.0, convert(TEST_TENANT, "SCR", "SHP", 130.0), 0.00001);
	}

	@Test
	public void tenantsKeepTheirOwnRates() {
		// othertenant counts in SDG and redeems SHP too, at its own rate.
		tli.storeExchangeRate("SHP", "SDG", 2.0, 2.0);
		// This resource shares the name senduku but has instance othertenant, so it goes into its
		// own map and sometenant's resource stays in place.
		Map<String,Object> settings = new HashMap<>();
		settings.put("name", "senduku");
		settings.put("instance", "othertenant");
		settings.put("localCurrency", "SDG");
		settings.put("redeemCurrencies", "SHP");
		SendukuResource resource = new SendukuResource();
		resource.activate(settings);
		SendukuResourceRegistry.getInstance().addSendukuResource(resource, settings);
		// 100 SHP × 2.0 gives 200 SDG. The sometenant check in between expects the result of
		// testSHP, and the repeated othertenant check expects the same 200, so neither tenant's
		// conversion changes the other's.
		Assert.assertEquals(200.0, convert("othertenant", "SHP", "SDG", 100.0), 0.00001);
		Assert.assertEquals(100.0, convert(TEST_TENANT, "SHP", "AUD", 115.0), 0.00001);
		Assert.assertEquals(200.0, convert("othertenant", "SHP", "SDG", 100.0), 0.00001);
	}

	@Test
	public void changeCurrencyConvertRate() {
		// This instance gets the ledger directly and is activated, and the same object does both
		// conversions, so a rate stored between them must show in the second evaluate.
		CurrencyConvert cc = new CurrencyConvert();
		cc.setTinyLedgerImplementation(tli);
		cc.activate();
		cc.setAccess(createAccess(null,null));
		cc.reset();
		cc.insertStringOperand("AUD"); // source currency
		cc.insertStringOperand("SZL"); // to currency
		cc.insertFloatOperand(35.0); // amount
		Double result = (Double) cc.evaluate();
		Assert.assertEquals(30.0, result.doubleValue(), 0.00001);

		// With SZL to AUD now at 1.5, the second assertion expects 15 AUD to give 15 / 1.5 = 10
		// SZL.
		tli.storeExchangeRate("SZL", "AUD", 1.5, 1.5);
		cc.setAccess(createAccess(null,null));
		cc.reset();
		cc.insertStringOperand("AUD"); // source currency
		cc.insertStringOperand("SZL"); // to currency
		cc.insertFloatOperand(15.0); // amount
		result = (Double) cc.evaluate();
		Assert.assertEquals(10.0, result.doubleValue(), 0.00001);
	}

}
