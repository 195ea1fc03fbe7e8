// Stand-in for the framework interface com.dexels.navajo.script.api.Mappable: an adapter that a
// script loads first, fills through its setters and stores (or kills) last.
package com.dexels.navajo.script.api;

public interface Mappable {

    void load(Access access) throws MappableException, AccessException;

    void store() throws MappableException, AccessException;

    void kill();
}
