package com.dorritro.cashless.functions;

import java.util.Iterator;
import java.util.List;

/**
 * The expression functions of this bundle, registered by their class names.
 */
public class DorritroCashlessFunctionDefinitions implements Iterable<Class<?>> {

    @Override
    public Iterator<Class<?>> iterator() {
        return List.<Class<?>>of(CreateUUID.class, CurrencyConvert.class, GetCurrencySymbol.class, GetMetaphone.class,
                GetTopParentLocationId.class, IsValidRFID.class, IsValidUUID.class, NodeIdUUIDMatch.class,
                ParseCardId.class).iterator();
    }
}
