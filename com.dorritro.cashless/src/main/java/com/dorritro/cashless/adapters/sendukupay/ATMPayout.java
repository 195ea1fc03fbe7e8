/*
 * Models an ATM payout keyed by an escrow id. Every constructor sets the type to ATM, and the
 * id-taking ones copy the escrow id into order_id, so getOrderId and getId both answer with the
 * escrow id. The post body carries only that escrow id.
 */
package com.dorritro.cashless.adapters.sendukupay;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashMap;
import java.util.Map;

public class ATMPayout extends Payout  {

	
	public @JsonIgnore int escrow_id;
	
	public ATMPayout() {
		type = Payout.PayOutType.ATM.toString();
	}
	
	public ATMPayout(int escrow_id) {
		this.escrow_id = escrow_id;
		this.order_id = escrow_id;
		type = Payout.PayOutType.ATM.toString();
	}
	
	/**
	 * Builds from a fetched payout, copying its uuid, card, timestamps, link, id and tag, while
	 * the escrow id supplies both the escrow and order values.
	 */
	public ATMPayout(Payout p, int escrow_id) {
		this.escrow_id = escrow_id;
		this.order_id = escrow_id;
		type = Payout.PayOutType.ATM.toString();
		uuid = p.uuid;
		 card_id = p.card_id;
		 confirmed_at = p.confirmed_at;
		 created_at = p.created_at;
		 direct_link = p.direct_link;
		 id = p.id;
		 tag = p.tag;
	}
	
	
	public byte[] getPostBody() throws Exception {
		
		Map<String,Object> args = new HashMap<String,Object>();
		
		args.put("escrow_id", escrow_id);
		
		return formatPostBody(args);
	}
	
	public long getEscrow_id() {
		return escrow_id;
	}

	public void setEscrow_id(int escrow_id) {
		this.escrow_id = escrow_id;
	}

	@Override
	public int getOrderId() {
		return escrow_id;
	}

	@Override
	public long getId() {
		return escrow_id;
	}

	@Override
	public void performExternalPayout() {
		System.err.println("PERFORMING AN ATM PAYOUT");
		
	}	
	

	

}
