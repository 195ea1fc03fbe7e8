// Stand-in for the framework class com.dexels.navajo.mongo.adapter.QueryMongoAdapter: finds the
// documents of a collection that match a query.
package com.dexels.navajo.mongo.adapter;

import com.dexels.navajo.mongo.resultset.MongoResultMap;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

public class QueryMongoAdapter extends BaseMongoAdapter {

    private Document query;

    public void setQuery(Document query) {
        this.query = query;
    }

    // No effect: getMessages() and getResults() always return all matches.
    public void setMultiple(boolean multiple) {
    }

    // The first match, or null when nothing matches.
    public MongoResultMap getMessage() {
        Document document = getMongoCollection().find(query).first();
        return document == null ? null : new MongoResultMap(document);
    }

    // All matches in natural order; empty when nothing matches.
    public List<MongoResultMap> getMessages() {
        return getMongoCollection().find(query).map(MongoResultMap::new).into(new ArrayList<>());
    }

    public List<MongoResultMap> getResults() {
        return getMessages();
    }

    @Override
    public void store() {
    }
}
