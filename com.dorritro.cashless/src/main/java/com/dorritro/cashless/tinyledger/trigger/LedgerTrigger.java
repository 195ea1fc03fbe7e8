/*
 * Connects ledger events to Navajo scheduler triggers; once activated, the trigger listens on a
 * TinyLedgerImplementation. A card-added or confirmed-payin event counts only if it belongs to the
 * trigger's own tenant and its kind matches the end of the description. Such an event is
 * serialised to JSON with Jackson and parsed into a Navajo document named after the event type.
 * The trigger is then performed with it through an internal Access. activateTrigger and
 * removeTrigger add and remove the listener, and errors inside createNavajoAccess are printed
 * rather than rethrown.
 */
package com.dorritro.cashless.tinyledger.trigger;

import com.dexels.navajo.document.Navajo;
import com.dexels.navajo.document.json.JSONTML;
import com.dexels.navajo.document.json.JSONTMLFactory;
import com.dexels.navajo.scheduler.triggers.BaseTrigger;
import com.dexels.navajo.scheduler.triggers.InternalTrigger;
import com.dexels.navajo.script.api.Access;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dorritro.cashless.adapters.sendukupay.Payin;
import com.dorritro.cashless.adapters.sendukupay.TokenizedCard;
import com.dorritro.cashless.tinyledger.TinyLedgerImplementation;
import com.dorritro.cashless.tinyledger.TinyLedgerListener;

import java.io.StringReader;
import java.io.StringWriter;

public class LedgerTrigger extends BaseTrigger implements TinyLedgerListener, InternalTrigger {

	private static final ObjectMapper objectMapper = new ObjectMapper();
	public final static String TRIGGER_PREFIX = "ledger";
	public final static String TRIGGER_CONFIRMED_PAYIN = "confirmed_payin";
	public final static String TRIGGER_CARD_ADDED = "card_added";
	private final TinyLedgerImplementation tinyLedger;
	private static final long serialVersionUID = 6014386026406226279L;
	private final String myDescription;

	public LedgerTrigger(String description, String tenant, TinyLedgerImplementation tinyLedger) {
		super(tenant);
		myDescription = description;
		this.tinyLedger = tinyLedger;
		System.err.println("Created Ledger Trigger: " + description + " [" + tenant + "]");
	}

	/**
	 * For the description confirmed_payin this gives ledger:confirmed_payin.
	 */
	public String getDescription() {
		return TRIGGER_PREFIX + ":" + myDescription;
	}

	public void activateTrigger() {
		tinyLedger.addCallBackListener(this);	
	}
	
	/**
	 * Fires on every matching event; setSingleEvent ignores its argument, so this stays false.
	 */
	public boolean isSingleEvent() {
		return false;
	}

	public void setSingleEvent(boolean b) {
	}

	public void removeTrigger() {
		tinyLedger.removeCallBackListener(this);
	}
	
	private void createNavajoAccess(String tenant, String message, Object event) {
		try {
			Access a = new Access();
			
			
			StringWriter sw = new StringWriter();
			// Jackson serialises the event's properties; the JSON text is then parsed into a
			// Navajo document whose name is the message argument.
			objectMapper.writeValue(sw, event);
			
    		JSONTML j2tml = JSONTMLFactory.getInstance();
    		Navajo in = j2tml.parse(new StringReader(sw.toString()), message);
			
			// The parsed document serves as both the input and the output document.
			a.setInDoc(in);
			a.setOutDoc(in);
			a.setTenant(tenant);
			a.setUsername("_internal_");
			perform(a);
		} catch ( Exception e ) {
			e.printStackTrace(System.err);
		}
	}

	@Override
	public void onCardAdded(TokenizedCard tokenizedCard) {
		// Events of other tenants are ignored, as are triggers whose description does not end in
		// card_added.
		if ( !getTenant().equals( tokenizedCard.getTenant() ) ) {
			return;
		}
		if ( !myDescription.endsWith(TRIGGER_CARD_ADDED) ) {
			return;
		}
		createNavajoAccess(tokenizedCard.getTenant(),"TokenizedCard",tokenizedCard);
	}

	@Override
	public void onConfirmedPayin(Payin payin) {
		if ( !getTenant().equals( payin.tenant ) ) {
			return;
		}
		// Only descriptions ending in confirmed_payin react; a trigger answers at most one of the
		// two event kinds unless its description somehow ends in both.
		if ( !myDescription.endsWith(TRIGGER_CONFIRMED_PAYIN) ) {
			return;
		}
		createNavajoAccess(payin.tenant,"Payin",payin);
	}
}
