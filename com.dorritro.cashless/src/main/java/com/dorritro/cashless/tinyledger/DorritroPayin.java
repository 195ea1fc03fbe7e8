/*
 * Registers a token payin of type DORRITRO in Payin's type registry when the class loads, and acts
 * as a factory for new instances. claimToken succeeds only for the token SUCCESS.
 */
package com.dorritro.cashless.tinyledger;

import com.dorritro.cashless.adapters.sendukupay.Payin;
import com.dorritro.cashless.api.PayInFactory;
import com.dorritro.cashless.api.TokenPayin;

public class DorritroPayin extends TokenPayin implements PayInFactory {

	public static final String PAY_TYPE = "DORRITRO";

	static {
		Payin.addPayInType(PAY_TYPE, new DorritroPayin());
	}


	public DorritroPayin() {
		super(PAY_TYPE);
	}

	public DorritroPayin(int order_id, String token) {
		super(order_id, token, PAY_TYPE);
	}

	@Override
	public boolean claimToken() {
		// A null token throws here. Instances from getInstance carry an empty token, so they fail
		// with error code 88.
		if (token.equals("SUCCESS")) {
			externalTransactionId = "ABCDEFGH";
			return true;
		}
		else {
			errorCode = "88";
			errorMessage = "Payin did not succeed";
			externalTransactionId = "1234567890";
			return false;
		}
	}

	@Override
	public Payin getInstance(int order_id, int wallet_id) {
		return new DorritroPayin(order_id, "");
	}

	@Override
	public void setDirectLinkBase(String tenant, String link) {
		
	}

	@Override
	public String getDirectLinkBase(String tenant) {
		return "dorritro://";
	}


}
