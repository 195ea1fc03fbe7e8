package com.dorritro.cashless.webhook.json;

import com.dexels.navajo.scheduler.triggers.BaseTrigger;
import com.dexels.navajo.scheduler.triggers.TriggerAndTaskCreator;
import com.dexels.navajo.scheduler.triggers.UserDefinedTriggerFactory;
import com.dexels.navajo.server.enterprise.scheduler.TriggerException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds JSON webhook triggers for the scheduler. The container first injects a
 * TriggerAndTaskCreator and a JSONWebhook through the set methods, and activate then registers
 * this factory under the "json" prefix. Calling activate or deactivate before a creator is set
 * fails with a NullPointerException. Every trigger built here shares the one injected webhook.
 */
public class JSONTriggerFactory implements UserDefinedTriggerFactory {

	private TriggerAndTaskCreator triggerAndTaskCreator;
	private JSONWebhook callBackServlet;
	private final static Logger logger = LoggerFactory.getLogger(JSONTriggerFactory.class);

	public JSONTriggerFactory() {
		System.err.println("Started JSONTriggerFactory");
	}

	public void setTriggerAndTaskCreator(TriggerAndTaskCreator tatc) {
		this.triggerAndTaskCreator = tatc;
	}

	/**
	 * The argument is ignored, and the field is cleared unconditionally.
	 */
	public void clearTriggerAndTaskCreator(TriggerAndTaskCreator tatc) {
		this.triggerAndTaskCreator = null;
	}

	public void setJSONCallBackServlet(JSONWebhook servlet) {
		this.callBackServlet = servlet;
	}

	public void clearJSONCallBackServlet(JSONWebhook servlet) {
		this.callBackServlet = null;
	}

	public void activate() {
		logger.info("Activated JSONTriggerFactory");
		this.triggerAndTaskCreator.registerTrigger(JSONTrigger.TRIGGER_PREFIX, this);		
	}

	public void deactivate() {
		logger.info("De-Activated JSONTriggerFactory");
		this.triggerAndTaskCreator.deregisterTrigger(JSONTrigger.TRIGGER_PREFIX);
	}

	public BaseTrigger createTrigger(String definition, String tenant, String triggerId) throws TriggerException {
		// The definition becomes the trigger's description, which is then matched against the last
		// segment of the request URL.
		return new JSONTrigger(definition, tenant, this.callBackServlet);
	}

	public String getPrefix() {
		return JSONTrigger.TRIGGER_PREFIX;
	}

}
