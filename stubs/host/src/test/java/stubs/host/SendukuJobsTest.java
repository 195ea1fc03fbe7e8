package stubs.host;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Assert;
import org.junit.Test;

/**
 * The jobs of the Senduku adapter, run through the host as a script runs them: resource first,
 * inputs, then the action, then the outputs.
 */
public class SendukuJobsTest {

    private static final ObjectMapper mapper = new ObjectMapper();
    private static final String RUN = Long.toHexString(System.nanoTime());
    private static int count;

    /** Runs the adapter on resource "senduku" with the inputs given as name, value pairs. */
    private static HostFixture.Answer run(String get, Object... inputs) throws Exception {
        ObjectNode body = mapper.createObjectNode().put("resource", "senduku");
        for (int i = 0; i < inputs.length; i += 2) {
            body.set((String) inputs[i], mapper.valueToTree(inputs[i + 1]));
        }
        return HostFixture.adapter("Senduku", get, body.toString());
    }

    private static JsonNode ok(String get, Object... inputs) throws Exception {
        HostFixture.Answer answer = run(get, inputs);
        Assert.assertEquals(String.valueOf(answer.body()), 200, answer.status());
        return answer.body();
    }

    private static void fails(int status, String message, String get, Object... inputs) throws Exception {
        HostFixture.Answer answer = run(get, inputs);
        Assert.assertEquals(String.valueOf(answer.body()), status, answer.status());
        Assert.assertTrue(answer.body().toString(), answer.body().get("error").asText().contains(message));
    }

    private static synchronized String email() {
        return "jobs" + (++count) + "-" + RUN + "@example.org";
    }

    private static String customer() throws Exception {
        return ok("customerId", "name", "Tester", "email", email(), "createCustomer", true).get("customerId").asText();
    }

    private static String filled(String currency, double value) throws Exception {
        String id = customer();
        ok("orderId", "customerId", id, "currency", currency, "value", value, "fillWallet", true);
        return id;
    }

    private static double balance(String customerId, String currency) throws Exception {
        double sum = 0;
        for (JsonNode wallet : ok("wallets", "customerId", customerId).get("wallets")) {
            sum += currency.equals(wallet.get("currency").asText()) ? wallet.get("balance").asDouble() : 0;
        }
        return sum;
    }

    @Test
    public void createsCustomersAndSellers() throws Exception {
        String sellerEmail = email();
        String sellerId = ok("sellerId", "name", "Shop", "email", sellerEmail, "createSeller", true).get("sellerId").asText();
        Assert.assertTrue(sellerId.matches("[0-9a-f]{12}"));
        Assert.assertEquals(sellerId, ok("sellerId", "name", "Shop", "email", sellerEmail, "createSeller", true)
                .get("sellerId").asText());
        JsonNode seller = ok("seller", "sellerId", sellerId).get("seller");
        Assert.assertEquals(1, seller.get("is_powerseller").asInt());
        // A customer is no seller.
        Assert.assertTrue(ok("seller", "sellerId", customer()).get("seller").isNull());
        fails(400, "Specify sellerId", "seller");
    }

    @Test
    public void updatesPhoneAndPrefix() throws Exception {
        String email = email();
        String id = ok("customerId", "name", "Ann", "email", email, "phone", "555", "prefix", "+61", "createCustomer", true)
                .get("customerId").asText();
        ok("", "customerId", id, "phone", "999", "prefix", "+31", "updateCustomer", true);
        JsonNode read = ok("customer/phone,customer/prefix,customer/name", "customerId", id);
        Assert.assertEquals("999", read.get("customer/phone").asText());
        Assert.assertEquals("+31", read.get("customer/prefix").asText());
        Assert.assertEquals("Ann", read.get("customer/name").asText());
        // By e-mail, prefix and phone must match the stored ones.
        Assert.assertEquals(id, ok("customer", "email", email, "prefix", "+31", "phone", "999").get("customer").get("uuid").asText());
        Assert.assertTrue(ok("customer", "email", email, "prefix", "+61", "phone", "555").get("customer").isNull());
        fails(400, "Specify customerId for updating customer info", "", "updateCustomer", true);
        fails(404, "Customer not found", "", "customerId", "000000000000", "updateCustomer", true);
    }

