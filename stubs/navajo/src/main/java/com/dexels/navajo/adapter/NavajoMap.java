// Stand-in for the framework adapter com.dexels.navajo.adapter.NavajoMap: calls another script with
// a request document built through setPropertyName/set*Property and appends its answer to the
// caller's output document. There is no script engine: scripts are handlers that the host
// registers by name.
package com.dexels.navajo.adapter;

import com.dexels.navajo.document.Message;
import com.dexels.navajo.document.Navajo;
import com.dexels.navajo.document.NavajoFactory;
import com.dexels.navajo.script.api.Access;
import com.dexels.navajo.script.api.AccessException;
import com.dexels.navajo.script.api.Mappable;
import com.dexels.navajo.script.api.MappableException;
import com.dexels.navajo.server.ConditionErrorException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NavajoMap implements Mappable {

    /**
     * A script: answers the request document for the calling Access.
     */
    public interface Script {
        Navajo run(Navajo request, Access access) throws ConditionErrorException, AccessException;
    }

    private static final Map<String, Script> scripts = new ConcurrentHashMap<>();

    private Access access;
    private Navajo request;
    private Navajo response;
    private String propertyName;

    public static void registerScript(String name, Script script) {
        scripts.put(name, script);
    }

    @Override
    public void load(Access access) throws MappableException, AccessException {
        this.access = access;
        this.request = NavajoFactory.getInstance().createNavajo();
    }

    public void setPropertyName(String fullName) {
        this.propertyName = fullName;
    }

    /**
     * Sets the property named by setPropertyName, creating the messages on its path.
     */
    public void setStringProperty(String value) {
        String[] names = propertyName.replaceAll("^/+", "").split("/");
        Message message = request.getMessage(names[0]);
        if (message == null) {
            message = new Message(names[0]);
            request.addMessage(message);
        }
        for (int i = 1; i < names.length - 1; i++) {
            Message sub = message.getMessage(names[i]);
            if (sub == null) {
                sub = new Message(names[i]);
                message.addMessage(sub);
            }
            message = sub;
        }
        message.setProperty(names[names.length - 1], value);
    }

    public void setDoSend(String script) throws ConditionErrorException, AccessException, MappableException {
        Script handler = scripts.get(script);
        if (handler == null) {
            throw new AccessException(Access.Status.NotFound, "Unknown script: " + script);
        }
        response = handler.run(request, access);
    }

    /**
     * Copies the answer's messages at messagePath ("/" for all top-level messages) into the
     * caller's output document.
     */
    public void setAppend(String messagePath) {
        if ("/".equals(messagePath)) {
            response.getAllMessages().forEach(access.getOutDoc()::addMessage);
        } else {
            Message message = response.getMessage(messagePath);
            if (message != null) {
                access.getOutDoc().addMessage(message);
            }
        }
    }

    @Override
    public void store() throws MappableException, AccessException {
    }

    @Override
    public void kill() {
    }
}
