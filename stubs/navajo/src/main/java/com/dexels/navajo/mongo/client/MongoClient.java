// Stand-in for the framework interface com.dexels.navajo.mongo.client.MongoClient: one MongoDB
// datasource (a driver client bound to one database).
package com.dexels.navajo.mongo.client;

import com.mongodb.client.MongoDatabase;

public interface MongoClient {

    MongoDatabase getMongoDatabase();

    String getDatabase();

    void shutdown();
}
