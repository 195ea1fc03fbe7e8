// Stand-in for the API of the Apple pass manager bundle (com.dorritro.cashless.nfc.apple.api, not
// part of this code): a listener told of every pass the pass manager generates.
package com.dorritro.cashless.nfc.apple.api;

public interface PassListener {

    void onGeneratedPass(GeneratedPass newPass);
}