    @Test
    public void updatesAddressesByName() throws Exception {
        String id = customer();
        ok("", "customerId", id, "line1", "1 Main St", "city", "Sydney", "zipCode", "2000", "updateCustomerAddress", true);
        ok("", "customerId", id, "address", mapper.createObjectNode().put("name", "home").put("line1", "2 Side St"),
                "updateCustomerAddress", true);
        ok("", "customerId", id, "line1", "3 New St", "city", "Perth", "updateCustomerAddress", true);
        JsonNode addresses = ok("customer/addresses", "customerId", id).get("customer/addresses");
        Assert.assertEquals(2, addresses.size());
        for (JsonNode address : addresses) {
            String name = address.get("name").asText();
            Assert.assertEquals("billing".equals(name) ? "3 New St" : "2 Side St", address.get("line1").asText());
            Assert.assertTrue(name.equals("billing") || name.equals("home"));
        }
        fails(400, "Specify customerId for updating address", "", "line1", "x", "updateCustomerAddress", true);
        fails(404, "Customer not found", "", "customerId", "000000000000", "updateCustomerAddress", true);
    }

    @Test
    public void registersBankAccounts() throws Exception {
        String id = customer();
        JsonNode answer = ok("accountId,account", "customerId", id, "accountType", "IBAN", "accountName", "Ann",
                "accountNumber", "NL01", "accountBic", "BANKNL2A", "upsertBankAccount", true);
        String accountId = answer.get("accountId").asText();
        Assert.assertEquals(accountId, answer.get("account").get("uuid").asText());
        JsonNode accounts = ok("customer/bankAccounts", "customerId", id).get("customer/bankAccounts");
        Assert.assertEquals(1, accounts.size());
        Assert.assertEquals(accountId, accounts.get(0).get("uuid").asText());
        Assert.assertEquals("NL01", accounts.get(0).get("number").asText());
        fails(400, "Empty or invalid accountType", "accountId", "customerId", id, "upsertBankAccount", true);
        fails(400, "Specify customerId for upserting bank account", "", "accountType", "IBAN", "upsertBankAccount", true);
    }

    @Test
    public void createsAndReadsWallets() throws Exception {
        String email = email();
        String id = ok("customerId", "name", "Wal", "email", email, "createCustomer", true).get("customerId").asText();
        String aud = ok("wallet/uuid", "customerId", id, "currency", "AUD", "unique", true, "createWallet", true)
                .get("wallet/uuid").asText();
        Assert.assertEquals(aud, ok("wallet/uuid", "customerId", id, "currency", "AUD", "unique", true, "createWallet", true)
                .get("wallet/uuid").asText());
        String eur = ok("wallet/uuid", "customerId", id, "currency", "EUR", "tag", "Euro", "createWallet", true)
                .get("wallet/uuid").asText();
        String eur2 = ok("wallet/uuid", "customerId", id, "currency", "EUR", "createWallet", true).get("wallet/uuid").asText();
        Assert.assertNotEquals(eur, eur2);
        JsonNode wallet = ok("wallet", "walletId", eur).get("wallet");
        Assert.assertEquals("Euro", wallet.get("tag").asText());
        Assert.assertEquals("EUR", wallet.get("currency").asText());
        Assert.assertEquals(3, ok("wallets", "customerId", id).get("wallets").size());
        Assert.assertEquals(3, ok("wallets", "email", email).get("wallets").size());

        ok("orderId", "customerId", id, "currency", "AUD", "value", 5, "fillWallet", true);
        ok("orderId", "customerId", id, "currency", "EUR", "value", 2.5, "fillWallet", true);
        // The card balance adds up the redeem-currency wallets.
        Assert.assertEquals(7.5, ok("customer/myCard/balance", "customerId", id).get("customer/myCard/balance").asDouble(), 0.001);
        Assert.assertEquals(7.5, ok("customer/myCard/balance", "email", email).get("customer/myCard/balance").asDouble(), 0.001);
        JsonNode resource = ok("localCurrency,redeemCurrencies");
        Assert.assertEquals("AUD", resource.get("localCurrency").asText());
        Assert.assertEquals("[\"AUD\",\"EUR\"]", resource.get("redeemCurrencies").toString());

        fails(400, "without specifying a currency", "", "customerId", id, "createWallet", true);
        fails(400, "without a customerId", "", "currency", "AUD", "createWallet", true);
        fails(400, "Specify walletId", "wallet");
        fails(400, "Specify customerId or email", "customer");
    }

