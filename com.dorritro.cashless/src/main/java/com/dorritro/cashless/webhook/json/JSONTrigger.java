/*
 * Fires a scheduler trigger for JSON posted to the webhook servlet. activateTrigger adds the
 * trigger to the webhook's listener set and removeTrigger takes it out, so onReceive runs only
 * between those two calls. Each accepted payload is parsed into a Navajo document and handed to
 * the inherited perform method. The description passed in at construction selects which
 * destinations the trigger accepts.
 */
package com.dorritro.cashless.webhook.json;

import com.dexels.navajo.document.Navajo;
import com.dexels.navajo.document.json.JSONTML;
import com.dexels.navajo.document.json.JSONTMLFactory;
import com.dexels.navajo.scheduler.triggers.BaseTrigger;
import com.dexels.navajo.script.api.Access;

import java.io.StringReader;

public class JSONTrigger extends BaseTrigger implements JSONCallbackListener {

	private static final long serialVersionUID = 3206246647127557047L;
	public static final String TRIGGER_PREFIX = "json";
	private JSONWebhook webhook;
	private String description;
	private String tenant;

	public JSONTrigger(String description, String tenant, JSONWebhook wh) {
		super(tenant);
		this.webhook = wh;
		this.description = description;
		this.tenant = tenant;
	}

	public String getDescription() {
		return this.description;
	}

	public void activateTrigger() {
		this.webhook.registerCallBackListener(this);
	}

	public boolean isSingleEvent() {
		return false;
	}

	/**
	 * Ignored on purpose, because isSingleEvent always returns false.
	 */
	public void setSingleEvent(boolean singleEvent) {
	}

	public void removeTrigger() {
		this.webhook.deRegisterCallBackListener(this);
	}

	/**
	 * Any parse or perform failure is rethrown unchecked. It then escapes onReceive into the
	 * webhook's delivery loop, so the remaining listeners are not called for that request.
	 */
	private void createNavajoAccess(String tenant, String message, String json) {
		try {
			Access access = new Access();

			JSONTML j2tml = JSONTMLFactory.getInstance();
			Navajo inDoc = j2tml.parse(new StringReader(json), message);

			access.setInDoc(inDoc);
			// The parsed request document is used as both the input and the output document.
			access.setOutDoc(inDoc);
			access.setTenant(tenant);
			access.setUsername("_internal_");
			perform(access);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onReceive(String data, String destination) {
		// A destination matches when it equals the whole description or its last segment after a
		// slash. For example, the description "a/b" accepts the destination "b" but not "a".
		if (destination != null && (this.description.equals(destination) || this.description.endsWith("/" + destination))) {
			this.createNavajoAccess(this.tenant, "JSONWebhook", data);
		}
		// A null destination is broadcast to every active trigger, whatever its description.
		if (destination == null) {
			this.createNavajoAccess(this.tenant, "JSONWebhook", data);
		}
	}

}
