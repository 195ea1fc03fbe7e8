// Stand-in for the framework interface com.dexels.navajo.document.Property: a named value in a
// document message.
package com.dexels.navajo.document;

public interface Property {

    String getName();

    Object getTypedValue();
}
