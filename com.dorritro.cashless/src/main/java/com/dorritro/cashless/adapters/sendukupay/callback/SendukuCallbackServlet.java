/*
 * Receives Senduku HTTP callbacks under /senduku_callback/ and takes the callback type from the
 * rest of the path. It parses the JSON body into a Navajo document and passes it, wrapped in an
 * Access, to the listener store. The store is injected through setListenerStore and may be absent,
 * in which case the callback is only logged. Failures are logged and not rethrown.
 */
package com.dorritro.cashless.adapters.sendukupay.callback;

import com.dexels.navajo.document.Navajo;
import com.dexels.navajo.document.json.JSONTML;
import com.dexels.navajo.document.json.JSONTMLFactory;
import com.dexels.navajo.script.api.Access;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendukuCallbackServlet extends HttpServlet {
	private static final Logger logger = LoggerFactory.getLogger(SendukuCallbackServlet.class);
	private static final long serialVersionUID = -7597154437013699936L;
	public static final String SENDUKU_CALLBACK_PREFIX = "/senduku_callback/";

	public SendukuCallbackListenerStore listenerStore;

	public void activate(Map<String, String> settings) {
		logger.info("Activated Senduku Callback Servlet");
	}

	public void deactivate() {
		logger.info("Deactivated Senduku Callback Servlet");
	}

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse response) throws ServletException, IOException {
		String contextPath = req.getRequestURI();
		String url = req.getRequestURL().toString() + "?" + req.getQueryString();
		logger.debug("contextPath: " + contextPath + ", url: " + url);
		if (contextPath.startsWith(SendukuCallbackServlet.SENDUKU_CALLBACK_PREFIX)) {
		    // replace removes every occurrence of the prefix, so /senduku_callback/payin gives the
		    // type payin.
		    String callbackType = contextPath.replace(SendukuCallbackServlet.SENDUKU_CALLBACK_PREFIX,"");
		    try {
	            try (InputStream is = req.getInputStream()) {
	                // The body is read fully into memory once, so it can be both logged and
	                // parsed.
	                byte[] requestArray = is.readAllBytes();

	                logger.debug("Callback from Senduku for type " + callbackType + ": " + new String(requestArray, StandardCharsets.UTF_8));

	                JSONTML j2tml = JSONTMLFactory.getInstance();
	                Navajo navajo = j2tml.parse(new ByteArrayInputStream(requestArray), "Callback");
	                logger.debug("Generated navajo: " + navajo);
	                Access access = new Access();
	                access.setInDoc(navajo);
	                // The parsed document serves as both the in and the out document of the
	                // Access.
	                access.setOutDoc(navajo);
	                access.setUsername("_internal_");
	                // The store is null before setListenerStore or after clearListenerStore; the
	                // callback is then logged and lost.
	                if (listenerStore == null) {
	                    logger.warn("No listenerStore active, am I too fast?");

	                    logger.warn("callbackType: {}, navajo: {}", callbackType, navajo);
	                } else {
	                    listenerStore.handleCallback(callbackType, access);
	                }

	            }   
		    } catch (Exception e) {
		        logger.error("Problem handling callback with contextPath {}", contextPath, e);
		    }
		}
	}

	public void setListenerStore(SendukuCallbackListenerStore ls) {
	    this.listenerStore = ls;
	}
	/**
	 * Ignores its argument and always clears the store.
	 */
	public void clearListenerStore(SendukuCallbackListenerStore ls) {
        this.listenerStore =  null;
    }


}
