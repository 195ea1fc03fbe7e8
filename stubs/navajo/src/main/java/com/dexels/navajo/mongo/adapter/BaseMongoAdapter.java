// Stand-in for the common part of the framework Mongo adapters (com.dexels.navajo.mongo.adapter):
// the Access, datasource and collection, and the lazy lookup of the collection.
package com.dexels.navajo.mongo.adapter;

import com.dexels.navajo.mongo.MongoManager;
import com.dexels.navajo.mongo.client.MongoClient;
import com.dexels.navajo.script.api.Access;
import com.dexels.navajo.script.api.Mappable;
import com.mongodb.client.MongoCollection;

import org.bson.Document;

public abstract class BaseMongoAdapter implements Mappable {

    private Access access;
    private String datasource;
    private String collection;

    @Override
    public void load(Access access) {
        this.access = access;
    }

    public void setDatasource(String datasource) {
        this.datasource = datasource;
    }

    public void setCollection(String collection) {
        this.collection = collection;
    }

    @Override
    public void kill() {
    }

    // Resolved on every use: the tenant of the Access only selects the client.
    protected MongoCollection<Document> getMongoCollection() {
        String tenant = access == null ? null : access.getTenant();
        MongoClient client = MongoManager.getInstance().getMongoClient(tenant, datasource);
        if (client == null) {
            throw new IllegalStateException("No mongo client for datasource " + datasource + " (tenant " + tenant + ")");
        }
        return client.getMongoDatabase().getCollection(collection);
    }
}
