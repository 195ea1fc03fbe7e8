/*
 * Persists a cashless ledger in MongoDB: customers, sellers, wallets, orders, pay-ins, pay-outs,
 * bank accounts, addresses, exchange rates and a chain of wallet transactions, all reached through
 * the Navajo mongo adapters with one shared static Access built in activate. Most create paths
 * draw a numeric id from a named counter in __sequences__ and a 12-character uuid, then insert or
 * $set-update a document, and the find methods turn result maps back into entities through the
 * construct helpers. Wallet balances change only through insertTransaction, which checks the
 * balance and inserts a transaction whose uuid is a salted hash linking it to the wallet's
 * previous transaction. It then re-verifies the wallet hash and recent chain, writes the new
 * balance, marks the transaction committed and notifies the registered listeners. setMongoManager
 * must run before activate, and activate before any other call, since activate sets the salt, the
 * Access, the indices and the transaction counter.
 */
package com.dorritro.cashless.tinyledger.implementation.mongodb;

import com.dexels.navajo.document.Navajo;
import com.dexels.navajo.document.NavajoFactory;
import com.dexels.navajo.mongo.MongoManager;
import com.dexels.navajo.mongo.adapter.DeleteMongoAdapter;
import com.dexels.navajo.mongo.adapter.InsertMongoAdapter;
import com.dexels.navajo.mongo.adapter.QueryMongoAdapter;
import com.dexels.navajo.mongo.adapter.UpdateMongoAdapter;
import com.dexels.navajo.mongo.client.MongoClient;
import com.dexels.navajo.mongo.functions.MongoGetSequence;
import com.dexels.navajo.mongo.resultset.MongoResultMap;
import com.dexels.navajo.script.api.Access;
import com.dexels.navajo.script.api.CompiledScriptMock;
import com.mongodb.client.model.FindOneAndUpdateOptions;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.ReturnDocument;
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
import com.dorritro.cashless.adapters.sendukupay.SendukuEntity;
import com.dorritro.cashless.adapters.sendukupay.Wallet;
import com.dorritro.cashless.adapters.sendukupay.WalletPayout;
import com.dorritro.cashless.api.ATMPayin;
import com.dorritro.cashless.api.BankPayin;
import com.dorritro.cashless.api.TokenPayin;
import com.dorritro.cashless.api.TokenizedCardPayin;
import com.dorritro.cashless.api.WalletChangeListener;
import com.dorritro.cashless.tinyledger.ExchangeRate;
import com.dorritro.cashless.tinyledger.LedgerStoreException;
import com.dorritro.cashless.tinyledger.LedgerStoreInterface;
import com.dorritro.cashless.tinyledger.OrderState;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.Lock;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All state here is static, so every instance shares one Access, one MongoManager, the salt, the
 * integrity flags and the listener set; the latest activate or setMongoManager call wins for all
 * of them.
 */
public class LedgerStoreMongoDB implements LedgerStoreInterface {

	/**
	 * Names the Mongo datasource that every query and write uses, and is also the tenant until the
	 * LedgerTenant property replaces it; tenant routing goes through the shared Access, not
	 * through this name.
	 */
	protected static final String LEDGER_DATASOURCE = "ledger";
	/**
	 * Stamped on every new transaction as LedgerVersion. A hash mismatch is rejected only for
	 * transactions carrying exactly this stamp, so records without the field (read as "na") or
	 * with another stamp pass the tamper check whatever their hash.
	 */
	protected static final String VERSION = "20221020";

	/**
	 * Collection names in the ledger datasource; setupIndices puts unique indexes on Id or UUID in
	 * all of them but ExchangeRate, so a repeated id or uuid fails on insert.
	 */
	protected static final String CUSTOMER_COLLECTION = "Customer";
	protected static final String ADDRESS_COLLECTION = "Address";
	protected static final String WALLET_COLLECTION = "Wallet";
	protected static final String ORDER_COLLECTION = "Order";
	protected static final String PAYIN_COLLECTION = "PayIn";
	protected static final String PAYOUT_COLLECTION = "PayOut";
	protected static final String BANKACCOUNT_COLLECTION = "BankAccount";
	protected static final String EXCHANGERATE_COLLECTION = "ExchangeRate";
	protected static final String TRANSACTIONS_COLLECTION = "Transactions";
	protected static final String UUID_FIELD = "UUID";
	/**
	 * Holds the numeric id drawn from a sequence; lookups and updates by id match on this field,
	 * while UUID is the short random or hashed key.
	 */
	private static final String ID_FIELD = "Id";

	private static final String EMAIL_FIELD = "Email";
	private static final String PHONE_FIELD = "Phone";
	private static final String PREFIX_FIELD = "Prefix";
	private static final String NAME_FIELD = "Name";

	/**
	 * Counter names in the __sequences__ collection, one per entity kind; a value drawn before an
	 * insert that then fails stays consumed and leaves a gap.
	 */
	private static final String CUSTOMER_SEQUENCE = "CustomerSeq";
	private static final String WALLET_SEQUENCE = "WalletSeq";
	private static final String ORDER_SEQUENCE = "OrderSeq";
	private static final String BANKACCOUNT_SEQUENCE = "BankAccountSeq";
	private static final String ADDRESS_SEQUENCE = "AddressSeq";
	private static final String PAYIN_SEQUENCE = "PayinSeq";
	private static final String PAYOUT_SEQUENCE = "PayoutSeq";

	/**
	 * Created at activation by createTransactionSeq; undoTransactionSeq is the only code here that
	 * steps it back.
	 */
	protected static final String TRANSACTION_SEQUENCE = "TransactionSeq";
	
	private static final String CURRENCY_FIELD = "Currency";
	private static final String COUNTRY_CODE_FIELD = "CountryCode";

	private static final String CUSTOMER_ID_FIELD = "CustomerId";
	private static final String CUSTOMER_UUID_FIELD = "CustomerUUID";

	private static final String TAG_FIELD = "Tag";
	/**
	 * Stored as an int; sellers are customers holding 1 here, and both seller finders query for
	 * exactly 1.
	 */
	private static final String POWER_SELLER_FIELD = "IsPowerSeller";
	private static final String BALANCE_FIELD = "Balance";

	private static final String ORDER_STATE = "Status";
	private static final String AMOUNT_FIELD = "Amount";
	private static final String FEE_AMOUNT = "FeeAmount";
	private static final String FEE_PERCENTAGE = "FeePercentage";
	private static final String FEE_VALUE = "FeeValue";
	private static final String DESCRIPTION = "Description";
	private static final String ORDER_NAME = "Name";
	private static final String CREATED_AT = "CreatedAt";
	private static final String CANCELLED_AT = "CancelledAt";
	private static final String BUYER_ID = "BuyerId";
	private static final String BUYER_LINK = "BuyerLink";
	/**
	 * Holds a string on orders and a Double on ATM payins, and constructOrder and constructPayin
	 * cast it accordingly.
	 */
	private static final String PAYIN_AMOUNT = "PayinAmount";
	private static final String VALUE = "Value";

	/**
	 * Unique across payins, so findPayinByDirectLink can match at most one record.
	 */
	private static final String PAYIN_DIRECT_LINK = "DirectLink";

	private static final String BANKACCOUNT_ID = "BankAccountId";

	/**
	 * The stored spelling is this exact string with its inner capital I, so BankPayin links in
	 * existing payins are found only under it.
	 */
	private static final String BANKACCOUNT_UUID = "BankAccountUuId";

	private static final String ORDER_ID = "OrderId";

	/**
	 * Shares the Status field with ORDER_STATE; these payin names, and PAYIN_TYPE and
	 * PAYIN_DIRECT_LINK, are also used for payouts, so both collections use the same field names.
	 */
	private static final String PAYIN_STATUS = "Status";
	private static final String PAYIN_TYPE = "Type";
	private static final String EXTERNAL_REFERENCE_ID = "ExternalReferenceId";
	private static final String WALLET_ID_FIELD = "WalletId";

	private static final String SELLER_ID = "SellerId";
	private static final String SELLER_LINK = "SellerLink";
	
	private static final String BANKACCOUNT_BIC_FIELD = "Bic";
	private static final String BANKACCOUNT_NUMBER = "Number";
	/**
	 * Same string as NAME_FIELD, which is why constructBankAccount and updateBankAccount can use
	 * NAME_FIELD for what storeBankAccount wrote under this constant.
	 */
	private static final String BANKACCOUNT_NAME = "Name";
	private static final String BANKACCOUNT_TYPE = "Type";

	private static final String FROM_CURRENCY = "FromCurrency";
	private static final String TO_CURRENCY = "ToCurrency";
	private static final String EXCHANGE_RATE = "Rate";
	private static final String EXCHANGE_NET_RATE = "NetRate";

	private static final String LINE1_FIELD = "Line1";
	private static final String LINE2_FIELD = "Line2";
	private static final String ZIP_CODE_FIELD = "ZipCode";
	private static final String CITY_FIELD = "City";
	private static final String STATE_FIELD = "State";
	private static final String COUNTRY_FIELD = "Country";

	private static final String TYPE_FIELD = "TransactionType";
	private static final String VERSION_FIELD = "LedgerVersion";

	private static final String FOREIGN_EXCHANGE_UUID = "ForexUUID";
	private static final String FOREIGN_EXCHANGE_WALLET_FROM = "ForexWalletFrom";
	private static final String FOREIGN_EXCHANGE_WALLET_TO = "ForexWalletTo";
	/**
	 * Each transaction stores the uuid of its wallet's previous transaction here, forming a
	 * backward chain that ends at MASTER and that the integrity walk follows.
	 */
	private static final String PREVIOUS_WALLET_TRANSATION_UUID = "PrevWalletTXUUID";
	/**
	 * Set to true only after the wallet balance has been written; the integrity walk counts a
	 * transaction's amount only when this field is present.
	 */
	private static final String TRANSACTION_COMMITTED = "Committed";
	private static final String FOREIGN_EXCHANGE_RATE = "ForexRate";

	/**
	 * The wallet's pointer to its newest transaction: both the head of the backward chain and one
	 * of the inputs to the wallet hash.
	 */
	private static final String LAST_TRANSACTION_UUID = "LastWalletTXUUID";
	/**
	 * A salted digest over wallet id, last link, balance and currency; a mismatch with the
	 * recomputed value throws "Tampered Balance" on the next transaction.
	 */
	private static final String WALLET_HASH = "Hash";
	/**
	 * Marks the start of a chain: new wallets point to it, and the chain walk stops when it
	 * reaches it.
	 */
	private static final String GENESIS_TRANSACTION = "MASTER";

	/**
	 * The owning tenant written on each document; the construct methods copy it back into
	 * entity.tenant only when the field is present.
	 */
	private static final String ACCOUNT_IDENTIFIER = "AccountIdentifier";
	private static final String ERROR_CODE = "ErrorCode";
	private static final String ERROR_MESSAGE = "ErrorMessage";

	private static final String DIGITAL_TOKEN = "DigitalToken";
	private static final String TOKENIZED_CARD = "TokenizedCard";
	private static final String CARD_NUMBER = "CardNumber";
	private static final String CARD_BRAND = "CardBrand";
	private static final String CARD_EXPIRE_YEAR = "CardExpireYear";
	private static final String CARD_EXPIRE_MONTH = "CardExpireMonth";
	private static final String CARD_BANK = "CardBank";
	private static final String CARD_COUNTRY = "CardCountry";
	private static final String CARD_FUNDING_SOURCE = "CardFundingSource";
	private static final String CARD_HOLDER_NAME = "CardHolderName";
	private static final String CARD_TERMINAL_ID = "CardTerminalId";
	private static final String CARD_STORE = "CardStore";

	/**
	 * Starts as the datasource name and is replaced by the LedgerTenant property; createAccess
	 * copies it into the Access, so a change takes effect only at the next createAccess.
	 */
	private static volatile String LEDGER_TENANT = LEDGER_DATASOURCE;

	/**
	 * Every adapter in this class loads this shared Access, so it must exist before any query; it
	 * carries the tenant and is replaced on each activate.
	 */
	private static volatile Access myAccess;
	/**
	 * Supplied through setMongoManager and read only by setupIndices; undoTransactionSeq goes to
	 * MongoManager.getInstance instead.
	 */
	private static volatile MongoManager myMongoManager;

	/**
	 * Copy-on-write, so a notification loop iterates a snapshot that adding or removing listeners
	 * meanwhile does not disturb; registering the same listener twice keeps one entry.
	 */
	private static final Set<WalletChangeListener> walletListeners = new CopyOnWriteArraySet<WalletChangeListener>();

	private static final Logger logger = LoggerFactory.getLogger(LedgerStoreMongoDB.class);
	
	
	
	/**
	 * Replaces the shared Access. Null documents become fresh empty Navajo documents so the
	 * adapters always have an in and out document, and the tenant is read from LEDGER_TENANT at
	 * this moment, so the property must be applied first, as activate does.
	 */
	private void createAccess(Navajo inDoc, Navajo outDoc) {
		myAccess = new Access();
		myAccess.setTenant(LEDGER_TENANT);
		myAccess.setCompiledScript(new CompiledScriptMock());
		if (inDoc == null) {
			inDoc = NavajoFactory.getInstance().createNavajo();
		}
		myAccess.setInDoc(inDoc);
		if (outDoc == null) {
			outDoc = NavajoFactory.getInstance().createNavajo();
		}
		myAccess.setOutDoc(outDoc);
	}

