// Stand-in for the framework class com.dexels.navajo.mongo.MongoManager: the process-wide registry
// of MongoDB datasources, keyed by tenant ("instance") and datasource name ("name").
package com.dexels.navajo.mongo;

import com.dexels.navajo.mongo.client.MongoClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MongoManager {

    private static final Logger logger = LoggerFactory.getLogger(MongoManager.class);

    // The key of a client registered without a tenant.
    private static final String NO_TENANT = "";

    private static volatile MongoManager instance;

    // datasource name -> tenant (or NO_TENANT) -> client
    private final Map<String, Map<String, MongoClient>> clients = new ConcurrentHashMap<>();

    public static synchronized MongoManager getInstance() {
        if (instance == null) {
            instance = new MongoManager();
        }
        return instance;
    }

    public void addMongoClient(MongoClient client, Map<String, Object> settings) {
        String name = (String) settings.get("name");
        String tenant = tenantKey((String) settings.get("instance"));
        // The latest registration for (tenant, name) replaces the earlier one.
        clients.computeIfAbsent(name, n -> new ConcurrentHashMap<>()).put(tenant, client);
        logger.info("Registered mongo client for datasource {} (tenant '{}'): database {}", name, tenant,
                client.getDatabase());
    }

    // The tenant-less client for name, otherwise any client with that name, otherwise null.
    public MongoClient getMongoClient(String name) {
        Map<String, MongoClient> byTenant = clients.get(name);
        if (byTenant == null) {
            return null;
        }
        MongoClient client = byTenant.get(NO_TENANT);
        if (client == null) {
            client = byTenant.values().stream().findFirst().orElse(null);
        }
        return client;
    }

    // The client for (tenant, name), otherwise the tenant-less client for name, otherwise null.
    public MongoClient getMongoClient(String tenant, String name) {
        Map<String, MongoClient> byTenant = clients.get(name);
        if (byTenant == null) {
            return null;
        }
        MongoClient client = byTenant.get(tenantKey(tenant));
        return client != null ? client : byTenant.get(NO_TENANT);
    }

    private static String tenantKey(String tenant) {
        return tenant == null ? NO_TENANT : tenant;
    }
}
