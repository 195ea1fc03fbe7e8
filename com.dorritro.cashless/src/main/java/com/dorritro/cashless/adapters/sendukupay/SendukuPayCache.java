/*
 * Puts a MongoDB cache in the "core" datasource in front of a SendukuPayInterface adapter:
 * customers live in CustomerCache, and wallets live in WalletCache keyed by customer uuid and
 * currency. Reads are read-through: query the collection, and on a miss ask the adapter and store
 * the answer. The static active flag, set by activate and deactivate, is shared by every instance.
 * While it is false, reads go straight to the adapter, writes are skipped and getCustomer(int)
 * throws. While caching is off, the first instance built with an Access empties both collections.
 */
package com.dorritro.cashless.adapters.sendukupay;

import com.dexels.navajo.mongo.adapter.DeleteMongoAdapter;
import com.dexels.navajo.mongo.adapter.InsertMongoAdapter;
import com.dexels.navajo.mongo.adapter.QueryMongoAdapter;
import com.dexels.navajo.mongo.adapter.UpdateMongoAdapter;
import com.dexels.navajo.mongo.resultset.MongoResultMap;
import com.dexels.navajo.script.api.Access;
import com.dexels.navajo.script.api.AccessException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendukuPayCache {

	private static final String CACHE_COLLECTION = "CustomerCache";
	private static final String CACHED_WALLETS_COLLECTION = "WalletCache";
	private static final String CACHE_DATASOURCE = "core";

	private static final String EMAIL_FIELD = "Email";
	private static final String CUSTOMER_UUID_FIELD = "CustomerUUID";
	private static final String UUID_FIELD = "UUID";
	private static final String ID_FIELD = "Id";
	private static final String TAG_FIELD = "Tag";
	private static final String PHONE_FIELD = "Phone";
	private static final String PREFIX_FIELD = "Prefix";
	private static final String BALANCE_FIELD = "Balance";
	private static final String IS_POWERSELLER_FIELD = "isPowerSeller";
	private static final String CURRENCY_FIELD = "Currency";
	private static final String WALLET_UUID_FIELD = "WalletUUID";
	private static final String WALLET_ID_FIELD = "WalletId";
	private SendukuPayInterface sendukuPayAdapter;
	private Set<String> redeemCurrencies;
	private Access myAccess;

	/**
	 * Static, so one activate or deactivate switches caching for every instance in the JVM.
	 */
	public static boolean active = false;
	/**
	 * Records that the collections were emptied since the last activate or deactivate, so later
	 * constructor calls skip the wipe.
	 */
	private static boolean cacheCleared = false;

	private static final Logger logger = LoggerFactory.getLogger(SendukuPayCache.class);

	public void activate(Map<String, String> properties) {
		active = true;
		cacheCleared = false;
		logger.info("Activated Senduku Caching Layer");
	}

	public void deactivate() {
		logger.info("De-Activated Senduku Caching Layer");
		active = false;
		// Reset so the next instance built through the Access constructor wipes both collections
		// again.
		cacheCleared = false;
	}

	private void checkToClearCache(Access myAccess) throws Exception {
		if (!active && !cacheCleared) {
			DeleteMongoAdapter del = new DeleteMongoAdapter();
			del.load(myAccess);
			del.setDatasource(CACHE_DATASOURCE);
			del.setCollection(CACHE_COLLECTION);
			// The empty filter "{}" matches every document, so the whole collection is removed.
			del.setQuery("{}");
			del.store();

			del = new DeleteMongoAdapter();
			del.load(myAccess);
			del.setDatasource(CACHE_DATASOURCE);
			del.setCollection(CACHED_WALLETS_COLLECTION);
			del.setQuery("{}");
			del.store();

			logger.info("Cleared Senduku Cache");
			// Set only after both deletes succeed; if either throws, the next such constructor
			// call tries the wipe again.
			cacheCleared = true;
		}
	}

	/**
	 * Leaves the adapter and Access null and does not touch the cache.
	 */
	public SendukuPayCache() {
		this.redeemCurrencies = new HashSet<>();
	}

	/**
	 * Leaves the Access null and skips the wipe; only the three-argument constructor runs it.
	 */
	public SendukuPayCache(SendukuPayInterface adapter, Set<String> redeemCurrencies) {
		this.sendukuPayAdapter = adapter;
		this.redeemCurrencies = redeemCurrencies;
	}

	public SendukuPayCache(Access a, SendukuPayInterface adapter, Set<String> redeemCurrencies) {
		this.sendukuPayAdapter = adapter;
		this.redeemCurrencies = redeemCurrencies;
		this.myAccess = a;
		try {
			checkToClearCache(myAccess);
		} catch (Exception e) {
			// A failed wipe is logged and construction still succeeds.
			logger.warn("Could not clear sendukupay cache: {}", e.getLocalizedMessage(), e);
		}
	}

	public Wallet getWallet(Customer c, String currency) throws Exception {

		if (active) {

			QueryMongoAdapter mongoQuery = new QueryMongoAdapter();
			mongoQuery.load(myAccess);
			mongoQuery.setDatasource(CACHE_DATASOURCE);
			mongoQuery.setCollection(CACHED_WALLETS_COLLECTION);
			Document query = new Document().append(CUSTOMER_UUID_FIELD, c.uuid).append(CURRENCY_FIELD,
					currency);
			mongoQuery.setQuery(query);

			List<MongoResultMap> result = (List<MongoResultMap>) mongoQuery.getResults();
			if (result != null && result.size() > 0) {
				// Uses the first matching document; a hit returns a Wallet holding only uuid,
				// currency and id, and the stored WalletId must be an Integer for the cast.
				String walletUUID = (String) result.get(0).getProperty(WALLET_UUID_FIELD);
				int walletId = (int) result.get(0).getProperty(WALLET_ID_FIELD);
				Wallet w = new Wallet();
				w.uuid = walletUUID;
				w.setCurrency(currency);
				w.setId(walletId);
				return w;
			}

		}
		// Reached on a cache miss or when caching is off; the currency is passed twice to the
		// adapter.
		Wallet w = sendukuPayAdapter.fetchWallet(c, currency, currency);

		if (active) {
			// An insert, not an upsert: each miss adds a document for this customer and currency.
			InsertMongoAdapter mongoInsert = new InsertMongoAdapter();
			mongoInsert.load(myAccess);
			mongoInsert.setDatasource(CACHE_DATASOURCE);
			mongoInsert.setCollection(CACHED_WALLETS_COLLECTION);
			Document insert = new Document().append(CUSTOMER_UUID_FIELD, c.uuid)
					.append(WALLET_UUID_FIELD, w.uuid).append(WALLET_ID_FIELD, w.getId()).append(CURRENCY_FIELD,
							w.getCurrency());
			mongoInsert.setInsert(insert);
			mongoInsert.store();
		}

		return w;
	}

	public List<Wallet> getWallets(Customer c) throws Exception {
		List<Wallet> allWallets = null;

		// First check if in cache.. Then return all
		if (active) {
			QueryMongoAdapter mongoQuery = new QueryMongoAdapter();
			mongoQuery.load(myAccess);
			mongoQuery.setDatasource(CACHE_DATASOURCE);
			mongoQuery.setCollection(CACHED_WALLETS_COLLECTION);
			Document query = new Document().append(CUSTOMER_UUID_FIELD, c.uuid);
			mongoQuery.setQuery(query);
			mongoQuery.setMultiple(true);

			// setMultiple(true) asks for all wallet documents of the customer uuid, read back
			// through getMessages.
			List<MongoResultMap> cachedWallets = (List<MongoResultMap>) mongoQuery.getMessages();

			allWallets = new ArrayList<>();
			// An empty result falls through to the adapter, so a customer with no cached wallets
			// triggers a remote fetch every time.
			if (cachedWallets.size() > 0) {
				for (MongoResultMap result : cachedWallets) {
					String walletUUID = (String) result.getProperty(WALLET_UUID_FIELD);
					String currency = (String) result.getProperty(CURRENCY_FIELD);
					int walletId = (int) result.getProperty(WALLET_ID_FIELD);
					Wallet w = new Wallet();
					w.uuid = walletUUID;
					w.setCurrency(currency);
					w.setId(walletId);
					allWallets.add(w);
				}
				// Both paths build a CashlessCard from the customer's tag and the redeem
				// currencies and attach it to the customer, so callers see the wallets on c as
				// well as in the return value.
				CashlessCard cc = new CashlessCard(c.tag, redeemCurrencies);
				cc.setWallets(allWallets);
				c.setMyCard(cc);
				return allWallets;
			}

		}

		// Else fetch from senduku pay, cache them all, and return them

		allWallets = sendukuPayAdapter.getWallets(c);
		CashlessCard cc = new CashlessCard(c.tag, redeemCurrencies);
		cc.setWallets(allWallets);
		c.setMyCard(cc);

		if (active) {
			// Each fetched wallet is inserted separately, with one store per wallet.
			for (Wallet w : allWallets) {
				InsertMongoAdapter mongoInsert = new InsertMongoAdapter();
				mongoInsert.load(myAccess);
				mongoInsert.setDatasource(CACHE_DATASOURCE);
				mongoInsert.setCollection(CACHED_WALLETS_COLLECTION);
				Document insert = new Document().append(CUSTOMER_UUID_FIELD, c.uuid)
						.append(WALLET_UUID_FIELD, w.uuid).append(WALLET_ID_FIELD, w.getId()).append(CURRENCY_FIELD,
								w.getCurrency());
				mongoInsert.setInsert(insert);
				mongoInsert.store();
			}
			return allWallets;

		}
		return allWallets;
	}

	/**
	 * Id and isPowerSeller must be stored as Integer values for the casts, and Balance is not
	 * read. The customer is wired back to this cache, the adapter and the redeem currencies so it
	 * can make further calls.
	 */
	private Customer resultToCustomer(MongoResultMap mrm) throws Exception {
		String cardUUID = (String) mrm.getProperty(UUID_FIELD);
		Integer id = (Integer) mrm.getProperty(ID_FIELD);
		String tag = (String) mrm.getProperty(TAG_FIELD);
		String email = (String) mrm.getProperty(EMAIL_FIELD);
		String phone = (String) mrm.getProperty(PHONE_FIELD);
		String prefix = (String) mrm.getProperty(PREFIX_FIELD);
		Integer isPowerSeller = (Integer) mrm.getProperty(IS_POWERSELLER_FIELD);
		Customer c = new Customer();
		c.id = id;
		c.uuid = cardUUID;
		c.tag = tag;
		c.email = email;
		c.prefix = prefix;
		c.phone = phone;
		c.is_powerseller = isPowerSeller;
		c.setSendukupayCache(this);
		c.setMySendukuPayAdapter(sendukuPayAdapter);
		c.setRedeemCurrencies(redeemCurrencies);
		return c;
	}

	/**
	 * Works only with the cache active and has no adapter fallback. An id not in the cache gives
	 * null.
	 */
	public Customer getCustomer(int id) throws Exception {

		if (!active) {
			throw new Exception("Cannot get Customer by id if cache is not active");
		}
		QueryMongoAdapter mongoQuery = new QueryMongoAdapter();
		mongoQuery.load(myAccess);
		mongoQuery.setDatasource(CACHE_DATASOURCE);
		mongoQuery.setCollection(CACHE_COLLECTION);
		Document query = new Document();
		query.append(ID_FIELD, id);
		mongoQuery.setQuery(query);
		MongoResultMap mrm = mongoQuery.getMessage();
		return mrm == null ? null : resultToCustomer(mrm);
	}

	public Customer getCustomer(String uuid) throws Exception {
		if (!active) {
			return sendukuPayAdapter.getCustomer(uuid);
		} else {
			QueryMongoAdapter mongoQuery = new QueryMongoAdapter();
			mongoQuery.load(myAccess);
			mongoQuery.setDatasource(CACHE_DATASOURCE);
			mongoQuery.setCollection(CACHE_COLLECTION);
			Document query = new Document();
			query.append(UUID_FIELD, uuid);
			mongoQuery.setQuery(query);
			MongoResultMap mrm = mongoQuery.getMessage();
			if (mrm == null) {
				// On a miss the adapter is asked, and a found customer is upserted under its email
				// before it is returned.
				Customer fromSendukuPay = sendukuPayAdapter.getCustomer(uuid);
				if (fromSendukuPay == null) {
					// The inactive path returns whatever the adapter gives, but here a missing
					// customer becomes an AccessException with ServerError.
					throw new AccessException(Access.Status.ServerError, "Could not find customer in Senduku with uuid " + uuid);
				}
				upsertCustomer(fromSendukuPay);
				return fromSendukuPay;
			} else {
				return resultToCustomer(mrm);
			}

		}
	}

	/**
	 * Keeps only customers whose prefix, phone and email all equal the arguments. If several
	 * match, the last one wins, and only it gets the redeem currencies. A null prefix throws
	 * NullPointerException once the adapter returns any customer.
	 */
	private Customer getCustomerByEmailFromSenduku(String email, String prefix, String phone) throws Exception {
		Customer fromSendukuPay = null;
		List<Customer> result = sendukuPayAdapter.getCustomers(email);
		for (Customer c : result) {
			if (prefix.equals(c.getPrefix()) && phone.equals(c.getPhone()) && email.equals(c.getEmail())) {
				c.setRedeemCurrencies(redeemCurrencies);
				fromSendukuPay = c;
			}
		}
		return fromSendukuPay;
	}

	public Customer getCustomerByEmail(String email, String prefix, String phone) throws Exception {
		if (!active) {
			return getCustomerByEmailFromSenduku(email, prefix, phone);
		} else {
			QueryMongoAdapter mongoQuery = new QueryMongoAdapter();
			mongoQuery.load(myAccess);
			mongoQuery.setDatasource(CACHE_DATASOURCE);
			mongoQuery.setCollection(CACHE_COLLECTION);
			Document query = new Document();
			// The cache is matched on email alone, so prefix and phone are checked only on the
			// adapter path.
			query.append(EMAIL_FIELD, email);
			mongoQuery.setQuery(query);
			MongoResultMap mrm = mongoQuery.getMessage();
			if (mrm == null) {
				Customer fromSendukuPay = getCustomerByEmailFromSenduku(email, prefix, phone);
				if (fromSendukuPay == null) {
					// No match gives null here, not an exception as in getCustomer(String).
					return null;
				}
				upsertCustomer(fromSendukuPay);
				return fromSendukuPay;
			} else {
				return resultToCustomer(mrm);
			}

		}
	}

	/**
	 * Returns 0.0 while inactive, when no document matches or when the matched document has no
	 * Balance. A stored Balance must be a double for the cast.
	 */
	public double getBalance(Customer c) throws Exception {
		if (!active) {
			return 0.0;
		} else {
			QueryMongoAdapter mongoQuery = new QueryMongoAdapter();
			mongoQuery.load(myAccess);
			mongoQuery.setDatasource(CACHE_DATASOURCE);
			mongoQuery.setCollection(CACHE_COLLECTION);
			Document query = new Document();
			// Balances are keyed by email, so customers sharing an email share one balance.
			query.append(EMAIL_FIELD, c.email);
			mongoQuery.setQuery(query);
			MongoResultMap mrm = mongoQuery.getMessage();
			Object bal = mrm == null ? null : mrm.getProperty(BALANCE_FIELD);
			if (bal == null) {
				return 0.0;
			} else {
				return (double) bal;
			}
		}
	}

	/**
	 * Synchronized on this instance only; other cache instances can update at the same time.
	 */
	public synchronized void updateBalance(Customer c, double newBalance) throws Exception {
		if (!active) {
			return;
		} else {
			UpdateMongoAdapter mongoUpdate = new UpdateMongoAdapter();
			mongoUpdate.load(myAccess);
			mongoUpdate.setDatasource(CACHE_DATASOURCE);
			mongoUpdate.setCollection(CACHE_COLLECTION);

			Document query = new Document();
			query.append(EMAIL_FIELD, c.email);

			Document update = new Document();

			// $set changes only Balance; no upsert option is given here, unlike upsertCustomer.
			update.append("$set", new Document().append(BALANCE_FIELD, newBalance));

			mongoUpdate.setQuery(query);
			mongoUpdate.setUpdate(update);

			mongoUpdate.store();
		}
	}

	public void upsertCustomer(Customer c) throws Exception {
		if (!active) {
			return;
		} else {

			UpdateMongoAdapter mongoUpdate = new UpdateMongoAdapter();
			mongoUpdate.load(myAccess);
			mongoUpdate.setDatasource(CACHE_DATASOURCE);
			mongoUpdate.setCollection(CACHE_COLLECTION);
			// Upsert keyed by email: an existing document for that email is updated, otherwise one
			// is created.
			mongoUpdate.setOptions("{ 'upsert' : 'true' }");
			Document query = new Document();
			query.append(EMAIL_FIELD, c.email);
			mongoUpdate.setQuery(query);

			// The document lists every field and always carries Balance 0.0, so upserting a
			// customer writes a zero balance for that email.
			Document update = new Document().append(EMAIL_FIELD, c.email).append(UUID_FIELD, c.uuid)
					.append(ID_FIELD, c.id).append(PHONE_FIELD, c.phone).append(PREFIX_FIELD, c.prefix)
					.append(TAG_FIELD, c.tag).append(BALANCE_FIELD, 0.0).append(IS_POWERSELLER_FIELD, c.is_powerseller);

			
			mongoUpdate.setUpdate(update);

			mongoUpdate.store();
		}

	}

}
