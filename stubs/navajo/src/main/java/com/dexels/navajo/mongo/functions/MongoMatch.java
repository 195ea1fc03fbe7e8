// Stand-in for the framework function com.dexels.navajo.mongo.functions.MongoMatch: tells whether a
// collection holds a document matching a JSON query.
package com.dexels.navajo.mongo.functions;

import org.bson.Document;

public class MongoMatch extends MongoFunction {

    @Override
    public String remarks() {
        return "MongoMatch(datasource, collection, jsonQuery): TRUE if at least one document matches";
    }

    @Override
    public Object evaluate() {
        Document query = Document.parse(getStringOperand(2));
        return getMongoDatabase().getCollection(getStringOperand(1)).find(query).first() != null;
    }
}
