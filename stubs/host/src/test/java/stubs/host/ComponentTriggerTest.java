package stubs.host;

import com.dexels.navajo.document.Property;
import com.dorritro.cashless.adapters.sendukupay.TokenizedCard;
import com.dorritro.cashless.tinyledger.TinyLedgerImplementation;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.junit.Assert;
import org.junit.Test;

/**
 * The triggers configured in the shipped settings (ledger:confirmed_payin of demo and of other,
 * ledger:card_added, senduku_callback:payment, json:orders) fed by the components the host wires.
 */
public class ComponentTriggerTest {

    /** The tasks that received a document holding value at path. */
    private static List<Host.FiredTrigger> fired(String path, String value) {
        return Host.firedTriggers.stream().filter(f -> {
            Property property = f.access().getInDoc().getProperty(path);
            return property != null && value.equals(String.valueOf(property.getTypedValue()));
        }).toList();
    }

    private static void assertFiredOnce(String definition, String tenant, String path, String value) {
        List<Host.FiredTrigger> fired = fired(path, value);
        Assert.assertEquals(1, fired.size());
        Assert.assertEquals(definition, fired.get(0).definition());
        Assert.assertEquals(tenant, fired.get(0).tenant());
        Assert.assertEquals(tenant, fired.get(0).access().getTenant());
    }

    @Test
    public void sendukuCallbackReachesOnlyTheTriggerOfItsType() throws Exception {
        String id = UUID.randomUUID().toString();
        Assert.assertEquals(200, HostFixture.post("/senduku_callback/payment", "{\"orderId\":\"" + id + "\"}").status());
        assertFiredOnce("senduku_callback:payment", "demo", "/Callback/orderId", id);

        String other = UUID.randomUUID().toString();
        Assert.assertEquals(200, HostFixture.post("/senduku_callback/refund", "{\"orderId\":\"" + other + "\"}").status());
        Assert.assertEquals(0, fired("/Callback/orderId", other).size());

        int before = Host.firedTriggers.size();
        HostFixture.Answer notJson = HostFixture.post("/senduku_callback/payment", "not json");
        Assert.assertEquals(200, notJson.status());
        Assert.assertNull(notJson.body());
        Assert.assertEquals(before, Host.firedTriggers.size());
    }

    @Test
    public void jsonWebhookReachesOnlyTheTriggerEndingWithTheDestination() throws Exception {
        String id = UUID.randomUUID().toString();
        Assert.assertEquals(200, HostFixture.post("/webhook/json/orders", "{\"id\":\"" + id + "\"}").status());
        assertFiredOnce("json:orders", "demo", "/JSONWebhook/id", id);

        String other = UUID.randomUUID().toString();
        Assert.assertEquals(200, HostFixture.post("/webhook/json/refunds", "{\"id\":\"" + other + "\"}").status());
        Assert.assertEquals(0, fired("/JSONWebhook/id", other).size());
        // The destination is the trigger's whole name, not a part of its end.
        Assert.assertEquals(200, HostFixture.post("/webhook/json/ders", "{\"id\":\"" + other + "\"}").status());
        Assert.assertEquals(200, HostFixture.post("/webhook/json/", "{\"id\":\"" + other + "\"}").status());
        Assert.assertEquals(0, fired("/JSONWebhook/id", other).size());
    }

    @Test
    public void confirmedPayinTriggerFiresOnCallLinkForItsTenantOnly() throws Exception {
        String customerId = HostFixture.adapter("Senduku", "customerId", "{\"resource\":\"senduku\",\"name\":\"Led\",\"email\":\"ledger-"
                + UUID.randomUUID() + "@example.org\",\"createCustomer\":true}").body().get("customerId").asText();
        HostFixture.adapter("Senduku", "customerId", "{\"resource\":\"senduku\",\"customerId\":\"" + customerId
                + "\",\"currency\":\"AUD\",\"createWallet\":true}");
        HostFixture.Answer topUp = HostFixture.adapter("Senduku", "orderId,paymentLink", "{\"resource\":\"senduku\",\"customerId\":\""
                + customerId + "\",\"currency\":\"AUD\",\"value\":10,\"paymentType\":\"DORRITRO\",\"token\":\"SUCCESS\",\"createTopUp\":true}");
        String link = topUp.body().get("paymentLink").asText();
        Assert.assertEquals(0, fired("/Payin/direct_link", link).size());

        HostFixture.Answer call = HostFixture.adapter("Senduku", "status", "{\"resource\":\"senduku\",\"orderId\":"
                + topUp.body().get("orderId") + ",\"callLink\":true}");
        Assert.assertEquals("PAID", call.body().get("status").asText());
        // The ledger:confirmed_payin trigger of tenant other stays silent.
        assertFiredOnce("ledger:confirmed_payin", "demo", "/Payin/direct_link", link);
    }

    @Test
    public void cardAddedTriggerFiresForCardsOfItsTenantOnly() throws Exception {
        HostFixture.start();
        String card = UUID.randomUUID().toString();
        new TinyLedgerImplementation().cardAdded(new TokenizedCard("demo", card, "Ann", "4242", 12, 2030, new Date(), "ann"));
        assertFiredOnce("ledger:card_added", "demo", "/TokenizedCard/cardID", card);

        String otherCard = UUID.randomUUID().toString();
        new TinyLedgerImplementation().cardAdded(new TokenizedCard("other", otherCard, "Bo", "4242", 12, 2030, new Date(), "bo"));
        Assert.assertEquals(0, fired("/TokenizedCard/cardID", otherCard).size());
    }
}
