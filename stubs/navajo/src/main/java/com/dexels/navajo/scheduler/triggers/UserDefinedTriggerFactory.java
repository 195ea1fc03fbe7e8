// Stand-in for the framework interface com.dexels.navajo.scheduler.triggers.UserDefinedTriggerFactory:
// creates the triggers whose definition starts with its prefix and ":".
package com.dexels.navajo.scheduler.triggers;

import com.dexels.navajo.server.enterprise.scheduler.TriggerException;

public interface UserDefinedTriggerFactory {

    BaseTrigger createTrigger(String definition, String tenant, String triggerId) throws TriggerException;

    String getPrefix();
}
