package stubs.host;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Clock;
import java.time.Duration;

import org.junit.Assert;
import org.junit.Test;

public class VoucherAdapterTest {

    private static final String BASE = System.getenv("NSW_VOUCHER_BASE_URL");
    private static final HttpClient client = HttpClient.newHttpClient();
    private static final ObjectMapper mapper = new ObjectMapper();

    /** A new voucher of 50 from the voucher API stand-in. */
    private static String sample(String type) throws Exception {
        HostFixture.start();
        String token = mapper.readTree(send(HttpRequest.newBuilder(URI.create(BASE + "v1/identity/oauth/client-credentials/token"))
                .POST(HttpRequest.BodyPublishers.ofString("grant_type=client_credentials&client_id=t&client_secret=t")))).get("access_token").asText();
        return mapper.readTree(send(HttpRequest.newBuilder(URI.create(BASE + "var-voucher-redemptions-external-api/v2/vouchers/" + type + "/sample"))
                .header("Authorization", "Bearer " + token))).get("shortCode").asText();
    }

    private static String send(HttpRequest.Builder request) throws Exception {
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    private static HostFixture.Answer redeem(String code, double amount) throws Exception {
        return HostFixture.adapter("NSWVoucherAdapter", "transactionCode", "{\"code\":\"" + code + "\",\"amount\":" + amount
                + ",\"totalAmount\":100,\"reference\":\"order\",\"redeem\":true}");
    }

    private static HostFixture.Answer voidAndBalance(String code, String transactionCode) throws Exception {
        return HostFixture.adapter("NSWVoucherAdapter", "balance(" + code + ")",
                "{\"code\":\"" + code + "\",\"transactionCode\":\"" + transactionCode + "\",\"voidRedemption\":true}");
    }

    private static double balance(String code) throws Exception {
        return HostFixture.adapter("NSWVoucherAdapter", "balance(" + code + ")", "{}").body().get("balance(" + code + ")").asDouble();
    }

    @Test
    public void redeemsReadsTheBalanceAndVoids() throws Exception {
        String code = sample("CSP");
        HostFixture.Answer redeemed = redeem(code, 20);
        Assert.assertEquals(200, redeemed.status());
        Assert.assertFalse(redeemed.body().get("transactionCode").asText().isEmpty());
        Assert.assertEquals(30, balance(code), 0);
        HostFixture.Answer voided = voidAndBalance(code, redeemed.body().get("transactionCode").asText());
        Assert.assertEquals(200, voided.status());
        Assert.assertEquals(50, voided.body().get("balance(" + code + ")").asDouble(), 0);
    }

    @Test
    public void refusesUnknownVouchersAndTooLargeAmounts() throws Exception {
        for (String code : new String[] { "x123", "p0" }) {
            HostFixture.Answer unknown = HostFixture.adapter("NSWVoucherAdapter", "balance(" + code + ")", "{}");
            Assert.assertEquals(422, unknown.status());
            Assert.assertEquals("INVALID_TOKEN", unknown.body().get("id").asText());
        }
        Assert.assertEquals("INVALID_TOKEN", redeem("z1", 1).body().get("id").asText());
        String code = sample("CSG");
        Assert.assertEquals(500, redeem(code, 50.01).status());
        Assert.assertEquals(50, balance(code), 0);
    }

    @Test
    public void refusesToVoidAfterTheTimeLimit() throws Exception {
        String code = sample("CSG");
        String transactionCode = redeem(code, 10).body().get("transactionCode").asText();
        VoucherApiStandIn.clock = Clock.offset(Clock.systemUTC(), Duration.ofMinutes(11));
        try {
            HostFixture.Answer late = voidAndBalance(code, transactionCode);
            Assert.assertEquals(422, late.status());
            Assert.assertEquals("VOID_IS_NOT_ALLOWED_AFTER_TIME_LIMIT", late.body().get("id").asText());
        } finally {
            VoucherApiStandIn.clock = Clock.systemUTC();
        }
        Assert.assertEquals(40, balance(code), 0);
    }
}
