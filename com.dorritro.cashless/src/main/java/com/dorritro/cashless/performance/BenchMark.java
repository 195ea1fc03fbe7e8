/*
 * Benchmarks the ledger connector with a simulated park of visitors and ride owners. setup must
 * run first: it activates a MongoDB-backed ledger store, wires it by hand into a
 * TinyLedgerImplementation and a TinyLedgerConnector, creates every visitor and ride owner with an
 * EUR wallet, and loads exchange rates. createLargeWallet then funds each visitor, after which
 * main submits TOTAL_OPERATIONS tasks to a fixed pool. Each task runs either a top-up or a redeem;
 * the task that brings the shared CountDown to zero calls finalise to print the parameters,
 * balances and Statistics totals. The tasks share the static Random, the topups and redeems
 * counters and the visitor and ride-owner lists.
 */
package com.dorritro.cashless.performance;

import com.dexels.navajo.document.Navajo;
import com.dexels.navajo.document.NavajoFactory;
import com.dexels.navajo.mongo.MongoManager;
import com.dexels.navajo.mongo.client.MongoClient;
import com.dexels.navajo.mongo.client.MongoClientImpl;
import com.dexels.navajo.script.api.Access;
import com.dexels.navajo.script.api.CompiledScriptMock;
import com.dorritro.cashless.adapters.sendukupay.Customer;
import com.dorritro.cashless.adapters.sendukupay.Order;
import com.dorritro.cashless.adapters.sendukupay.Wallet;
import com.dorritro.cashless.adapters.sendukupay.WalletPayout;
import com.dorritro.cashless.api.ATMPayin;
import com.dorritro.cashless.api.WalletPayin;
import com.dorritro.cashless.tinyledger.ExchangeRate;
import com.dorritro.cashless.tinyledger.LedgerStoreInterface;
import com.dorritro.cashless.tinyledger.SetupExchangeRates;
import com.dorritro.cashless.tinyledger.Statistics;
import com.dorritro.cashless.tinyledger.TinyLedgerImplementation;
import com.dorritro.cashless.tinyledger.connector.TinyLedgerConnector;
import com.dorritro.cashless.tinyledger.implementation.mongodb.LedgerStoreMongoDB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Benchmark the Sendukupay adapter
 * 
 *
 */
public class BenchMark {

	/**
	 * Number of tasks main submits, the starting value of the CountDown, and the divisor for the
	 * average time per order.
	 */
	static int TOTAL_OPERATIONS = 1000000;
	/**
	 * Thread count of the fixed pool; with 1 the operations run one after another in submit order.
	 */
	static int PARALLEL_TOPUPS = 1;
	/**
	 * Compared with nextDouble in [0,1): values below it choose a top-up, so about 10% of
	 * operations are top-ups and the rest are redeems.
	 */
	final static double doTopUp = 0.1;
	final static double doRedeem = 0.9;
	/**
	 * Visitors created in setup; also the bound for the random visitor index.
	 */
	static int TOTAL_VISITORS = 100;
	static int TOTAL_RIDE_OWNERS = 10;
	/**
	 * Raised only as the last step of a redeem or top-up, so an operation that throws is not
	 * counted.
	 */
	static int redeems = 0;
	static int topups = 0;
	static Random random = new Random();

	/**
	 * Both are assigned in setup; every operation method goes through tlAdapter.
	 */
	TinyLedgerConnector tlAdapter = null;
	TinyLedgerImplementation tli = null;
	/**
	 * Filled by setup; list positions are the indexes that the random choices pick.
	 */
	List<RideOwner> rideOwners = new ArrayList<RideOwner>();
	List<Visitor> visitors = new ArrayList<Visitor>();

	/**
	 * Used both for the Mongo client and as the store's MongoDatabase setting.
	 */
	private static final String DATABASE_NAME = "ledger_performance_test";

	/**
	 * The ledger key of the developer programs, which share DATABASE_NAME, so that each run checks
	 * the hashes of the earlier ones.
	 */
	public final static String SECRET_KEY = "UnsafeSecretKey";

	public final static String TEST_TENANT = "sometenant";
	public final static String DATASOURCE_NAME = "ledger";

	/**
	 * Cached by createMongoClient so that repeated calls share one client.
	 */
	private static MongoClient mongoClient = null;

