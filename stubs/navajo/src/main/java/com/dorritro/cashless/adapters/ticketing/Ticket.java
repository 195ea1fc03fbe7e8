// Stand-in for the client of the outside ticket system (com.dorritro.cashless.adapters.ticketing,
// not part of this code): an issued ticket.
package com.dorritro.cashless.adapters.ticketing;

public class Ticket {

    public String id;
}
