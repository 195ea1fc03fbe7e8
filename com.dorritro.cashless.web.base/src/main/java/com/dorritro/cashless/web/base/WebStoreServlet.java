/*
 * Handles two OAuth-style POST operations: /token exchanges an authorization code and /refresh
 * exchanges a refresh token, each for a new token set. doPost checks the form parameters, a map
 * builder adds the client secret from the WebStore, getPostBody form-encodes the map, and
 * getOAuthRequest sends it to /oauth/token on this server's local address. One 308 redirect is
 * followed, the JSON reply is parsed, and a Token is written back as JSON. The HttpClient and
 * ObjectMapper are shared by all requests, and a WebStore must be added before requests arrive, or
 * the secret lookup fails and the caller gets a 500.
 */
package com.dorritro.cashless.web.base;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebStoreServlet extends HttpServlet {

	private static final long serialVersionUID = 6184415450646335946L;
	private static final Logger logger = LoggerFactory.getLogger(WebStoreServlet.class);
	
	private WebStore webStore;
	/**
	 * Created once in the constructor and reused for every call to /oauth/token; the mapper below
	 * is likewise shared for parsing replies and writing Token output.
	 */
	private HttpClient client;
	private ObjectMapper objectMapper;
	
	public WebStoreServlet() {
		super();
		this.client = HttpClient.newHttpClient();
		this.objectMapper = new ObjectMapper();
	}

	public void activate(Map<String, Object> settings) {

	}
	
	public void addWebStore(WebStore webStore) {
		this.webStore = webStore;
	}
	
	/**
	 * Clears the field whichever store is passed, so later requests fail at the secret lookup with
	 * a NullPointerException and are answered with a 500.
	 */
	public void removeWebStore(WebStore webStore) {
		this.webStore = null;
	}
	
	/**
	 * Each key and value is UTF-8 URL-encoded and pairs are joined by '&', so
	 * grant_type=refresh_token and tenant=a b give "grant_type=refresh_token&tenant=a+b", in the
	 * HashMap's iteration order, which is not fixed. A null value, such as a secret the store did
	 * not find, throws on toString.
	 */
	private String getPostBody(Map<String, Object> bodyMap) throws Exception {
		StringBuilder builder = new StringBuilder();
		for (Map.Entry<String, Object> entry : bodyMap.entrySet()) {
			// The separator goes before every pair but the first, so an empty map gives an empty
			// body.
			if (builder.length() > 0) {
				builder.append("&");
			}
			builder.append(URLEncoder.encode(entry.getKey().toString(), StandardCharsets.UTF_8));
			builder.append("=");
			builder.append(URLEncoder.encode(entry.getValue().toString(), StandardCharsets.UTF_8));
		}
		return builder.toString();
	}
	
	private HttpRequest getOAuthRequest(String requestURL, Map<String, Object> bodyMap) throws Exception {
		return HttpRequest.newBuilder()
				.uri(new URI(requestURL).resolve("/oauth/token"))
				.POST(HttpRequest.BodyPublishers.ofString(getPostBody(bodyMap)))
				.header("Content-Type","application/x-www-form-urlencoded")
				.header("Accept", "application/json")
				.build();
	}
	
	/**
	 * The secret is looked up on every call, so rebuilding the map after a redirect queries the
	 * store again.
	 */
	private Map<String, Object> getMapForAuthorizationCode(String redirectURL, String authorizationCode, String client_id, String tenant) {
		HashMap<String, Object> bodyMap = new HashMap<String, Object>();
		bodyMap.put("code", authorizationCode);
		bodyMap.put("redirect_url", redirectURL);
		bodyMap.put("grant_type", "authorization_code");
		bodyMap.put("client_id", client_id);
		bodyMap.put("client_secret", webStore.getSecret(client_id, tenant));
		bodyMap.put("tenant", tenant);
		return bodyMap;
	}
	
	/**
	 * Any status below 400 other than 308 counts as success.
	 */
	private Token exchangeAuthorizationCode(String requestURL, String redirectURL, String authorizationCode, String client_id, String tenant) throws Exception {
		HttpRequest request = getOAuthRequest(requestURL, getMapForAuthorizationCode(redirectURL, authorizationCode, client_id, tenant));
		HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
		if (response.statusCode() == 308) {
			// permanent redirect: resend the request once to the given location
			String newLocation = response.headers().allValues("Location").stream()
					.findFirst().orElse(null);
			// The body is rebuilt rather than reused; a missing Location header leaves newLocation
			// null and building the URI throws. A second 308 is not followed and is handled like
			// any other status below.
			request = getOAuthRequest(newLocation, getMapForAuthorizationCode(redirectURL, authorizationCode, client_id, tenant));
			response = client.send(request, HttpResponse.BodyHandlers.ofString());
		}
		
		// Parsing comes before the status check so an error reply's "error" field can be read; a
		// body that is not JSON throws here and ends as a 500.
		JsonNode responseBody = objectMapper.readTree(response.body());
		
		if (response.statusCode() >= 400) {
			// path yields a missing node rather than null when "error" is absent, so the fallback
			// text is used.
			throw new WebStoreException(responseBody.path("error").asText("Unknown error received from oauth/token"));
		}
		// received a positive response, expecting these properties
		String accessToken = responseBody.get("access_token").asText(null);
		String refreshToken = responseBody.get("refresh_token").asText(null);
		// asText turns a number into text, so expires_in 3600 becomes "3600"; a property absent
		// from the reply makes get return null, the call throws and the caller gets a 500.
		String expiresIn = responseBody.get("expires_in").asText(null);
		return new Token(accessToken, refreshToken, expiresIn);
	}
	
	/**
	 * Like getMapForAuthorizationCode but for the refresh grant, with no code or redirect URL.
	 */
	private Map<String, Object> getMapForRefresh(String refreshToken, String client_id, String tenant) {
		HashMap<String, Object> bodyMap = new HashMap<String, Object>();
		bodyMap.put("refresh_token", refreshToken);
		bodyMap.put("grant_type", "refresh_token");
		bodyMap.put("client_id", client_id);
		bodyMap.put("client_secret", webStore.getSecret(client_id, tenant));
		bodyMap.put("tenant", tenant);
		return bodyMap;
	}
	
	/**
	 * Follows exchangeAuthorizationCode step for step, with the same single 308 resend, error
	 * check and property reading; only the body map differs.
	 */
	private Token refresh(String requestURL, String refreshToken, String client_id, String tenant) throws Exception {
		HttpRequest request = getOAuthRequest(requestURL, getMapForRefresh(refreshToken, client_id, tenant));
		HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
		if (response.statusCode() == 308) {
			// permanent redirect: resend the request once to the given location
			String newLocation = response.headers().allValues("Location").stream()
					.findFirst().orElse(null);
			request = getOAuthRequest(newLocation, getMapForRefresh(refreshToken, client_id, tenant));
			response = client.send(request, HttpResponse.BodyHandlers.ofString());
		}
		
		JsonNode responseBody = objectMapper.readTree(response.body());
		
		if (response.statusCode() >= 400) {
			throw new WebStoreException(responseBody.path("error").asText("Unknown error received from oauth/token"));
		}
		// received a positive response, expecting these properties
		String newAccessToken = responseBody.get("access_token").asText(null);
		String newRefreshToken = responseBody.get("refresh_token").asText(null);
		String expiresIn = responseBody.get("expires_in").asText(null);
		return new Token(newAccessToken, newRefreshToken, expiresIn);
	}
	
	/**
	 * Dispatches on the path after the servlet mapping; each branch checks its parameters in the
	 * order written and reports only the first missing one with a 400, and any other path, or
	 * none, also gets a 400.
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// The token endpoint is on this server itself, so its address comes from the connection the
		// request arrived on, not from the Host header that the caller sends.
		String requestURL = request.getScheme() + "://" + request.getLocalName() + ":" + request.getLocalPort() + "/";
		try {
			if ("/token".equals(request.getPathInfo())) {
				String redirectURL = request.getParameter("redirect_url");
				String authorizationCode = request.getParameter("code");
				String client_id = request.getParameter("client_id");
				String tenant = request.getParameter("tenant");
				if (redirectURL == null) {
					response.sendError(400, "Parameter 'redirect_url' is required");
					return;
				}
				if (authorizationCode == null) {
					response.sendError(400, "Parameter 'code' is required");
					return;
				}
				if (client_id == null) {
					response.sendError(400, "Parameter 'client_id' is required");
					return;
				}
				if (tenant == null) {
					response.sendError(400, "Parameter 'tenant' is required");
					return;
				}
				
				Token token = exchangeAuthorizationCode(requestURL, redirectURL, authorizationCode, client_id, tenant);
				
				response.setStatus(200);
				response.setContentType("application/json");
				// Token is written through its annotated getters as access_token, refresh_token
				// and expires_in keys, with null values written as null.
				objectMapper.writerWithDefaultPrettyPrinter().writeValue(response.getWriter(), token);
				return;
			} else if ("/refresh".equals(request.getPathInfo())) {
				String refreshToken = request.getParameter("refresh_token");
				String client_id = request.getParameter("client_id");
				String tenant = request.getParameter("tenant");
				if (refreshToken == null) {
					response.sendError(400, "Parameter 'refresh_token' is required");
					return;
				}
				if (client_id == null) {
					response.sendError(400, "Parameter 'client_id' is required");
					return;
				}
				if (tenant == null) {
					response.sendError(400, "Parameter 'tenant' is required");
					return;
				}
				
				Token token = refresh(requestURL, refreshToken, client_id, tenant);
				
				response.setStatus(200);
				response.setContentType("application/json");
				objectMapper.writerWithDefaultPrettyPrinter().writeValue(response.getWriter(), token);
				return;
			}
			response.sendError(400, "Calling unsupported operation");
			return;
		} catch (Exception e) {
			// Every failure, from the secret lookup to the remote call and parsing, lands here;
			// only the path is logged, and the exception message, for a WebStoreException the
			// remote "error" text, goes to the caller with a 500.
			logger.error("Something went wrong handling {}", request.getPathInfo());
			response.sendError(500, e.getLocalizedMessage());
		}
	}

	
	/**
	 * Holds the three token values as strings, fixed after construction, and serves only to be
	 * written out as JSON.
	 */
	private class Token {
		private String accessToken;
		private String refreshToken;
		private String expiresIn;
		
		public Token(String accessToken, String refreshToken, String expiresIn) {
			this.accessToken = accessToken;
			this.refreshToken = refreshToken;
			this.expiresIn = expiresIn;
		}
		
		@JsonProperty("access_token")
		public String getAccessToken() {
			return accessToken;
		}
		
		@JsonProperty("refresh_token")
		public String getRefreshToken() {
			return refreshToken;
		}
		
		@JsonProperty("expires_in")
		public String getExpiresIn() {
			return expiresIn;
		}
	}
}
