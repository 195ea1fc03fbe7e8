// Stand-in for the framework class com.dexels.navajo.server.enterprise.scheduler.TriggerException.
package com.dexels.navajo.server.enterprise.scheduler;

public class TriggerException extends Exception {

    private static final long serialVersionUID = 1L;

    public TriggerException(String message) {
        super(message);
    }
}
