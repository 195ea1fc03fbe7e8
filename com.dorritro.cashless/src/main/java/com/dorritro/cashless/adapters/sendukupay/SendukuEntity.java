/*
 * Common base for Senduku entities. Each one carries a uuid and a tenant, can be bound to a
 * SendukuPayInterface adapter, and must print itself and build a POST body. formatPostBody is the
 * shared helper that turns arguments into form-encoded bytes.
 */
package com.dorritro.cashless.adapters.sendukupay;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.PrintStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.StringJoiner;

@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class SendukuEntity {

	public abstract void print(PrintStream ps);
	
	public String uuid;

	@JsonIgnore
	private SendukuPayInterface mySendukuPayAdapter;


	public SendukuPayInterface getMySendukuPayAdapter() {
		return mySendukuPayAdapter;
	}

	/**
	 * The adapter is stored before the check. A tenant set earlier must equal the adapter's
	 * tenant, or a RuntimeException follows; a null tenant simply takes the adapter's.
	 */
	public void setMySendukuPayAdapter(SendukuPayInterface mySendukuPayAdapter) {
		this.mySendukuPayAdapter = mySendukuPayAdapter;
		
		if (tenant != null && !tenant.equals(mySendukuPayAdapter.getTenant())) {
			throw new RuntimeException("Tenant of entity was already set: " + tenant + " [" + mySendukuPayAdapter.getTenant() + "] for uuid: " + uuid);
		}
		
		tenant = mySendukuPayAdapter.getTenant();
	}

	public void setTenant(String tenant) {
		this.tenant = tenant;
	}

	public String tenant;

	   /**
	    * Each pair is URL-encoded in UTF-8 and joined with "&" in map iteration order; null values
	    * become "null", and {type="A B"} gives "type=A+B".
	    */
	   public byte[] formatPostBody(Map<String,Object> arguments) throws Exception {
		   StringJoiner sj = new StringJoiner("&");
		   for(Map.Entry<String,Object> entry : arguments.entrySet())
		       sj.add(URLEncoder.encode(entry.getKey(), "UTF-8") + "=" + URLEncoder.encode(""+entry.getValue(), "UTF-8"));
		   return sj.toString().getBytes(StandardCharsets.UTF_8);
	   }
	   
	   public abstract byte[] getPostBody() throws Exception ;

	/**
	 * Only "customer" is handled: the result is the text after the first "customers" plus one
	 * character, up to the last "}", so "customers=42}" gives "42".
	 */
	public String parseConnections(String entityName, String rawString) {
		if (entityName.equals("customer")) {
			int index = rawString.indexOf("customers");
			if (index != -1) {
				index += "customers".length() + 1;
			} else {
				return null;
			}
			return rawString.substring(index, rawString.lastIndexOf("}"));
		} else {
			return null;
		}
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

}
