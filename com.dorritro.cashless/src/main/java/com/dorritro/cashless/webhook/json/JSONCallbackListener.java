/*
 * Declares the callback that receives a raw webhook body and its destination.
 */
package com.dorritro.cashless.webhook.json;

public interface JSONCallbackListener {

    void onReceive(String data, String destination);
}
