// Stand-in for the common part of the framework Mongo functions (com.dexels.navajo.mongo.functions):
// operand 0 names the datasource, and the tenant of the Access selects its client.
package com.dexels.navajo.mongo.functions;

import com.dexels.navajo.expression.api.Function;
import com.dexels.navajo.expression.api.TMLExpressionException;
import com.dexels.navajo.mongo.MongoManager;
import com.dexels.navajo.mongo.client.MongoClient;
import com.mongodb.client.MongoDatabase;

public abstract class MongoFunction extends Function {

    // Taking and freeing locks is serialised within this JVM: the memory backend of the MongoDB
    // stand-in does not keep a unique index unique under concurrent inserts.
    protected static final Object LOCKS = new Object();

    protected MongoDatabase getMongoDatabase() {
        String tenant = getAccess() == null ? null : getAccess().getTenant();
        String datasource = getStringOperand(0);
        MongoClient client = MongoManager.getInstance().getMongoClient(tenant, datasource);
        if (client == null) {
            throw new TMLExpressionException("No mongo client for datasource " + datasource + " (tenant " + tenant + ")");
        }
        return client.getMongoDatabase();
    }

    // The _id of the lock on (collection, keyField, keyValue) in the __locks__ collection.
    protected String getLockId() {
        return getStringOperand(1) + "/" + getStringOperand(2) + "/" + getStringOperand(3);
    }
}
