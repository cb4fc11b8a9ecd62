/*
 * Ties the document source hook to the bundle's lifetime: one hook, created with the activator, is
 * opened with the bundle context on start and closed on stop.
 */
package se.pelrabex.service.hooks.activator;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.InvalidSyntaxException;

import se.pelrabex.service.hooks.wiring.DocumentSourceHook;

/**
 * Activator that opens and closes the document source hook.
 */
public class ServiceHooksActivator implements BundleActivator {

    private final DocumentSourceHook hook = new DocumentSourceHook();

    public ServiceHooksActivator() {
    }

    @Override
    public void start(BundleContext context) throws InvalidSyntaxException, BundleException {
        // If open throws, start fails with that same exception.
        hook.open(context);
    }

    @Override
    public void stop(BundleContext context) {
        hook.close(context);
    }

}
