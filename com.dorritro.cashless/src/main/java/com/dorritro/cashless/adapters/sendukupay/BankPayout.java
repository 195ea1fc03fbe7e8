/*
 * Represents a bank payout of type AZUPAY for one order and bank account. getPostBody posts the
 * order id, account id and type. performExternalPayout only logs, except that when the attached
 * account's BIC equals "__FAIL__" it records an error message; getFailedReason returns that
 * message and hasFailed reports it.
 */
package com.dorritro.cashless.adapters.sendukupay;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashMap;
import java.util.Map;

public class BankPayout extends Payout {

    public BankPayout() {
        this.type = Payout.PayOutType.AZUPAY.toString();
    }
    public BankPayout(int order_id, int bankaccount_id) {
        super(order_id);
        this.order_id = order_id;
        this.type = Payout.PayOutType.AZUPAY.toString();
        this.bankaccount_id = bankaccount_id;
    }

    public int bankaccount_id;
    public int getBankAccountId() {
        return this.bankaccount_id;
    }

    @Override
    public byte[] getPostBody() throws Exception {
        Map<String, Object> args = new HashMap<>();
        args.put("order_id", order_id);
        args.put("bankaccount_id", bankaccount_id);
        args.put("type", type);
        return formatPostBody(args);
    }

    /**
     * Filled only through setBankAccount and ignored in JSON; while it is null,
     * performExternalPayout never records an error.
     */
    protected @JsonIgnore BankAccount bankAccount;
    public void setBankAccount(BankAccount bankAccount) {
        this.bankAccount = bankAccount;
    }


    public void performExternalPayout() {
        System.err.println("PERFORMING AN AZUPAY BANK PAYOUT!!!!: " + (bankAccount != null? bankAccount.getBic() : "null"));
        if ( bankAccount != null && "__FAIL__".equals(bankAccount.getBic() )) {
            this.errorMessage = "This is an invalid bankaccount";
        }
        System.err.println("failedReason: " + errorMessage);
    }

    @Override
    public String getFailedReason() {
        return this.errorMessage;
    }

    @Override
    public boolean hasFailed() {
        // Fails on any recorded error message, or on a status whose trimmed text maps to a failed
        // PayOutStatus. A status that does not parse is read as DENIED, so DENIED's own failure
        // flag decides.
        return (this.errorMessage != null) || (this.status != null && Payout.PayOutStatus.valueOfOrElse(this.status.trim(), PayOutStatus.DENIED).hasFailed() );
    }
}
