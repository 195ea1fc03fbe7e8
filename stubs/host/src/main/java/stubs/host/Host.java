// Stand-in for the script server (its OSGi runtime, declarative services and HTTP service) that
// hosts the bundle: reads the deployment settings, starts the MongoDB stand-in when asked, creates
// and binds every component of the bundle through its own set/add/activate methods, starts the
// bundle and serves its servlets and the adapter and function endpoints with Jetty.
package stubs.host;

import com.dexels.navajo.adapter.NavajoMap;
import com.dexels.navajo.document.Message;
import com.dexels.navajo.document.Navajo;
import com.dexels.navajo.document.NavajoFactory;
import com.dexels.navajo.mongo.MongoManager;
import com.dexels.navajo.mongo.client.MongoClient;
import com.dexels.navajo.mongo.client.MongoClientImpl;
import com.dexels.navajo.scheduler.triggers.TriggerAndTaskCreator;
import com.dexels.navajo.script.api.Access;
import com.dorritro.cashless.adapters.Senduku;
import com.dorritro.cashless.adapters.SendukuResource;
import com.dorritro.cashless.adapters.SendukuResourceRegistry;
import com.dorritro.cashless.adapters.applepass.PassBalanceListener;
import com.dorritro.cashless.adapters.applepass.PassChangeListener;
import com.dorritro.cashless.adapters.receipt.ReceiptServlet;
import com.dorritro.cashless.adapters.sendukupay.Payin;
import com.dorritro.cashless.adapters.sendukupay.callback.SendukuCallbackListenerStore;
import com.dorritro.cashless.adapters.sendukupay.callback.SendukuCallbackServlet;
import com.dorritro.cashless.adapters.sendukupay.callback.SendukuCallbackTriggerFactory;
import com.dorritro.cashless.adapters.sendukupay.transaction.SendukuRetryStore;
import com.dorritro.cashless.adapters.sendukupay.transaction.SendukuRetryThread;
import com.dorritro.cashless.functions.CurrencyConvert;
import com.dorritro.cashless.tinyledger.TinyLedgerImplementation;
import com.dorritro.cashless.tinyledger.connector.TinyLedgerConnector;
import com.dorritro.cashless.tinyledger.implementation.mongodb.LedgerStoreMongoDB;
import com.dorritro.cashless.tinyledger.trigger.LedgerTriggerFactory;
import com.dorritro.cashless.web.base.MongoWebStore;
import com.dorritro.cashless.web.base.WebStoreServlet;
import com.dorritro.cashless.webhook.json.JSONTriggerFactory;
import com.dorritro.cashless.webhook.json.JSONWebhook;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServlet;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bson.Document;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import stubs.mongo.MongoStandIn;
import zalvivio.Version;

public class Host {

    private static final Logger logger = LoggerFactory.getLogger(Host.class);

    private static final ObjectMapper mapper = new ObjectMapper();

    /** Every event a configured trigger's task received, in order, with the trigger's tenant (for tests). */
    public static final List<FiredTrigger> firedTriggers = new CopyOnWriteArrayList<>();

    public record FiredTrigger(String definition, String tenant, Access access) {
    }

    /**
     * Starts the host with the settings file given as the only argument, or with the
     * deployment.json that ships with the bundle.
     */
    public static void main(String[] args) throws Exception {
        JsonNode settings;
        if (args.length > 0) {
            settings = mapper.readTree(new File(args[0]));
        } else {
            try (InputStream in = Host.class.getResourceAsStream("/deployment.json")) {
                settings = mapper.readTree(in);
            }
        }
        start(settings);
    }

