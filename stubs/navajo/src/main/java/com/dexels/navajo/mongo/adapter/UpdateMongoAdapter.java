// Stand-in for the framework class com.dexels.navajo.mongo.adapter.UpdateMongoAdapter: updates or
// replaces the one document of a collection that matches a query, optionally upserting.
package com.dexels.navajo.mongo.adapter;

import com.mongodb.client.model.ReplaceOptions;
import com.mongodb.client.model.UpdateOptions;

import org.bson.Document;

public class UpdateMongoAdapter extends BaseMongoAdapter {

    private Document query;
    private Document update;
    private boolean upsert;

    public void setQuery(Document query) {
        this.query = query;
    }

    public void setUpdate(Document update) {
        this.update = update;
    }

    // JSON options such as "{ 'upsert' : 'true' }"; the boolean may be given as a string.
    public void setOptions(String json) {
        upsert = Boolean.parseBoolean(String.valueOf(Document.parse(json).get("upsert")));
    }

    // An operator document ({$set: ...}) updates; a plain document replaces the match.
    @Override
    public void store() {
        if (!update.isEmpty() && update.keySet().iterator().next().startsWith("$")) {
            getMongoCollection().updateOne(query, update, new UpdateOptions().upsert(upsert));
        } else {
            getMongoCollection().replaceOne(query, update, new ReplaceOptions().upsert(upsert));
        }
    }
}
