// Stand-in for the framework class com.dexels.navajo.mongo.resultset.MongoResultMap: one result
// document of a Mongo query, with its values exactly as the driver returned them.
package com.dexels.navajo.mongo.resultset;

import com.dexels.navajo.document.Property;

import org.bson.Document;

public class MongoResultMap {

    private final Document document;

    public MongoResultMap(Document document) {
        this.document = document;
    }

    // The raw driver value; null when the field is absent or null.
    public Object getProperty(String field) {
        return document.get(field);
    }

    // Null when the field is absent; a property with a null value when it is stored as null.
    public Property getPropertyObject(String field) {
        return document.containsKey(field) ? new Property(field, document.get(field)) : null;
    }

    public boolean getExists(String field) {
        return document.containsKey(field);
    }
}
