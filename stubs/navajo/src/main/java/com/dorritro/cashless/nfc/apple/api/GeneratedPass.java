// Stand-in for the API of the Apple pass manager bundle (com.dorritro.cashless.nfc.apple.api, not
// part of this code): a pass generated for the card of a tenant.
package com.dorritro.cashless.nfc.apple.api;

public interface GeneratedPass {

    String getTenant();

    String getCardId();
}
