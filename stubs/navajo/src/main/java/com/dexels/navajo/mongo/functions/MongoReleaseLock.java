// Stand-in for the framework function com.dexels.navajo.mongo.functions.MongoReleaseLock: frees the
// lock taken by MongoGetLock with the same operands, whoever holds it.
package com.dexels.navajo.mongo.functions;

import com.mongodb.client.model.Filters;

public class MongoReleaseLock extends MongoFunction {

    @Override
    public String remarks() {
        return "MongoReleaseLock(datasource, collection, keyField, keyValue): frees the lock";
    }

    @Override
    public Object evaluate() {
        synchronized (LOCKS) {
            getMongoDatabase().getCollection("__locks__").deleteOne(Filters.eq("_id", getLockId()));
        }
        return Boolean.TRUE;
    }
}
