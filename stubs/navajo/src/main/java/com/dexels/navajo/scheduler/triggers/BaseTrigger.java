// Stand-in for the framework class com.dexels.navajo.scheduler.triggers.BaseTrigger: a trigger of a
// tenant whose perform(access) runs the task that TriggerAndTaskCreator attached to it.
package com.dexels.navajo.scheduler.triggers;

import com.dexels.navajo.script.api.Access;

import java.io.Serializable;
import java.util.function.Consumer;

public abstract class BaseTrigger implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String tenant;
    private transient Consumer<Access> task;

    protected BaseTrigger(String tenant) {
        this.tenant = tenant;
    }

    public String getTenant() {
        return tenant;
    }

    void setTask(Consumer<Access> task) {
        this.task = task;
    }

    public void perform(Access access) {
        if (task != null) {
            task.accept(access);
        }
    }

    public abstract String getDescription();

    public abstract void activateTrigger();

    public abstract void removeTrigger();

    public abstract boolean isSingleEvent();

    public abstract void setSingleEvent(boolean singleEvent);
}
