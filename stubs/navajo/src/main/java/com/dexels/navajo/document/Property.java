// Stand-in for the framework type com.dexels.navajo.document.Property: a named value in a document
// message or a Mongo result.
package com.dexels.navajo.document;

public class Property {

    private final String name;
    private final Object value;

    public Property(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getTypedValue() {
        return value;
    }
}
