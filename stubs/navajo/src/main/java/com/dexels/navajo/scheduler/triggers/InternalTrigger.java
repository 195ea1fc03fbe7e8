// Stand-in for the framework marker interface com.dexels.navajo.scheduler.triggers.InternalTrigger.
package com.dexels.navajo.scheduler.triggers;

public interface InternalTrigger {
}
