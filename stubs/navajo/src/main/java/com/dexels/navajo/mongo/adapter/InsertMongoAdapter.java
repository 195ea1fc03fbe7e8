// Stand-in for the framework class com.dexels.navajo.mongo.adapter.InsertMongoAdapter: inserts one
// document into a collection.
package com.dexels.navajo.mongo.adapter;

import org.bson.Document;

public class InsertMongoAdapter extends BaseMongoAdapter {

    private Document insert;

    public void setInsert(Document insert) {
        this.insert = insert;
    }

    // Driver errors such as a duplicate key propagate as MongoException.
    @Override
    public void store() {
        getMongoCollection().insertOne(insert);
    }
}
