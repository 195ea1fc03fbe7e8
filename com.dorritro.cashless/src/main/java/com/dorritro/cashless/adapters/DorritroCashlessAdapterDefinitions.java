package com.dorritro.cashless.adapters;

import com.dorritro.cashless.simulation.GenerateCustomer;

import java.util.Iterator;
import java.util.List;

/**
 * The script adapters of this bundle, registered by their class names.
 */
public class DorritroCashlessAdapterDefinitions implements Iterable<Class<?>> {

    @Override
    public Iterator<Class<?>> iterator() {
        return List.<Class<?>>of(Senduku.class, GenerateCustomer.class, CashlessTickets.class).iterator();
    }
}
