/*
 * Background worker that drains the retry store in rounds, with a 500 ms sleep time set on
 * GenericThread. In each round it walks every supported tenant and action, takes at most one due
 * transfer, retries it, and removes it on success or marks it tried on failure. The store comes in
 * through setRetryStore and is read on every round.
 */
package com.dorritro.cashless.adapters.sendukupay.transaction;

import com.dexels.navajo.server.GenericThread;
import com.dexels.navajo.server.enterprise.tribe.NavajoChief;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendukuRetryThread extends GenericThread {

    private static volatile SendukuRetryThread instance = null;
    private static String id = "Senduku Retry Thread";
    public final static String VERSION = "$Id$";
    /**
     * 10000 ms, a ten-second pause after the thread fails.
     */
    private final static long SLEEP_ON_FAIL = 10000L;
    private static final Logger logger = LoggerFactory.getLogger( SendukuRetryThread.class );
    /**
     * Milliseconds between worker rounds, passed to GenericThread.
     */
    private final static int SLEEP_TIME = 500;

	private SendukuRetryStore retryStore;
	

    public SendukuRetryThread() {
        super(id);
        setSleepTime(SLEEP_TIME);
    }
    
	public void setRetryStore(SendukuRetryStore rs) {
        retryStore = rs;
	}

	public void clearRetryStore(SendukuRetryStore rs) {
        retryStore = null;
	}

	public void setNavajoChief(NavajoChief chief) {
	}

	public void clearNavajoChief(NavajoChief chief) {
	}
    
    
    public void activate( Map<String, Object> settings ) {
        // The instance is set before startThread, which is then called on it.
        setInstance( this );
        instance.startThread( instance );
        logger.info("Started Senduku Retry Thread");
    }

    private static synchronized void setInstance( SendukuRetryThread ins ) {
        instance = ins;
    }

    public void deactivate() {
        kill();
        setInstance( null );
    }

    public static synchronized SendukuRetryThread getInstance() {
        return instance;
    }

    /**
     * At most one retry per tenant and action pair per round; with two tenants and two actions
     * that is at most four.
     */
    public final void worker() {
    	for (String tenant : retryStore.getSupportedTenants()) {
    		for (String action : retryStore.getSupportedActions()) {
    			WalletTransfer walletTransfer = retryStore.retrieve(tenant, action);
    			if (walletTransfer != null) {
    				try {
    					retryStore.retry(walletTransfer, tenant, action);
    					// Removal happens only after retry returned without an exception.
    					retryStore.remove(walletTransfer, tenant, action);
    					logger.info("Retry succesfull for walletTransfer with orderId " + walletTransfer.getOrder().getId());
    				} catch (Exception e) {
    					// The new stamp keeps this entry from being retrieved again for five
    					// minutes.
    					retryStore.updateAsTried(walletTransfer, tenant, action);
						logger.info("Retry failed, re-scheduling, for walletTransfer with orderId " + walletTransfer.getOrder().getId(), e);
    				}
    			}
    		}
    	}
    }
    



    protected void threadFailed(Throwable t) {
        logger.error("Senduku retry thread failed: ", t);
        logger.debug("Sleeping for: " + SLEEP_ON_FAIL + " millis.");
        try {
            // On interrupt the flag is restored so the owner of the thread can still see it.
            Thread.sleep(SLEEP_ON_FAIL);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            logger.error("Error: ", e);
        }
    }

}
