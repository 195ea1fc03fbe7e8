// Stand-in for the payment provider behind the default payment type "ADYEN" (a billing service, not
// part of this code): its payins get a payment link and stay unpaid (PENDING); nothing confirms them.
package stubs.host;

import com.dorritro.cashless.adapters.sendukupay.Payin;
import com.dorritro.cashless.api.PayInFactory;

public class AdyenPayin extends Payin implements PayInFactory {

    public static final String PAYIN_TYPE = "ADYEN";

    public AdyenPayin() {
    }

    public AdyenPayin(int order_id, int wallet_id) {
        super(order_id, wallet_id, PAYIN_TYPE);
    }

    @Override
    public Payin getInstance(int order_id, int wallet_id) {
        return new AdyenPayin(order_id, wallet_id);
    }

    @Override
    public void setDirectLinkBase(String tenant, String link) {
    }

    @Override
    public String getDirectLinkBase(String tenant) {
        return "adyen://";
    }
}
