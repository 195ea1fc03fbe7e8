package com.dorritro.cashless.adapters.sendukupay.callback;

import com.dexels.navajo.script.api.Access;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SendukuCallbackListenerStore {

    private Map<String,Collection<SendukuCallbackListener>> listeners = new HashMap<>();

    public void handleCallback(String callbackType, Access access) {
        Collection<SendukuCallbackListener> currentListeners = listeners.getOrDefault(callbackType, Collections.emptyList());
        for (SendukuCallbackListener l: currentListeners) {
            l.onSendukuCallback(callbackType, access);
        }
    }

    public void registerCallbackListener(String callbackType, SendukuCallbackListener listener) {
        listeners.computeIfAbsent(callbackType, key -> new ArrayList<>()).add(listener);
    }

    public void deregisterCallbackListener(String callbackType, SendukuCallbackListener listener) {
        listeners.computeIfAbsent(callbackType, key -> new ArrayList<>()).remove(listener);
    }


}
