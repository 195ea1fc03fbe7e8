/*
 * Keeps the listeners to notify for each callback type, and calls them in registration order when
 * a callback of that type arrives.
 */
package com.dorritro.cashless.adapters.sendukupay.callback;

import com.dexels.navajo.script.api.Access;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SendukuCallbackListenerStore {

    private Map<String,Collection<SendukuCallbackListener>> listeners = new ConcurrentHashMap<>();

    public void handleCallback(String callbackType, Access access) {
        // An unregistered type yields an empty list, so the callback is silently dropped; a
        // listener that throws stops the loop for the rest.
        Collection<SendukuCallbackListener> currentListeners = listeners.getOrDefault(callbackType, Collections.emptyList());
        for (SendukuCallbackListener l: currentListeners) {
            l.onSendukuCallback(callbackType, access);
        }
    }

    public void registerCallbackListener(String callbackType, SendukuCallbackListener listener) {
        // Duplicates are kept, so a listener registered twice is called twice and needs two
        // deregistrations.
        listeners.computeIfAbsent(callbackType, key -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public void deregisterCallbackListener(String callbackType, SendukuCallbackListener listener) {
        listeners.computeIfAbsent(callbackType, key -> new CopyOnWriteArrayList<>()).remove(listener);
    }


}
