// Stand-in for the framework class com.dexels.navajo.script.api.MappableException.
package com.dexels.navajo.script.api;

public class MappableException extends Exception {

    private static final long serialVersionUID = 1L;

    public MappableException(String message, Throwable cause) {
        super(message, cause);
    }
}
