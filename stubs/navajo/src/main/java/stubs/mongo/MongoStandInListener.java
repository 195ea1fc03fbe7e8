// Starts the MongoDB stand-in (mongo-java-server, memory backend) around a JUnit test run: surefire
// names this listener in its configuration, so the tests need no MongoDB server beforehand.
package stubs.mongo;

import de.bwaldvogel.mongo.MongoServer;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

public class MongoStandInListener extends RunListener {

    private MongoServer server;

    @Override
    public void testRunStarted(Description description) {
        server = MongoStandIn.start();
    }

    @Override
    public void testRunFinished(Result result) {
        if (server != null) {
            server.shutdownNow();
            server = null;
        }
    }
}
