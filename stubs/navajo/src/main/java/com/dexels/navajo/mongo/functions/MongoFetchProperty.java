// Stand-in for the framework function com.dexels.navajo.mongo.functions.MongoFetchProperty: reads
// one field of the first document matching a JSON query.
package com.dexels.navajo.mongo.functions;

import org.bson.Document;

public class MongoFetchProperty extends MongoFunction {

    @Override
    public String remarks() {
        return "MongoFetchProperty(datasource, collection, jsonQuery, propertyName): the field of the first match, or null";
    }

    @Override
    public Object evaluate() {
        Document query = Document.parse(getStringOperand(2));
        Document document = getMongoDatabase().getCollection(getStringOperand(1)).find(query).first();
        return document == null ? null : document.get(getStringOperand(3));
    }
}
