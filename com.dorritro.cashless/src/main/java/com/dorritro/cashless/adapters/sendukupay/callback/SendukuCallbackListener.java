/*
 * Receives a Senduku callback by its type, together with the Access built from the request.
 */
package com.dorritro.cashless.adapters.sendukupay.callback;

import com.dexels.navajo.script.api.Access;

public interface SendukuCallbackListener {
    void onSendukuCallback(String callbackType, Access access);
}
