/*
 * Buys tickets through a TicketingAdapter and keeps them as an array. setDoSend sends a Request
 * whose SendFields is this object itself, then copies the response's non-null slots among Ticket1
 * to Ticket5 into tickets. getTickets returns that array, which is null until setDoSend has run.
 */
package com.dorritro.cashless.adapters;

import com.dorritro.cashless.adapters.ticketing.Request;
import com.dorritro.cashless.adapters.ticketing.Response;
import com.dorritro.cashless.adapters.ticketing.SendFields;
import com.dorritro.cashless.adapters.ticketing.Ticket;
import com.dorritro.cashless.adapters.ticketing.TicketingAdapter;

import java.util.ArrayList;
import java.util.List;

public class CashlessTickets extends SendFields {

	public Ticket[] tickets = null;
	
	public void setDoSend(boolean send) throws Exception {
		TicketingAdapter adapter = new TicketingAdapter();
		Request request = new Request();
		request.SendFields = this;
		
		Response r = adapter.purchaseTicket(request);
		
		// Null slots are skipped rather than kept as gaps, so a response with only Ticket1 and
		// Ticket3 set gives a two-element array.
		List<Ticket> ts = new ArrayList<>();
		if ( r.fields.Ticket1 != null ) ts.add(r.fields.Ticket1);
		if ( r.fields.Ticket2 != null ) ts.add(r.fields.Ticket2);
		if ( r.fields.Ticket3 != null ) ts.add(r.fields.Ticket3);
		if ( r.fields.Ticket4 != null ) ts.add(r.fields.Ticket4);
		if ( r.fields.Ticket5 != null ) ts.add(r.fields.Ticket5);
		
		tickets = new Ticket[ts.size()];
		tickets = ts.toArray(tickets);
	}
	
	public Ticket[] getTickets() {
		System.err.println("In getTickets: "+tickets);
		return tickets;
	}
}
