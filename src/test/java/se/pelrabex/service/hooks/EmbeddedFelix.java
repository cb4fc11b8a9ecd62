package se.pelrabex.service.hooks;

import java.util.Map;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/**
 * An embedded Felix running the bundles as built; the system bundle exports the extension API, so
 * the tests share its classes with the bundles.
 */
final class EmbeddedFelix implements AutoCloseable {

    final Framework framework;
    final Bundle hooks;

    EmbeddedFelix() throws Exception {
        framework = new FrameworkFactory().newFramework(Map.of(
                Constants.FRAMEWORK_STORAGE, "target/felix-test",
                Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT,
                Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "se.pelrabex.extensions.documents;"
                        + "se.pelrabex.extensions.store;se.pelrabex.extensions.store.event;"
                        + "version=1.0.0"));
        framework.start();
        hooks = start("");
    }

    private Bundle start(String classifier) throws Exception {
        BundleContext system = framework.getBundleContext();
        Bundle bundle = system.installBundle(
                "file:" + System.getProperty("bundles.base") + classifier + ".jar");
        bundle.start();
        return bundle;
    }

    @Override
    public void close() throws Exception {
        framework.stop();
        framework.waitForStop(10000);
    }

}