    public static Server start(JsonNode settings) throws Exception {
        JsonNode mongo = settings.path("mongo");
        String mongoHost = mongo.path("host").asText();
        int mongoPort = mongo.path("port").asInt();
        if (mongo.path("startStandIn").asBoolean()) {
            MongoStandIn.start(mongoHost, mongoPort);
        }
        String mongoUri = "mongodb://" + mongoHost + ":" + mongoPort;
        MongoManager mongoManager = MongoManager.getInstance();
        MongoClient ledgerClient = new MongoClientImpl(mongoUri, settings.path("datasources").path("ledger").asText());
        MongoClient coreClient = new MongoClientImpl(mongoUri, settings.path("datasources").path("core").asText());
        mongoManager.addMongoClient(ledgerClient, Map.of("name", "ledger"));
        mongoManager.addMongoClient(coreClient, Map.of("name", "core"));

        // The ledger.
        LedgerStoreMongoDB store = new LedgerStoreMongoDB();
        store.setMongoManager(mongoManager);
        store.activate(mapper.convertValue(settings.path("ledger"), Map.class));
        TinyLedgerImplementation tinyLedger = new TinyLedgerImplementation();
        tinyLedger.setLedgerStoreInterface(store);
        tinyLedger.activate(new HashMap<>());
        TinyLedgerConnector connector = new TinyLedgerConnector();
        connector.setTinyLedgerImplementation(tinyLedger);
        connector.activate(new HashMap<>());

        // The senduku resources, the adapter and the currency conversion.
        SendukuResourceRegistry registry = new SendukuResourceRegistry();
        registry.activate();
        SendukuRetryStore retryStore = new SendukuRetryStore();
        retryStore.activate();
        for (JsonNode resourceSettings : settings.path("senduku")) {
            Map<String, Object> config = mapper.convertValue(resourceSettings, Map.class);
            SendukuResource resource = new SendukuResource();
            resource.activate(config);
            registry.addSendukuResource(resource, config);
            retryStore.addSendukuResource(resource, config);
            retryStore.addMongoClient(coreClient, config);
        }
        Senduku senduku = new Senduku();
        senduku.setSendukuResourceRegistry(registry);
        senduku.setTinyLedgerConnector(connector);
        senduku.activate();
        CurrencyConvert currencyConvert = new CurrencyConvert();
        currencyConvert.setTinyLedgerImplementation(tinyLedger);
        currencyConvert.setSendukuResourceRegistry(registry);
        currencyConvert.activate();

        // Retries of failed transfer steps.
        SendukuRetryThread retryThread = new SendukuRetryThread();
        retryThread.setRetryStore(retryStore);
        retryThread.activate(new HashMap<>());

        // Callbacks, webhooks and triggers.
        TriggerAndTaskCreator triggerAndTaskCreator = new TriggerAndTaskCreator();
        SendukuCallbackListenerStore listenerStore = new SendukuCallbackListenerStore();
        SendukuCallbackServlet callbackServlet = new SendukuCallbackServlet();
        callbackServlet.setListenerStore(listenerStore);
        callbackServlet.activate(new HashMap<>());
        SendukuCallbackTriggerFactory callbackTriggerFactory = new SendukuCallbackTriggerFactory();
        callbackTriggerFactory.setTriggerAndTaskCreator(triggerAndTaskCreator);
        callbackTriggerFactory.setListenerStore(listenerStore);
        callbackTriggerFactory.activate();
        LedgerTriggerFactory ledgerTriggerFactory = new LedgerTriggerFactory();
        ledgerTriggerFactory.setTriggerAndTaskCreator(triggerAndTaskCreator);
        ledgerTriggerFactory.setTinyLedgerImplementation(tinyLedger);
        ledgerTriggerFactory.activate();
        JSONWebhook webhook = new JSONWebhook();
        webhook.activate(new HashMap<>());
        JSONTriggerFactory jsonTriggerFactory = new JSONTriggerFactory();
        jsonTriggerFactory.setTriggerAndTaskCreator(triggerAndTaskCreator);
        jsonTriggerFactory.setJSONCallBackServlet(webhook);
        jsonTriggerFactory.activate();

        // Receipts, through the script common/pos/CreateReceipt.
        JsonNode receipt = settings.path("receipt");
        ReceiptServlet receiptServlet = new ReceiptServlet();
        receiptServlet.activate(mapper.convertValue(receipt, Map.class));
        String receiptAddress = receipt.path("address").asText();
        NavajoMap.registerScript("common/pos/CreateReceipt", (request, access) -> {
            String transactionId = (String) request.getProperty("/FinalizePurchase/TransactionId").getTypedValue();
            Navajo answer = NavajoFactory.getInstance().createNavajo();
            Message message = new Message("Receipt");
            message.setProperty("LongURL",
                    receiptAddress + "?tenant=" + access.getTenant() + "&amp;transaction_id=" + transactionId);
            answer.addMessage(message);
            return answer;
        });

        // Apple passes.
        PassManagerStandIn passManager = new PassManagerStandIn();
        PassBalanceListener passBalanceListener = new PassBalanceListener();
        passBalanceListener.setPassManager(passManager);
        passBalanceListener.setLedgerStoreInterface(store);
        passBalanceListener.activate();
        store.addWalletChangeListener(passBalanceListener);
        PassChangeListener passChangeListener = new PassChangeListener();
        passChangeListener.activate();
        passManager.addPassListener(passChangeListener);

        // The web store's OAuth code exchange, with the client secret from the settings.
        JsonNode webstore = settings.path("webstore");
        Document client = new Document(MongoWebStore.CLIENTID, webstore.path("clientId").asText())
                .append(MongoWebStore.TENANT, webstore.path("tenant").asText());
        if (coreClient.getMongoDatabase().getCollection(MongoWebStore.SECRETS_COLLECTION).find(client).first() == null) {
            coreClient.getMongoDatabase().getCollection(MongoWebStore.SECRETS_COLLECTION)
                    .insertOne(client.append(MongoWebStore.SECRET, webstore.path("secret").asText()));
        }
        MongoWebStore webStore = new MongoWebStore();
        webStore.addMongoClient(coreClient);
        webStore.activate(new HashMap<>());
        WebStoreServlet webStoreServlet = new WebStoreServlet();
        webStoreServlet.addWebStore(webStore);
        webStoreServlet.activate(new HashMap<>());

        // The payment provider behind the default payment type.
        Payin.addPayInType(AdyenPayin.PAYIN_TYPE, new AdyenPayin());

        // The Service NSW voucher API, where NSWVoucherAdapter's base address setting points.
        if (System.getenv(VoucherApiStandIn.BASE_URL_VARIABLE) != null) {
            VoucherApiStandIn.start(URI.create(System.getenv(VoucherApiStandIn.BASE_URL_VARIABLE)));
        }

        new Version().start(null);

        for (JsonNode trigger : settings.path("triggers")) {
            String definition = trigger.path("definition").asText();
            String tenant = trigger.path("tenant").asText();
            triggerAndTaskCreator.createTrigger(definition, tenant, definition,
                    access -> {
                        logger.info("Trigger {} fired for tenant {} with:\n{}", definition, access.getTenant(),
                                access.getInDoc());
                        firedTriggers.add(new FiredTrigger(definition, tenant, access));
                    });
        }

        JsonNode http = settings.path("http");
        Server server = new Server(new InetSocketAddress(http.path("host").asText(), http.path("port").asInt()));
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        serve(context, callbackServlet, "/senduku_callback/*");
        serve(context, receiptServlet, "/receipt");
        serve(context, webhook, "/webhook/json/*");
        serve(context, webStoreServlet, "/webstore/*");
        serve(context, new ScriptServlet(), "/navajo/*");
        serve(context, new OAuthTokenServlet(), "/oauth/token");
        serve(context, passManager, "/passes/*");
        server.setHandler(context);
        server.start();
        logger.info("Host listening on {}", server.getURI());
        return server;
    }

    private static void serve(ServletContextHandler context, HttpServlet servlet, String path) {
        ServletHolder holder = new ServletHolder(servlet);
        holder.setAsyncSupported(true);
        context.addServlet(holder, path);
    }
}
