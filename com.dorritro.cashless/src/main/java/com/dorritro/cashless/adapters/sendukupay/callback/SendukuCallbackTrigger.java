/*
 * A scheduler trigger bound to one tenant and one callback type that runs its task whenever the
 * listener store dispatches that type. activateTrigger and removeTrigger add it to or remove it
 * from the shared store under that type. It never reports itself as a single event.
 */
package com.dorritro.cashless.adapters.sendukupay.callback;

import com.dexels.navajo.scheduler.triggers.BaseTrigger;
import com.dexels.navajo.scheduler.triggers.InternalTrigger;
import com.dexels.navajo.script.api.Access;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendukuCallbackTrigger extends BaseTrigger implements SendukuCallbackListener, InternalTrigger {

    private static final long serialVersionUID = 4769514258303352671L;
    public static final String TRIGGER_PREFIX = "senduku_callback";
    private static final Logger logger = LoggerFactory.getLogger(SendukuCallbackTrigger.class);
    private SendukuCallbackListenerStore listenerStore;
    private final String myType;
    
    public SendukuCallbackTrigger (String myType, String tenant, SendukuCallbackListenerStore listenerStore) {
        super(tenant);
        // A null tenant is rejected because each callback's Access is given this trigger's tenant
        // before perform.
        if (getTenant() == null) {
            throw new IllegalStateException("Cannot use senduku_callback triggers in a common workflow, it needs a tenant!");
        }
        this.myType = myType;
        this.listenerStore = listenerStore;
        logger.info("Created Senduku Callback Trigger: " + myType + " [" + tenant + "]");
    }
    @Override
    public String getDescription() {
        return TRIGGER_PREFIX + ":" + myType;
    }

    @Override
    public void activateTrigger() {
        listenerStore.registerCallbackListener(myType, this);
        
    }

    @Override
    public void removeTrigger() {
        listenerStore.deregisterCallbackListener(myType, this);
        
    }

    @Override
    public boolean isSingleEvent() {
        return false;
    }

    @Override
    public void setSingleEvent(boolean ignored) {
    }
    @Override
    public void onSendukuCallback(String callbackType, Access access) {
        if (!myType.equals(callbackType)) {
            return;
        }
        try {
            // The store passes one Access to every listener of a type, so each trigger sets its
            // own tenant just before perform.
            access.setTenant(this.getTenant());
            perform(access);
        } catch (Exception e) {
            // Errors are logged and swallowed, so one failing trigger does not stop the store's
            // loop from reaching the others.
            logger.warn("Ignoring error on performing senduku callback for this trigger {}", this, e);
        }
    }
}
