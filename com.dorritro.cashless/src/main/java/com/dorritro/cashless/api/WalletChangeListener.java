/*
 * Callback that receives the Wallet passed with each change notification.
 */
package com.dorritro.cashless.api;

import com.dorritro.cashless.adapters.sendukupay.Wallet;

public interface WalletChangeListener {
    void onChange(Wallet wallet);
}
