// Stand-in for the Service NSW voucher API that NSWVoucherAdapter calls (an outside service): an
// in-memory server on this machine, started by the host where NSW_VOUCHER_BASE_URL points, keeping
// real vouchers, balances and redemptions. Paths below the base address:
//   POST v1/identity/oauth/client-credentials/token   form grant_type=client_credentials, client_id,
//        client_secret -> {"access_token", "token_type", "expires_in"}; the other calls need
//        "Authorization: Bearer <token>" (401 otherwise)
//   GET  var-voucher-redemptions-external-api/v2/vouchers/{CSP|CSG}/sample      -> a new voucher of
//        50.00, {"shortCode": "p..." (CSP) or "g..." (CSG), "balance"}
//   GET  .../vouchers/{type}/balance?code=C            -> {"shortCode", "balance"}, 404 if unknown
//   POST .../vouchers/{type}/redeem  {amount, totalAmount, externalReference, voucherCode,
//        providerIdentifier} -> {"status": "REDEEMED", "transactionCode", "balance"}; 400 for an
//        amount that is not positive or above the balance
//   GET  .../vouchers/{type}/redeem/{transactionCode}/void -> "VOID", the amount back on the voucher;
//        423 {"error": "VOID_IS_NOT_ALLOWED_AFTER_TIME_LIMIT"} 10 minutes after the redemption
package stubs.host;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VoucherApiStandIn implements HttpHandler {

    public static final String BASE_URL_VARIABLE = "NSW_VOUCHER_BASE_URL";

    private static final Logger logger = LoggerFactory.getLogger(VoucherApiStandIn.class);

    private static final ObjectMapper mapper = new ObjectMapper();

    private static final String TOKEN_PATH = "v1/identity/oauth/client-credentials/token";
    private static final String VOUCHERS_PATH = "var-voucher-redemptions-external-api/v2/vouchers/";
    private static final BigDecimal SAMPLE_VALUE = new BigDecimal("50.00");
    static final Duration VOID_TIME_LIMIT = Duration.ofMinutes(10);

    /**
     * The clock redemptions are timed by (tests move it on past the void time limit).
     */
    static Clock clock = Clock.systemUTC();

    private static class Voucher {
        String type;
        String shortCode;
        BigDecimal balance = SAMPLE_VALUE;
    }

    private static class Redemption {
        Voucher voucher;
        BigDecimal amount;
        Instant time;
        boolean voided;
    }

    private final String basePath;
    private final Set<String> tokens = new HashSet<>();
    private final Map<String, Voucher> vouchers = new HashMap<>();
    private final Map<String, Redemption> redemptions = new HashMap<>();

    private VoucherApiStandIn(String basePath) {
        this.basePath = basePath;
    }

    /**
     * Serves the API at the given base address when it names this machine; otherwise starts nothing.
     */
    public static HttpServer start(URI base) throws IOException {
        if (!InetAddress.getByName(base.getHost()).isLoopbackAddress()) {
            return null;
        }
        String path = base.getPath().endsWith("/") ? base.getPath() : base.getPath() + "/";
        HttpServer server = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
        server.createContext(path, new VoucherApiStandIn(path));
        server.start();
        logger.info("Voucher API stand-in listening on {}", base);
        return server;
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(basePath.length());
            if (path.equals(TOKEN_PATH) && "POST".equals(exchange.getRequestMethod())) {
                issueToken(exchange);
                return;
            }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization == null || !tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
                answer(exchange, 401, Map.of("message", "Missing or unknown access token"));
                return;
            }
            String[] parts = path.startsWith(VOUCHERS_PATH) ? path.substring(VOUCHERS_PATH.length()).split("/") : new String[0];
            if (parts.length < 2 || !(parts[0].equals("CSP") || parts[0].equals("CSG"))) {
                answer(exchange, 404, Map.of("message", "Unknown path " + path));
            } else if (parts.length == 2 && parts[1].equals("sample")) {
                Voucher voucher = new Voucher();
                voucher.type = parts[0];
                voucher.shortCode = (voucher.type.equals("CSP") ? "p" : "g") + (10000000 + ThreadLocalRandom.current().nextInt(90000000));
                vouchers.put(voucher.shortCode, voucher);
                answer(exchange, 200, balance(voucher));
            } else if (parts.length == 2 && parts[1].equals("balance")) {
                String code = form(exchange.getRequestURI().getRawQuery()).get("code");
                Voucher voucher = find(parts[0], code);
                answer(exchange, voucher == null ? 404 : 200, voucher == null ? notFound(code) : balance(voucher));
            } else if (parts.length == 2 && parts[1].equals("redeem") && "POST".equals(exchange.getRequestMethod())) {
                redeem(exchange, parts[0], mapper.readTree(exchange.getRequestBody()));
            } else if (parts.length == 4 && parts[1].equals("redeem") && parts[3].equals("void")) {
                voidRedemption(exchange, parts[0], parts[2]);
            } else {
                answer(exchange, 404, Map.of("message", "Unknown path " + path));
            }
        } catch (RuntimeException e) {
            logger.warn("Voucher API stand-in failed", e);
            answer(exchange, 500, Map.of("message", String.valueOf(e.getMessage())));
        }
    }

    private void issueToken(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        // Any non-empty client_id and client_secret get a token here, because the pair is never
        // checked against registered clients; an OAuth token endpoint such as the real service's
        // answers unknown client credentials with an invalid_client error instead.
        if (!"client_credentials".equals(form.get("grant_type")) || form.getOrDefault("client_id", "").isEmpty()
                || form.getOrDefault("client_secret", "").isEmpty()) {
            answer(exchange, 400, Map.of("error", "invalid_request"));
            return;
        }
        String token = UUID.randomUUID().toString();
        // A token added here stays accepted for as long as this server runs, since the expires_in
        // of 3600 seconds sent back is never enforced; under OAuth a token past that lifetime is
        // refused by the real service.
        tokens.add(token);
        answer(exchange, 200, Map.of("access_token", token, "token_type", "Bearer", "expires_in", 3600));
    }

    private void redeem(HttpExchange exchange, String type, JsonNode input) throws IOException {
        Voucher voucher = find(type, input.path("voucherCode").asText(null));
        if (voucher == null) {
            answer(exchange, 404, notFound(input.path("voucherCode").asText(null)));
            return;
        }
        BigDecimal amount = input.path("amount").decimalValue();
        if (amount.signum() <= 0 || amount.compareTo(voucher.balance) > 0) {
            answer(exchange, 400, Map.of("error", "INVALID_AMOUNT", "message",
                    "Amount " + amount + " is not above 0 and within the balance " + voucher.balance));
            return;
        }
        voucher.balance = voucher.balance.subtract(amount);
        Redemption redemption = new Redemption();
        redemption.voucher = voucher;
        redemption.amount = amount;
        redemption.time = clock.instant();
        String transactionCode = UUID.randomUUID().toString();
        redemptions.put(transactionCode, redemption);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", "REDEEMED");
        answer.put("transactionCode", transactionCode);
        answer.put("balance", voucher.balance);
        answer(exchange, 200, answer);
    }

    private void voidRedemption(HttpExchange exchange, String type, String transactionCode) throws IOException {
        Redemption redemption = redemptions.get(transactionCode);
        if (redemption == null || !redemption.voucher.type.equals(type)) {
            answer(exchange, 404, Map.of("error", "REDEMPTION_NOT_FOUND"));
        } else if (redemption.voided) {
            answer(exchange, 400, Map.of("error", "ALREADY_VOIDED"));
        } else if (clock.instant().isAfter(redemption.time.plus(VOID_TIME_LIMIT))) {
            answer(exchange, 423, Map.of("error", "VOID_IS_NOT_ALLOWED_AFTER_TIME_LIMIT"));
        } else {
            redemption.voided = true;
            redemption.voucher.balance = redemption.voucher.balance.add(redemption.amount);
            answer(exchange, 200, "VOID");
        }
    }

    private Voucher find(String type, String shortCode) {
        Voucher voucher = shortCode == null ? null : vouchers.get(shortCode);
        return voucher != null && voucher.type.equals(type) ? voucher : null;
    }

    private static Map<String, String> form(String text) {
        Map<String, String> form = new HashMap<>();
        for (String pair : text == null ? new String[0] : text.split("&")) {
            String[] keyValue = pair.split("=", 2);
            form.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                    keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        return form;
    }

    private static Map<String, Object> balance(Voucher voucher) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("shortCode", voucher.shortCode);
        answer.put("balance", voucher.balance);
        return answer;
    }

    private static Map<String, Object> notFound(String code) {
        return Map.of("message", "Voucher " + code + " not found");
    }

    private static void answer(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = mapper.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
