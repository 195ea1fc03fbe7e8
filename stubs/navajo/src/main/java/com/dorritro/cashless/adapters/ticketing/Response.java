// Stand-in for the client of the outside ticket system (com.dorritro.cashless.adapters.ticketing,
// not part of this code): the answer to a purchase, with up to five ticket slots.
package com.dorritro.cashless.adapters.ticketing;

public class Response {

    public static class Fields {
        public Ticket Ticket1;
        public Ticket Ticket2;
        public Ticket Ticket3;
        public Ticket Ticket4;
        public Ticket Ticket5;
    }

    public Fields fields = new Fields();
}
