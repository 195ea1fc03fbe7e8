// Stand-in for the framework class com.dexels.navajo.script.api.AccessException: a script error
// with a status and an optional machine error id.
package com.dexels.navajo.script.api;

public class AccessException extends Exception {

    private static final long serialVersionUID = 1L;

    private final Access.Status status;
    private String id;

    public AccessException(Access.Status status, String message) {
        super(message);
        this.status = status;
    }

    public AccessException(Access.Status status, String message, Throwable cause) {
        super(message, cause);
        this.status = status;
    }

    public Access.Status getStatus() {
        return status;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