	/**
	 * Returns the cached client, or on first call connects to localhost and registers the client
	 * with the MongoManager singleton under DATASOURCE_NAME; setup later hands that same singleton
	 * to the ledger store.
	 */
	public static MongoClient createMongoClient() throws Exception {
		if ( mongoClient != null ) {
			return mongoClient;
		}
		mongoClient = new MongoClientImpl("mongodb://localhost", DATABASE_NAME);
		Map<String, Object> settings = new HashMap<String, Object>();
		settings.put("name", DATASOURCE_NAME);
		MongoManager.getInstance().addMongoClient(mongoClient, settings);
		return mongoClient;

	}

	public static void cleanupMongoClient(MongoClient mongoClient) {
	}

	public static Access createAccess() {
		return BenchMark.createAccess(null);
	}

	/**
	 * Null documents are replaced by fresh empty Navajo documents, so callers may pass either or
	 * both as null.
	 */
	public static Access createAccess(Navajo inDoc) {
		return BenchMark.createAccess(inDoc, null);
	}

	public static Access createAccess(Navajo inDoc, Navajo outDoc) {
		Access access = new Access();
		access.setTenant(TEST_TENANT);
		access.setCompiledScript(new  CompiledScriptMock());
		if ( inDoc == null ) {
			inDoc = NavajoFactory.getInstance().createNavajo();
		}
		access.setInDoc(inDoc);
		if (outDoc == null ) {
			outDoc = NavajoFactory.getInstance().createNavajo();
		}
		access.setOutDoc(outDoc);
		return access;
	}

	 /**
	  * The store is activated with the database name and key before the connector and
	  * implementation are linked to it. Each customer and wallet is then created through the
	  * adapter.
	  */
	 public void setup() throws Exception {
		MongoClient client = createMongoClient();
		System.out.println("client: "+client);
		// Set up the Ledger connector
		LedgerStoreInterface store = new LedgerStoreMongoDB();
		Map<String,String> settings = new HashMap<String,String>();
		settings.put("MongoDatabase", DATABASE_NAME);
		settings.put("SecretKey", SECRET_KEY);
		((LedgerStoreMongoDB) store).setMongoManager(MongoManager.getInstance());
		store.activate(settings);
		
		tlAdapter = new TinyLedgerConnector( createAccess(null), null );
		tli = new TinyLedgerImplementation();
		// Call all lifecycle methods by hand
		tli.setLedgerStoreInterface(store);
		tlAdapter.setTinyLedgerImplementation(tli);
		System.out.println("Creating visitors: ");
		ProgressBar visitorsProgress = new ProgressBar(TOTAL_VISITORS);
		for ( int i=0;i<TOTAL_VISITORS;i++ ) {
			Visitor v = new Visitor();
			v.customer = new Customer( "Visitor "+i, null, null, "test"+i+"@visitor.example", "ABC001"+i);
			// The returned customer replaces the local one because later code reads its id through
			// getId.
			v.customer = tlAdapter.createCustomer(v.customer);
			v.wallet = tlAdapter.createWallet(v.customer, "EUR Wallet", "EUR", true);
			visitors.add( v );
			visitorsProgress.increase();
		}

		System.out.println("Creating ride owners: ");
		ProgressBar rideOwnersProgress = new ProgressBar(TOTAL_RIDE_OWNERS);
		for ( int i=0;i<TOTAL_RIDE_OWNERS;i++ ) {
			RideOwner v = new RideOwner();
			v = new RideOwner();
			v.customer = new Customer( "Ride Owner "+i, null, null, "test"+i+"@ride.example", "FGHABC001"+i);
			v.customer = tlAdapter.createCustomer(v.customer);
			v.wallet = tlAdapter.createWallet(v.customer, "EUR Wallet", "EUR", true);
			rideOwners.add( v );
			rideOwnersProgress.increase();
		}
		// create the exchange rates...
		Map<String,List<ExchangeRate>> exchangeRates = new HashMap<String,List<ExchangeRate>>();
		// The loop below reads only what the SetupExchangeRates constructor puts into this map.
		new SetupExchangeRates(exchangeRates);
		for ( String fromCurrency:exchangeRates.keySet() ) {
			List<ExchangeRate> rates = exchangeRates.get(fromCurrency);
			for ( ExchangeRate er:rates ) {
				store.storeExchangeRate(er.getFromCurrency(), er.getToCurrency(), er.getRate(), er.getNetRate());
			}
		}
	}


