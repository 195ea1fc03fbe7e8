/*
 * Serves receipt links: a request carrying a tenant and a transaction id is checked, rate-limited
 * and handed to a worker pool as an async request. The worker runs a receipt script through a
 * NavajoMap under that tenant and redirects the client to the URL the script returns, or sets an
 * error status. activate must run before any request, since it creates the rate limiter and pool
 * that service uses.
 */
package com.dorritro.cashless.adapters.receipt;

import com.dexels.navajo.adapter.NavajoMap;
import com.dexels.navajo.document.NavajoFactory;
import com.dexels.navajo.script.api.Access;
import com.dexels.navajo.script.api.AccessException;
import com.dexels.navajo.script.api.CompiledScriptMock;
import com.dexels.navajo.server.ConditionErrorException;
import com.google.common.util.concurrent.RateLimiter;

import jakarta.servlet.AsyncContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReceiptServlet extends HttpServlet {
    private static final long serialVersionUID = 8169024592543549824L;
    private static final String RECEIPT_URL = "/Receipt/LongURL";
    private static final String PROPERTY_TRANSACTION_ID = "/FinalizePurchase/TransactionId";
    private static final String CREATE_RECEIPT_SCRIPT = "common/pos/CreateReceipt";
    private static final Logger logger = LoggerFactory.getLogger(ReceiptServlet.class);
    private ThreadPoolExecutor executor = null;

    private static final long DEFAULT_TIMEOUT = 10000L; // 10 seconds
    private static final int MAX_THREAD_COUNT = 10;
    private static final int MAX_REQUESTS_PER_SECOND = 50;
    private static final Pattern ALPHANUMERIC_PATTERN = Pattern.compile("^[a-zA-Z0-9]+$");
    private RateLimiter receiptRateLimiter;
    private long timeout;

    /**
     * Values are parsed as integers, so a non-numeric one throws out of activate. With no
     * properties, the servlet allows 50 requests per second on up to 10 worker threads.
     */
    public void activate(Map<String, String> properties) throws Exception {
        // Initialize rate limiting
        int maxRequestsPerSecond = properties.get("max_request_rate") != null 
            ? Integer.parseInt(properties.get("max_request_rate"))
            : MAX_REQUESTS_PER_SECOND;
        int threadCount = properties.get("max_thread_count") != null
            ? Integer.parseInt(properties.get("max_thread_count"))
            : MAX_THREAD_COUNT;
        this.timeout = getTimeout();
        
        // Initialize thread pool with configurable max threads
        this.executor = (ThreadPoolExecutor) Executors.newCachedThreadPool();
        // A cached pool hands tasks straight to threads and has no queue. Once threadCount tasks
        // are running, a further receipt runs on the request's own thread, which still completes
        // its async request.
        this.executor.setMaximumPoolSize(threadCount);
        this.executor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
        
        // The last two arguments are a warm-up period: the permitted rate ramps up to
        // maxRequestsPerSecond over 10 seconds, whatever async timeout is configured.
        this.receiptRateLimiter = RateLimiter.create(maxRequestsPerSecond, DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS);
        logger.info("Activated ReceiptServlet Servlet: " + properties);
    }

    /**
     * shutdown lets running tasks finish and complete their async requests but accepts no new
     * ones.
     */
    public void deactivate() {
        this.receiptRateLimiter = null;
        if (this.executor != null) {
            this.executor.shutdown();
        }
    }

    /**
     * Milliseconds for the async context; an unset or non-numeric RECEIPT_SERVLET_TIMEOUT gives
     * 10000, while "5000" gives five seconds.
     */
    private long getTimeout() {
        String envValue = System.getenv("RECEIPT_SERVLET_TIMEOUT");
        if (envValue == null) {
            return DEFAULT_TIMEOUT;
        }
        try {
            return Long.parseLong(envValue);
        } catch (NumberFormatException e) {
            return DEFAULT_TIMEOUT;
        }
    }

    private boolean isAlphanumeric(String value) {
        // Accepts only ASCII letters and digits, at least one: "abc123" passes, "abc-1" and ""
        // fail.
        return value != null && !value.isEmpty() && ALPHANUMERIC_PATTERN.matcher(value).matches();
    }

    private boolean isValidUuid(String value) {
        if (value == null) {
            return false;
        }
        try {
            UUID.fromString(value);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    protected void service(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException {
        
        final String tenant = request.getParameter("tenant");
        if (tenant == null || tenant.isEmpty() || !isAlphanumeric(tenant) || tenant.length() > 128) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid tenant");
            return;
        }

        final String transactionId = request.getParameter("transaction_id");
        // A missing or malformed transaction id gets 404 rather than 400.
        if (transactionId == null || transactionId.equals("") || !isValidUuid(transactionId)) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        // Rate limiting
        if (!receiptRateLimiter.tryAcquire(1, TimeUnit.SECONDS)) {
            throw new ServletException("Rate limit exceeded");
        }

        // From here the worker, or the calling thread under CallerRunsPolicy, must call complete,
        // which the finally block does on every path.
        final AsyncContext context = request.startAsync();
        context.setTimeout(this.timeout);

        this.executor.submit(() -> {
            NavajoMap map = new NavajoMap();
            Access access = new Access();
            access.setTenant(tenant);
            access.setUsername("empty");
            access.setCompiledScript(new CompiledScriptMock());
            access.setInDoc(NavajoFactory.getInstance().createNavajo());
            access.setOutDoc(NavajoFactory.getInstance().createNavajo());
            try {
                // The property is named before its value is set, and the script is sent before the
                // out document is read for the URL.
                map.load(access);
                map.setPropertyName(PROPERTY_TRANSACTION_ID);
                map.setStringProperty(transactionId);
                map.setDoSend(CREATE_RECEIPT_SCRIPT);
                map.setAppend("/");
                // The stored URL is HTML-escaped, so for example "&amp;" must become "&" before
                // redirecting.
                final String redirect = StringEscapeUtils
                        .unescapeHtml((String) access.getOutDoc().getProperty(RECEIPT_URL).getTypedValue());
                ((HttpServletResponse) context.getResponse()).sendRedirect(redirect);
            } catch (ConditionErrorException ce) {
                // Script-raised conditions are logged with the full returned document and answered
                // with 404.
                StringWriter sw = new StringWriter();
                ce.getNavajo().write(sw);
                logger.warn("Could not create receipt:\n {}", sw.toString());
                ((HttpServletResponse) context.getResponse()).setStatus(HttpServletResponse.SC_NOT_FOUND);
                return;
            } catch (AccessException ae) {
                logger.error("Could not run script: {}", ae.getLocalizedMessage());
                ((HttpServletResponse) context.getResponse()).setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                return;
            } catch (Exception e) {
                // Anything else, including a NullPointerException when RECEIPT_URL is absent, also
                // ends as 404.
                logger.error("Failed to create receipt: {}", e.getLocalizedMessage(), e);
                ((HttpServletResponse) context.getResponse()).setStatus(HttpServletResponse.SC_NOT_FOUND);
                return;
            } finally {
                // Runs after every return above, ending the async request with whatever redirect
                // or status was set.
                context.complete();
            }
        });
    }
}
