// Stand-in for the framework function com.dexels.navajo.mongo.functions.MongoGetSequence: draws the
// next value of a named counter in the __sequences__ collection of a datasource.
package com.dexels.navajo.mongo.functions;

import com.mongodb.MongoException;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.FindOneAndUpdateOptions;
import com.mongodb.client.model.ReturnDocument;

import org.bson.Document;

public class MongoGetSequence extends MongoFunction {

    private static final int DUPLICATE_KEY = 11000;

    @Override
    public String remarks() {
        return "MongoGetSequence(datasource, sequenceName): the next value of the sequence as a Long, starting at 1";
    }

    @Override
    public Object evaluate() {
        MongoCollection<Document> sequences = getMongoDatabase().getCollection("__sequences__");
        Document filter = new Document("name", getStringOperand(1));
        Document increment = new Document("$inc", new Document("counter", 1L));
        FindOneAndUpdateOptions options = new FindOneAndUpdateOptions().upsert(true).returnDocument(ReturnDocument.AFTER);
        Document sequence;
        try {
            sequence = sequences.findOneAndUpdate(filter, increment, options);
        } catch (MongoException e) {
            // A concurrent first upsert created the counter meanwhile: increment that one.
            if (e.getCode() != DUPLICATE_KEY) {
                throw e;
            }
            sequence = sequences.findOneAndUpdate(filter, increment, options);
        }
        return ((Number) sequence.get("counter")).longValue();
    }
}