	public void cleanup() throws Exception {
		System.out.println("Calling after");
		createMongoClient();
	}

	/**
	 * For each visitor, an order of 70000.0 EUR from and to the same customer is covered by an ATM
	 * pay-in of the same amount, paid out to the visitor's wallet, then accepted and validated. At
	 * 1.00 per redeem this covers 70000 redeems per visitor; with 100 visitors and about 900000
	 * expected redeems, that is roughly 9000 each.
	 */
	public void createLargeWallet() throws Exception {
		System.out.println("Filling customer wallets: ");
		ProgressBar walletsProgress = new ProgressBar(TOTAL_VISITORS);
		for ( int i = 0; i < TOTAL_VISITORS; i++ ) {
			Visitor v = visitors.get(i);
			Customer c = v.customer;
			Wallet w = v.wallet;
			Order o = new Order( "Test order", 70000.0, c.getId(), c.getId(), "EUR" );
			// The order returned by the adapter carries the id that every later call uses.
			o = tlAdapter.createOrder( o );
			ATMPayin atm = new ATMPayin( o.id, 70000.0 );
			atm = tlAdapter.createATMPayin( atm );
			tlAdapter.createWalletPayout( o.id, w.getId() );
			tlAdapter.acceptOrder(o.id);
			tlAdapter.validateOrder(o.id);
			walletsProgress.increase();
		}
	}

	/**
	 * Same sequence as createLargeWallet, for 100.0 EUR on one visitor chosen at random.
	 */
	public void createTopUp() throws Exception {
		int rndCustomer = random.nextInt(TOTAL_VISITORS);
		Visitor v = visitors.get(rndCustomer);
		Customer c = v.customer;
		Wallet w = v.wallet;
		Order o = new Order( "Test order", 100.0, c.getId(), c.getId(), "EUR" );
		o = tlAdapter.createOrder( o );
		ATMPayin atm = new ATMPayin( o.id, 100.0 );
		atm = tlAdapter.createATMPayin( atm );
		tlAdapter.createWalletPayout( o.id, w.getId() );
		tlAdapter.acceptOrder( o.id );
		tlAdapter.validateOrder( o.id );
		topups++;
	}

	/**
	 * Moves 1.00 EUR from a random visitor to a random ride owner: an order between the two
	 * customers, a pay-in from the visitor's wallet whose direct link is called, a payout to the
	 * owner's wallet, then accept and validate.
	 */
	public void createRedeem() throws Exception {
		int rndCustomer = random.nextInt(TOTAL_VISITORS);
		Visitor v = visitors.get(rndCustomer);
		Customer c1 = v.customer;
		Wallet w1 = v.wallet;
		int rndSeller = random.nextInt(TOTAL_RIDE_OWNERS);
		RideOwner ro = rideOwners.get(rndSeller);
		Customer c2 = ro.customer;
		Wallet w2 = ro.wallet;
		Order o = new Order( "Test Redeem", 1.00, c1.getId(), c2.getId(), "EUR" );
		o = tlAdapter.createOrder( o );
		WalletPayin wp = new WalletPayin( o.id, w1.getId() );
		// The result of createPayin is cast back to WalletPayin to reach its direct_link.
		wp = (WalletPayin) tlAdapter.createPayin( wp );
		tlAdapter.callLink(wp.direct_link);
		WalletPayout wpo = new WalletPayout( o.id, w2.getId() );
		wpo = tlAdapter.createPayout( wpo );
		tlAdapter.acceptOrder( o.id );
		tlAdapter.validateOrder( o.id );

		redeems++;
	}


