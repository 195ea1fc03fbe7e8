// Starts the MongoDB stand-in (mongo-java-server, memory backend) that takes the place of a real
// MongoDB server for the tests and the local tools.
package stubs.mongo;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MongoStandIn {

    private static final Logger logger = LoggerFactory.getLogger(MongoStandIn.class);

    public static final String DEFAULT_HOST = "127.0.0.1";
    public static final int DEFAULT_PORT = 27017;

    private MongoStandIn() {
    }

    public static MongoServer start() {
        return start(DEFAULT_HOST, DEFAULT_PORT);
    }

    public static MongoServer start(String host, int port) {
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind(host, port);
        logger.info("MongoDB stand-in listening on {}:{}", host, port);
        return server;
    }
}
