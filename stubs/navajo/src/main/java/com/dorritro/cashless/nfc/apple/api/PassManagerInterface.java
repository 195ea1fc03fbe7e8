// Stand-in for the API of the Apple pass manager bundle (com.dorritro.cashless.nfc.apple.api, not
// part of this code): the pass manager service that shows a card's balance on its pass.
package com.dorritro.cashless.nfc.apple.api;

public interface PassManagerInterface {

    void updatePassBalance(String cardId, double balance);
}
