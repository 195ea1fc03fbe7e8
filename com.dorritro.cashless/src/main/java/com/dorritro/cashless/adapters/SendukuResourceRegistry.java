package com.dorritro.cashless.adapters;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resources by name, in one map per service instance plus a general map for those without one.
 */
public class SendukuResourceRegistry {

	/**
	 * Null before activate and after deactivate, so getInstance callers must allow for null.
	 */
	private static SendukuResourceRegistry instance = null;
	private static final Logger logger = LoggerFactory.getLogger(SendukuResourceRegistry.class);
	private final Map<String, Map<String, SendukuResource>> sendukuResourcesByInstance = new HashMap<>();
	private final Map<String, SendukuResource> generalSendukuResources = new HashMap<>();

	/**
	 * OSGi hook for activation of the implementation
	 */
	public void activate() {
		instance = this;
	}

	/**
	 * OSGi hook for deactivation of the implementation
	 */
	public void deactivate() {
		instance = null;
	}

	/**
	 * Returns the singleton instance of the senduku resource registry.
	 */
	public static SendukuResourceRegistry getInstance() {
		return instance;
	}

	/**
	 * Adds a new senduku resource to the registry.
	 * 
	 * @param resource
	 *            the resource to add
	 * @param settings
	 */
	public void addSendukuResource(SendukuResource resource, Map<String, Object> settings) {

		// Fetched before the name check, so a rejected resource still creates an empty map for a
		// new instance.
		String instance = (String) settings.get("instance");
		Map<String, SendukuResource> sendukuResources = getSendukuResourceMap(instance);

		String name = (String) settings.get("name");
		if (name == null) {
			logger.warn("Can not register senduku resource: It has no name.");
			return;
		}
		if (sendukuResources.containsKey(name)) {
			logger.warn("Replacing previous Senduku resource definition by name " + name);
		}
		sendukuResources.put(name, resource);
	}

	/**
	 * Removes the senduku resource from the registry.
	 * 
	 * @param resource
	 *            the resource to remove
	 * @param settings
	 */
	public void removeSendukuResource(SendukuResource resource, Map<String, Object> settings) {

		String instance = (String) settings.get("instance");
		Map<String, SendukuResource> sendukuResources = getSendukuResourceMap(instance);

		String name = (String) settings.get("name");
		if (name == null) {
			logger.warn("Can not deregister senduku resource: It has no name.");
			return;
		}
		// Removes by name alone, whichever resource is registered under it.
		sendukuResources.remove(name);
	}

	/**
	 * Returns the named Senduku resource the requested service instance.
	 * 
	 * @param instance
	 *            the name of the service instance for which this senduku server
	 *            is requested
	 * @param name
	 *            the requested name of the senduku resource
	 * @return the senduku resource matching the request
	 */
	public SendukuResource getSendukuResource(String instance, String name) {

		// No fallback to the general map: a miss for a named instance returns null.
		Map<String, SendukuResource> sendukuResources = getSendukuResourceMap(instance);
		return sendukuResources.get(name);
	}

	/**
	 * Returns the map of Senduku resources for the requested service instance,
	 * or the general map when no instance is given.
	 * 
	 * @param instance
	 *            the name of the service instance for which the senduku
	 *            resources are requested
	 * @return the senduku resources by name
	 */
	private Map<String, SendukuResource> getSendukuResourceMap(String instance) {

		// Null or blank instances share the general map. Other names are used untrimmed and
		// created empty on first use, even by a lookup.
		if (instance == null || instance.trim().isEmpty()) {
			return generalSendukuResources;
		} else {
			if (!sendukuResourcesByInstance.containsKey(instance)) {
				sendukuResourcesByInstance.put(instance, new HashMap<>());
			}
			return sendukuResourcesByInstance.get(instance);
		}
	}
}
