/*
 * Looks up a client secret in the MongoDB collection "Secrets" by exact match on client id and
 * tenant, using a client set with addMongoClient and cleared with removeMongoClient.
 */
package com.dorritro.cashless.web.base;

import com.dexels.navajo.mongo.client.MongoClient;
import com.mongodb.client.MongoCollection;

import java.util.Map;

import org.bson.Document;

public class MongoWebStore implements WebStore {
	
	public static final String SECRETS_COLLECTION = "Secrets";
	public static final String CLIENTID = "ClientId";
	public static final String TENANT = "Tenant";
	public static final String SECRET = "Secret";
	
	private MongoClient mongoClient;

	public MongoWebStore() {}
	
	public void activate(Map<String, Object> settings) {
		
	}
	
	public void addMongoClient(MongoClient mongoClient) {
		this.mongoClient = mongoClient;
	}
	
	public void removeMongoClient(MongoClient mongoClient) {
		// Clears the field whichever instance is passed, so getSecret throws a
		// NullPointerException until another client is added.
		this.mongoClient = null;
	}
	
	private MongoCollection<Document> getCollection(String collectionName) {
		return mongoClient.getMongoDatabase().getCollection(collectionName);
	}
	
	@Override
	public String getSecret(String client_id, String tenant) {
		Document queryDoc = new Document();
		queryDoc.append(CLIENTID, client_id);
		queryDoc.append(TENANT, tenant);
		// Only the first matching document is read, and no match gives null.
		Document ret = getCollection(SECRETS_COLLECTION).find(queryDoc).first();
		return ret != null ? ret.getString(SECRET) : null;
	}

}
