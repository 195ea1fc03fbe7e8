package stubs.host;

import org.junit.Assert;
import org.junit.Test;

public class TicketAdapterTest {

    @Test
    public void eachPurchaseIssuesFreshTickets() throws Exception {
        HostFixture.Answer first = HostFixture.adapter("CashlessTickets", "tickets", "{\"doSend\":true}");
        HostFixture.Answer second = HostFixture.adapter("CashlessTickets", "tickets", "{\"doSend\":true}");
        Assert.assertEquals(200, first.status());
        Assert.assertEquals(1, first.body().get("tickets").size());
        String id = first.body().get("tickets").get(0).get("id").asText();
        Assert.assertFalse(id.isEmpty());
        Assert.assertNotEquals(id, second.body().get("tickets").get(0).get("id").asText());
    }
}
