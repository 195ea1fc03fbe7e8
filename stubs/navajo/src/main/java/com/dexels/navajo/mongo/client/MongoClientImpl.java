// Stand-in for the framework class com.dexels.navajo.mongo.client.MongoClientImpl: wraps a driver
// client created from a connection URI and one database of it.
package com.dexels.navajo.mongo.client;

import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;

public class MongoClientImpl implements MongoClient {

    private final com.mongodb.client.MongoClient client;
    private final String databaseName;
    private final MongoDatabase database;

    public MongoClientImpl(String connectionUri, String databaseName) {
        this.client = MongoClients.create(connectionUri);
        this.databaseName = databaseName;
        this.database = client.getDatabase(databaseName);
    }

    @Override
    public MongoDatabase getMongoDatabase() {
        return database;
    }

    @Override
    public String getDatabase() {
        return databaseName;
    }

    @Override
    public void shutdown() {
        client.close();
    }
}
