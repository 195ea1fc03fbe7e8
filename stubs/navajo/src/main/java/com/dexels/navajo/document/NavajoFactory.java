// Stand-in for the framework class com.dexels.navajo.document.NavajoFactory: creates empty
// documents.
package com.dexels.navajo.document;

public class NavajoFactory {

    private static final NavajoFactory instance = new NavajoFactory();

    public static NavajoFactory getInstance() {
        return instance;
    }

    public Navajo createNavajo() {
        return new Navajo();
    }
}
