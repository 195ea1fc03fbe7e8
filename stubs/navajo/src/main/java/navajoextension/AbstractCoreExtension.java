// Stand-in for the framework class navajoextension.AbstractCoreExtension: the bundle activator base
// that registers a bundle's functions and adapters. registerAll records each listed class under
// its simple name, where the host finds adapters and functions.
package navajoextension;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public abstract class AbstractCoreExtension implements BundleActivator {

    private static final Map<String, Class<?>> registry = new ConcurrentHashMap<>();

    private BundleContext context;

    @Override
    public void start(BundleContext bc) throws Exception {
        this.context = bc;
    }

    @Override
    public void stop(BundleContext bc) throws Exception {
        this.context = null;
    }

    public void registerAll(Iterable<Class<?>> definitions) {
        for (Class<?> c : definitions) {
            registry.put(c.getSimpleName(), c);
        }
    }

    /**
     * The class registered under a name, or null.
     */
    public static Class<?> getRegistered(String name) {
        return registry.get(name);
    }
}
