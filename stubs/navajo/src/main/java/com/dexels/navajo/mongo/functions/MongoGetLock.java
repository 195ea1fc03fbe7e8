// Stand-in for the framework function com.dexels.navajo.mongo.functions.MongoGetLock: takes the
// non-reentrant lock on (collection, keyField, keyValue) without waiting. A lock is a document in
// the __locks__ collection of the datasource; its unique _id makes taking it atomic.
package com.dexels.navajo.mongo.functions;

import com.mongodb.ErrorCategory;
import com.mongodb.MongoWriteException;

import org.bson.Document;

public class MongoGetLock extends MongoFunction {

    @Override
    public String remarks() {
        return "MongoGetLock(datasource, collection, keyField, keyValue): TRUE if the lock was taken now, FALSE if it is held";
    }

    @Override
    public Object evaluate() {
        try {
            synchronized (LOCKS) {
                getMongoDatabase().getCollection("__locks__").insertOne(new Document("_id", getLockId()));
            }
            return Boolean.TRUE;
        } catch (MongoWriteException e) {
            if (e.getError().getCategory() == ErrorCategory.DUPLICATE_KEY) {
                return Boolean.FALSE;
            }
            throw e;
        }
    }
}
