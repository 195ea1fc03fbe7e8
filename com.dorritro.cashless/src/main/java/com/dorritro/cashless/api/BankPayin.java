/*
 * Abstract base for payins drawn from a bank account named by UUID; both constructors pass wallet
 * id 0 to Payin, and the getters expose the inherited error code and message.
 */
package com.dorritro.cashless.api;

import com.dorritro.cashless.adapters.sendukupay.BankAccount;
import com.dorritro.cashless.adapters.sendukupay.Payin;

public abstract class BankPayin extends Payin {


    public String bankaccount_uuid;
    /**
     * Neither constructor here sets it, so it starts as null.
     */
    protected BankAccount bankAccount;



    public BankPayin(int order_id, String payinType) {
        super(order_id, 0, payinType);
    }

    public BankPayin(int order_id, String bankaccount_uuid, String payinType) {
        super(order_id, 0, payinType);
        this.order_id = order_id;
        this.bankaccount_uuid = bankaccount_uuid;
    }

    public String getBankaccount_uuid() {
        return bankaccount_uuid;
    }

    public void setBankaccount_uuid(String bankaccount_uuid) {
        this.bankaccount_uuid = bankaccount_uuid;
    }

    public String getErrorCode() {
        return  errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

}
