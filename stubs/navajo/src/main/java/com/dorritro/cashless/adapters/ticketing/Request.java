// Stand-in for the client of the outside ticket system (com.dorritro.cashless.adapters.ticketing,
// not part of this code): a purchase request.
package com.dorritro.cashless.adapters.ticketing;

public class Request {

    public SendFields SendFields;
}
