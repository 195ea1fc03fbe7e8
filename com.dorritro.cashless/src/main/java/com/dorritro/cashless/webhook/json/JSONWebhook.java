package com.dorritro.cashless.webhook.json;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Accepts HTTP requests of every method and fans each one out to the registered listeners. Each
 * request body is read whole and decoded as UTF-8. The last segment of the request URL becomes the
 * destination that listeners filter on. Triggers add and remove themselves here through the
 * register and deregister methods.
 */
public class JSONWebhook extends HttpServlet {

	private static final long serialVersionUID = -4177731474687865016L;
	
	/**
	 * A copy-on-write set lets triggers register or deregister while a request iterates over the
	 * set. A listener that is added twice is still called only once.
	 */
	private Set<JSONCallbackListener> callbackListeners = new CopyOnWriteArraySet<JSONCallbackListener>();
    private final static Logger logger = LoggerFactory.getLogger(JSONWebhook.class);

    public void registerCallBackListener(JSONCallbackListener cbl) {
        this.callbackListeners.add(cbl);
    }

    public void deRegisterCallBackListener(JSONCallbackListener cbl) {
        this.callbackListeners.remove(cbl);
    }

    public void activate(Map<String, String> properties) {
        logger.info("Activated JSONWebhook Servlet");
    }

    public void deactivate() {
        logger.info("De-Activated JSONWebhook Servlet");
    }

    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        
        // The whole body is held in memory before any listener runs.
        String payload = new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The request URL excludes the query string, so query parameters never reach the
        // destination.
        String url = request.getRequestURL().toString();
        // The last path segment of the request URL selects the destination
        int destinationIndex = url.lastIndexOf("/");
        // For example, ".../webhook/payment" yields the destination "payment".
        String destination = destinationIndex > 0 ? url.substring(destinationIndex + 1) : null;

        // Listeners run one after another on the request thread, and an exception thrown by one
        // skips all that follow it.
        for (JSONCallbackListener cb : this.callbackListeners) {
            cb.onReceive(payload, destination);
        }
    }

}
