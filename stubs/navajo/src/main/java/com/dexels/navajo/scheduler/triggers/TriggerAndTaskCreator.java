// Stand-in for the framework service com.dexels.navajo.scheduler.triggers.TriggerAndTaskCreator:
// keeps the trigger factories by prefix and creates a trigger with its task from a definition
// "prefix:rest" for a tenant.
package com.dexels.navajo.scheduler.triggers;

import com.dexels.navajo.script.api.Access;
import com.dexels.navajo.server.enterprise.scheduler.TriggerException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class TriggerAndTaskCreator {

    private final Map<String, UserDefinedTriggerFactory> factories = new ConcurrentHashMap<>();

    public void registerTrigger(String prefix, UserDefinedTriggerFactory factory) {
        factories.put(prefix, factory);
    }

    public void deregisterTrigger(String prefix) {
        factories.remove(prefix);
    }

    /**
     * Creates the trigger through the factory of the definition's prefix, attaches the task that
     * its perform runs, and activates it.
     */
    public BaseTrigger createTrigger(String definition, String tenant, String triggerId, Consumer<Access> task)
            throws TriggerException {
        int colon = definition.indexOf(':');
        UserDefinedTriggerFactory factory = colon < 0 ? null : factories.get(definition.substring(0, colon));
        if (factory == null) {
            throw new TriggerException("No trigger factory for: " + definition);
        }
        BaseTrigger trigger = factory.createTrigger(definition.substring(colon + 1), tenant, triggerId);
        trigger.setTask(task);
        trigger.activateTrigger();
        return trigger;
    }
}
