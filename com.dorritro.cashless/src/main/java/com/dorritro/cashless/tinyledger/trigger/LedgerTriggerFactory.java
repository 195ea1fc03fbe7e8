/*
 * Registers itself with the scheduler's TriggerAndTaskCreator under the ledger prefix and builds a
 * LedgerTrigger for each definition, handing over the TinyLedgerImplementation it was given. The
 * creator must be set before activate, which registers the prefix, and deactivate deregisters it.
 */
package com.dorritro.cashless.tinyledger.trigger;

import com.dexels.navajo.scheduler.triggers.BaseTrigger;
import com.dexels.navajo.scheduler.triggers.TriggerAndTaskCreator;
import com.dexels.navajo.scheduler.triggers.UserDefinedTriggerFactory;
import com.dexels.navajo.server.enterprise.scheduler.TriggerException;
import com.dorritro.cashless.tinyledger.TinyLedgerImplementation;

public class LedgerTriggerFactory implements UserDefinedTriggerFactory {

	private TriggerAndTaskCreator triggerAndTaskCreator;
	private TinyLedgerImplementation tinyLedger;

	public void setTriggerAndTaskCreator(TriggerAndTaskCreator tatc) {
		triggerAndTaskCreator = tatc;
	}

	/**
	 * Clears the field whichever creator is passed in.
	 */
	public void clearTriggerAndTaskCreator(TriggerAndTaskCreator tatc) {
		triggerAndTaskCreator = null;
	}	
	
	public void activate() {
		triggerAndTaskCreator.registerTrigger(LedgerTrigger.TRIGGER_PREFIX,this);
	}
	
	public void setTinyLedgerImplementation(TinyLedgerImplementation tinyLedger) {
		this.tinyLedger = tinyLedger;
	}

	public void clearTinyLedgerImplementation(TinyLedgerImplementation tinyLedger) {
		this.tinyLedger = null;
	}
	
	public void deactivate() {
		triggerAndTaskCreator.deregisterTrigger(LedgerTrigger.TRIGGER_PREFIX);
	}
	
	/**
	 * The definition becomes the trigger's description, so its ending picks which event the
	 * trigger answers. The ledger passed along is whatever is set at this moment, which is null
	 * after clearTinyLedgerImplementation.
	 */
	public BaseTrigger createTrigger(String definition, String tenant, String triggerId)
			throws TriggerException {
		return new LedgerTrigger(definition, tenant, tinyLedger);
	}

	public String getPrefix() {
		return LedgerTrigger.TRIGGER_PREFIX; 
	}
}