    @Test
    public void topUpPaysThroughTheTokenAndCreditsTheWallet() throws Exception {
        String id = customer();
        ok("wallet", "customerId", id, "currency", "AUD", "createWallet", true);
        Assert.assertEquals("dorritro://", ok("paymentLink", "paymentType", "DORRITRO").get("paymentLink").asText());
        JsonNode topUp = ok("orderId,paymentLink,status", "customerId", id, "currency", "AUD", "value", 25,
                "paymentType", "DORRITRO", "token", "SUCCESS", "createTopUp", true);
        int orderId = topUp.get("orderId").asInt();
        Assert.assertTrue(topUp.get("paymentLink").asText().matches("dorritro://\\?uuid=[0-9a-f-]{36}&tenant=demo"));
        Assert.assertEquals("PAYMENT_PENDING", topUp.get("status").asText());
        Assert.assertEquals("PENDING_PAYMENT", ok("orderStatus", "orderId", orderId).get("orderStatus").asText());
        Assert.assertEquals("PAID", ok("status", "orderId", orderId, "callLink", true).get("status").asText());
        Assert.assertEquals(0.0, balance(id, "AUD"), 0.001);
        ok("", "orderId", orderId, "finishTopup", true);
        Assert.assertEquals(25.0, balance(id, "AUD"), 0.001);
        JsonNode order = ok("orderStatus,order", "orderId", orderId);
        Assert.assertEquals("RELEASED", order.get("orderStatus").asText());
        Assert.assertEquals(25.0, order.get("order").get("value").asDouble(), 0.001);
        Assert.assertEquals("UNKNOWN", ok("orderStatus", "orderId", 999999).get("orderStatus").asText());
        // A link can be called once only.
        fails(500, "Cannot call direct_link twice", "status", "orderId", orderId, "callLink", true);
        fails(400, "without an orderId", "", "finishTopup", true);
        fails(400, "without an orderId", "", "callLink", true);
    }

    @Test
    public void topUpFailsOrWaitsByPaymentType() throws Exception {
        String id = customer();
        ok("wallet", "customerId", id, "currency", "AUD", "createWallet", true);
        int declined = ok("orderId", "customerId", id, "currency", "AUD", "value", 10, "paymentType", "DORRITRO",
                "token", "DECLINED", "createTopUp", true).get("orderId").asInt();
        JsonNode call = ok("status,errorCode,errorMessage", "orderId", declined, "callLink", true);
        Assert.assertEquals("FAILED", call.get("status").asText());
        Assert.assertEquals("88", call.get("errorCode").asText());
        fails(500, "Order does not have status PAID", "", "orderId", declined, "finishTopup", true);
        Assert.assertEquals(0.0, balance(id, "AUD"), 0.001);

        // The default type ADYEN gives a link and stays unpaid; its link is not called here.
        Assert.assertEquals("adyen://", ok("paymentLink").get("paymentLink").asText());
        JsonNode adyen = ok("orderId,paymentLink", "customerId", id, "currency", "AUD", "value", 10, "createTopUp", true);
        Assert.assertTrue(adyen.get("paymentLink").asText().startsWith("adyen://?uuid="));
        JsonNode unpaid = ok("status,orderStatus", "orderId", adyen.get("orderId").asInt(), "callLink", true);
        Assert.assertTrue(unpaid.get("status").isNull());
        Assert.assertEquals("PENDING_PAYMENT", unpaid.get("orderStatus").asText());

        fails(500, "(accountId)", "", "customerId", id, "currency", "AUD", "value", 10, "paymentType", "DORRITRO_BANK",
                "createTopUp", true);
        String accountId = ok("accountId", "customerId", id, "accountType", "IBAN", "upsertBankAccount", true)
                .get("accountId").asText();
        JsonNode bank = ok("status,orderId", "customerId", id, "currency", "AUD", "value", 10,
                "paymentType", "DORRITRO_BANK", "accountId", accountId, "createTopUp", true);
        Assert.assertEquals("PAYMENT_PENDING", bank.get("status").asText());
        Assert.assertEquals("PENDING_PAYMENT", ok("orderStatus", "orderId", bank.get("orderId").asInt()).get("orderStatus").asText());
        fails(500, "(token)", "", "customerId", id, "currency", "AUD", "value", 10, "paymentType", "DORRITRO", "createTopUp", true);
        fails(500, "Could not find wallet for currency: EUR", "", "customerId", id, "currency", "EUR", "value", 10,
                "createTopUp", true);
        fails(404, "Customer not found", "", "currency", "AUD", "value", 10, "createTopUp", true);
    }

