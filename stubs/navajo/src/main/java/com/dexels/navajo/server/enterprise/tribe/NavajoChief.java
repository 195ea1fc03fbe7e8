// Stand-in for the framework service interface com.dexels.navajo.server.enterprise.tribe.NavajoChief
// (only used as a reference type).
package com.dexels.navajo.server.enterprise.tribe;

public interface NavajoChief {
}
