package se.pelrabex.service.hooks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.documents.DocumentSourceReporter;

/**
 * An embedded Felix running the bundles as built: the stand-in program, the stand-in document
 * plug-in and, last, the hooks bundle. The system bundle exports the extension API, so the tests
 * share its classes with the bundles.
 */
final class EmbeddedFelix implements AutoCloseable {

    final Framework framework;
    final Bundle program;
    final Bundle plugin;
    final Bundle hooks;
    /**
     * The stand-in program's context, which finds and calls the document sources.
     */
    final BundleContext consumer;
    /**
     * What the reporter was told, one entry for each call that reached the plug-in.
     */
    final List<Report> reports = new CopyOnWriteArrayList<>();

    record Report(DocumentSource source, List<String> ids, List<Document> documents, Duration time) {
    }

    /**
     * @param idCache the value of 2c8.docPluginCacheEnabled while the bundles start
     */
    EmbeddedFelix(boolean idCache) throws Exception {
        // Set before the bundles start below; close clears it again.
        System.setProperty("2c8.docPluginCacheEnabled", String.valueOf(idCache));
        // Storage is wiped on first init, so bundles left by an earlier test are not reused. The
        // extra system packages make tests and bundles share one class for each API interface;
        // otherwise services would not cast to the tests' types.
        framework = new FrameworkFactory().newFramework(Map.of(
                Constants.FRAMEWORK_STORAGE, "target/felix-test",
                Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT,
                Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "se.pelrabex.extensions.documents;"
                        + "se.pelrabex.extensions.store;se.pelrabex.extensions.store.event;"
                        + "version=1.0.0"));
        framework.start();
        program = start("-program");
        plugin = start("-plugin");
        // Hooks start last, so the plug-in's source already exists and must be proxied when they
        // start.
        hooks = start("");
        consumer = program.getBundleContext();

        // Ranked above the stand-in's printing reporter, so this one is told.
        Dictionary<String, Object> ranking = new Hashtable<>(Map.of(Constants.SERVICE_RANKING, 1));
        consumer.registerService(DocumentSourceReporter.class, new DocumentSourceReporter() {
            @Override
            public void reportGetDocuments(DocumentSource source, List<String> requestedIDs,
                    List<Document> returnedDocuments, Duration time) {
                reports.add(new Report(source, requestedIDs, returnedDocuments, time));
            }

            @Override
            public void reportGetDocumentIDs(
                    DocumentSource source, List<String> returnedIDs, Duration time) {
                // null documents mark an ID report, as the tests check.
                reports.add(new Report(source, returnedIDs, null, time));
            }
        }, ranking);
    }

    private Bundle start(String classifier) throws Exception {
        BundleContext system = framework.getBundleContext();
        Bundle bundle = system.installBundle(
                "file:" + System.getProperty("bundles.base") + classifier + ".jar");
        bundle.start();
        return bundle;
    }

    List<ServiceReference<DocumentSource>> sources() throws Exception {
        // The Class form gives an empty collection, not null, when nothing matches.
        return new ArrayList<>(consumer.getServiceReferences(DocumentSource.class, null));
    }

    /**
     * The one document source that the consumer finds.
     */
    DocumentSource source() throws Exception {
        List<ServiceReference<DocumentSource>> sources = sources();
        assertEquals(1, sources.size());
        return consumer.getService(sources.get(0));
    }

    /**
     * Calls a stand-in's Gogo command as the shell does.
     */
    Object command(String function, Object... args) throws Exception {
        // The String form returns null when nothing matches, so [0] throws then.
        Object commands = consumer.getService(consumer.getServiceReferences(
                (String) null, "(osgi.command.function=" + function + ")")[0]);
        for (Method method : commands.getClass().getMethods()) {
            // Matched by name and argument count only; the first match wins.
            if (method.getName().equals(function) && method.getParameterCount() == args.length) {
                return method.invoke(commands, args);
            }
        }
        throw new NoSuchMethodException(function);
    }

    @Override
    public void close() throws Exception {
        framework.stop();
        // Waits up to ten seconds, so the next test's framework can wipe and reuse the storage.
        framework.waitForStop(10000);
        System.clearProperty("2c8.docPluginCacheEnabled");
    }

}
