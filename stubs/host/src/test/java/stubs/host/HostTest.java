package stubs.host;

import org.junit.Assert;
import org.junit.Test;

public class HostTest {

    @Test
    public void startsAndRunsTheSendukuAdapter() throws Exception {
        String body = "{\"resource\":\"senduku\",\"name\":\"Ann\",\"email\":\"ann@example.org\",\"createCustomer\":true}";
        HostFixture.Answer first = HostFixture.adapter("Senduku", "customerId", body);
        Assert.assertEquals(200, first.status());
        Assert.assertTrue(first.body().get("customerId").asText().matches("[0-9a-f]{12}"));
        Assert.assertEquals(first.body(), HostFixture.adapter("Senduku", "customerId", body).body());
    }
}
