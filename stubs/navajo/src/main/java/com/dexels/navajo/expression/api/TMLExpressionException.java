// Stand-in for the framework class com.dexels.navajo.expression.api.TMLExpressionException.
package com.dexels.navajo.expression.api;

public class TMLExpressionException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public TMLExpressionException(String message) {
        super(message);
    }
}