    @Test
    public void fillsWallets() throws Exception {
        // The value is rounded to cents from its binary value: 2.675 is 2.67499... and gives 2.67.
        String id = filled("EUR", 2.675);
        Assert.assertEquals(2.67, balance(id, "EUR"), 0.0001);
        ok("orderId", "customerId", id, "currency", "EUR", "value", 1, "fillWallet", true);
        Assert.assertEquals(3.67, balance(id, "EUR"), 0.0001);
        fails(400, "without specifying a value", "", "customerId", id, "currency", "EUR", "fillWallet", true);
        fails(400, "without specifying a currency", "", "customerId", id, "value", 1, "fillWallet", true);
        fails(400, "without a customerId", "", "currency", "EUR", "value", 1, "fillWallet", true);
    }

    @Test
    public void transfersBetweenCustomers() throws Exception {
        String from = filled("AUD", 30);
        ok("orderId", "customerId", from, "currency", "EUR", "value", 10, "fillWallet", true);
        String to = customer();
        JsonNode one = ok("orderId,status", "customerId", from, "toCustomerId", to, "currency", "AUD", "value", 5,
                "transferBetweenCustomers", true);
        Assert.assertEquals("SUCCESS", one.get("status").asText());
        Assert.assertEquals("RELEASED", ok("orderStatus", "orderId", one.get("orderId").asInt()).get("orderStatus").asText());
        Assert.assertEquals(25.0, balance(from, "AUD"), 0.001);
        Assert.assertEquals(5.0, balance(to, "AUD"), 0.001);

        // Without a currency the value is split over the redeem-currency wallets, the hint first.
        JsonNode split = ok("status,orderList", "customerId", from, "toCustomerId", to, "value", 15, "currencyHint", "EUR",
                "uuid", "tx-" + RUN, "description", "Split", "transferBetweenCustomers", true);
        JsonNode orders = split.get("orderList");
        Assert.assertEquals(2, orders.size());
        Assert.assertEquals("EUR", orders.get(0).get("currency").asText());
        Assert.assertEquals(10.0, orders.get(0).get("value").asDouble(), 0.001);
        Assert.assertEquals("Split Part 1", orders.get(1).get("name").asText());
        Assert.assertEquals(5.0, orders.get(1).get("value").asDouble(), 0.001);
        Assert.assertEquals(20.0, balance(from, "AUD"), 0.001);
        Assert.assertEquals(0.0, balance(from, "EUR"), 0.001);
        Assert.assertEquals(10.0, balance(to, "AUD"), 0.001);
        Assert.assertEquals(10.0, balance(to, "EUR"), 0.001);

        HostFixture.Answer tooMuch = run("status", "customerId", from, "toCustomerId", to, "value", 21, "uuid", "tx2-" + RUN,
                "transferBetweenCustomers", true);
        Assert.assertEquals(422, tooMuch.status());
        Assert.assertEquals("NO_BALANCE", tooMuch.body().get("id").asText());
        Assert.assertEquals(20.0, balance(from, "AUD"), 0.001);

        // With block false the call answers at once and the transfer follows in the background.
        ok("", "customerId", from, "toCustomerId", to, "currency", "AUD", "value", 4, "block", false,
                "transferBetweenCustomers", true);
        for (int i = 0; i < 50 && balance(to, "AUD") < 14.0; i++) {
            Thread.sleep(100);
        }
        Assert.assertEquals(14.0, balance(to, "AUD"), 0.001);
        Assert.assertEquals(16.0, balance(from, "AUD"), 0.001);

        fails(500, "No uuid specified", "", "customerId", from, "toCustomerId", to, "value", 1, "transferBetweenCustomers", true);
        fails(400, "without a destination customerId", "", "customerId", from, "value", 1, "transferBetweenCustomers", true);
        fails(400, "without a customerId", "", "toCustomerId", to, "value", 1, "transferBetweenCustomers", true);
        fails(400, "larger than 0", "", "customerId", from, "toCustomerId", to, "value", 0, "transferBetweenCustomers", true);
    }

