package stubs.host;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Assert;
import org.junit.Test;

/**
 * GenerateCustomer makes the tenant's demo customers and sellers, each with one AUD wallet, and
 * makes the same ones again on every call.
 */
public class GenerateCustomerTest {

    private static final String FIRST = "ABC001DE02@cashless-wallet.example"; // Lise Meitner of tenant demo

    private static JsonNode firstCustomer() throws Exception {
        HostFixture.Answer answer = HostFixture.adapter("Senduku", "customer/uuid,customer/name,customer/myCard/wallets",
                "{\"resource\":\"senduku\",\"email\":\"" + FIRST + "\"}");
        Assert.assertEquals(200, answer.status());
        return answer.body();
    }

    @Test
    public void generatesTheSameCustomersAndSellersWithWallets() throws Exception {
        HostFixture.Answer first = HostFixture.adapter("GenerateCustomer",
                "customer/email,customer/tag,customer/myCard/wallets,seller/email,seller/is_powerseller,seller/myCard/wallets", "{}");
        Assert.assertEquals(200, first.status());
        JsonNode body = first.body();
        Assert.assertTrue(body.get("customer/email").asText().matches("ABC0\\d\\dDE02@cashless-wallet\\.example"));
        Assert.assertTrue(body.get("customer/tag").asText().endsWith("@demo.com"));
        Assert.assertTrue(body.get("seller/email").asText().endsWith("@demo.com"));
        Assert.assertEquals(1, body.get("seller/is_powerseller").asInt());
        for (String owner : new String[] { "customer", "seller" }) {
            JsonNode wallets = body.get(owner + "/myCard/wallets");
            Assert.assertEquals(1, wallets.size());
            Assert.assertEquals("AUD", wallets.get(0).get("currency").asText());
            Assert.assertEquals("AUD Wallet", wallets.get(0).get("tag").asText());
        }

        JsonNode before = firstCustomer();
        Assert.assertEquals("Lise Meitner", before.get("customer/name").asText());
        Assert.assertEquals(200, HostFixture.adapter("GenerateCustomer", "customer,seller", "{}").status());
        JsonNode after = firstCustomer();
        Assert.assertEquals(before.get("customer/uuid"), after.get("customer/uuid"));
        Assert.assertEquals(1, after.get("customer/myCard/wallets").size());
    }
}
