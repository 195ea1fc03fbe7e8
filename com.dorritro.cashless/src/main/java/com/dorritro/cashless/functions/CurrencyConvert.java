/*
 * Converts an amount between two currencies for the caller's tenant, going through that tenant's
 * local currency. setResource loads a rate for each redeem currency of the tenant's senduku
 * resource through a TinyLedgerConnector into static maps shared by all instances, then marks the
 * tenant so later calls reuse them. A missing rate or any failure in evaluate unmarks the tenant,
 * and an exchange rate update from the TinyLedger clears every mark, so the next call reloads.
 * activate must run after setTinyLedgerImplementation, because it registers this object on that
 * field.
 */
package com.dorritro.cashless.functions;

import com.dexels.navajo.expression.api.Function;
import com.dexels.navajo.script.api.Access;
import com.dorritro.cashless.adapters.SendukuResource;
import com.dorritro.cashless.adapters.SendukuResourceRegistry;
import com.dorritro.cashless.adapters.sendukupay.SendukuPayInterface;
import com.dorritro.cashless.tinyledger.ExchangeRate;
import com.dorritro.cashless.tinyledger.TinyLedgerImplementation;
import com.dorritro.cashless.tinyledger.TinyLedgerListener;
import com.dorritro.cashless.tinyledger.connector.TinyLedgerConnector;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CurrencyConvert extends Function implements TinyLedgerListener {

    /**
     * Name of the senduku resource looked up for each tenant.
     */
    private String resource = "senduku";
    private SendukuPayInterface mySendukuPayAdapter;
    private TinyLedgerImplementation tinyLedger;

    /**
     * Keyed by tenant and redeem currency ("tenant/currency"); each value is units of the tenant's
     * local currency per one unit of that currency.
     */
    public static Map<String, Double> exchangeRate = Collections.synchronizedMap(new HashMap<>());
    /**
     * Uses the same keys as exchangeRate and is filled by the calcForeignExchange variant called
     * with true; evaluate reads it when the fourth operand is true.
     */
    public static Map<String, Double> netExchangeRate = Collections.synchronizedMap(new HashMap<>());

    private static SendukuResourceRegistry sendukuResources;


    /**
     * Tenants whose rates are loaded; setResource returns at once for these, and removing one
     * forces a reload on that tenant's next call.
     */
    private static Set<String> processedTenants = Collections.synchronizedSet(new HashSet<>());

    /**
     * Maps each tenant to the local currency of its senduku resource, which evaluate reads to pick
     * the conversion path.
     */
    private static Map<String,String> localCurrency = Collections.synchronizedMap(new HashMap<>());


    private final static Logger logger = LoggerFactory.getLogger(CurrencyConvert.class);

    public void activate() {
        tinyLedger.addCallBackListener(this);
    }

    public void setTinyLedgerImplementation(TinyLedgerImplementation tinyLedger) {
        this.tinyLedger = tinyLedger;
    }

    public void clearTinyLedgerImplementation(TinyLedgerImplementation tinyLedger) {
        // Deregisters the object passed in, then drops the field.
        tinyLedger.removeCallBackListener(this);
        this.tinyLedger = null;
    }

    public void setSendukuResourceRegistry(SendukuResourceRegistry tr) {
        sendukuResources = tr;
    }

    public void clearSendukuResourceRegistry(SendukuResourceRegistry tr) {
        sendukuResources = null;
    }


    public void setResource() {
        Access myAccess = this.getAccess();
        if (processedTenants.contains(myAccess.getTenant())) {
            return;
        }
        // An unknown tenant or resource throws here, and evaluate logs, unmarks and rethrows.
        SendukuResource sendukuResource = sendukuResources.getSendukuResource(myAccess.getTenant(), resource);
        if (sendukuResource == null) {
            throw new RuntimeException("Could not find senduku resource for tenant " + myAccess.getTenant() + " with name " + resource);
        }
        String localC = sendukuResource.getLocalCurrency();

        localCurrency.put(myAccess.getTenant(),localC);

        Set<String> redeemCurrencies = sendukuResource.getRedeemCurrencies();
        mySendukuPayAdapter =
        	new TinyLedgerConnector(myAccess, sendukuResource.getName());
        // populate global exchange rate only for processedTenants
        for(String rc : redeemCurrencies) {
            try {
                // The local currency gets rate 1 without a connector call.
                double rate = rc.equals(localC)?1d:mySendukuPayAdapter.calcForeignExchange(rc, localC, 1.0);
                exchangeRate.put(myAccess.getTenant() + "/" + rc, rate);
                double netRate = rc.equals(localC)?1d:mySendukuPayAdapter.calcForeignExchange(rc, localC, 1.0, true);
                netExchangeRate.put(myAccess.getTenant() + "/" + rc, netRate);
                logger.info("Setting Exchangerate from {} to {} at {} (net: {})",rc,localC,rate,netRate);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        processedTenants.add(myAccess.getTenant());

    }


    @Override
    public String remarks() {
        return "Converts currency value to another currency";
    }


    @Override
    public Object evaluate() {


        String fromCurrency = this.getStringOperand(0);
        String toCurrency = this.getStringOperand(1);
        boolean useNetRate = false;
        // Operands are from, to and amount; the net flag is read only when exactly four are given.
        if (this.getOperandValues().size() == 4) {
            useNetRate = this.getBooleanOperand(3);
        }

        try {
            setResource();
            String localC = localCurrency.get(this.getAccess().getTenant());
            String tenantKey = this.getAccess().getTenant() + "/";
            // With no local currency nothing equals localC, so every pair of distinct currencies
            // takes the final branch and needs both rates.
            if (localC == null){
                logger.warn("Could not find a local currency for tenant {}", this.getAccess().getTenant());
            }
            double value;
            // An Integer amount is widened to double; any other type is read as a double operand.
            if (getOperandType(2) == Integer.class) {
                value = getIntegerOperand(2).intValue();
            } else {
                value = getDoubleOperand(2);
            }
            double result;
            // Equal currencies return the amount unchanged with no rate lookup, though setResource
            // has still run.
            if (fromCurrency.equals(toCurrency)) {
                result = value;
            } else if (fromCurrency.equals(localC)) {
                if (useNetRate?netExchangeRate.get(tenantKey + toCurrency) == null:exchangeRate.get(tenantKey + toCurrency) == null) {
                    logger.error("Could not find exchange " + (useNetRate?"(net":"") + " rate for to currency: " + toCurrency );
                    // Unmarking makes the next call reload the tenant's rates before converting.
                    processedTenants.remove(this.getAccess().getTenant());
                    return null;
                }
                double exchange = useNetRate?netExchangeRate.get(tenantKey + toCurrency):exchangeRate.get(tenantKey + toCurrency);
                // Local to foreign divides: with a rate of 1.25 local per unit, 100 local gives
                // 80.
                result = value / exchange;
            } else {
                if (useNetRate?netExchangeRate.get(tenantKey + fromCurrency) == null:exchangeRate.get(tenantKey + fromCurrency) == null) {
                    logger.error("Could not find exchange " + (useNetRate?"(net":"") + " rate for from currency: " + fromCurrency );
                    processedTenants.remove(this.getAccess().getTenant());
                    return null;
                }
                double exchange = useNetRate?netExchangeRate.get(tenantKey + fromCurrency):exchangeRate.get(tenantKey + fromCurrency);
                // From any other currency: multiply by the rate of fromCurrency, which gives local
                // currency.
                result = value * exchange;
                // Foreign to foreign chains two steps: 10 units at rate 2.0 give 20 local, and at
                // a target rate of 4.0 that gives 5. When toCurrency is local, the first step is
                // the answer.
                if (!toCurrency.equals(localC)) {
                    if (useNetRate?netExchangeRate.get(tenantKey + toCurrency) == null:exchangeRate.get(tenantKey + toCurrency) == null) {
                        logger.error("Could not find exchange " + (useNetRate?"(net":"") + " rate for to currency: " + toCurrency );
                        processedTenants.remove(this.getAccess().getTenant());
                        return null;
                    }
                    // Then from local currency into toCurrency: divide.
                    result = result / (useNetRate?netExchangeRate.get(tenantKey + toCurrency):exchangeRate.get(tenantKey + toCurrency));
                }
            }
            // return new result with 14 digits precision
            BigDecimal bd = new BigDecimal(result);
            // MathContext(14) keeps 14 significant digits with half-up rounding, so
            // 0.30000000000000004 becomes 0.3; a NaN or infinite result makes the BigDecimal
            // constructor throw, which the catch below handles.
            bd = bd.round(new MathContext(14));
            return bd.doubleValue();
        } catch (Throwable t) {
            logger.error("Could not evaluate CurrencyConvert. fromCurrency: {}, toCurrency: {}, exchangeRate: {}",
            		 new Object[] { fromCurrency, toCurrency, useNetRate?netExchangeRate:exchangeRate  } );

            processedTenants.remove(this.getAccess().getTenant());
            throw t;
        }
    }

    /**
     * Only the marks are cleared; the rate maps keep their entries until each tenant's next call
     * overwrites them.
     */
    @Override
    public void onUpdateExchangeRate(ExchangeRate er) {
        // flush local exchangeRate cache
        processedTenants.clear();

    }

}
