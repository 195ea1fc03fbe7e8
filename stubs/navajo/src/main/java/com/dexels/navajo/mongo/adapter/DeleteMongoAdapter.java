// Stand-in for the framework class com.dexels.navajo.mongo.adapter.DeleteMongoAdapter: deletes all
// documents of a collection that match a query.
package com.dexels.navajo.mongo.adapter;

import org.bson.Document;

public class DeleteMongoAdapter extends BaseMongoAdapter {

    private Document query;

    public void setQuery(Document query) {
        this.query = query;
    }

    public void setQuery(String json) {
        this.query = Document.parse(json);
    }

    @Override
    public void store() {
        getMongoCollection().deleteMany(query);
    }
}
