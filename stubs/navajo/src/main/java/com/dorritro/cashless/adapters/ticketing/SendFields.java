// Stand-in for the client of the outside ticket system (com.dorritro.cashless.adapters.ticketing,
// not part of this code): the purchase form sent with a request.
package com.dorritro.cashless.adapters.ticketing;

public class SendFields {
}
