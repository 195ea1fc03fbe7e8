// Stand-in for the framework class com.dexels.navajo.server.impl.NavajoConfigComponent: the server
// configuration; its deployment name comes from the system property "navajo.deployment".
package com.dexels.navajo.server.impl;

public class NavajoConfigComponent {

    private static final NavajoConfigComponent instance = new NavajoConfigComponent();

    public static NavajoConfigComponent getInstance() {
        return instance;
    }

    public String getDeployment() {
        return System.getProperty("navajo.deployment");
    }
}
