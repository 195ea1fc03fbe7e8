package stubs.host;

import com.dexels.navajo.mongo.MongoManager;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bson.Document;
import org.junit.Assert;
import org.junit.Test;

/**
 * The nine functions, called by their registered names through the host's function endpoint.
 */
public class FunctionHostTest {

    private static HostFixture.Answer call(String name, String operands) throws Exception {
        return HostFixture.post("/navajo/function/" + name + "?tenant=" + HostFixture.TENANT, operands);
    }

    private static JsonNode result(String name, String operands) throws Exception {
        HostFixture.Answer answer = call(name, operands);
        Assert.assertEquals(answer.toString(), 200, answer.status());
        return answer.body().get("result");
    }

    private static void assertError(int status, String message, HostFixture.Answer answer) {
        Assert.assertEquals(status, answer.status());
        Assert.assertEquals(message, answer.body().get("error").asText());
    }

    private static String unique() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 10).toUpperCase();
    }

    @Test
    public void createUUIDMakesRandomIdsAndPadsHexIds() throws Exception {
        String first = result("CreateUUID", "[]").asText();
        Assert.assertTrue(first, first.matches("[0-9A-F]{8}-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{12}"));
        Assert.assertNotEquals(first, result("CreateUUID", "[]").asText());
        Assert.assertEquals("00000000-0000-0000-0000-0000000AB0CD", result("CreateUUID", "[\"0a:b0 cd\"]").asText());
    }

    @Test
    public void currencyConvertUsesTheRatesStoredThroughSenduku() throws Exception {
        String forex = "{\"resource\":\"senduku\",\"fromCurrency\":\"EUR\",\"toCurrency\":\"AUD\","
                + "\"exchangeRate\":%s,\"exchangeRateNet\":%s,\"forex\":true}";
        Assert.assertEquals(200, HostFixture.adapter("Senduku", "", String.format(forex, "1.6", "1.5")).status());
        Assert.assertEquals(16.0, result("CurrencyConvert", "[\"EUR\",\"AUD\",10]").asDouble(), 0);
        Assert.assertEquals(15.0, result("CurrencyConvert", "[\"EUR\",\"AUD\",10.0,true]").asDouble(), 0);
        Assert.assertEquals(10.0, result("CurrencyConvert", "[\"AUD\",\"EUR\",16]").asDouble(), 0);
        Assert.assertEquals(10.0, result("CurrencyConvert", "[\"AUD\",\"EUR\",15,true]").asDouble(), 0);
        Assert.assertEquals(7.5, result("CurrencyConvert", "[\"USD\",\"USD\",7.5]").asDouble(), 0);
        Assert.assertTrue(result("CurrencyConvert", "[\"USD\",\"AUD\",10]").isNull());
        Assert.assertTrue(result("CurrencyConvert", "[\"AUD\",\"USD\",10]").isNull());
        // The function listens to the ledger: a rate stored later is used by the next call.
        Assert.assertEquals(200, HostFixture.adapter("Senduku", "", String.format(forex, "3.0", "2.5")).status());
        Assert.assertEquals(30.0, result("CurrencyConvert", "[\"EUR\",\"AUD\",10]").asDouble(), 0);
        Assert.assertEquals(4.0, result("CurrencyConvert", "[\"AUD\",\"EUR\",10,true]").asDouble(), 0);
    }

    @Test
    public void currencySymbolAndMetaphone() throws Exception {
        Assert.assertEquals(Currency.getInstance("EUR").getSymbol(Locale.getDefault()),
                result("GetCurrencySymbol", "[\"eur\"]").asText());
        Assert.assertEquals("QQX", result("GetCurrencySymbol", "[\"qqx\"]").asText());
        assertError(500, "currencyCode must not be null", call("GetCurrencySymbol", "[null]"));
        Assert.assertEquals("TMPS", result("GetMetaphone", "[\"Thompson\"]").asText());
    }

    @Test
    public void isValidUUIDWantsTheWholeUpperCaseLayout() throws Exception {
        Assert.assertTrue(result("IsValidUUID", "[\"E142AE85-83C2-FC4F-5AF9-C782E927E575\"]").asBoolean());
        Assert.assertFalse(result("IsValidUUID", "[\"e142ae85-83c2-fc4f-5af9-c782e927e575\"]").asBoolean());
        Assert.assertFalse(result("IsValidUUID", "[\"E142AE85-83C2-FC4F-5AF9-C782E927E5750\"]").asBoolean());
    }

    @Test
    public void nodeIdUUIDMatchComparesTheLastThreeBytes() throws Exception {
        String uuid = "\"25bd3134-89e7-671d-e0ae-c23a0018a85e\"";
        Assert.assertTrue(result("NodeIdUUIDMatch", "[\"18:A8:5E\"," + uuid + "]").asBoolean());
        Assert.assertFalse(result("NodeIdUUIDMatch", "[\"18:A8:5F\"," + uuid + "]").asBoolean());
        assertError(400, "Invalid node id: 18:A8", call("NodeIdUUIDMatch", "[\"18:A8\"," + uuid + "]"));
        assertError(400, "Invalid UUID: 25bd3134", call("NodeIdUUIDMatch", "[\"18:A8:5E\",\"25bd3134\"]"));
        assertError(400, "Invalid number of parameters", call("NodeIdUUIDMatch", "[\"18:A8:5E\"]"));
    }

    @Test
    public void parseCardIdTakesTheLastPathSegmentOfAnURL() throws Exception {
        Assert.assertEquals("105FA253",
                result("ParseCardId", "[\"https://event.cardissuer.example/wallet/105FA253\"]").asText());
        Assert.assertEquals("1D7B936C", result("ParseCardId", "[\"1D7B936C\"]").asText());
        assertError(400, "Invalid number of operands", call("ParseCardId", "[\"a\",\"b\"]"));
    }

    @Test
    public void getTopParentLocationIdFollowsTheParentsInCore() throws Exception {
        HostFixture.start();
        String id = unique();
        MongoManager.getInstance().getMongoClient(HostFixture.TENANT, "core").getMongoDatabase()
                .getCollection("Location").insertMany(List.of(new Document("Id", "venue" + id),
                        new Document("Id", "hall" + id).append("ParentLocationId", "venue" + id),
                        new Document("Id", "bar" + id).append("ParentLocationId", "hall" + id),
                        new Document("Id", "kiosk" + id)));
        Assert.assertEquals("venue" + id, result("GetTopParentLocationId", "[\"bar" + id + "\"]").asText());
        Assert.assertTrue(result("GetTopParentLocationId", "[\"venue" + id + "\"]").isNull());
        Assert.assertTrue(result("GetTopParentLocationId", "[\"kiosk" + id + "\"]").isNull());
        assertError(400, "Invalid number of operands", call("GetTopParentLocationId", "[]"));
    }

    @Test
    public void isValidRFIDKnowsTheCardsOfGeneratedPasses() throws Exception {
        String card = unique();
        Assert.assertEquals(200,
                HostFixture.post("/passes/generate?tenant=" + HostFixture.TENANT + "&cardId=" + card, "").status());
        Assert.assertTrue(result("IsValidRFID", "[\"" + card + "\"]").asBoolean());
        Assert.assertFalse(result("IsValidRFID", "[\"" + unique() + "\"]").asBoolean());
        Assert.assertFalse(result("IsValidRFID", "[\"jip\"]").asBoolean());
        assertError(400, "Invalid number of operands", call("IsValidRFID", "[]"));
    }
}
