/*
 * Creates senduku_callback triggers for the scheduler and gives each one the listener store. Both
 * collaborators come in through setters. activate needs triggerAndTaskCreator to be set, and the
 * store must be set before createTrigger, since each trigger keeps the store it was given at
 * creation.
 */
package com.dorritro.cashless.adapters.sendukupay.callback;

import com.dexels.navajo.scheduler.triggers.BaseTrigger;
import com.dexels.navajo.scheduler.triggers.TriggerAndTaskCreator;
import com.dexels.navajo.scheduler.triggers.UserDefinedTriggerFactory;
import com.dexels.navajo.server.enterprise.scheduler.TriggerException;

public class SendukuCallbackTriggerFactory implements UserDefinedTriggerFactory {
    private TriggerAndTaskCreator triggerAndTaskCreator;
    private SendukuCallbackListenerStore listenerStore;

    public void setTriggerAndTaskCreator(TriggerAndTaskCreator triggerAndTaskCreator) {
        this.triggerAndTaskCreator = triggerAndTaskCreator;
    }
    public void clearTriggerAndTaskCreator(TriggerAndTaskCreator triggerAndTaskCreator) {
        // The clear methods ignore their argument and always null the field.
        this.triggerAndTaskCreator = null;
    }
    public void setListenerStore(SendukuCallbackListenerStore listenerStore) {
        this.listenerStore = listenerStore;
    }
    public void clearListenerStore(SendukuCallbackListenerStore listenerStore) {
        this.listenerStore = null;
    }
    public void activate()
    {
        triggerAndTaskCreator.registerTrigger(SendukuCallbackTrigger.TRIGGER_PREFIX,this);
    }

    public void deactivate()
    {
        triggerAndTaskCreator.deregisterTrigger(SendukuCallbackTrigger.TRIGGER_PREFIX);
    }
    @Override
    public BaseTrigger createTrigger(String type, String tenant, String periodId) throws TriggerException {
        return new SendukuCallbackTrigger(type, tenant, listenerStore);
    }

    @Override
    public String getPrefix() {
        return SendukuCallbackTrigger.TRIGGER_PREFIX;
    }
    

}
