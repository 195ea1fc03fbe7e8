// Stand-in for the framework class com.dexels.navajo.server.ConditionErrorException: a called script
// whose conditions failed, with its response document.
package com.dexels.navajo.server;

import com.dexels.navajo.document.Navajo;

public class ConditionErrorException extends Exception {

    private static final long serialVersionUID = 1L;

    private final transient Navajo navajo;

    public ConditionErrorException(Navajo navajo) {
        super("Script conditions failed");
        this.navajo = navajo;
    }

    public Navajo getNavajo() {
        return navajo;
    }
}
