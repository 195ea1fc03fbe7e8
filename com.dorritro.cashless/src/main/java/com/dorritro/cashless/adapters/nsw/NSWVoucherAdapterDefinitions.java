package com.dorritro.cashless.adapters.nsw;

import java.util.Iterator;
import java.util.List;

/**
 * The NSW voucher adapter, registered by its class name.
 */
public class NSWVoucherAdapterDefinitions implements Iterable<Class<?>> {

    @Override
    public Iterator<Class<?>> iterator() {
        return List.<Class<?>>of(NSWVoucherAdapter.class).iterator();
    }
}
