/*
 * Listens for newly generated passes and stores each pass's card id through a Mongo insert
 * adapter. The adapter runs under an Access built fresh for the pass's tenant.
 */
package com.dorritro.cashless.adapters.applepass;

import com.dexels.navajo.document.NavajoFactory;
import com.dexels.navajo.mongo.adapter.InsertMongoAdapter;
import com.dexels.navajo.script.api.Access;
import com.dexels.navajo.script.api.CompiledScriptMock;
import com.dorritro.cashless.nfc.apple.api.GeneratedPass;
import com.dorritro.cashless.nfc.apple.api.PassListener;

import org.bson.Document;

public class PassChangeListener implements PassListener {

	public PassChangeListener() {
	}

	public void activate() {
		
	}

	public void deactivate() {
		// NOOP
	}

	/**
	 * Builds an Access outside any running script: it has the tenant set, a mock compiled script,
	 * and empty input and output Navajo documents.
	 */
	private Access createAccess(String tenantName) {
		Access myAccess = new Access();
		myAccess.setTenant(tenantName);
		myAccess.setCompiledScript(new CompiledScriptMock());
		myAccess.setInDoc(NavajoFactory.getInstance().createNavajo());
		myAccess.setOutDoc(NavajoFactory.getInstance().createNavajo());
		return myAccess;
	}

	@Override
	public void onGeneratedPass( GeneratedPass newPass ) {
		// Records each new card id in ValidRFID of the core datasource; errors are printed and
		// rethrown to the caller.
		Access myAccess = createAccess(newPass.getTenant());
		InsertMongoAdapter uma = new InsertMongoAdapter();
		try {
			// The adapter is loaded with the access before its datasource, collection and document
			// are set; store then performs the insert.
			uma.load(myAccess);
			uma.setDatasource("core");
			uma.setCollection("ValidRFID");
			uma.setInsert(new Document("RFID",newPass.getCardId()));
			uma.store();
			System.err.println("Insert new generated cardId: "+newPass.getCardId());
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

}
