/*
 * Starts the bundle by running the base extension startup, keeping the bundle context in a static
 * field, and registering this module's functions and adapters. It then adds two pay-in types to
 * the Payin registry. Only the function registration is guarded, so a failure there is logged
 * while the rest of startup continues.
 */
package zalvivio;

import com.dorritro.cashless.adapters.DorritroCashlessAdapterDefinitions;
import com.dorritro.cashless.adapters.nsw.NSWVoucherAdapterDefinitions;
import com.dorritro.cashless.adapters.sendukupay.Payin;
import com.dorritro.cashless.functions.DorritroCashlessFunctionDefinitions;
import com.dorritro.cashless.tinyledger.DorritroBankPayin;
import com.dorritro.cashless.tinyledger.DorritroPayin;

import navajoextension.AbstractCoreExtension;

import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main class for starting the bundle. Registers all functions and adapters provided by this module.
 */
public class Version extends AbstractCoreExtension {

    /**
     * This field is static, so it is shared across instances and is null until start has run. The
     * stop method leaves it set.
     */
    private static BundleContext bundleContext;

    private static final Logger logger = LoggerFactory.getLogger(Version.class);

    @Override
    public void start(BundleContext bc) throws Exception {
        super.start(bc);
        bundleContext = bc;

        DorritroCashlessFunctionDefinitions extensionDef = new DorritroCashlessFunctionDefinitions();
        try {
            // Throwable is caught here so that a broken function definition does not stop the
            // adapters and pay-in types from loading.
            registerAll(extensionDef);
        } catch (Throwable e) {
            logger.error("Error loading functions:", e);
        }

        // These calls are not guarded, so an exception here aborts start before the pay-in types
        // are added.
        registerAll(new DorritroCashlessAdapterDefinitions());
        registerAll(new NSWVoucherAdapterDefinitions());

        Payin.addPayInType(DorritroPayin.PAY_TYPE, new DorritroPayin());
        Payin.addPayInType(DorritroBankPayin.PAYIN_TYPE, new DorritroBankPayin(0));
    }

    @Override
    public void stop(BundleContext bc) throws Exception {
        super.stop(bc);
    }

    public static BundleContext getDefaultBundleContext() {
        return bundleContext;
    }

}