	/**
	 * Applies the properties, then builds the Access, the indices and the transaction counter in
	 * that order. Any exception is only logged, so a failure, for example a null manager in
	 * setupIndices, leaves the later steps undone without telling the caller. Absent properties
	 * keep the static values from earlier activations, except the salt, which is always set again.
	 */
	@Override
	public void activate(Map<String, String> properties) {
		logger.info("LedgerStoreMongo Activated");
		try {
			// Boolean.parseBoolean returns true only for "true" in any case, so any other value
			// switches the integrity checks on.
			if (properties != null && properties.get("SkipIntegrityCheck") != null) {
				skipIntegrityCheck = Boolean.parseBoolean(properties.get("SkipIntegrityCheck"));
			}
			// This must precede createAccess below, which copies the tenant into the Access.
			if (properties != null && properties.get("LedgerTenant") != null) {
				LEDGER_TENANT = properties.get("LedgerTenant");
				logger.warn("USING ALTERNATIVE LEDGER TENANT: {}", LEDGER_TENANT);
			}
			// The salt keys every wallet and transaction hash, so a different SecretKey on an
			// existing ledger makes each wallet's stored hash fail the balance check. getBytes
			// uses the platform charset. Without a SecretKey the salt is random, so no one can
			// forge a hash, and the hashes made with it fail the check after a restart.
			salt = null;
			if (properties != null && properties.get("SecretKey") != null) {
				salt = properties.get("SecretKey").getBytes();
			} else {
				logger.warn("No SecretKey given: the ledger hashes are keyed with a random key that a restart loses");
				salt = new byte[32];
				new SecureRandom().nextBytes(salt);
			}
			// createTransactionSeq queries through the Access built here, so the Access comes
			// first; setupIndices uses the manager directly.
			createAccess(null, null);
			setupIndices();
			createTransactionSeq();
		} catch (Exception e) {
			logger.error(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Creates background indexes; repeating a call with the same keys and options is accepted by
	 * MongoDB, so each activation can run it. The unique ones reject a second document with the
	 * same sequence name, Id, UUID or customer Email, and a second payin or payout for the same
	 * OrderId, which limits an order to one of each.
	 */
	public void setupIndices() {
		MongoClient mongoClient = myMongoManager.getMongoClient(LEDGER_DATASOURCE);
		IndexOptions indexOptions = new IndexOptions().unique(true).background(true);
		Document index = new Document("name", 1);
		mongoClient.getMongoDatabase().getCollection("__sequences__").createIndex(index, indexOptions);
		indexOptions = new IndexOptions().unique(true).background(true);
		index = new Document(ID_FIELD, 1);
		mongoClient.getMongoDatabase().getCollection(WALLET_COLLECTION).createIndex(index, indexOptions);
		indexOptions = new IndexOptions().unique(true).background(true);
		index = new Document(UUID_FIELD, 1);
		mongoClient.getMongoDatabase().getCollection(WALLET_COLLECTION).createIndex(index, indexOptions);
		indexOptions = new IndexOptions().unique(false).background(true);
		index = new Document(CUSTOMER_ID_FIELD, 1);
		mongoClient.getMongoDatabase().getCollection(WALLET_COLLECTION).createIndex(index, indexOptions);
		indexOptions = new IndexOptions().unique(true).background(true);
		index = new Document(ID_FIELD, 1);
		mongoClient.getMongoDatabase().getCollection(TRANSACTIONS_COLLECTION).createIndex(index, indexOptions);
		indexOptions = new IndexOptions().unique(true).background(true);
		index = new Document(UUID_FIELD, 1);
		mongoClient.getMongoDatabase().getCollection(TRANSACTIONS_COLLECTION).createIndex(index, indexOptions);
		indexOptions = new IndexOptions().unique(false).background(true);
		index = new Document(WALLET_ID_FIELD, 1);
		mongoClient.getMongoDatabase().getCollection(TRANSACTIONS_COLLECTION).createIndex(index, indexOptions);
		indexOptions = new IndexOptions().unique(true).background(true);
		index = new Document(ID_FIELD, 1);
		mongoClient.getMongoDatabase().getCollection(ORDER_COLLECTION).createIndex(index, indexOptions);
		indexOptions = new IndexOptions().unique(true).background(true);
		index = new Document(UUID_FIELD, 1);
		mongoClient.getMongoDatabase().getCollection(ORDER_COLLECTION).createIndex(index, indexOptions);
		indexOptions = new IndexOptions().unique(true).background(true);
		index = new Document(ID_FIELD, 1);
		mongoClient.getMongoDatabase().getCollection(CUSTOMER_COLLECTION).createIndex(index, indexOptions);
		indexOptions = new IndexOptions().unique(true).background(true);
		index = new Document(UUID_FIELD, 1);
		mongoClient.getMongoDatabase().getCollection(CUSTOMER_COLLECTION).createIndex(index, indexOptions);
		indexOptions = new IndexOptions().unique(true).background(true);
		index = new Document(EMAIL_FIELD, 1);
		mongoClient.getMongoDatabase().getCollection(CUSTOMER_COLLECTION).createIndex(index, indexOptions);
		indexOptions = new IndexOptions().unique(false).background(true);
		index = new Document(CUSTOMER_ID_FIELD, 1);
		mongoClient.getMongoDatabase().getCollection(ADDRESS_COLLECTION).createIndex(index, indexOptions);
		indexOptions = new IndexOptions().unique(true).background(true);
		index = new Document(UUID_FIELD, 1);
		mongoClient.getMongoDatabase().getCollection(ADDRESS_COLLECTION).createIndex(index, indexOptions);
		indexOptions = new IndexOptions().unique(false).background(true);
		index = new Document(CUSTOMER_ID_FIELD, 1);
		mongoClient.getMongoDatabase().getCollection(BANKACCOUNT_COLLECTION).createIndex(index, indexOptions);
		indexOptions = new IndexOptions().unique(true).background(true);
		index = new Document(UUID_FIELD, 1);
		mongoClient.getMongoDatabase().getCollection(BANKACCOUNT_COLLECTION).createIndex(index, indexOptions);
		indexOptions = new IndexOptions().unique(true).background(true);
		index = new Document(ORDER_ID, 1);
		mongoClient.getMongoDatabase().getCollection(PAYIN_COLLECTION).createIndex(index, indexOptions);
		indexOptions = new IndexOptions().unique(true).background(true);
		index = new Document(ID_FIELD, 1);
		mongoClient.getMongoDatabase().getCollection(PAYIN_COLLECTION).createIndex(index, indexOptions);
		indexOptions = new IndexOptions().unique(true).background(true);
		index = new Document(PAYIN_DIRECT_LINK, 1);
		mongoClient.getMongoDatabase().getCollection(PAYIN_COLLECTION).createIndex(index, indexOptions);
		indexOptions = new IndexOptions().background(true);
		index = new Document(EXTERNAL_REFERENCE_ID, 1);
		mongoClient.getMongoDatabase().getCollection(PAYIN_COLLECTION).createIndex(index, indexOptions);
		indexOptions = new IndexOptions().unique(true).background(true);
		index = new Document(ORDER_ID, 1);
		mongoClient.getMongoDatabase().getCollection(PAYOUT_COLLECTION).createIndex(index, indexOptions);
		indexOptions = new IndexOptions().unique(true).background(true);
		index = new Document(ID_FIELD, 1);
		mongoClient.getMongoDatabase().getCollection(PAYOUT_COLLECTION).createIndex(index, indexOptions);
	}

	public void deactivate() {
	}

	/**
	 * Must be called before activate, since setupIndices reads this static field.
	 */
	public void setMongoManager(MongoManager manager) {
		myMongoManager = manager;
	}

	/**
	 * Clears the shared manager whatever argument is passed.
	 */
	public void clearMongoManager(MongoManager manager) {
		myMongoManager = null;

	}

	/**
	 * Set by activate, either to the SecretKey bytes or to 32 random bytes; getDigest feeds it in
	 * before the data, so every wallet and transaction hash depends on it.
	 */
	private static byte[] salt;
	private static final String HASH_ALGORITHM = "MD5";
	/**
	 * When true, transaction uuids are random, transaction hashes always validate, the last-link
	 * lookup returns a fixed marker and the chain walk is skipped; wallet hashes are still
	 * written.
	 */
	private static boolean skipIntegrityCheck = false;
	/**
	 * Starts false and nothing in this class sets it, so the summed-chain comparison in
	 * checkWalletTransactionChainAndGetBalance runs only if it is changed.
	 */
	private static boolean fullTransactionBalanceCheck = false;
	/**
	 * Caps the backward chain walk at five transactions per balance check, bounding it to five
	 * transaction reads plus five predecessor lookups.
	 */
	private static final int MAX_INTEGRITY_CHECK_ITERATIONS = 5;
	private static final long LOCK_TIMEOUT = 10l;

	/**
	 * Returns a new MD5 digest already fed with the salt, so callers digest only their own text
	 * and the result covers salt followed by text; a new instance per call means no digest state
	 * is shared between threads.
	 */
	private MessageDigest getDigest() throws Exception {
		MessageDigest md = MessageDigest.getInstance(HASH_ALGORITHM);
		md.update(salt);

		return md;
	}

	/**
	 * Draws the next BankAccountSeq value through MongoGetSequence with the shared Access. The
	 * method is synchronized on this instance; callers cast the long to int, so a value past
	 * Integer.MAX_VALUE would wrap to a negative id.
	 */
	private synchronized long nextBankAccountSeq() {
		MongoGetSequence seq = new MongoGetSequence();
		seq.reset();
		seq.setAccess(myAccess);
		seq.insertStringOperand(LEDGER_DATASOURCE);
		seq.insertStringOperand(BANKACCOUNT_SEQUENCE);

		return (long) seq.evaluate();
	}

	/**
	 * AddressSeq draw; storeCustomerAddress calls it only when the address name is new for the
	 * customer.
	 */
	private synchronized long nextAddressSeq() {
		MongoGetSequence seq = new MongoGetSequence();
		seq.reset();
		seq.setAccess(myAccess);
		seq.insertStringOperand(LEDGER_DATASOURCE);
		seq.insertStringOperand(ADDRESS_SEQUENCE);

		return (long) seq.evaluate();
	}

	/**
	 * storeCustomer draws this only after the e-mail lookup and the uuid check found nothing.
	 */
	private synchronized long nextCustomerSeq() {
		MongoGetSequence seq = new MongoGetSequence();
		seq.reset();
		seq.setAccess(myAccess);
		seq.insertStringOperand(LEDGER_DATASOURCE);
		seq.insertStringOperand(CUSTOMER_SEQUENCE);

		return (long) seq.evaluate();
	}

	/**
	 * createWallet draws this before its insert, so a failed insert leaves a gap in wallet ids.
	 */
	private synchronized long nextWalletSeq() {
		MongoGetSequence seq = new MongoGetSequence();
		seq.reset();
		seq.setAccess(myAccess);
		seq.insertStringOperand(LEDGER_DATASOURCE);
		seq.insertStringOperand(WALLET_SEQUENCE);

		return (long) seq.evaluate();
	}

	/**
	 * createOrder draws this before the tenant check, so an order without a tenant still consumes
	 * an id.
	 */
	private synchronized long nextOrderSeq() {
		MongoGetSequence seq = new MongoGetSequence();
		seq.reset();
		seq.setAccess(myAccess);
		seq.insertStringOperand(LEDGER_DATASOURCE);
		seq.insertStringOperand(ORDER_SEQUENCE);

		return (long) seq.evaluate();
	}

	/**
	 * Payin ids stay long end to end; constructPayin reads them back as long.
	 */
	private synchronized long nextPayinSeq() {
		MongoGetSequence seq = new MongoGetSequence();
		seq.reset();
		seq.setAccess(myAccess);
		seq.insertStringOperand(LEDGER_DATASOURCE);
		seq.insertStringOperand(PAYIN_SEQUENCE);

		return (long) seq.evaluate();
	}

	/**
	 * Payout ids are long as well and are read back as long by constructPayout.
	 */
	private synchronized long nextPayoutSeq() {
		MongoGetSequence seq = new MongoGetSequence();
		seq.reset();
		seq.setAccess(myAccess);
		seq.insertStringOperand(LEDGER_DATASOURCE);
		seq.insertStringOperand(PAYOUT_SEQUENCE);
		return (long) seq.evaluate();
	}

	/**
	 * Makes sure the TransactionSeq counter exists by drawing one value when no __sequences__
	 * document carries that name; the drawn value is discarded, so the first transaction gets the
	 * next one. Later activations find the document and draw nothing.
	 */
	private void createTransactionSeq() throws Exception {
		QueryMongoAdapter query = new QueryMongoAdapter();
		query.load(myAccess);
		query.setDatasource(LEDGER_DATASOURCE);
		query.setCollection("__sequences__");
		query.setQuery(new Document().append("name", TRANSACTION_SEQUENCE));
		if (query.getResults().size() > 0) {
			return;
		}
		nextTransactionSeq();
	}

	/**
	 * Transaction ids are part of the transaction hash, so a record's id and uuid are bound
	 * together and neither can change without failing validation.
	 */
	private synchronized long nextTransactionSeq() throws Exception {
		MongoGetSequence seq = new MongoGetSequence();
		seq.reset();
		seq.setAccess(myAccess);
		seq.insertStringOperand(LEDGER_DATASOURCE);
		seq.insertStringOperand(TRANSACTION_SEQUENCE);
		return (long) seq.evaluate();
	}

	/**
	 * Steps TransactionSeq back by one in the given tenant's ledger database through the
	 * MongoManager singleton rather than the injected manager. With upsert, a missing counter
	 * document is created holding -1.
	 */
	private synchronized void undoTransactionSeq(String tenant) throws Exception {
		MongoClient client = MongoManager.getInstance().getMongoClient(tenant, LEDGER_DATASOURCE);
		Document query = new Document("name", TRANSACTION_SEQUENCE);
		Document update = new Document("$inc", new Document("counter", -1));
		FindOneAndUpdateOptions options = new FindOneAndUpdateOptions();
		options.returnDocument(ReturnDocument.AFTER);
		options.upsert(true);
		client.getMongoDatabase().getCollection("__sequences__").findOneAndUpdate(query, update, options);

	}

	/**
	 * Takes the first 12 hex digits of a random UUID with its dashes removed, e.g.
	 * 123e4567-e89b-4... becomes 123e4567e89b; these digits lie before the version digit, giving
	 * 48 random bits, and a repeat is caught only by the unique UUID indexes.
	 */
	private String generateUUID() {
		return UUID.randomUUID().toString().replace(" ", "").replace("-", "").substring(0, 12);
	}

	/**
	 * Every insert stamps the tenant taken from here, so an entity without one cannot be stored;
	 * the message names the entity and its adapter.
	 */
	private String getTenant(SendukuEntity entity) throws LedgerStoreException {
		if (entity.tenant != null) {
			return entity.tenant;
		}
		throw new LedgerStoreException(
				"No tenant associated with senduku entity: " + entity + " [adapter: " + entity.getMySendukuPayAdapter() + "]");
	}

	/**
	 * Returns every stored rate from the given currency, an empty list when there are none, and
	 * null on any error; storeExchangeRate relies on that null to stop before deleting or writing.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<ExchangeRate> findExchangeRates(String fromCurrency) {
		QueryMongoAdapter uma = new QueryMongoAdapter();
		try {
			uma.load(myAccess);
			uma.setDatasource(LEDGER_DATASOURCE);
			uma.setCollection(EXCHANGERATE_COLLECTION);
			Document q = new Document().append(FROM_CURRENCY, fromCurrency);
			uma.setMultiple(true);
			uma.setQuery(q);
			List<MongoResultMap> result = (List<MongoResultMap>) uma.getMessages();
			List<ExchangeRate> rates = new ArrayList<ExchangeRate>();
			for (MongoResultMap r : result) {
				rates.add(constructExchangeRate(r));
			}
			return rates;
		} catch (Exception e) {
			logger.error(e.getLocalizedMessage(), e);
			return null;
		}

	}

	/**
	 * Keeps one rate per currency pair by deleting existing matches and then inserting the new
	 * rate. These are separate writes, so a failed insert after a delete leaves the pair without a
	 * rate. A failed lookup or delete returns null before anything is inserted.
	 */
	@Override
	public ExchangeRate storeExchangeRate(String fromCurrency, String toCurrency, double rate, double netRate) {
		/* FIRST CHECK FOR RATE ON THIS CURRENCY COMBINATION */
		List<ExchangeRate> existing = findExchangeRates(fromCurrency);
		if (existing == null) {
			return null;
		}
		for (ExchangeRate xr : existing) {
			// toCurrency is compared case-sensitively, so a pair stored in another case is left
			// next to the new rate.
			if (xr.getToCurrency().equals(toCurrency)) {
				/* DELETE THE EXISTING RATE */
				DeleteMongoAdapter delete = new DeleteMongoAdapter();
				try {
					delete.load(myAccess);
					delete.setDatasource(LEDGER_DATASOURCE);
					delete.setCollection(EXCHANGERATE_COLLECTION);
					Document d = new Document().append(FROM_CURRENCY, fromCurrency).append(TO_CURRENCY, toCurrency);
					delete.setQuery(d);
					delete.store();
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}
		}

		// The insert runs whether or not an old rate matched, so this method both creates and
		// replaces a pair.
		ExchangeRate xr = new ExchangeRate(fromCurrency, toCurrency, rate, netRate);
		InsertMongoAdapter ima = new InsertMongoAdapter();
		try {
			ima.load(myAccess);
			ima.setDatasource(LEDGER_DATASOURCE);
			ima.setCollection(EXCHANGERATE_COLLECTION);
			Document insert = new Document().append(FROM_CURRENCY, xr.getFromCurrency()).append(TO_CURRENCY, xr.getToCurrency())
					.append(EXCHANGE_NET_RATE, xr.getNetRate()).append(EXCHANGE_RATE, xr.getRate());
			ima.setInsert(insert);
			ima.store();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return xr;
	}

	/**
	 * A known uuid updates the account in place and returns the record as read before the update.
	 * That update matches on ba's Id, so ba must carry the stored id. Otherwise a new uuid and id
	 * are assigned and the account is inserted; an insert error is thrown.
	 */
	@Override
	public BankAccount storeBankAccount(BankAccount ba) throws LedgerStoreException {
		BankAccount existing = ba.getUuid() != null ? findBankAccount(ba.getUuid()) : null;
		if (existing != null) {
			updateBankAccount(ba);
			return existing;
		}

		// A uuid that the caller set but that was not found is overwritten here, so callers cannot
		// choose the uuid of a new account.
		ba.uuid = generateUUID();
		ba.setId((int) nextBankAccountSeq());

		InsertMongoAdapter ima = new InsertMongoAdapter();
		try {
			ima.load(myAccess);
			ima.setDatasource(LEDGER_DATASOURCE);
			ima.setCollection(BANKACCOUNT_COLLECTION);
			// The tenant is read inside the try, so a missing tenant surfaces as a
			// LedgerStoreException wrapping the original, after the id has been drawn; CreatedAt
			// defaults to now when the account has none.
			Document insert = new Document().append(UUID_FIELD, ba.uuid).append(ACCOUNT_IDENTIFIER, getTenant(ba))
					.append(ID_FIELD, ba.getId()).append(BANKACCOUNT_BIC_FIELD, ba.getBic())
					.append(BANKACCOUNT_NUMBER, ba.getNumber()).append(BANKACCOUNT_TYPE, ba.getType()).append(TAG_FIELD, ba.getTag())
					.append(CUSTOMER_ID_FIELD, ba.getCustomer_id())
					.append(CREATED_AT, ba.getCreated_at() != null ? ba.getCreated_at() : new Date())
					.append(BANKACCOUNT_NAME, ba.getName());
			ima.setInsert(insert);
			ima.store();
		} catch (Exception e) {
			e.printStackTrace();
			throw new LedgerStoreException(e);
		}

		return ba;
	}

	/**
	 * Overwrites the listed fields of the account whose Id equals ba's id; uuid, tenant and
	 * CreatedAt stay. Null getters write nulls, and errors are printed and swallowed, so
	 * storeBankAccount cannot tell whether the update landed.
	 */
	public void updateBankAccount(BankAccount ba) {
		UpdateMongoAdapter update = new UpdateMongoAdapter();
		try {
			update.load(myAccess);
			update.setDatasource(LEDGER_DATASOURCE);
			update.setCollection(BANKACCOUNT_COLLECTION);
			Document q = new Document(ID_FIELD, ba.getId());
			Document set = new Document();
			Document u = new Document("$set", set);
			set.append(BANKACCOUNT_BIC_FIELD, ba.getBic()).append(BANKACCOUNT_NUMBER, ba.getNumber())
					.append(BANKACCOUNT_TYPE, ba.getType())
					.append(TAG_FIELD, ba.getTag())
					.append(CUSTOMER_ID_FIELD, ba.getCustomer_id()).append(NAME_FIELD, ba.getName());
			update.setQuery(q);
			update.setUpdate(u);
			update.store();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Builds a new LedgerLock per call from the customer uuid and the shared Access;
	 * insertTransaction takes no lock itself.
	 */
	@Override
	public Lock getLock(String customerUUID) {
		return new LedgerLock(customerUUID, myAccess);
	}

	/**
	 * Same as above but without a customer uuid.
	 */
	public Lock getLock() {
		return new LedgerLock(myAccess);
	}

	/**
	 * Returns null both when nothing matches and when the query fails; only the failure is logged.
	 */
	@Override
	public BankAccount findBankAccount(String uuid) {
		QueryMongoAdapter uma = new QueryMongoAdapter();
		try {
			uma.load(myAccess);
			uma.setDatasource(LEDGER_DATASOURCE);
			uma.setCollection(BANKACCOUNT_COLLECTION);
			Document q = new Document().append(UUID_FIELD, uuid);
			uma.setQuery(q);
			MongoResultMap result = (MongoResultMap) uma.getMessage();
			if (result == null) {
				return null;
			}
			return constructBankAccount(result);
		} catch (Exception e) {
			logger.error(e.getLocalizedMessage(), e);
			return null;
		}

	}

	/**
	 * Looks up by the numeric id; the unique bank-account index sits on UUID, not on Id.
	 */
	@Override
	public BankAccount findBankAccount(int id) {
		QueryMongoAdapter uma = new QueryMongoAdapter();
		try {
			uma.load(myAccess);
			uma.setDatasource(LEDGER_DATASOURCE);
			uma.setCollection(BANKACCOUNT_COLLECTION);
			Document q = new Document().append(ID_FIELD, id);
			uma.setQuery(q);
			MongoResultMap result = (MongoResultMap) uma.getMessage();
			if (result == null) {
				return null;
			}
			return constructBankAccount(result);
		} catch (Exception e) {
			logger.error(e.getLocalizedMessage(), e);
			return null;
		}

	}

	/**
	 * Matches on the customer's numeric id, not its uuid; returns an empty list when there are
	 * none and null on error.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<BankAccount> findBankAccounts(Customer c) {
		QueryMongoAdapter uma = new QueryMongoAdapter();
		try {
			uma.load(myAccess);
			uma.setDatasource(LEDGER_DATASOURCE);
			uma.setCollection(BANKACCOUNT_COLLECTION);
			Document q = new Document().append(CUSTOMER_ID_FIELD, c.getId());
			uma.setQuery(q);
			uma.setMultiple(true);
			List<MongoResultMap> result = (List<MongoResultMap>) uma.getMessages();
			if (result == null) {
				return null;
			}
			List<BankAccount> bankaccounts = new ArrayList<>();
			for (MongoResultMap r : result) {
				bankaccounts.add(constructBankAccount(r));
			}

			return bankaccounts;
		} catch (Exception e) {
			logger.error(e.getLocalizedMessage(), e);
			return null;
		}
	}

	/**
	 * The casts need both rates stored as doubles, as storeExchangeRate writes them; a missing
	 * field throws, and the finder then returns null.
	 */
	private ExchangeRate constructExchangeRate(MongoResultMap result) {
		return new ExchangeRate((String) result.getPropertyObject(FROM_CURRENCY).getTypedValue(),
				(String) result.getPropertyObject(TO_CURRENCY).getTypedValue(),
				(Double) result.getPropertyObject(EXCHANGE_RATE).getTypedValue(),
				(Double) result.getPropertyObject(EXCHANGE_NET_RATE).getTypedValue());
	}

	/**
	 * Reads Name through NAME_FIELD, which holds the same string as BANKACCOUNT_NAME. Every field
	 * except AccountIdentifier must be present, since a missing one makes getPropertyObject return
	 * null and the call throw, which the finders turn into null.
	 */
	private BankAccount constructBankAccount(MongoResultMap result) {
		BankAccount c = new BankAccount();
		c.setBic((String) result.getPropertyObject(BANKACCOUNT_BIC_FIELD).getTypedValue());
		c.setNumber((String) result.getPropertyObject(BANKACCOUNT_NUMBER).getTypedValue());
		c.setName((String) result.getPropertyObject(NAME_FIELD).getTypedValue());
		c.setCustomer_id((Integer) result.getPropertyObject(CUSTOMER_ID_FIELD).getTypedValue());
		c.setCreated_at((Date) result.getPropertyObject(CREATED_AT).getTypedValue());
		c.setType((String) result.getPropertyObject(BANKACCOUNT_TYPE).getTypedValue());
		c.setUuid((String) result.getPropertyObject(UUID_FIELD).getTypedValue());
		c.setId((Integer) result.getPropertyObject(ID_FIELD).getTypedValue());
		if (result.getPropertyObject(ACCOUNT_IDENTIFIER) != null) {
			c.tenant = (String) result.getPropertyObject(ACCOUNT_IDENTIFIER).getTypedValue();
		}
		return c;
	}

	/**
	 * IsPowerSeller, Phone and Prefix may be missing and then default to 0, "" and ""; Id, UUID,
	 * Email, Name and Tag must be present.
	 */
	private Customer constructCustomer(MongoResultMap result) {
		Customer c = new Customer();
		c.id = (int) result.getPropertyObject(ID_FIELD).getTypedValue();
		c.uuid = (String) result.getPropertyObject(UUID_FIELD).getTypedValue();
		c.setEmail((String) result.getPropertyObject(EMAIL_FIELD).getTypedValue());
		c.setName((String) result.getPropertyObject(NAME_FIELD).getTypedValue());
		c.setTag((String) result.getPropertyObject(TAG_FIELD).getTypedValue());
		c.is_powerseller = result.getPropertyObject(POWER_SELLER_FIELD) != null ? (int) result.getPropertyObject(POWER_SELLER_FIELD).getTypedValue() : 0;
		c.setPhone(result.getPropertyObject(PHONE_FIELD) != null ? (String) result.getPropertyObject(PHONE_FIELD).getTypedValue() : "");
		c.setPrefix(result.getPropertyObject(PREFIX_FIELD) != null ? (String) result.getPropertyObject(PREFIX_FIELD).getTypedValue() : "");
		if (result.getPropertyObject(ACCOUNT_IDENTIFIER) != null) {
			c.tenant = (String) result.getPropertyObject(ACCOUNT_IDENTIFIER).getTypedValue();
		}
		return c;
	}

	/**
	 * Builds a WalletImpl bound to this store. Balance is not copied: getWalletBalance reads it
	 * fresh each time, while Hash and LastWalletTXUUID are copied as of this read.
	 */
	private Wallet constructWallet(MongoResultMap result) {
		Wallet c = new WalletImpl(this);
		c.setId((int) result.getPropertyObject(ID_FIELD).getTypedValue());
		c.uuid = (String) result.getPropertyObject(UUID_FIELD).getTypedValue();
		c.setCurrency((String) result.getPropertyObject(CURRENCY_FIELD).getTypedValue());
		c.setCustomer_id((Integer) result.getPropertyObject(CUSTOMER_ID_FIELD).getTypedValue());
		c.setCustomerUUID((String) result.getPropertyObject(CUSTOMER_UUID_FIELD).getTypedValue());
		c.setTag((String) result.getPropertyObject(TAG_FIELD).getTypedValue());
		c.setHash((String) result.getPropertyObject(WALLET_HASH).getTypedValue());
		c.setLastTransactionUuid((String) result.getPropertyObject(LAST_TRANSACTION_UUID).getTypedValue());
		if (result.getPropertyObject(ACCOUNT_IDENTIFIER) != null) {
			c.tenant = (String) result.getPropertyObject(ACCOUNT_IDENTIFIER).getTypedValue();
		}
		return c;
	}

	/**
	 * Payin.getInstance builds the object from the order id, wallet id and stored Type, and the
	 * branches then fill the fields each subtype keeps. Only the final else branch tolerates
	 * missing card fields; in the token branches a missing card field throws, and the finders
	 * return null.
	 */
	private Payin constructPayin(MongoResultMap result) {
		int orderId = (Integer) result.getPropertyObject(ORDER_ID).getTypedValue();
		int walletId = (Integer) result.getPropertyObject(WALLET_ID_FIELD).getTypedValue();
		Payin payIn = Payin.getInstance(orderId, walletId, (String) result.getPropertyObject(PAYIN_TYPE).getTypedValue());
		payIn.setUuid((String) result.getPropertyObject(UUID_FIELD).getTypedValue());
		payIn.order_id = (Integer) result.getPropertyObject(ORDER_ID).getTypedValue();
		payIn.id = (long) result.getPropertyObject(ID_FIELD).getTypedValue();
		payIn.status = (String) result.getPropertyObject(PAYIN_STATUS).getTypedValue();
		payIn.type = (String) result.getPropertyObject(PAYIN_TYPE).getTypedValue();
		payIn.created_at = (Date) result.getPropertyObject(CREATED_AT).getTypedValue();
		payIn.direct_link = (String) result.getPropertyObject(PAYIN_DIRECT_LINK).getTypedValue();
		// ATM payins keep their amount under PayinAmount as a Double, and bank payins keep their
		// account link under the uuid field.
		if (payIn instanceof ATMPayin) {
			ATMPayin atmPayin = (ATMPayin) payIn;
			atmPayin.value = (Double) result.getPropertyObject(PAYIN_AMOUNT).getTypedValue();
		} else if (payIn instanceof BankPayin) {
			BankPayin bankPayin = (BankPayin) payIn;
			bankPayin.bankaccount_uuid = (String) result.getPropertyObject(BANKACCOUNT_UUID).getTypedValue();
		} else if (payIn instanceof TokenPayin) {
			TokenPayin tokenPayin = (TokenPayin) payIn;
			tokenPayin.token = (String) result.getPropertyObject(DIGITAL_TOKEN).getTypedValue();
			tokenPayin.cardNumber = (String) result.getPropertyObject(CARD_NUMBER).getTypedValue();
			tokenPayin.brand = (String) result.getPropertyObject(CARD_BRAND).getTypedValue();
			tokenPayin.country = (String) result.getPropertyObject(CARD_COUNTRY).getTypedValue();
			tokenPayin.bankName = (String) result.getPropertyObject(CARD_BANK).getTypedValue();
			tokenPayin.expireYear = (String) result.getPropertyObject(CARD_EXPIRE_YEAR).getTypedValue();
			tokenPayin.expiryMonth = (String) result.getPropertyObject(CARD_EXPIRE_MONTH).getTypedValue();
		} else if (payIn instanceof TokenizedCardPayin) {
			TokenizedCardPayin tokenizedCardPayin = (TokenizedCardPayin) payIn;
			tokenizedCardPayin.tokenizedCard = (String) result.getPropertyObject(TOKENIZED_CARD).getTypedValue();
			tokenizedCardPayin.cardNumber = (String) result.getPropertyObject(CARD_NUMBER).getTypedValue();
			tokenizedCardPayin.brand = (String) result.getPropertyObject(CARD_BRAND).getTypedValue();
			tokenizedCardPayin.country = (String) result.getPropertyObject(CARD_COUNTRY).getTypedValue();
			tokenizedCardPayin.bankName = (String) result.getPropertyObject(CARD_BANK).getTypedValue();
			tokenizedCardPayin.expireYear = (String) result.getPropertyObject(CARD_EXPIRE_YEAR).getTypedValue();
			tokenizedCardPayin.expiryMonth = (String) result.getPropertyObject(CARD_EXPIRE_MONTH).getTypedValue();
		} else {
			if (result.getPropertyObject(CARD_NUMBER)!=null) {
				payIn.cardNumber = (String) result.getPropertyObject(CARD_NUMBER).getTypedValue();
			}
			if (result.getPropertyObject(CARD_BRAND)!=null) {
				payIn.brand = (String) result.getPropertyObject(CARD_BRAND).getTypedValue();
			}
			if (result.getPropertyObject(CARD_COUNTRY)!=null) {
				payIn.country = (String) result.getPropertyObject(CARD_COUNTRY).getTypedValue();
			}
			if (result.getPropertyObject(CARD_BANK)!=null) {
				payIn.bankName = (String) result.getPropertyObject(CARD_BANK).getTypedValue();
			}
			if (result.getPropertyObject(CARD_EXPIRE_YEAR)!=null) {
				payIn.expireYear = (String) result.getPropertyObject(CARD_EXPIRE_YEAR).getTypedValue();
			}
			if (result.getPropertyObject(CARD_EXPIRE_MONTH)!=null) {
				payIn.expiryMonth = (String) result.getPropertyObject(CARD_EXPIRE_MONTH).getTypedValue();
			}

			payIn.wallet_id = (Integer) result.getPropertyObject(WALLET_ID_FIELD).getTypedValue();
		}
		// The remaining optional fields are copied only when present, so absent ones keep what
		// getInstance gave them.
		if (result.getPropertyObject(ACCOUNT_IDENTIFIER) != null) {
			payIn.tenant = (String) result.getPropertyObject(ACCOUNT_IDENTIFIER).getTypedValue();
		}
		if (result.getPropertyObject(ERROR_CODE) != null) {
			payIn.errorCode = (String) result.getPropertyObject(ERROR_CODE).getTypedValue();
		}
		if (result.getPropertyObject(ERROR_MESSAGE) != null) {
			payIn.errorMessage = (String) result.getPropertyObject(ERROR_MESSAGE).getTypedValue();
		}
		if (result.getPropertyObject(EXTERNAL_REFERENCE_ID) != null) {
			payIn.externalTransactionId = (String) result.getPropertyObject(EXTERNAL_REFERENCE_ID).getTypedValue();
		}
		if (result.getPropertyObject(CARD_FUNDING_SOURCE) != null) {
			payIn.fundingSource = (String) result.getPropertyObject(CARD_FUNDING_SOURCE).getTypedValue();
		}
		if (result.getPropertyObject(CARD_HOLDER_NAME) != null) {
			payIn.cardHolderName = (String) result.getPropertyObject(CARD_HOLDER_NAME).getTypedValue();
		}
		if (result.getPropertyObject(CARD_TERMINAL_ID) != null) {
			payIn.terminalId = (String) result.getPropertyObject(CARD_TERMINAL_ID).getTypedValue();
		}
		if (result.getPropertyObject(CARD_STORE) != null) {
			payIn.store = (String) result.getPropertyObject(CARD_STORE).getTypedValue();
		}
		return payIn;
	}

	/**
	 * The stored Type picks the subtype: three PayOutType values map to WalletPayout, BankPayout
	 * and ATMPayout. A name outside the enum makes valueOf throw IllegalArgumentException before
	 * any branch, while any other enum value reaches the LedgerStoreException; either way
	 * findPayoutByOrderId logs and returns null.
	 */
	private Payout constructPayout(MongoResultMap result) throws LedgerStoreException {

		String type = (String) result.getPropertyObject(PAYIN_TYPE).getTypedValue();
		Payout payOut = null;
		if (Payout.PayOutType.valueOf(type).equals(Payout.PayOutType.WALLET)) {
			payOut = new WalletPayout();
			((WalletPayout) payOut).wallet_id = (Integer) result.getPropertyObject(WALLET_ID_FIELD).getTypedValue();
		} else if (Payout.PayOutType.valueOf(type).equals(Payout.PayOutType.AZUPAY)) {
			payOut = new BankPayout();
			((BankPayout) payOut).bankaccount_id = (Integer) result.getPropertyObject(BANKACCOUNT_ID).getTypedValue();
		} else if (Payout.PayOutType.valueOf(type).equals(Payout.PayOutType.ATM)) {
			payOut = new ATMPayout((int) result.getPropertyObject(ORDER_ID).getTypedValue());
		} else {
			throw new LedgerStoreException("Unknown payout type: " + type);
		}
		payOut.setUuid((String) result.getPropertyObject(UUID_FIELD).getTypedValue());
		// Id is read as long, matching the long id storePayOut writes.
		payOut.id = (long) result.getPropertyObject(ID_FIELD).getTypedValue();
		payOut.order_id = (int) result.getPropertyObject(ORDER_ID).getTypedValue();
		payOut.status = (String) result.getPropertyObject(PAYIN_STATUS).getTypedValue();
		payOut.type = (String) result.getPropertyObject(PAYIN_TYPE).getTypedValue();
		payOut.created_at = (Date) result.getPropertyObject(CREATED_AT).getTypedValue();
		payOut.direct_link = (String) result.getPropertyObject(PAYIN_DIRECT_LINK).getTypedValue();
		if (result.getPropertyObject(ACCOUNT_IDENTIFIER) != null) {
			payOut.tenant = (String) result.getPropertyObject(ACCOUNT_IDENTIFIER).getTypedValue();
		}
		return payOut;
	}

	/**
	 * Amount, fee amount and payin amount come back as strings, and fee percent, fee value and
	 * value as doubles, as createOrder wrote them; CountryCode and the tenant are optional.
	 */
	private Order constructOrder(MongoResultMap result) {
		Order o = new OrderImpl(this);
		o.id = (int) result.getPropertyObject(ID_FIELD).getTypedValue();
		o.uuid = (String) result.getPropertyObject(UUID_FIELD).getTypedValue();
		o.status = (String) result.getPropertyObject(ORDER_STATE).getTypedValue();
		o.amount = (String) result.getPropertyObject(AMOUNT_FIELD).getTypedValue();
		o.fee_amount = (String) result.getPropertyObject(FEE_AMOUNT).getTypedValue();
		o.fee_percent = (Double) result.getPropertyObject(FEE_PERCENTAGE).getTypedValue();
		o.fee_value = (Double) result.getPropertyObject(FEE_VALUE).getTypedValue();
		o.description = (String) result.getPropertyObject(DESCRIPTION).getTypedValue();
		o.name = (String) result.getPropertyObject(ORDER_NAME).getTypedValue();
		o.created_at = (Date) result.getPropertyObject(CREATED_AT).getTypedValue();
		o.cancelled_at = (Date) result.getPropertyObject(CANCELLED_AT).getTypedValue();
		o.buyer_id = (Integer) result.getPropertyObject(BUYER_ID).getTypedValue();
		o.buyer_link = (String) result.getPropertyObject(BUYER_LINK).getTypedValue();
		o.seller_id = (Integer) result.getPropertyObject(SELLER_ID).getTypedValue();
		o.seller_link = (String) result.getPropertyObject(SELLER_LINK).getTypedValue();
		o.payin_amount = (String) result.getPropertyObject(PAYIN_AMOUNT).getTypedValue();
		o.value = (Double) result.getPropertyObject(VALUE).getTypedValue();
		o.currency = (String) result.getPropertyObject(CURRENCY_FIELD).getTypedValue();
		if (result.getPropertyObject(COUNTRY_CODE_FIELD) != null) {
			o.countryCode = (String) result.getPropertyObject(COUNTRY_CODE_FIELD).getTypedValue();
		}
		if (result.getPropertyObject(ACCOUNT_IDENTIFIER) != null) {
			o.tenant = (String) result.getPropertyObject(ACCOUNT_IDENTIFIER).getTypedValue();
		}
		return o;
	}

	private Address constructAddress(MongoResultMap result) {
		Address a = new Address();

		a.id = (Integer) result.getPropertyObject(ID_FIELD).getTypedValue();
		a.uuid = (String) result.getPropertyObject(UUID_FIELD).getTypedValue();
		a.customer_id = (Integer) result.getPropertyObject(CUSTOMER_ID_FIELD).getTypedValue();
		a.name = (String) result.getPropertyObject(NAME_FIELD).getTypedValue();
		a.line1 = (String) result.getPropertyObject(LINE1_FIELD).getTypedValue();
		a.line2 = (String) result.getPropertyObject(LINE2_FIELD).getTypedValue();
		a.zip_code = (String) result.getPropertyObject(ZIP_CODE_FIELD).getTypedValue();
		a.city = (String) result.getPropertyObject(CITY_FIELD).getTypedValue();
		a.state = (String) result.getPropertyObject(STATE_FIELD).getTypedValue();
		a.country = (String) result.getPropertyObject(COUNTRY_FIELD).getTypedValue();
		if (result.getPropertyObject(ACCOUNT_IDENTIFIER) != null) {
			a.tenant = (String) result.getPropertyObject(ACCOUNT_IDENTIFIER).getTypedValue();
		}

		return a;
	}

	/**
	 * Exact match on Email; storeCustomer and storeSeller use it to treat e-mail as identity, and
	 * the unique Email index allows at most one match.
	 */
	@Override
	public Customer findCustomerByEmail(final String email) {
		QueryMongoAdapter uma = new QueryMongoAdapter();
		try {
			uma.load(myAccess);
			uma.setDatasource(LEDGER_DATASOURCE);
			uma.setCollection(CUSTOMER_COLLECTION);
			Document q = new Document().append(EMAIL_FIELD, email);
			uma.setQuery(q);
			MongoResultMap result = (MongoResultMap) uma.getMessage();
			if (result == null) {
				return null;
			}
			return constructCustomer(result);
		} catch (Exception e) {
			logger.error(e.getLocalizedMessage(), e);
			return null;
		}

	}

	/**
	 * Id here is the CustomerSeq value that wallets, addresses and bank accounts store as
	 * CustomerId.
	 */
	@Override
	public Customer findCustomerById(final int id) {
		QueryMongoAdapter uma = new QueryMongoAdapter();
		try {
			uma.load(myAccess);
			uma.setDatasource(LEDGER_DATASOURCE);
			uma.setCollection(CUSTOMER_COLLECTION);
			Document q = new Document().append(ID_FIELD, id);
			uma.setQuery(q);
			MongoResultMap result = (MongoResultMap) uma.getMessage();
			if (result == null) {
				return null;
			}
			return constructCustomer(result);
		} catch (Exception e) {
			logger.error(e.getLocalizedMessage(), e);
			return null;
		}

	}

	@Override
	public Customer findCustomerByUUID(final String uuid) {
		QueryMongoAdapter uma = new QueryMongoAdapter();
		try {
			uma.load(myAccess);
			uma.setDatasource(LEDGER_DATASOURCE);
			uma.setCollection(CUSTOMER_COLLECTION);
			Document q = new Document().append(UUID_FIELD, uuid);
			uma.setQuery(q);
			MongoResultMap result = (MongoResultMap) uma.getMessage();
			if (result == null) {
				return null;
			}
			return constructCustomer(result);
		} catch (Exception e) {
			logger.error(e.getLocalizedMessage(), e);
			return null;
		}

	}

	/**
	 * Only customers stored with IsPowerSeller 1 match. The Seller is rebuilt from name, prefix,
	 * phone and e-mail plus uuid and id; the tenant is not carried over.
	 */
	@Override
	public Seller findSellerByUUID(final String uuid) {
		QueryMongoAdapter uma = new QueryMongoAdapter();
		try {
			uma.load(myAccess);
			uma.setDatasource(LEDGER_DATASOURCE);
			uma.setCollection(CUSTOMER_COLLECTION);
			Document q = new Document().append(POWER_SELLER_FIELD, 1).append(UUID_FIELD, uuid);
			uma.setQuery(q);
			MongoResultMap result = (MongoResultMap) uma.getMessage();
			if (result == null) {
				return null;
			}

			Customer c = constructCustomer(result);
			Seller seller = new Seller(c.getName(), c.getPrefix(), c.getPhone(), c.getEmail());
			seller.setUuid(c.getUuid());
			seller.id = c.getId();

			return seller;
		} catch (Exception e) {
			logger.error(e.getLocalizedMessage(), e);
			return null;
		}

	}

	/**
	 * Unlike findSellerByUUID it logs a miss, which storeSeller triggers each time a new seller is
	 * stored.
	 */
	public Seller findSellerByEmail(final String email) {
		QueryMongoAdapter uma = new QueryMongoAdapter();
		try {
			uma.load(myAccess);
			uma.setDatasource(LEDGER_DATASOURCE);
			uma.setCollection(CUSTOMER_COLLECTION);
			Document q = new Document().append(POWER_SELLER_FIELD, 1).append(EMAIL_FIELD, email);
			uma.setQuery(q);
			MongoResultMap result = (MongoResultMap) uma.getMessage();
			if (result == null) {
				logger.error("Did not find seller by e-mail: " + email);
				return null;
			}

			Customer c = constructCustomer(result);
			Seller seller = new Seller(c.getName(), c.getPrefix(), c.getPhone(), c.getEmail());
			seller.setUuid(c.getUuid());
			seller.id = c.getId();

			return seller;
		} catch (Exception e) {
			logger.error(e.getLocalizedMessage(), e);
			return null;
		}
	}

	/**
	 * Only currency and tag come from w; the id, uuid and customer link are new. The wallet starts
	 * at Balance 0.0 pointing at MASTER, with a hash over that state: for wallet 7 in EUR the
	 * hashed text is 7/MASTER/0.0/EUR, which the chain check later rebuilds from the stored
	 * Balance. The returned object has no tenant set, though the document stores the customer's.
	 */
	@Override
	public Wallet createWallet(Customer c, Wallet w) throws LedgerStoreException {
		WalletImpl wallet = new WalletImpl(this);
		wallet.setId((int) nextWalletSeq());
		wallet.setUuid(generateUUID());
		wallet.setCurrency(w.getCurrency());
		wallet.setCustomer_id(c.getId());
		wallet.setCustomerUUID(c.uuid);
		wallet.setTag(w.getTag());

		InsertMongoAdapter ima = new InsertMongoAdapter();
		try {
			ima.load(myAccess);
			ima.setDatasource(LEDGER_DATASOURCE);
			ima.setCollection(WALLET_COLLECTION);
			Document insert = new Document().append(UUID_FIELD, wallet.getUuid()).append(ACCOUNT_IDENTIFIER, getTenant(c))
					.append(ID_FIELD, wallet.getId()).append(CURRENCY_FIELD, wallet.getCurrency())
					.append(CUSTOMER_ID_FIELD, c.getId()).append(CUSTOMER_UUID_FIELD, c.getUuid()).append(BALANCE_FIELD, 0d)
					.append(LAST_TRANSACTION_UUID, GENESIS_TRANSACTION)
					.append(WALLET_HASH, generateSecretWalletHash(wallet.getId(), GENESIS_TRANSACTION, 0, wallet.getCurrency()))
					.append(TAG_FIELD, wallet.getTag());
			ima.setInsert(insert);
			ima.store();
			return wallet;
		} catch (Exception e) {
			throw new LedgerStoreException(e);
		}

	}

	/**
	 * An existing power seller with the e-mail wins. Otherwise storeCustomer runs, which may
	 * return an ordinary customer already holding that e-mail without marking it a seller; either
	 * way only name, prefix, phone, e-mail, uuid and id go into the returned Seller.
	 */
	@Override
	public Seller storeSeller(Seller c) throws LedgerStoreException {
		Seller existing = findSellerByEmail(c.getEmail());

		if (existing != null) {
			return existing;
		}

		Customer nc = storeCustomer(c);
		Seller ns = new Seller(nc.getName(), nc.getPrefix(), nc.getPhone(), nc.getEmail());
		ns.setUuid(nc.getUuid());
		ns.id = nc.getId();

		return ns;
	}

	/**
	 * E-mail is the identity: an existing customer with it is returned untouched. A customer that
	 * already has a uuid but no e-mail match is returned without an insert. Insert errors, such as
	 * a duplicate e-mail under the unique index, are logged and thrown.
	 */
	@Override
	public Customer storeCustomer(final Customer c) throws LedgerStoreException {
		Customer existing = findCustomerByEmail(c.getEmail());

		if (existing != null) {
			return existing;
		}

		if (c.uuid != null) {
			return c;
		}

		// id and uuid are written into c before the insert, so after a failed insert c keeps
		// values that were never stored.
		int id = (int) nextCustomerSeq();
		String uuid = generateUUID();
		c.id = id;
		c.uuid = uuid;

		InsertMongoAdapter ima = new InsertMongoAdapter();
		try {
			ima.load(myAccess);
			ima.setDatasource(LEDGER_DATASOURCE);
			ima.setCollection(CUSTOMER_COLLECTION);
			Document insert = new Document().append(UUID_FIELD, uuid).append(ACCOUNT_IDENTIFIER, getTenant(c)).append(ID_FIELD, id)
					.append(TAG_FIELD, c.getTag()).append(EMAIL_FIELD, c.getEmail()).append(PHONE_FIELD, c.getPhone())
					.append(POWER_SELLER_FIELD, c.is_powerseller).append(PREFIX_FIELD, c.getPrefix()).append(NAME_FIELD, c.getName());
			ima.setInsert(insert);
			ima.store();
		} catch (Exception e) {
			logger.error(e.getLocalizedMessage(), e);
			throw new LedgerStoreException(e);
		}

		return c;
	}

	/**
	 * Matches on UUID and overwrites phone and prefix.
	 */
	@Override
	public void updateCustomer(Customer c) {
		UpdateMongoAdapter update = new UpdateMongoAdapter();
		try {
			update.load(myAccess);
			update.setDatasource(LEDGER_DATASOURCE);
			update.setCollection(CUSTOMER_COLLECTION);
			Document q = new Document(UUID_FIELD, c.getUuid());
			Document u = new Document("$set", new Document(PHONE_FIELD, c.getPhone()).append(PREFIX_FIELD, c.getPrefix()));
			update.setQuery(q);
			update.setUpdate(u);
			update.store();
		} catch (Exception e) {
			logger.error(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Matches on the numeric customer id and returns null on error.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<Wallet> findCustomerWallets(Customer c) {
		QueryMongoAdapter uma = new QueryMongoAdapter();
		try {
			uma.load(myAccess);
			uma.setDatasource(LEDGER_DATASOURCE);
			uma.setCollection(WALLET_COLLECTION);
			Document q = new Document().append(CUSTOMER_ID_FIELD, c.getId());
			uma.setMultiple(true);
			uma.setQuery(q);
			List<MongoResultMap> results = (List<MongoResultMap>) uma.getResults();
			List<Wallet> wallets = new ArrayList<>();
			for (MongoResultMap result : results) {
				wallets.add(constructWallet(result));
			}
			return wallets;
		} catch (Exception e) {
			logger.error(e.getLocalizedMessage(), e);
			return null;
		}

	}

	/**
	 * Writes the new status by order id and, only for OrderState.CANCELED, stamps CancelledAt with
	 * now; no transition between states is checked. state must be non-null, and errors reach the
	 * caller unwrapped.
	 */
	@Override
	public void updateOrderState(Order o, String state) throws Exception {
		UpdateMongoAdapter update = new UpdateMongoAdapter();
		update.load(myAccess);
		update.setDatasource(LEDGER_DATASOURCE);
		update.setCollection(ORDER_COLLECTION);
		Document q = new Document().append(ID_FIELD, o.id);
		Document u = new Document();
		Document set = new Document();
		set.append(ORDER_STATE, state);

		if (state.equals(OrderState.CANCELED)) {
			set.append(CANCELLED_AT, new Date());
		}

		u.append("$set", set);
		update.setQuery(q);
		update.setUpdate(u);
		update.store();
	}

	/**
	 * Reads Balance fresh from the wallet document by id, never from w. A missing wallet leaves
	 * result null, and the resulting exception comes back wrapped in a LedgerStoreException.
	 */
	protected double getWalletBalance(Wallet w) throws LedgerStoreException {
		QueryMongoAdapter query = new QueryMongoAdapter();
		try {
			query.load(myAccess);
			query.setDatasource(LEDGER_DATASOURCE);
			query.setCollection(WALLET_COLLECTION);
			Document q = new Document().append(ID_FIELD, w.getId());
			query.setQuery(q);
			MongoResultMap result = (MongoResultMap) query.getMessage();
			return (double) result.getPropertyObject(BALANCE_FIELD).getTypedValue();
		} catch (Exception e) {
			throw new LedgerStoreException(e);
		}
	}

	/**
	 * Same lookup for the stored wallet hash.
	 */
	protected String getWalletHash(Wallet w) throws LedgerStoreException {
		QueryMongoAdapter query = new QueryMongoAdapter();
		try {
			query.load(myAccess);
			query.setDatasource(LEDGER_DATASOURCE);
			query.setCollection(WALLET_COLLECTION);
			Document q = new Document().append(ID_FIELD, w.getId());
			query.setQuery(q);
			MongoResultMap result = (MongoResultMap) query.getMessage();
			return (String) result.getPropertyObject(WALLET_HASH).getTypedValue();
		} catch (Exception e) {
			throw new LedgerStoreException(e);
		}
	}

	/**
	 * Same lookup for the stored last-transaction link, without the MASTER default that
	 * getWalletTransactionUUID applies.
	 */
	protected String getWalletLastTXUuid(Wallet w) throws LedgerStoreException {
		QueryMongoAdapter query = new QueryMongoAdapter();
		try {
			query.load(myAccess);
			query.setDatasource(LEDGER_DATASOURCE);
			query.setCollection(WALLET_COLLECTION);
			Document q = new Document().append(ID_FIELD, w.getId());
			query.setQuery(q);
			MongoResultMap result = (MongoResultMap) query.getMessage();
			return (String) result.getPropertyObject(LAST_TRANSACTION_UUID).getTypedValue();
		} catch (Exception e) {
			throw new LedgerStoreException(e);
		}
	}

	/**
	 * Status always starts as CREATED. The order id is drawn before the tenant is checked, so a
	 * missing tenant throws after consuming an id. Insert errors are logged and thrown.
	 */
	@Override
	public Order createOrder(Order o) throws LedgerStoreException {
		OrderImpl order = new OrderImpl(this);

		order.id = (int) nextOrderSeq();
		order.uuid = generateUUID();
		order.status = OrderState.CREATED;
		order.amount = o.amount;
		order.fee_amount = o.fee_amount;
		order.fee_percent = o.fee_percent;
		order.fee_value = o.fee_value;
		order.description = o.description;
		order.name = o.name;
		// Caller fields are copied as given, with no check on amounts, fees or currency; only
		// CreatedAt gets a default.
		order.created_at = o.created_at != null ? o.created_at : new Date();
		order.cancelled_at = o.cancelled_at;
		order.buyer_id = o.buyer_id;
		order.buyer_link = o.buyer_link;
		order.seller_link = o.seller_link;
		order.seller_id = o.seller_id;
		order.payin_amount = o.payin_amount;
		order.value = o.value;
		order.currency = o.currency;
		order.countryCode = o.countryCode;
		order.tenant = getTenant(o);

		InsertMongoAdapter ima = new InsertMongoAdapter();
		try {
			ima.load(myAccess);
			ima.setDatasource(LEDGER_DATASOURCE);
			ima.setCollection(ORDER_COLLECTION);
			Document insert = new Document().append(ID_FIELD, order.id).append(UUID_FIELD, order.uuid).append(ORDER_STATE, order.status)
					.append(AMOUNT_FIELD, order.amount).append(FEE_AMOUNT, order.fee_amount).append(FEE_PERCENTAGE, order.fee_percent)
					.append(FEE_VALUE, order.fee_value).append(DESCRIPTION, order.description).append(ORDER_NAME, order.name)
					.append(CREATED_AT, order.created_at).append(CANCELLED_AT, order.cancelled_at).append(BUYER_ID, order.buyer_id)
					.append(BUYER_LINK, order.buyer_link).append(SELLER_ID, order.seller_id).append(SELLER_LINK, order.seller_link)
					.append(PAYIN_AMOUNT, order.payin_amount).append(VALUE, order.value).append(ACCOUNT_IDENTIFIER, getTenant(o))
					.append(COUNTRY_CODE_FIELD, order.countryCode).append(CURRENCY_FIELD, order.currency);
			ima.setInsert(insert);
			ima.store();
		} catch (Exception e) {
			logger.error(e.getLocalizedMessage(), e);
			throw new LedgerStoreException(e);
		}

		return order;
	}

	/**
	 * The payin's link must be set and equal to url. Storage errors are printed and thrown.
	 */
	@Override
	public void createDirectLink(String url, Payin in) throws LedgerStoreException {
		if (in.direct_link == null) {
			throw new LedgerStoreException("Direct link cannot be null");
		}

		if (!in.direct_link.equals(url)) {
			throw new LedgerStoreException("Direct link and url differ");
		}

		try {
			// Goes through storePayIn, so when the order already has a payin the update branch
			// runs, and that branch does not write DirectLink.
			storePayIn(in);
		} catch (LedgerStoreException e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Keyed on order id, as the unique OrderId index allows one payin per order. A repeat call
	 * updates the external reference, error fields and card details of the stored payin, while
	 * type, wallet, link and status stay, except that a null incoming status resets the stored one
	 * to PENDING. Null fields in payin overwrite stored values with null, since $set writes them
	 * as given.
	 */
	protected void storePayIn(Payin payin) throws LedgerStoreException {
		Payin existing = findPayinByOrderId(payin.order_id);

		if (existing != null) {
			// A payin arriving without a status resets the stored one to PENDING.
			if (payin.status == null && existing.status != null) {
				resetPayin(existing);
			}
			try {
				UpdateMongoAdapter update = new UpdateMongoAdapter();
				update.load(myAccess);
				update.setDatasource(LEDGER_DATASOURCE);
				update.setCollection(PAYIN_COLLECTION);
				Document query = new Document(ID_FIELD, existing.id);
				Document set = new Document().append(EXTERNAL_REFERENCE_ID, payin.externalTransactionId).append(ERROR_CODE, payin.errorCode)
						.append(ERROR_MESSAGE, payin.errorMessage);
				
				// All three branches write the same six card fields; only tokenized cards add
				// TokenizedCard, and a digital token is not updated here.
				if (payin instanceof TokenizedCardPayin) {
					set.append(CARD_NUMBER, payin.cardNumber);
					set.append(CARD_EXPIRE_YEAR, payin.expireYear);
					set.append(CARD_EXPIRE_MONTH, payin.expiryMonth);
					set.append(CARD_BRAND, payin.brand);
					set.append(CARD_BANK, payin.bankName);
					set.append(CARD_COUNTRY, payin.country);
					set.append(TOKENIZED_CARD, ((TokenizedCardPayin)payin).tokenizedCard);
				} else if (payin instanceof TokenPayin) {
					set.append(CARD_NUMBER, payin.cardNumber);
					set.append(CARD_EXPIRE_YEAR, payin.expireYear);
					set.append(CARD_EXPIRE_MONTH, payin.expiryMonth);
					set.append(CARD_BRAND, payin.brand);
					set.append(CARD_BANK, payin.bankName);
					set.append(CARD_COUNTRY, payin.country);
				} else {
					set.append(CARD_NUMBER, payin.cardNumber);
					set.append(CARD_EXPIRE_YEAR, payin.expireYear);
					set.append(CARD_EXPIRE_MONTH, payin.expiryMonth);
					set.append(CARD_BRAND, payin.brand);
					set.append(CARD_BANK, payin.bankName);
					set.append(CARD_COUNTRY, payin.country);					
				}
				
				
				set.append(CARD_FUNDING_SOURCE, payin.fundingSource);
				set.append(CARD_HOLDER_NAME, payin.cardHolderName);
				set.append(CARD_TERMINAL_ID, payin.terminalId);
				set.append(CARD_STORE, payin.store);

				// NOTE: WE NEVER CHANGE THE PAYMENT METHOD OF AN ORDER HERE!!!
				Document updateStmt = new Document("$set", set);
				update.setQuery(query);
				update.setUpdate(updateStmt);
				update.store();
			} catch (Exception e) {
				logger.error(e.getLocalizedMessage(), e);
				throw new LedgerStoreException(e);
			}

			return;
		}

		// CASE: first time
		//
		InsertMongoAdapter insert = new InsertMongoAdapter();
		try {
			insert.load(myAccess);
			insert.setDatasource(LEDGER_DATASOURCE);
			insert.setCollection(PAYIN_COLLECTION);
			// Id and uuid go into payin itself before the insert, so the caller sees them even
			// when the insert fails.
			payin.id = nextPayinSeq();
			payin.uuid = generateUUID();
			payin.created_at = payin.created_at != null ? payin.created_at : new Date();
			// The tenant is checked after the payin id is drawn. A missing tenant is logged and
			// thrown, and nothing is inserted.
			String accountName = getTenant(payin);
			// Status defaults to PENDING when payin has none.
			Document d = new Document().append(ORDER_ID, payin.order_id).append(ID_FIELD, payin.id).append(WALLET_ID_FIELD, payin.wallet_id)
					.append(PAYIN_TYPE, payin.type).append(PAYIN_STATUS, payin.status != null ? payin.status : Payin.PayInStatus.PENDING.toString())
					.append(UUID_FIELD, payin.uuid).append(CREATED_AT, payin.created_at != null ? payin.created_at : new Date())
					.append(PAYIN_DIRECT_LINK, payin.direct_link).append(EXTERNAL_REFERENCE_ID, payin.externalTransactionId)
					.append(ACCOUNT_IDENTIFIER, accountName);
			if (payin instanceof ATMPayin) {
				d.append(PAYIN_AMOUNT, ((ATMPayin) payin).value);
			}
			if (payin instanceof BankPayin) {
				d.append(BANKACCOUNT_UUID, ((BankPayin) payin).bankaccount_uuid);
			}
			// TokenPayin is tested first, so the tokenized-card branch runs only for payins that
			// are not TokenPayin.
			if (payin instanceof TokenPayin) {
				d.append(DIGITAL_TOKEN, ((TokenPayin) payin).token);
				d.append(CARD_NUMBER, payin.cardNumber);
				d.append(CARD_EXPIRE_YEAR, payin.expireYear);
				d.append(CARD_EXPIRE_MONTH, payin.expiryMonth);
				d.append(CARD_BRAND, payin.brand);
				d.append(CARD_BANK, payin.bankName);
				d.append(CARD_COUNTRY, payin.country);
			} else if (payin instanceof TokenizedCardPayin) {
				d.append(CARD_NUMBER, payin.cardNumber);
				d.append(CARD_EXPIRE_YEAR, payin.expireYear);
				d.append(CARD_EXPIRE_MONTH,  payin.expiryMonth);
				d.append(CARD_BRAND,  payin.brand);
				d.append(CARD_BANK,  payin.bankName);
				d.append(CARD_COUNTRY, payin.country);				
				d.append(TOKENIZED_CARD, ((TokenizedCardPayin) payin).tokenizedCard);
			} else {
				d.append(CARD_NUMBER, payin.cardNumber);
				d.append(CARD_EXPIRE_YEAR, payin.expireYear);
				d.append(CARD_EXPIRE_MONTH,  payin.expiryMonth);
				d.append(CARD_BRAND,  payin.brand);
				d.append(CARD_BANK,  payin.bankName);
				d.append(CARD_COUNTRY, payin.country);				
			}
			d.append(CARD_FUNDING_SOURCE, payin.fundingSource);
			d.append(CARD_HOLDER_NAME, payin.cardHolderName);
			d.append(CARD_TERMINAL_ID, payin.terminalId);
			d.append(CARD_STORE, payin.store);

			insert.setInsert(d);
			insert.store();
		} catch (Exception e) {
			logger.error(e.getLocalizedMessage(), e);
			throw new LedgerStoreException(e);
		}
	}

	/**
	 * One payout per order. An existing payout only gets ExternalReferenceId and is returned
	 * instead of the argument. A new one gets an id, uuid and CreatedAt. A failed write is thrown.
	 */
	protected Payout storePayOut(Payout payout) throws LedgerStoreException {
		Payout existing = findPayoutByOrderId(payout.order_id);

		if (existing != null) {
			try {
				UpdateMongoAdapter update = new UpdateMongoAdapter();
				update.load(myAccess);
				update.setDatasource(LEDGER_DATASOURCE);
				update.setCollection(PAYOUT_COLLECTION);
				Document query = new Document(ID_FIELD, existing.id);
				Document updateStmt = new Document("$set", new Document().append(EXTERNAL_REFERENCE_ID, payout.externalTransactionId));
				update.setQuery(query);
				update.setUpdate(updateStmt);
				update.store();
			} catch (Exception e) {
				logger.error(e.getLocalizedMessage(), e);
				throw new LedgerStoreException(e);
			}

			return existing;
		}

		// CASE: first time
		//
		InsertMongoAdapter insert = new InsertMongoAdapter();
		try {
			insert.load(myAccess);
			insert.setDatasource(LEDGER_DATASOURCE);
			insert.setCollection(PAYOUT_COLLECTION);
			payout.id = nextPayoutSeq();
			payout.uuid = generateUUID();
			payout.created_at = payout.created_at != null ? payout.created_at : new Date();

			// WalletId and BankAccountId are null unless the payout is of the matching subtype,
			// and type and status go into the same Type and Status fields payins use.
			Document d = new Document().append(ORDER_ID, payout.order_id).append(ID_FIELD, payout.id)
					.append(WALLET_ID_FIELD, payout instanceof WalletPayout ? ((WalletPayout) payout).wallet_id : null)
					.append(PAYIN_TYPE, payout.type)
					.append(PAYIN_STATUS, payout.status != null ? payout.status : Payout.PayOutStatus.CREATED.toString()).append(UUID_FIELD, payout.uuid)
					.append(CREATED_AT, payout.created_at)
					.append(BANKACCOUNT_ID, payout instanceof BankPayout ? ((BankPayout) payout).bankaccount_id : null)
					.append(PAYIN_DIRECT_LINK, payout.direct_link).append(ACCOUNT_IDENTIFIER, getTenant(payout));
			insert.setInsert(d);
			insert.store();
		} catch (Exception e) {
			logger.error(e.getLocalizedMessage(), e);
			throw new LedgerStoreException(e);
		}

		return payout;
	}

	/**
	 * Takes a long while findPayinByOrderId takes an int; MongoDB compares numbers by value, so
	 * both match an OrderId stored as either type.
	 */
	public Payout findPayoutByOrderId(final long orderId) {
		QueryMongoAdapter uma = new QueryMongoAdapter();
		try {
			uma.load(myAccess);
			uma.setDatasource(LEDGER_DATASOURCE);
			uma.setCollection(PAYOUT_COLLECTION);
			Document q = new Document().append(ORDER_ID, orderId);
			uma.setQuery(q);
			MongoResultMap result = (MongoResultMap) uma.getMessage();
			if (result == null) {
				return null;
			}
			return constructPayout(result);
		} catch (Exception e) {
			logger.error(e.getLocalizedMessage(), e);
			return null;
		}

	}

	/**
	 * storePayIn calls this to choose between update and insert, so a query error, which returns
	 * null here, leads to an insert that the unique OrderId index then rejects.
	 */
	public Payin findPayinByOrderId(int orderId) {
		QueryMongoAdapter uma = new QueryMongoAdapter();
		try {
			uma.load(myAccess);
			uma.setDatasource(LEDGER_DATASOURCE);
			uma.setCollection(PAYIN_COLLECTION);
			Document q = new Document().append(ORDER_ID, orderId);
			uma.setQuery(q);
			MongoResultMap result = (MongoResultMap) uma.getMessage();
			if (result == null) {
				return null;
			}
			return constructPayin(result);
		} catch (Exception e) {
			logger.error(e.getLocalizedMessage(), e);
			return null;
		}

	}

	/**
	 * ExternalReferenceId is indexed without uniqueness, so several payins may share one
	 * reference.
	 */
	@Override
	public Payin findPayinByExternalReferenceId(String reference) {
		QueryMongoAdapter uma = new QueryMongoAdapter();
		try {
			uma.load(myAccess);
			uma.setDatasource(LEDGER_DATASOURCE);
			uma.setCollection(PAYIN_COLLECTION);
			Document q = new Document().append(EXTERNAL_REFERENCE_ID, reference);
			uma.setQuery(q);
			MongoResultMap result = (MongoResultMap) uma.getMessage();
			if (result == null) {
				return null;
			}
			return constructPayin(result);
		} catch (Exception e) {
			logger.error(e.getLocalizedMessage(), e);
			return null;
		}
	}

	/**
	 * DirectLink is unique, so at most one payin can match.
	 */
	@Override
	public Payin findPayinByDirectLink(String url) {
		QueryMongoAdapter uma = new QueryMongoAdapter();
		try {
			uma.load(myAccess);
			uma.setDatasource(LEDGER_DATASOURCE);
			uma.setCollection(PAYIN_COLLECTION);
			Document q = new Document().append(PAYIN_DIRECT_LINK, url);
			uma.setQuery(q);
			MongoResultMap result = (MongoResultMap) uma.getMessage();
			if (result == null) {
				return null;
			}
			return constructPayin(result);

		} catch (Exception e) {
			logger.error(e.getLocalizedMessage(), e);
			return null;
		}

	}

	/**
	 * There is no null check: a missing wallet makes constructWallet throw, and the catch returns
	 * null without logging.
	 */
	@Override
	public Wallet findWalletById(int id) {
		QueryMongoAdapter uma = new QueryMongoAdapter();
		try {
			uma.load(myAccess);
			uma.setDatasource(LEDGER_DATASOURCE);
			uma.setCollection(WALLET_COLLECTION);
			Document q = new Document().append(ID_FIELD, id);
			uma.setQuery(q);
			MongoResultMap result = (MongoResultMap) uma.getMessage();

			return constructWallet(result);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Same by uuid, except that a failure, a miss included, is logged.
	 */
	@Override
	public Wallet findWalletByUUID(String uuid) {
		QueryMongoAdapter uma = new QueryMongoAdapter();
		try {
			uma.load(myAccess);
			uma.setDatasource(LEDGER_DATASOURCE);
			uma.setCollection(WALLET_COLLECTION);
			Document q = new Document().append(UUID_FIELD, uuid);
			uma.setQuery(q);
			MongoResultMap result = (MongoResultMap) uma.getMessage();

			return constructWallet(result);
		} catch (Exception e) {
			logger.error(e.getLocalizedMessage(), e);

			return null;
		}
	}

	@Override
	public Order findOrderByUUID(String uuid) {
		QueryMongoAdapter uma = new QueryMongoAdapter();
		try {
			uma.load(myAccess);
			uma.setDatasource(LEDGER_DATASOURCE);
			uma.setCollection(ORDER_COLLECTION);
			Document q = new Document().append(UUID_FIELD, uuid);
			uma.setQuery(q);
			MongoResultMap result = (MongoResultMap) uma.getMessage();
			if (result == null) {
				return null;
			}
			return constructOrder(result);
		} catch (Exception e) {
			logger.error(e.getLocalizedMessage(), e);
			return null;
		}

	}

	/**
	 * Takes a long id; findPayoutsByOrderId and findPayinsByOrderId pass their int ids here.
	 */
	@Override
	public Order findOrderById(long id) {
		QueryMongoAdapter uma = new QueryMongoAdapter();
		try {
			uma.load(myAccess);
			uma.setDatasource(LEDGER_DATASOURCE);
			uma.setCollection(ORDER_COLLECTION);
			Document q = new Document().append(ID_FIELD, id);
			uma.setQuery(q);
			MongoResultMap result = (MongoResultMap) uma.getMessage();
			if (result == null) {
				return null;
			}
			return constructOrder(result);
		} catch (Exception e) {
			logger.error(e.getLocalizedMessage(), e);
			return null;
		}

	}

	/**
	 * Reads the order again to return its status as stored, ignoring o.status; a missing order
	 * ends in the catch and returns null.
	 */
	@Override
	public String fetchOrderState(Order o) {
		QueryMongoAdapter uma = new QueryMongoAdapter();
		try {
			uma.load(myAccess);
			uma.setDatasource(LEDGER_DATASOURCE);
			uma.setCollection(ORDER_COLLECTION);
			Document q = new Document().append(ID_FIELD, o.id);
			uma.setQuery(q);
			MongoResultMap result = (MongoResultMap) uma.getMessage();

			Order order = constructOrder(result);
			return order.status;
		} catch (Exception e) {
			logger.error(e.getLocalizedMessage(), e);

			return null;
		}
	}

	/**
	 * Address names are kept unique per customer by this code rather than by an index, through an
	 * exact, case-sensitive scan of the customer's addresses. A match is updated in place keeping
	 * its uuid, id and customer id; otherwise a copy of a gets new ones and is inserted. Returns a
	 * after an update, null if that update fails, and the new copy on insert.
	 */
	@Override
	public Address storeCustomerAddress(Customer c, Address a) throws LedgerStoreException {
		if (a.name == null) {
			throw new LedgerStoreException("Address name cannot be null");
		}

		/* FIRST CHECK IF THIS ADDRESS NAME ALREADY EXISTS FOR THIS CUSTOMER */
		Address existing = null;
		List<Address> all = findAddresses(c);
		// Throwing here stops an insert of a duplicate name when the existing addresses could not
		// be read.
		if (all == null) {
			throw new LedgerStoreException("Could not read the addresses of customer " + c.getId());
		}
		for (Address current : all) {
			if (current.name.equals(a.name)) {
				existing = current;
				break;
			}
		}

		//
		// CASE1: if so : UPDATE
		//
		if (existing != null) {
			a.uuid = existing.uuid;
			a.id = existing.id;
			a.customer_id = existing.customer_id;
			return updateAddress(a);
		}

		//
		// CASE2: if not: CREATE
		//
		existing = new Address(a.name, a.line1, a.line2, a.zip_code, a.city, a.state, a.country);
		existing.uuid = generateUUID();
		existing.id = (int) nextAddressSeq();
		existing.customer_id = c.getId();

		InsertMongoAdapter ima = new InsertMongoAdapter();
		try {
			ima.load(myAccess);
			ima.setDatasource(LEDGER_DATASOURCE);
			ima.setCollection(ADDRESS_COLLECTION);
			Document insert = new Document().append(UUID_FIELD, existing.uuid).append(ACCOUNT_IDENTIFIER, getTenant(c))
					.append(ID_FIELD, existing.id).append(CUSTOMER_ID_FIELD, existing.customer_id).append(NAME_FIELD, existing.name)
					.append(LINE1_FIELD, existing.line1).append(LINE2_FIELD, existing.line2).append(ZIP_CODE_FIELD, existing.zip_code)
					.append(CITY_FIELD, existing.city).append(STATE_FIELD, existing.state).append(COUNTRY_FIELD, existing.country);
			ima.setInsert(insert);
			ima.store();
		} catch (Exception e) {
			e.printStackTrace();
			throw new LedgerStoreException(e);
		}

		return existing;
	}

	/**
	 * Matches on uuid and overwrites the name and address lines; id, customer id and tenant stay.
	 * Returns a on success and null after a printed error.
	 */
	private Address updateAddress(Address a) {
		UpdateMongoAdapter update = new UpdateMongoAdapter();
		try {
			update.load(myAccess);
			update.setDatasource(LEDGER_DATASOURCE);
			update.setCollection(ADDRESS_COLLECTION);
			Document q = new Document(UUID_FIELD, a.uuid);
			Document set = new Document();
			Document u = new Document("$set", set);
			set.append(NAME_FIELD, a.name).append(LINE1_FIELD, a.line1).append(LINE2_FIELD, a.line2).append(ZIP_CODE_FIELD, a.zip_code)
					.append(CITY_FIELD, a.city).append(STATE_FIELD, a.state).append(COUNTRY_FIELD, a.country);
			update.setQuery(q);
			update.setUpdate(u);
			update.store();

			return a;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Returns null both for a miss and for a failed query; only the failure is logged.
	 */
	@Override
	public Address findAddress(String uuid) {
		QueryMongoAdapter uma = new QueryMongoAdapter();
		try {
			uma.load(myAccess);
			uma.setDatasource(LEDGER_DATASOURCE);
			uma.setCollection(ADDRESS_COLLECTION);
			Document q = new Document().append(UUID_FIELD, uuid);
			uma.setQuery(q);
			MongoResultMap result = (MongoResultMap) uma.getMessage();
			if (result == null) {
				return null;
			}
			return constructAddress(result);
		} catch (Exception e) {
			logger.error(e.getLocalizedMessage(), e);
			return null;
		}

	}

	/**
	 * Matches on the numeric customer id; null on error, which storeCustomerAddress turns into an
	 * exception.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<Address> findAddresses(Customer c) {
		QueryMongoAdapter uma = new QueryMongoAdapter();
		try {
			uma.load(myAccess);
			uma.setDatasource(LEDGER_DATASOURCE);
			uma.setCollection(ADDRESS_COLLECTION);
			Document q = new Document().append(CUSTOMER_ID_FIELD, c.getId());
			uma.setQuery(q);
			uma.setMultiple(true);
			List<MongoResultMap> result = (List<MongoResultMap>) uma.getMessages();
			if (result == null) {
				return null;
			}
			List<Address> addresses = new ArrayList<>();
			for (MongoResultMap r : result) {
				addresses.add(constructAddress(r));
			}
			return addresses;

		} catch (Exception e) {
			logger.error(e.getLocalizedMessage(), e);
			return null;
		}
	}

	/**
	 * The result becomes the transaction's uuid. For id 42, wallet 7, customer 3, value -3.5, type
	 * T and link MASTER the text is 42/7/3/-3.5/T//MASTER, which is salted, digested and Base64
	 * encoded into 24 characters. The value goes through Double.toString, so the stored Amount
	 * must read back as the same double for the check to match.
	 */
	private String generateSecretTransactionHash(long id, int walletId, int customerId, double value, String type,
			String prevWalletTXUuid) throws Exception {
		if (skipIntegrityCheck) {
			return generateUUID();
		}
		String uuidBase = id + "/" + walletId + "/" + customerId + "/" + value + "/" + type + "/" + "/" + prevWalletTXUuid;
		byte[] hashedBase = Base64.getEncoder().encode(getDigest().digest(uuidBase.getBytes(StandardCharsets.UTF_8)));
		return new String(hashedBase);
	}

	/**
	 * Recomputes the hash from the stored fields and compares it with the stored uuid; with
	 * integrity checks off every record passes.
	 */
	private boolean validateSecretTransactionHash(long id, int walletId, int customerId, double value, String type, String prevWalletTXUuid,
			String uuid) throws Exception {
		if (skipIntegrityCheck) {
			return true;
		}
		return generateSecretTransactionHash(id, walletId, customerId, value, type, prevWalletTXUuid).equals(uuid);
	}

	/**
	 * Checks the security of the stored transaction and it's associated details,
	 * fails when invalid, and only counts the amount when
	 * committed...
	 * 
	 * @param uuid the transaction uuid
	 * @return the transaction amount when committed, 0 otherwise
	 * @throws LedgerStoreException
	 */
	private double checkTransactionIntegrityAndFetchAmount(String uuid) throws LedgerStoreException {
		try {
			QueryMongoAdapter qma = new QueryMongoAdapter();
			qma.load(myAccess);
			qma.setDatasource(LEDGER_DATASOURCE);
			qma.setCollection(TRANSACTIONS_COLLECTION);
			Document q = new Document(UUID_FIELD, uuid);
			qma.setQuery(q);
			MongoResultMap result = (MongoResultMap) qma.getMessage();

			if (result == null) {
				throw new LedgerStoreException("Tampered Transaction Log, missing record: " + uuid);
			}
			// The casts expect Id as a long, WalletId and CustomerId as ints and Amount as a
			// double, the types insertTransaction writes; any other stored type throws and comes
			// back as a LedgerStoreException.
			long id = (long) result.getProperty(ID_FIELD);
			String prevWalletTXUUID = (String) result.getProperty(PREVIOUS_WALLET_TRANSATION_UUID);
			int walletId = (int) result.getProperty(WALLET_ID_FIELD);
			int customerId = (int) result.getProperty(CUSTOMER_ID_FIELD);
			double amount = (double) result.getProperty(AMOUNT_FIELD);
			String type = (String) result.getProperty(TYPE_FIELD);
			// A record counts as committed whenever the Committed field is present, whatever its
			// value.
			boolean isCommitted = (Boolean) result.getProperty(TRANSACTION_COMMITTED) != null;
			String version = result.getExists(VERSION_FIELD) ? (String) result.getProperty(VERSION_FIELD) : "na";
			// Throws only when the hash differs and the record carries the current VERSION;
			// records with another or no stamp pass regardless of their hash.
			if (!validateSecretTransactionHash(id, walletId, customerId, amount, type, prevWalletTXUUID, uuid)
					&& version.equals(VERSION)) {
				logger.warn("Tampered transaction: " + uuid + " [ledger version: " + version + "]");
				throw new LedgerStoreException("Tampered transaction: " + uuid);
			}

			return isCommitted ? amount : 0d;

		} catch (LedgerStoreException e) {
			throw e;
		} catch (Exception e) {
			throw new LedgerStoreException(e);
		}

	}

	/**
	 * Returns the wallet's head link, MASTER when the field is absent; an unknown wallet throws,
	 * and the catch wraps that LedgerStoreException in another.
	 */
	private String getWalletTransactionUUID(Wallet w) throws LedgerStoreException {
		try {
			QueryMongoAdapter qma = new QueryMongoAdapter();
			qma.load(myAccess);
			qma.setDatasource(LEDGER_DATASOURCE);
			qma.setCollection(WALLET_COLLECTION);
			Document q = new Document(ID_FIELD, w.getId());
			qma.setQuery(q);
			MongoResultMap result = (MongoResultMap) qma.getMessage();
			if (result == null) {
				throw new LedgerStoreException("Unknown wallet: " + w.getId());
			}
			if (!result.getExists(LAST_TRANSACTION_UUID)) {
				return GENESIS_TRANSACTION;
			}

			return (String) result.getProperty(LAST_TRANSACTION_UUID);
		} catch (Exception e) {
			throw new LedgerStoreException(e);
		}

	}

	/**
	 * Steps one link back; a record with no previous link counts as the start of the chain.
	 */
	private String getPrecedingWalletTXUUID(String uuid) throws LedgerStoreException {
		try {
			QueryMongoAdapter qma = new QueryMongoAdapter();
			qma.load(myAccess);
			qma.setDatasource(LEDGER_DATASOURCE);
			qma.setCollection(TRANSACTIONS_COLLECTION);
			Document q = new Document(UUID_FIELD, uuid);
			qma.setQuery(q);
			MongoResultMap result = (MongoResultMap) qma.getMessage();
			if (result == null) {
				throw new LedgerStoreException("Unknown tx uuid: " + uuid);
			}
			if (result.getProperty(PREVIOUS_WALLET_TRANSATION_UUID) == null) {
				return GENESIS_TRANSACTION;
			}
			return (String) result.getProperty(PREVIOUS_WALLET_TRANSATION_UUID);
		} catch (Exception e) {
			throw new LedgerStoreException(e);
		}
	}

	/**
	 * With checks off this returns a fixed marker without reading, so new transactions link to
	 * that marker instead of a real predecessor. An unknown wallet yields MASTER here, while
	 * getWalletTransactionUUID throws.
	 */
	private String getLastWalletTransactionUUID(Wallet w) throws LedgerStoreException {
		if (skipIntegrityCheck) {
			return "BS_DISABLED";
		}
		try {
			QueryMongoAdapter qma = new QueryMongoAdapter();
			qma.load(myAccess);
			qma.setDatasource(LEDGER_DATASOURCE);
			qma.setCollection(WALLET_COLLECTION);
			Document q = new Document(ID_FIELD, w.getId());
			qma.setQuery(q);
			MongoResultMap result = (MongoResultMap) qma.getMessage();
			if (result == null) {
				return GENESIS_TRANSACTION;
			}

			return (String) result.getProperty(LAST_TRANSACTION_UUID);
		} catch (Exception e) {
			throw new LedgerStoreException(e);
		}
	}

	/**
	 * Returns available balance of a wallet.
	 * 
	 * @param w the wallet
	 * @return the stored balance
	 * @throws Exception
	 */
	private double checkWalletTransactionChainAndGetBalance(Wallet w) throws Exception {
		long start = System.currentTimeMillis();
		double current = getWalletBalance(w);
		if (!skipIntegrityCheck) {
			// The wallet is re-read so the hash check uses the stored Hash and LastWalletTXUUID
			// rather than the caller's copy, combined with the balance read above; e.g. wallet 7
			// in EUR with link U and Balance 62.5 must carry the hash of 7/U/62.5/EUR.
			w = findWalletById(w.getId());
			String walletHash = w.getHash();
			String lastTXUUID = w.getLastTransactionUuid();
			String computeWalletHash = generateSecretWalletHash(w.getId(), lastTXUUID, current, w.getCurrency());
			if (!walletHash.equals(computeWalletHash)) {
				logger.warn("Tampered Balance for Wallet: " + w.getId());
				throw new LedgerStoreException("Tampered Balance for Wallet: " + w.getId());
			}
			String uuid = getWalletTransactionUUID(w);
			double runningBalance = 0;
			int iterations = 0;
			// Verifies the hashes of at most the five newest transactions and sums their committed
			// amounts; a break further back is not reached, and a missing record throws "Tampered
			// Transaction Log".
			while (uuid != null && !uuid.equals(GENESIS_TRANSACTION) && iterations < MAX_INTEGRITY_CHECK_ITERATIONS) {
				runningBalance += checkTransactionIntegrityAndFetchAmount(uuid);
				uuid = getPrecedingWalletTXUUID(uuid);
				iterations++;
			}
			// runningBalance covers at most five transactions, so with the flag on it equals the
			// stored balance only for wallets with five or fewer, and a difference is only logged.
			if (fullTransactionBalanceCheck && Math.abs(runningBalance - current) > 0.0001) {
				logger.warn("Tampered wallet/transactions: {} [calculated: {}, stored: {}]", w.getId(), runningBalance, current);
			}
		}

		long end = System.currentTimeMillis();
		long duration = end - start;
		// Slow checks above one second are logged; the returned balance is unaffected.
		if (duration > 1000l) {
			logger.warn("checkWalletTransactionChainAndGetBalance took {} ms.", duration);
		}

		return current;
	}

	/**
	 * value is signed, negative for debits. The balance plus value, rounded half-up to cents, is
	 * checked twice: before anything is written, and after the record is inserted, on a balance
	 * whose hash and recent chain have just been verified. Balance 3.00 with value -3.004 gives
	 * -0.004, which rounds to 0.00 and passes, while -3.006 rounds to -0.01 and throws. A failure
	 * after the insert leaves the record without Committed, so the walk counts it as 0, and its id
	 * stays used.
	 */
	@Override
	public String insertTransaction(Wallet w, Order o, ForeignExchange fe, double value, String type) throws LedgerStoreException {
		BigDecimal newBalance = new BigDecimal(getWalletBalance(w) + value);
		if (newBalance.setScale(2, RoundingMode.HALF_UP).doubleValue() < 0) {
			throw new LedgerStoreException("In .updateWallet: Not enough balance on wallet: " + w.getId());
		}
		try {
			//
			// First create transaction
			//
			InsertMongoAdapter insertLedgerTransaction = new InsertMongoAdapter();
			insertLedgerTransaction.load(myAccess);
			insertLedgerTransaction.setDatasource(LEDGER_DATASOURCE);
			insertLedgerTransaction.setCollection(TRANSACTIONS_COLLECTION);
			// The id and the predecessor link are read before hashing because both go into the
			// uuid; the predecessor becomes this record's PrevWalletTXUUID, extending the chain.
			long id = nextTransactionSeq();
			String lastWalletTransactionUUID = getLastWalletTransactionUUID(w);
			String uuid = generateSecretTransactionHash(id, w.getId(), w.getCustomer_id(), value, type, lastWalletTransactionUUID);

			// The tenant comes from the order when o is given, otherwise from fe, so at least one
			// must be non-null; without an order, OrderId is stored as -1. The record has no
			// Committed field yet.
			Document insert = new Document().append(ID_FIELD, id).append(UUID_FIELD, uuid)
					.append(PREVIOUS_WALLET_TRANSATION_UUID, lastWalletTransactionUUID).append(WALLET_ID_FIELD, w.getId())
					.append(CUSTOMER_ID_FIELD, w.getCustomer_id()).append(AMOUNT_FIELD, value)
					.append(ORDER_ID, o != null ? o.id : -1).append(FOREIGN_EXCHANGE_UUID, fe != null ? fe.uuid : null)
					.append(FOREIGN_EXCHANGE_WALLET_FROM, fe != null ? fe.getWallet_from() : null)
					.append(FOREIGN_EXCHANGE_WALLET_TO, fe != null ? fe.getWallet_to() : null)
					.append(FOREIGN_EXCHANGE_RATE, fe != null ? fe.getRate() : null)
					.append(TYPE_FIELD, type)
					.append(ACCOUNT_IDENTIFIER, o!=null ? getTenant(o) : getTenant(fe))
					.append(VERSION_FIELD, VERSION)
					.append(CREATED_AT, new Date());
			insertLedgerTransaction.setInsert(insert);
			insertLedgerTransaction.store();
			//
			// Add new balance if possible; the chain check fails on tampering
			//
			newBalance = new BigDecimal(checkWalletTransactionChainAndGetBalance(w) + value);
			double doubleValue = newBalance.setScale(2, RoundingMode.HALF_UP).doubleValue();
			if (doubleValue < 0) {
				throw new LedgerStoreException(
						"In .updateWallet: Not enough balance on wallet after transaction insert: " + w.getId() + " [" + uuid + "]");
			}
			// This writes the balance, last link and wallet hash, then sets Committed. A failed
			// wallet write throws; once the balance is written, a failure is only logged, as the
			// money has moved.
			updateWalletBalance(w, doubleValue, uuid);
			//
			// If (from point) this is OK, the actual wallet balance + commit of
			// transaction will take place.
			//
			return uuid;
		} catch (LedgerStoreException e) {
			throw e;
		} catch (Exception e) {
			throw new LedgerStoreException(e);
		}
	}

	/**
	 * Joins wallet id, last link, balance and currency with slashes and returns the Base64 salted
	 * digest. The balance goes through Double.toString, so writer and checker must hold the same
	 * double: 62.5 and 62.50 agree, but a balance stored with different rounding would not.
	 */
	private String generateSecretWalletHash(int walletId, String uuid, double balance, String currency) throws Exception {
		String uuidBase = walletId + "/" + uuid + "/" + balance + "/" + currency;
		byte[] hashedBase = Base64.getEncoder().encode(getDigest().digest(uuidBase.getBytes(StandardCharsets.UTF_8)));
		return new String(hashedBase);
	}

	/**
	 * The wallet is written first, then Committed on the transaction. Balance, last link and hash
	 * go in one $set, so within the wallet document they always match each other. A failed wallet
	 * write is thrown. If the second write fails, the wallet already reflects a transaction that
	 * has no Committed flag, and that case is only logged as SEVERE. Listeners are told only after
	 * both writes succeed, and a listener that throws is logged and stops the remaining ones.
	 */
	private void updateWalletBalance(Wallet w, double balance, String uuid) throws LedgerStoreException {
		UpdateMongoAdapter update = new UpdateMongoAdapter();
		boolean committedSet = false;
		boolean walletUpdated = false;
		try {
			update.load(myAccess);
			update.setDatasource(LEDGER_DATASOURCE);
			update.setCollection(WALLET_COLLECTION);
			Document q = new Document().append(ID_FIELD, w.getId());
			Document set = new Document();
			set.append(BALANCE_FIELD, balance);
			set.append(LAST_TRANSACTION_UUID, uuid);
			// The hash is built from the same balance and uuid written beside it, which is exactly
			// what the next chain check recomputes.
			set.append(WALLET_HASH, generateSecretWalletHash(w.getId(), uuid, balance, w.getCurrency()));
			Document u = new Document().append("$set", set);
			update.setQuery(q);
			update.setUpdate(u);
			update.store();
			
			walletUpdated = true;
			// The same adapter is reloaded for the second write, which targets the transaction
			// record by uuid.
			update.load(myAccess);
			update.setDatasource(LEDGER_DATASOURCE);
			update.setCollection(TRANSACTIONS_COLLECTION);
			update.setQuery(new Document(UUID_FIELD, uuid));
			update.setUpdate(new Document("$set", new Document(TRANSACTION_COMMITTED, true)));
			update.store();
			committedSet = true;
			
			//
			// Update successful, inform the world!!!
			//
			for (WalletChangeListener l : walletListeners) {
				l.onChange(w);
			}
		} catch (Exception e) {
			logger.error(e.getLocalizedMessage(),e);
			if (walletUpdated && !committedSet) {
				logger.error("[SEVERE] Could not set transaction " + uuid + " to committed while wallet was updated!!!!");
			}
			if (!walletUpdated) {
				throw new LedgerStoreException(e);
			}
		}
	}

	/**
	 * Puts the stored status back to PENDING by payin id; errors are only logged, so storePayIn
	 * goes on to its update either way.
	 */
	protected void resetPayin(Payin payin) {
		UpdateMongoAdapter update = new UpdateMongoAdapter();
		try {
			update.load(myAccess);
			update.setDatasource(LEDGER_DATASOURCE);
			update.setCollection(PAYIN_COLLECTION);
			Document q = new Document(ID_FIELD, payin.id);
			Document set = new Document();
			Document u = new Document("$set", set);
			set.append(PAYIN_STATUS, Payin.PayInStatus.PENDING.toString());
			update.setQuery(q);
			update.setUpdate(u);
			update.store();
		} catch (Exception e) {
			logger.error(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Marks the payin PAID by id; no wallet balance moves here, and errors are only logged, so the
	 * caller sees no failure.
	 */
	@Override
	public void confirmPayin(Payin payin) {
		UpdateMongoAdapter update = new UpdateMongoAdapter();
		try {
			update.load(myAccess);
			update.setDatasource(LEDGER_DATASOURCE);
			update.setCollection(PAYIN_COLLECTION);
			Document q = new Document(ID_FIELD, payin.id);
			Document set = new Document();
			Document u = new Document("$set", set);
			set.append(PAYIN_STATUS, Payin.PayInStatus.PAID.toString());
			update.setQuery(q);
			update.setUpdate(u);
			update.store();
		} catch (Exception e) {
			logger.error(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Marks the payin FAILED and overwrites error code, error message and external reference with
	 * payin's values, nulls included.
	 */
	@Override
	public void failedPayin(Payin payin) {
		UpdateMongoAdapter update = new UpdateMongoAdapter();
		try {
			update.load(myAccess);
			update.setDatasource(LEDGER_DATASOURCE);
			update.setCollection(PAYIN_COLLECTION);
			Document q = new Document(ID_FIELD, payin.id);
			Document set = new Document();
			Document u = new Document("$set", set);
			set.append(PAYIN_STATUS, Payin.PayInStatus.FAILED.toString()).append(ERROR_CODE, payin.errorCode).append(ERROR_MESSAGE, payin.errorMessage)
					.append(EXTERNAL_REFERENCE_ID, payin.externalTransactionId);
			update.setQuery(q);
			update.setUpdate(u);
			update.store();
		} catch (Exception e) {
			logger.error(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Creates the payout first when the order has none, then marks it DENIED with the error
	 * fields. storePayOut repeats the order lookup and returns the stored payout if one appeared
	 * meanwhile, else the new one; the update targets that payout's id, and its failure is only
	 * logged.
	 */
	@Override
	public void failedPayout(Payout payout) throws LedgerStoreException {
		Payout existing = findPayoutByOrderId(payout.order_id);
		if (existing == null) {
			existing = storePayOut(payout);
		}
		UpdateMongoAdapter update = new UpdateMongoAdapter();
		try {
			update.load(myAccess);
			update.setDatasource(LEDGER_DATASOURCE);
			update.setCollection(PAYOUT_COLLECTION);
			Document q = new Document(ID_FIELD, existing.getId());
			Document set = new Document();
			Document u = new Document("$set", set);
			set.append(PAYIN_STATUS, Payout.PayOutStatus.DENIED.toString()).append(ERROR_CODE, payout.errorCode).append(ERROR_MESSAGE, payout.errorMessage);
			update.setQuery(q);
			update.setUpdate(u);
			update.store();
		} catch (Exception e) {
			logger.error(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Only the status changes to REFUNDED; no wallet balance is changed here.
	 */
	@Override
	public void refundPayin(Payin payin) {
		UpdateMongoAdapter update = new UpdateMongoAdapter();
		try {
			update.load(myAccess);
			update.setDatasource(LEDGER_DATASOURCE);
			update.setCollection(PAYIN_COLLECTION);
			Document q = new Document(ID_FIELD, payin.id);
			Document set = new Document();
			Document u = new Document("$set", set);
			set.append(PAYIN_STATUS, Payin.PayInStatus.REFUNDED.toString());
			update.setQuery(q);
			update.setUpdate(u);
			update.store();
		} catch (Exception e) {
			logger.error(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Matches on payout.getId(), so the argument must carry the stored id, as returned by
	 * storePayOut or a finder; errors are only logged.
	 */
	@Override
	public void confirmPayout(Payout payout) {
		UpdateMongoAdapter update = new UpdateMongoAdapter();
		try {
			update.load(myAccess);
			update.setDatasource(LEDGER_DATASOURCE);
			update.setCollection(PAYOUT_COLLECTION);
			Document q = new Document(ID_FIELD, payout.getId());
			Document set = new Document();
			Document u = new Document("$set", set);
			set.append(PAYIN_STATUS, Payout.PayOutStatus.CONFIRMED.toString());
			update.setQuery(q);
			update.setUpdate(u);
			update.store();
		} catch (Exception e) {
			logger.error(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Goes through the order's getPayOut rather than querying here, so the list holds zero or one
	 * payout; a missing order throws.
	 */
	@Override
	public List<Payout> findPayoutsByOrderId(int id) throws LedgerStoreException {
		List<Payout> result = new ArrayList<Payout>();
		Order o = findOrderById(id);
		if (o == null) {
			throw new LedgerStoreException("Could not find order: " + id);
		}
		Payout out = o.getPayOut();
		if (out != null) {
			result.add(out);
		}
		return result;
	}

	/**
	 * Same through getPayIn: zero or one payin, and a missing order throws.
	 */
	@Override
	public List<Payin> findPayinsByOrderId(int id) throws LedgerStoreException {
		List<Payin> result = new ArrayList<Payin>();
		Order o = findOrderById(id);
		if (o == null) {
			throw new LedgerStoreException("Could not find order: " + id);
		}
		Payin in = o.getPayIn();
		if (in != null) {
			result.add(in);
		}
		return result;
	}

	/**
	 * Listeners live in the static set shared by all instances and are called after each balance
	 * change whose transaction was marked committed.
	 */
	@Override
	public void addWalletChangeListener(WalletChangeListener l) {
		walletListeners.add(l);
	}

	/**
	 * Removal is by equals; a listener that was never added is ignored.
	 */
	@Override
	public void clearWalletChangeListener(WalletChangeListener l) {
		walletListeners.remove(l);
	}

	
	/**
	 * Prints the sum of two doubles rounded half-up to cents, the same BigDecimal rounding
	 * insertTransaction applies to new balances.
	 */
	public static void main(String[] args) {
		double v1 = 65.57;
		double v2 = -3.07;
		
		BigDecimal result = new BigDecimal(v1+v2);
		double r = result.setScale(2, RoundingMode.HALF_UP).doubleValue();
		System.err.println("result: " + r);
	}
}