    @Test
    public void withdrawsToBankAccounts() throws Exception {
        String id = filled("AUD", 50);
        String account = ok("accountId", "customerId", id, "accountType", "IBAN", "accountBic", "BANKNL2A",
                "upsertBankAccount", true).get("accountId").asText();
        JsonNode paid = ok("orderId,status", "customerId", id, "accountId", account, "currency", "AUD", "value", 20,
                "fee_value", 1, "withdraw", true);
        Assert.assertEquals("RELEASED", paid.get("status").asText());
        Assert.assertEquals(1.0, ok("order", "orderId", paid.get("orderId").asInt()).get("order").get("fee_value").asDouble(), 0.001);
        Assert.assertEquals(30.0, balance(id, "AUD"), 0.001);

        Assert.assertEquals("NO_BALANCE", ok("status", "customerId", id, "accountId", account, "currency", "AUD",
                "value", 31, "withdraw", true).get("status").asText());
        String failing = ok("accountId", "customerId", id, "accountType", "IBAN", "accountBic", "__FAIL__",
                "upsertBankAccount", true).get("accountId").asText();
        Assert.assertEquals("PAYOUT_FAILED", ok("status", "customerId", id, "accountId", failing, "currency", "AUD",
                "value", 10, "withdraw", true).get("status").asText());
        Assert.assertEquals(30.0, balance(id, "AUD"), 0.001);

        fails(400, "without a destination accountId", "", "customerId", id, "value", 1, "withdraw", true);
        fails(400, "without a customerId", "", "accountId", account, "value", 1, "withdraw", true);
        fails(400, "larger than 0", "", "customerId", id, "accountId", account, "value", 0, "withdraw", true);
        fails(400, "larger than the fee_value", "", "customerId", id, "accountId", account, "value", 1, "fee_value", 2,
                "withdraw", true);
    }

    @Test
    public void acceptsPayoutAndValidatesAPaidOrder() throws Exception {
        String id = customer();
        int walletId = ok("wallet/id", "customerId", id, "currency", "EUR", "createWallet", true).get("wallet/id").asInt();
        int orderId = ok("orderId", "customerId", id, "currency", "EUR", "value", 7, "paymentType", "DORRITRO",
                "token", "SUCCESS", "createTopUp", true).get("orderId").asInt();
        ok("status", "orderId", orderId, "callLink", true);
        ok("", "orderId", orderId, "to_wallet", walletId, "finishAcceptPayoutValidate", true);
        Assert.assertEquals("RELEASED", ok("orderStatus", "orderId", orderId).get("orderStatus").asText());
        Assert.assertEquals(7.0, balance(id, "EUR"), 0.001);
        fails(500, "Could not perform accept payout validate", "", "to_wallet", walletId, "finishAcceptPayoutValidate", true);
    }

    @Test
    public void exchangesBetweenOwnWallets() throws Exception {
        ok("", "fromCurrency", "AUD", "toCurrency", "EUR", "exchangeRate", 0.6, "exchangeRateNet", 0.58, "forex", true);
        ok("", "fromCurrency", "EUR", "toCurrency", "AUD", "exchangeRate", 1.5, "exchangeRateNet", 1.45, "forex", true);
        String id = filled("AUD", 20);
        ok("", "customerId", id, "fromCurrency", "AUD", "toCurrency", "EUR", "value", 10, "performForex", true);
        Assert.assertEquals(10.0, balance(id, "AUD"), 0.001);
        Assert.assertEquals(6.0, balance(id, "EUR"), 0.001);
        // Without fromCurrency every other wallet is swept into toCurrency.
        ok("", "customerId", id, "toCurrency", "AUD", "performForex", true);
        Assert.assertEquals(19.0, balance(id, "AUD"), 0.001);
        Assert.assertEquals(0.0, balance(id, "EUR"), 0.001);
        fails(400, "Specify at least toCurrency", "", "customerId", id, "performForex", true);
        fails(400, "Specify customerId", "", "toCurrency", "AUD", "performForex", true);
    }
}
