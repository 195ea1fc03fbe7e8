package stubs.host;

import com.dexels.navajo.adapter.NavajoMap;
import com.dexels.navajo.document.Message;
import com.dexels.navajo.document.Navajo;
import com.dexels.navajo.document.NavajoFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.Test;

/**
 * The receipt and web store servlets and the pass listeners, as the host serves and wires them.
 */
public class ComponentServletTest {

    private static final HttpClient client = HttpClient.newHttpClient();
    private static final ObjectMapper mapper = new ObjectMapper();

    /** GET when form is null, else a form POST; redirects are not followed. */
    private static HttpResponse<String> send(String path, String form) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(HostFixture.start() + path));
        if (form != null) {
            request.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static void assertError(int status, String message, HttpResponse<String> response) {
        Assert.assertEquals(status, response.statusCode());
        Assert.assertTrue(response.body(), response.body().replace("&apos;", "'").contains(message));
    }

    @Test
    public void receiptRedirectsToTheLongUrlOfTheScript() throws Exception {
        String id = UUID.randomUUID().toString();
        HttpResponse<String> receipt = send("/receipt?tenant=demo&transaction_id=" + id, null);
        Assert.assertEquals(302, receipt.statusCode());
        Assert.assertTrue(receipt.headers().firstValue("Location").get().endsWith("/receipt?tenant=demo&transaction_id=" + id));

        assertError(400, "Invalid tenant", send("/receipt?tenant=de-mo&transaction_id=" + id, null));
        Assert.assertEquals(404, send("/receipt?tenant=demo&transaction_id=not-a-uuid", null).statusCode());
    }

    @Test
    public void receiptsBeyondTheThreadCountStillAnswer() throws Exception {
        // Receipts of tenant busy hold all ten receipt threads of the shipped settings until released.
        CountDownLatch started = new CountDownLatch(10);
        CountDownLatch release = new CountDownLatch(1);
        NavajoMap.registerScript("common/pos/CreateReceipt", (request, access) -> {
            if (access.getTenant().equals("busy")) {
                started.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            Navajo answer = NavajoFactory.getInstance().createNavajo();
            Message receipt = new Message("Receipt");
            receipt.setProperty("LongURL", "https://receipts.example.org/receipt?tenant=" + access.getTenant()
                    + "&amp;transaction_id=" + request.getProperty("/FinalizePurchase/TransactionId").getTypedValue());
            answer.addMessage(receipt);
            return answer;
        });
        List<CompletableFuture<HttpResponse<String>>> busy = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            busy.add(client.sendAsync(HttpRequest.newBuilder(URI.create(HostFixture.start() + "/receipt?tenant=busy&transaction_id="
                    + UUID.randomUUID())).build(), HttpResponse.BodyHandlers.ofString()));
        }
        try {
            Assert.assertTrue(started.await(10, TimeUnit.SECONDS));
            HttpResponse<String> receipt = client.send(HttpRequest.newBuilder(URI.create(HostFixture.start()
                    + "/receipt?tenant=demo&transaction_id=" + UUID.randomUUID())).timeout(Duration.ofSeconds(5)).build(),
                    HttpResponse.BodyHandlers.ofString());
            Assert.assertEquals(302, receipt.statusCode());
        } finally {
            release.countDown();
        }
        for (CompletableFuture<HttpResponse<String>> answer : busy) {
            Assert.assertEquals(302, answer.get().statusCode());
        }
    }

    @Test
    public void webStoreExchangesCodesAndRefreshTokens() throws Exception {
        HttpResponse<String> token = send("/webstore/token", "redirect_url=https://shop.example.org/done&code=c1&client_id=webstore&tenant=demo");
        Assert.assertEquals(200, token.statusCode());
        JsonNode tokens = mapper.readTree(token.body());
        Assert.assertFalse(tokens.get("access_token").asText().isEmpty());
        Assert.assertEquals("3600", tokens.get("expires_in").asText());

        HttpResponse<String> refresh = send("/webstore/refresh", "refresh_token=" + tokens.get("refresh_token").asText()
                + "&client_id=webstore&tenant=demo");
        Assert.assertEquals(200, refresh.statusCode());
        Assert.assertNotEquals(tokens.get("access_token"), mapper.readTree(refresh.body()).get("access_token"));

        assertError(400, "Parameter 'code' is required", send("/webstore/token", "redirect_url=x&client_id=webstore&tenant=demo"));
        assertError(400, "Parameter 'tenant' is required", send("/webstore/refresh", "refresh_token=r&client_id=webstore"));
        assertError(400, "Calling unsupported operation", send("/webstore/revoke", "client_id=webstore&tenant=demo"));
    }

    @Test
    public void walletChangesReachThePassOfTheCustomersCard() throws Exception {
        String card = UUID.randomUUID().toString().replace("-", "").substring(0, 12).toUpperCase();
        String customerId = HostFixture.adapter("Senduku", "customerId", "{\"resource\":\"senduku\",\"name\":\"Pat\",\"email\":\""
                + card + "@dorritro-wallet.com\",\"createCustomer\":true}").body().get("customerId").asText();
        Assert.assertEquals(200, HostFixture.adapter("Senduku", "orderId", "{\"resource\":\"senduku\",\"customerId\":\"" + customerId
                + "\",\"currency\":\"AUD\",\"value\":25,\"fillWallet\":true}").status());
        JsonNode pass = null;
        for (int i = 0; i < 50 && (pass == null || pass.get("balance").isNull()); i++) {
            Thread.sleep(100);
            pass = mapper.readTree(send("/passes/" + card, null).body());
        }
        Assert.assertEquals(25.0, pass.get("balance").asDouble(), 0.0001);
    }

    @Test
    public void generatedPassMakesItsCardIdValid() throws Exception {
        String card = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        String isValid = "/navajo/function/IsValidRFID?tenant=demo";
        Assert.assertFalse(HostFixture.post(isValid, "[\"" + card + "\"]").body().get("result").asBoolean());
        Assert.assertEquals(200, HostFixture.post("/passes/generate?tenant=demo&cardId=" + card, "").status());
        Assert.assertTrue(HostFixture.post(isValid, "[\"" + card + "\"]").body().get("result").asBoolean());
    }
}
