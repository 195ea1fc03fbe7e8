/*
 * Calls a remote voucher API over HTTP to look up balances, redeem vouchers and void redemptions.
 * Every public operation first calls updateAccessToken, which fetches a client-credentials OAuth
 * token and keeps it in static fields shared by all instances until it expires. Each request then
 * sends that token as a Bearer header together with the business id. isProduction switches the
 * base URL, token body and business id between production and test values. A caller sets code,
 * amount, totalAmount and reference, calls setRedeem, and later may call setVoidRedemption, which
 * reuses the stored transactionCode and code.
 */
package com.dorritro.cashless.adapters.nsw;

import com.dexels.navajo.script.api.Access;
import com.dexels.navajo.script.api.AccessException;
import com.dexels.navajo.server.impl.NavajoConfigComponent;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class NSWVoucherAdapter {

    /**
     * Static, so one token and its expiry are shared by every instance; updateAccessToken replaces
     * both together.
     */
    private static String accessToken;
    /**
     * Starts at class-load time, so the first updateAccessToken call finds the token expired and
     * fetches one.
     */
    private static long accessTokenExpiration = System.currentTimeMillis();
    private ObjectMapper objectMapper = new ObjectMapper();

    /**
     * True only when a Navajo config component exists and its deployment is exactly
     * "production-aws"; any other or missing deployment selects test values.
     */
    private boolean isProduction() {
        if ((NavajoConfigComponent.getInstance() != null) && ("production-aws".equals(NavajoConfigComponent.getInstance().getDeployment()))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * NSW_VOUCHER_BASE_URL, when set, wins over both built-in URLs; it must end with "/" because
     * the OAuth and API paths are appended without a separator.
     */
    private String getBaseUrl() {
        String envValue = System.getenv("NSW_VOUCHER_BASE_URL");
        if (envValue != null) {
            return envValue;
        }
        if (isProduction()) {
            return "https://api.g.service.nsw.gov.au/";
        }
        return "https://api-psm.g.testservicensw.net/";
    }

    private String getOAuthUrl() {
        return getBaseUrl()+"v1/identity/oauth/client-credentials/token";
    }
    private String getApiUrl() {
        return getBaseUrl()+"var-voucher-redemptions-external-api/v2/";
    }

    /**
     * Form-encoded client-credentials grant with an empty scope, matching the
     * x-www-form-urlencoded content type set in updateAccessToken.
     */
    private String getOAuthTokenBody() {
        if (isProduction()) {
            return "grant_type=client_credentials&client_id=YOUR_PRODUCTION_CLIENT_ID&client_secret=YOUR_PRODUCTION_CLIENT_SECRET&scope=";
        }
        return "grant_type=client_credentials&client_id=YOUR_TEST_CLIENT_ID&client_secret=YOUR_TEST_CLIENT_SECRET&scope=";
    }
    
    private String getBusinessId() {
        if (isProduction()) {
            return "YOUR_PRODUCTION_BUSINESS_ID";
        }
        return "YOUR_TEST_BUSINESS_ID";
    }

    /**
     * Maps the short code's first letter, ignoring case, to the API's voucher type: "P123" gives
     * CSP and "g9" gives CSG. Any other code, including an empty one, throws a ValidationError
     * with id INVALID_TOKEN, the same id getBalance uses for a rejected code.
     */
    private String getVoucherType(String shortCode) throws AccessException {
        if (shortCode.toLowerCase().startsWith("p")) {
            return "CSP";
        }
        if (shortCode.toLowerCase().startsWith("g")) {
            return "CSG";
        }
        AccessException ae = new AccessException(Access.Status.ValidationError, "Unsupported voucher, we only support Discover- or Parent NSW vouchers.");
        ae.setId("INVALID_TOKEN");
        throw ae;
    }

    /**
     * setRedeem reads code, amount, totalAmount and reference and writes transactionCode, which
     * setVoidRedemption then reads along with code.
     */
    public String code;
    public double amount;
    public double totalAmount;
    public String reference;
    public String transactionCode;

    
    public void setVoidRedemption(boolean auto) throws Exception {
        voidRedemption(transactionCode, code);
    }

    /**
     * The voucher type comes from shortCode, so the code used for the redemption must be passed
     * again to reach the matching void endpoint.
     */
    public void voidRedemption(String transactionCode, String shortCode) throws Exception{
        updateAccessToken();
        HttpURLConnection conn = (HttpURLConnection) new URL(getApiUrl()+"vouchers/"+getVoucherType(shortCode)+"/redeem/"+transactionCode+"/void").openConnection();
        conn.setRequestMethod("GET");
        conn.addRequestProperty("Authorization", "Bearer "+accessToken);
        conn.addRequestProperty("x-business-id", getBusinessId());

        int statusCode = conn.getResponseCode();
        if (statusCode >= 200 && statusCode < 300) {
            String responseText = new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // A 2xx body counts as success only if it is exactly the JSON string "VOID", quotes
            // included; any other body becomes a BadRequest carrying the raw text.
            if ("\"VOID\"".equals(responseText)) {
                return;
            }
            throw new AccessException(Access.Status.BadRequest, responseText);
        }
        // A 423 body is parsed as a JSON error object; only the time-limit error code gets its own
        // ValidationError id, and other 423 errors become ServerError with the raw body.
        if (statusCode == 423) {
            String error = new String(conn.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, Object> errorObject = objectMapper.readValue(error, Map.class);
            if ("VOID_IS_NOT_ALLOWED_AFTER_TIME_LIMIT".equals(errorObject.get("error"))) {
                AccessException ae = new AccessException(Access.Status.ValidationError, "Voucher cannot be voided after 10 minutes, voucher value will be used for next purchase.");
                ae.setId("VOID_IS_NOT_ALLOWED_AFTER_TIME_LIMIT");
                throw ae;
            } else {
                throw new AccessException(Access.Status.ServerError, error);
            }
        } 
        // Any other status is reported as ServerError with the error stream's text.
        String error = new String(conn.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        throw new AccessException(Access.Status.ServerError, error);
    }

    public void setRedeem(boolean auto) throws Exception {
        transactionCode = redeem(code, amount, totalAmount, reference);
    }

    /**
     * Returns the response's transactionCode only when its status is "REDEEMED"; a 2xx with
     * another status throws BadRequest with the body.
     */
    private String redeem(String code, double amount, double totalAmount, String reference) throws Exception {
        updateAccessToken();

        HttpURLConnection conn = (HttpURLConnection) new URL(getApiUrl()+"vouchers/"+getVoucherType(code)+"/redeem").openConnection();
        conn.setRequestMethod("POST");
        conn.addRequestProperty("Authorization", "Bearer "+accessToken);
        conn.addRequestProperty("x-business-id", getBusinessId());
        conn.setDoOutput(true);
        conn.addRequestProperty("Content-Type", "application/json");
        OutputStream os = conn.getOutputStream();
        HashMap<String, Object> input = new HashMap<>();
        input.put("amount", amount);
        input.put("totalAmount", totalAmount);
        input.put("externalReference", reference);
        input.put("voucherCode", code);
        input.put("providerIdentifier", getBusinessId());

        os.write(objectMapper.writeValueAsString(input).getBytes());
        os.close();
        int statusCode = conn.getResponseCode();
        if (statusCode >= 200 && statusCode < 300) {
            String responseText = new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, Object> response = objectMapper.readValue(responseText, Map.class);
            if ("REDEEMED".equals(response.get("status"))) {
                return response.get("transactionCode").toString();
            }
            throw new AccessException(Access.Status.BadRequest, responseText);
        }
        String error = new String(conn.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        throw new AccessException(Access.Status.ServerError, error);
    }

    /**
     * The code is URL-encoded for the query string, while getVoucherType still reads its raw first
     * letter.
     */
    public double getBalance(String code) throws Exception {
        
        updateAccessToken();
        HttpURLConnection conn = (HttpURLConnection) new URL(getApiUrl()+"vouchers/"+getVoucherType(code)+"/balance?code="+URLEncoder.encode(code, StandardCharsets.UTF_8)).openConnection();
        conn.setRequestMethod("GET");
        conn.addRequestProperty("Authorization", "Bearer "+accessToken);
        conn.addRequestProperty("x-business-id", getBusinessId());

        int statusCode = conn.getResponseCode();
        if (statusCode >= 200 && statusCode < 300) {
            String responseText = new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, Object> response = objectMapper.readValue(responseText, Map.class);
            // maximumRedemption takes precedence over balance:
            // {"balance":50,"maximumRedemption":20} returns 20.0. Values are parsed from their
            // string form, so integer and decimal JSON numbers both work.
            if (response.containsKey("maximumRedemption")) {
                return Double.parseDouble(response.get("maximumRedemption").toString());
            }
            return Double.parseDouble(response.get("balance").toString());
        }
        // Every non-2xx status is treated as a rejected code: the response's message field becomes
        // a ValidationError with id INVALID_TOKEN.
        String error = new String(conn.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, Object> errorObject = objectMapper.readValue(error, Map.class);
        AccessException ae = new AccessException(Access.Status.ValidationError, (String) errorObject.get("message"));
        ae.setId("INVALID_TOKEN");
        throw ae;
    }

    /**
     * Requests a sample voucher of the given type, such as CSP or CSG, and returns its shortCode;
     * failures throw a plain Exception with the error body.
     */
    private String createVoucher(String type) throws Exception {
        updateAccessToken();
        HttpURLConnection conn = (HttpURLConnection) new URL(getApiUrl()+"vouchers/"+type+"/sample?tempCode=false").openConnection();
        conn.setRequestMethod("GET");
        conn.addRequestProperty("Authorization", "Bearer "+accessToken);
        conn.addRequestProperty("x-business-id", getBusinessId());

        int statusCode = conn.getResponseCode();
        if (statusCode >= 200 && statusCode < 300) {
            String responseText = new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, Object> response = objectMapper.readValue(responseText, Map.class);
            if (response.containsKey("shortCode")) {
                return response.get("shortCode").toString();
            }
            throw new Exception("Did not find short in response");
        }
        String error = new String(conn.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        throw new Exception(error);
    }

    /**
     * Sends an OAuth request only when the cached token has expired.
     */
    private void updateAccessToken() throws Exception {
        if (System. currentTimeMillis() >= accessTokenExpiration) {
            HttpURLConnection conn = (HttpURLConnection) new URL(getOAuthUrl()).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.addRequestProperty("Accept", "application/json");
            conn.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream os = conn.getOutputStream();
            os.write(getOAuthTokenBody().getBytes());
            os.close();

            int statusCode = conn.getResponseCode();
            if (statusCode >= 200 && statusCode < 300) {
                String responseText = new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                Map<String, Object> response = objectMapper.readValue(responseText, Map.class);
                accessToken = (String) response.get("access_token");
                // expires_in is in seconds and becomes an absolute time in milliseconds: 3600
                // gives now plus 3,600,000 ms.
                accessTokenExpiration = System. currentTimeMillis() + ((Integer) response.get("expires_in")) * 1000;
            } else {
                // The cached token and expiry stay unchanged on failure, so the next call tries
                // again.
                String error = new String(conn.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
                throw new Exception(error);
            }
        }
    }

    /**
     * Runs one balance lookup for a "p" code and prints any failure.
     */
    public static void main(String[] args) {
        try {
            NSWVoucherAdapter adapter = new NSWVoucherAdapter();
            adapter.getBalance("p1234");
        } catch(Exception e) {
            e.printStackTrace();
        }

    }
}