	public static void main( String[] args ) throws Exception {
		final BenchMark bench = new BenchMark();
		bench.setup();
		// fill every visitor wallet with a large balance
		bench.createLargeWallet();

		System.out.println(">>>>>>>>>>>>>> Starting simulation");
		final long start = System.currentTimeMillis();
		// Operations are queued here and run on the pool threads; main goes on to shut the pool
		// down right after submitting.
		ThreadPoolExecutor pool = (ThreadPoolExecutor)Executors.newFixedThreadPool(PARALLEL_TOPUPS);
		Future<?>[] futures = new FutureTask<?>[TOTAL_OPERATIONS];
		final CountDown counter = new CountDown(TOTAL_OPERATIONS);
		// Counters and Statistics are zeroed just before the timed loop, after setup and wallet
		// filling.
		redeems = 0;
		topups = 0;
		Statistics.reset();
		for ( int i = 0; i < TOTAL_OPERATIONS; i++ ) {
			final int index = i;
			futures[i] = pool.submit(new Runnable() {

				@Override
				public void run() {
					double d = random.nextDouble();
					if ( d < doTopUp ) {
						// A failed operation is printed and the task carries on, so the counter
						// below is still decreased.
						try {
							bench.createTopUp();
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						try {
							bench.createRedeem();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					try {
						counter.decrease();
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Only the task that sees the count at zero prints the report; with one pool
					// thread that is the last submitted task.
					if ( counter.finished() ) {
						bench.finalise(start);
					}
					// A dot every 100th index and the index itself every 1000th; index 1000 prints
					// both.
					if ( index % 100 == 0 ) {
						System.out.print(".");
					}
					if ( index % 1000 == 0 ) {
						System.out.println(""+index);
					}
				}

			});
		}
		// The pool ends its thread once the submitted operations are done.
		pool.shutdown();

	}

	/**
	 * Prints the run's parameters, the first wallet balances and the lock and wallet-update totals
	 * kept by Statistics since the reset in main.
	 */
	protected void finalise(long start) {
		System.out.println();
		long end = System.currentTimeMillis();
		// The cast applies to the elapsed time before the division, so the result is whole
		// milliseconds per order: 250000 ms over 1000000 operations gives 0.
		int duration = (int) (end - start) / TOTAL_OPERATIONS;
		System.out.println("********** SIMULATION PARAMETERS ****************************");
		System.out.println("Level of parallelism : "+PARALLEL_TOPUPS);
		System.out.println("Total orders         : "+TOTAL_OPERATIONS);
		System.out.println("Total visitors       : "+TOTAL_VISITORS);
		System.out.println("Total ride owners    : "+TOTAL_RIDE_OWNERS);
		System.out.println("Total Top Ups        : "+topups);
		System.out.println("Total Redeems        : "+redeems);
		System.out.println("Simulation duration  : "+(end-start)/1000+" sec.");
		System.out.println("*************************************************************");
		for ( int i=0;i<TOTAL_VISITORS;i++ ) {
			Wallet w = visitors.get(i).wallet;
			System.out.println("Balance wallet "+i+" (customer) : "+w.getBalance());
			// The break comes after printing index 11, so at most 12 balances (0 to 11) are
			// listed; the 10 ride owners never reach it.
			if ( i > 10 ) {
				System.out.println("...");
				break;
			}
		}
		for ( int i=0;i<TOTAL_RIDE_OWNERS;i++ ) {
			Wallet w = rideOwners.get(i).wallet;
			System.out.println("Balance wallet "+i+" (seller)   : "+w.getBalance());
			if ( i > 10 ) {
				System.out.println("...");
				break;
			}
		}
		System.out.println("************* STATISTICS ************************************");
		// Math.max keeps the divisor at least 1: a duration of 0 reports 3600000 orders per hour.
		System.out.println("Avg time per order       : "+duration+"ms ["+(3600000/Math.max(duration, 1))+" orders per hour]");
		System.out.println("Full Ledger Lock wait    : "+Statistics.getTotalLedgerWideWaitTime()+"ms");
		System.out.println("Customer Ledger Lock wait: "+Statistics.getTotalCustomerWaitTime()+"ms");
		System.out.println("Total Lock count         : "+Statistics.getTotalLockCount());
		System.out.println("Zero Wait Lock count     : "+Statistics.getZeroWaitCount());
		System.out.println("Zero Wait Lock percentage: "+(Statistics.getZeroWaitPercentage()*100)+"%");
		System.out.println("Total Wallet updates     : "+Statistics.getTotalWalletUpdates());
		System.out.println("Total Wallet Update time : "+Statistics.getTotalTimeWalletUpdates()+"ms");
		System.out.println("Avg Wallet Update time   : "+(Statistics.getTotalTimeWalletUpdates()/Statistics.getTotalWalletUpdates())+"ms");
	}

}
