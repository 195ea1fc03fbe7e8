/*
 * Keeps wallet transfers whose follow-up action, a pay-in refund or a payout validation, still has
 * to succeed, as documents in the tenant's MongoDB "Retries" collection, and replays them on
 * request. A tenant can be served when it has both a Mongo client and a resource entry under the
 * same "instance" setting. The cycle is store, then retrieve of the oldest due entry, then retry
 * through a TinyLedgerConnector, then remove on success or updateAsTried on failure;
 * SendukuRetryThread's worker drives it. LastUpdatedAt is the shared retry clock that decides when
 * an entry is due again.
 */
package com.dorritro.cashless.adapters.sendukupay.transaction;

import com.dexels.navajo.mongo.client.MongoClient;
import com.dexels.navajo.script.api.Access;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.client.MongoCollection;
import com.dorritro.cashless.adapters.SendukuResource;
import com.dorritro.cashless.adapters.sendukupay.SendukuPayInterface;
import com.dorritro.cashless.tinyledger.connector.TinyLedgerConnector;

import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendukuRetryStore {
	private static final Logger logger = LoggerFactory.getLogger(SendukuRetryStore.class);
	/**
	 * 5*60*1000 = 300000 ms, so an entry becomes due five minutes after its LastUpdatedAt.
	 */
	private static final int RETRY_INTERVAL = 5*60*1000;

	public static final String RETRY_COLLECTION = "Retries";
	public static final String REFUND_PAYIN_ACTION = "REFUND_PAYIN";
	public static final String PROCESS_PAYOUT_ACTION = "PROCESS_PAYOUT";
	public static final String KEY_ACTION = "Action";
	public static final String KEY_TENANT = "Tenant";
	public static final String KEY_RESOURCE = "SendukuResource";
	public static final String KEY_LASTUPDATED = "LastUpdatedAt";
	public static final String KEY_WALLET_TRANSFER = "WalletTransfer";
	public static final String KEY_ORDERID = "OrderId";
	
	/**
	 * Set by activate and cleared by deactivate, so getInstance returns null outside that window.
	 */
	private static volatile SendukuRetryStore instance;
	private static final ObjectMapper objectMapper = new ObjectMapper();
	
    /**
     * Keyed by tenant, taken from the "instance" setting; plain HashMap with no synchronization.
     */
    private Map<String, MongoClient> mongoClients = new HashMap<>();
    /**
     * Tenant, then resource name, then resource.
     */
    private Map<String, Map<String, SendukuResource>> sendukuResources = new HashMap<>();
    
    
    public static SendukuRetryStore getInstance() {
    	return instance;
    }
    
    
	public void activate() {
		instance = this;
	}
	
	public void deactivate() {
		instance = null;
	}
	

    public void addMongoClient( MongoClient mongoClient, Map<String, Object> settings ) {
        String tenant = (String) settings.get( "instance" );
        mongoClients.put( tenant, mongoClient );
    }

    /**
     * Removal goes by tenant only; the passed client is not compared with the stored one.
     */
    public void removeMongoClient( MongoClient mongoClient, Map<String, Object> settings ) {
        String tenant = (String) settings.get( "instance" );
        mongoClients.remove( tenant );
    }
    
    
    public void addSendukuResource( SendukuResource sendukuResource, Map<String, Object> settings ) {
        String tenant = (String) settings.get( "instance" );
        String name = (String) settings.get( "name" );
        sendukuResources.computeIfAbsent(tenant, k->new HashMap<>()).put(name, sendukuResource);
    }

    public void removeSendukuResource( SendukuResource sendukuResource, Map<String, Object> settings ) {
        String tenant = (String) settings.get( "instance" );
        String name = (String) settings.get( "name" );
        // For an unknown tenant the empty map makes this do nothing; the tenant key stays even
        // after its last resource is removed.
        sendukuResources.getOrDefault(tenant, Collections.emptyMap()).remove(name);
    }

    public Collection<String> getSupportedTenants() {
        // A tenant whose resource map has become empty is still listed as long as it has a Mongo
        // client.
        return sendukuResources.keySet().stream().filter(mongoClients::containsKey).collect(Collectors.toList());
    }

    private MongoCollection<Document> getRetryCollection(String tenant) {
        // Precondition: a client must be registered for the tenant, otherwise get returns null and
        // the call throws NullPointerException.
        return mongoClients.get(tenant).getMongoDatabase().getCollection( RETRY_COLLECTION );
    }

    
    public void store(WalletTransfer wt, String tenant, String action) {
    	Document doc = new Document();
    	
    	doc.append(KEY_ACTION, action);
    	doc.append(KEY_TENANT, tenant);
    	// OrderId is kept at top level so updateAsTried and remove can match the entry without
    	// reading the nested transfer.
    	doc.append(KEY_ORDERID, wt.getOrder().getId());
    	// Stamping now means a fresh entry is not retrieved until RETRY_INTERVAL has passed.
    	doc.append(KEY_LASTUPDATED, Date.from(Instant.now()));
    	
    	try {
			// The Jackson JSON is parsed into a BSON Document, so the transfer is stored as a
			// subdocument; on a serialization error the insert is skipped and only logged.
			doc.append(KEY_WALLET_TRANSFER, Document.parse(objectMapper.writeValueAsString(wt)));
	    	getRetryCollection(tenant).insertOne(doc); 
		} catch (JsonProcessingException e) {
			logger.error("Cannot parse walletTransfer {} for storage in the retryStore", wt, e);
		}
    }
    
    
    /**
     * Returns at most one transfer: the oldest entry for this tenant and action that has not been
     * touched for RETRY_INTERVAL. Returns null when there is none or when the stored JSON cannot
     * be read; such an entry is marked as tried, so the entries behind it come up next.
     */
    public WalletTransfer retrieve(String tenant, String action) {
    	Document query = new Document();
    	query.append(KEY_ACTION, action);
    	query.append(KEY_TENANT, tenant);
    	// Due means LastUpdatedAt at or before now minus 300000 ms; an entry stamped at 12:00:00
    	// qualifies from 12:05:00.
    	query.append(KEY_LASTUPDATED, new Document("$lte", Date.from(Instant.now().minusMillis(RETRY_INTERVAL))));
    	      	
    	// Ascending sort on LastUpdatedAt plus first() yields the entry waiting longest.
    	Document result = getRetryCollection(tenant).find(query).sort(new Document(KEY_LASTUPDATED,Integer.valueOf(1))).first();
    	if (result == null) {
    		return null;
    	}
    	try {
			Document walletTransferDoc = (Document)result.get(KEY_WALLET_TRANSFER);
			// The subdocument is turned back into JSON and read through WalletTransfer's
			// @JsonCreator constructor.
			return objectMapper.readValue(walletTransferDoc.toJson(), WalletTransfer.class);
		} catch (JsonProcessingException e) {
			logger.error("Problem parsing retry entry: {}", result, e);
			getRetryCollection(tenant).updateOne(new Document("_id", result.get("_id")),
					new Document("$set", new Document(KEY_LASTUPDATED, Date.from(Instant.now()))));
			return null;
		}
    }
    
    
    
    public void updateAsTried(WalletTransfer walletTransfer, String tenant, String action) {
    	Document query = new Document();
    	query.append(KEY_ACTION, action);
    	query.append(KEY_TENANT, tenant);
    	// Matches by action, tenant and order id; updateOne touches only the first match.
    	query.append(KEY_ORDERID, walletTransfer.getOrder().getId());
    	

    	Document update = new Document();
    	// Resetting the stamp postpones the next attempt by RETRY_INTERVAL.
    	update.append("$set", new Document(KEY_LASTUPDATED,Date.from(Instant.now())));
    	   		  
    	getRetryCollection(tenant).updateOne(query, update);
    }


    public void remove(WalletTransfer walletTransfer, String tenant, String action) {
    	Document query = new Document();
    	query.append(KEY_ACTION, action);
    	query.append(KEY_TENANT, tenant);
    	query.append(KEY_ORDERID, walletTransfer.getOrder().getId());
    	

    	// Deletes at most one entry with this action, tenant and order id.
    	getRetryCollection(tenant).deleteOne(query);
    }
    
    
    public Collection<String> getSupportedActions() {
    	// This order is the order in which the worker visits actions for each tenant.
    	return List.of(REFUND_PAYIN_ACTION, PROCESS_PAYOUT_ACTION);
    }
    
    
    public void retry(WalletTransfer walletTransfer, String tenant, String action) throws Exception {
    	// The resource is chosen by tenant and by the resource name stored in the transfer.
    	SendukuResource sendukuResource = sendukuResources.getOrDefault(tenant, Collections.emptyMap()).get(walletTransfer.getSendukuResourceName());
    	Access access = new Access();
        access.setTenant(tenant);
    	SendukuPayInterface mySendukuPayAdapter = new TinyLedgerConnector( access, sendukuResource.getName() );
    	// The connector is built for each call with an Access that carries only the tenant, and is
    	// placed on the order before the action runs.
    	walletTransfer.getOrder().setMySendukuPayAdapter(mySendukuPayAdapter);
    	// Exceptions from either call reach the caller, which then chooses between remove and
    	// updateAsTried; an action matching neither constant does nothing and returns normally.
    	switch (action) {
    	case REFUND_PAYIN_ACTION -> {
    		logger.info("Retrying refundPayin for walletTransfer with orderId " + walletTransfer.getOrder().getId());
    		mySendukuPayAdapter.refundPayin(walletTransfer.getOrder().getPayIn());
    	}
    	case PROCESS_PAYOUT_ACTION -> {
    		logger.info("Retrying acceptPayoutValidate for walletTransfer with orderId " + walletTransfer.getOrder().getId());
    		mySendukuPayAdapter.acceptPayoutValidate(walletTransfer.getOrder().getId(), walletTransfer.getToWallet().getId());
    	}
    	}
    }

}
