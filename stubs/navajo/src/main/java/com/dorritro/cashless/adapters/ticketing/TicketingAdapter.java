// Stand-in for the client of the outside ticket system (com.dorritro.cashless.adapters.ticketing,
// not part of this code): instead of calling the ticket system, a purchase issues a ticket with a
// fresh id.
package com.dorritro.cashless.adapters.ticketing;

import java.util.UUID;

public class TicketingAdapter {

    public Response purchaseTicket(Request request) {
        Ticket ticket = new Ticket();
        ticket.id = UUID.randomUUID().toString();
        Response response = new Response();
        response.fields.Ticket1 = ticket;
        return response;
    }
}
