/*
 * Boots a fresh embedded Felix for each test with the program, plug-in and hooks bundles. From the
 * program's bundle context, it checks how the hooks bundle presents DocumentSource services: a
 * proxy in front of the plug-in's source, warnings before initialize, caches for documents and,
 * optionally, ID lists, and caches dropped on store events and on DocumentCacheControl calls. It
 * also checks that a report is made for each call that reaches the plug-in. Hits and misses are
 * read off the size of felix.reports. Tests that need the ID cache replace the framework with one
 * started with that cache enabled.
 */
package se.pelrabex.service.hooks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.hooks.service.EventListenerHook;
import org.osgi.framework.hooks.service.FindHook;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.DocumentCacheControl;
import se.pelrabex.extensions.documents.DocumentFilter;
import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.documents.MetaDataType;

/**
 * What the bundle offers, run through the bundles as built; the stand-in program is the bundle
 * that uses the document sources.
 */
class DocumentSourceHookIT {

    /**
     * Service property the hooks bundle puts on each proxy, holding the plug-in bundle's ID; the
     * plug-in's own registration lacks it.
     */
    private static final String PROXIED = "se.pelrabex.proxied.document-source";
    /**
     * Lambdas work because MetaDataType has one method; tests use these as requested columns and
     * as the sort column.
     */
    private static final MetaDataType<?> NAME = () -> "name";
    private static final MetaDataType<?> SIZE = () -> "size";
    private static final List<String> ALPHA = List.of("alpha.txt");

    private EmbeddedFelix felix;

    @BeforeEach
    void start() throws Exception {
        // false turns the ID-list cache off, through the system property the constructor sets
        // before the bundles start.
        felix = new EmbeddedFelix(false);
    }

    @AfterEach
    void stop() throws Exception {
        felix.close();
    }

    /**
     * Opens a repository in the store and initializes the source.
     */
    private DocumentSource ready() throws Exception {
        // With no repository open, a source answers with empty lists without calling the plug-in,
        // so the repository is opened first.
        felix.command("open");
        DocumentSource source = felix.source();
        source.initialize();
        return source;
    }

    private List<String> ids(List<Document> documents) {
        // get() assumes each returned document has an ID; an empty one throws
        // NoSuchElementException.
        return documents.stream().map(document -> document.getID().get()).toList();
    }

    @Test
    void startRegistersHooksAndProxiesActivePlugins() throws Exception {
        BundleContext context = felix.framework.getBundleContext();
        ServiceReference<?> hook = context.getServiceReference(FindHook.class);
        assertEquals(felix.hooks, hook.getBundle());
        // One registration serves both hook interfaces, and its objectClass lists them in this
        // order.
        assertEquals(List.of(FindHook.class.getName(), EventListenerHook.class.getName()),
                List.of((String[]) hook.getProperty("objectClass")));
        assertNotNull(context.getServiceReference(DocumentCacheControl.class));
        // The plug-in was active before the hooks bundle started.
        assertEquals(felix.plugin.getBundleId(), felix.sources().get(0).getProperty(PROXIED));
    }

    @Test
    void laterPluginIsSeenOnlyThroughItsProxy() throws Exception {
        // Restarting the plug-in makes it register after the hooks are in place, which is the case
        // where the hooks must hide its source.
        felix.plugin.stop();
        List<ServiceReference<?>> events = new ArrayList<>();
        // Records each DocumentSource event delivered to the program, to show which registrations
        // it is told of.
        felix.consumer.addServiceListener(event -> events.add(event.getServiceReference()),
                "(objectClass=" + DocumentSource.class.getName() + ")");
        felix.plugin.start();

        List<ServiceReference<DocumentSource>> found = felix.sources();
        assertEquals(1, found.size());
        ServiceReference<DocumentSource> proxy = found.get(0);
        assertEquals(felix.hooks, proxy.getBundle());
        assertEquals("stubs/files", proxy.getProperty("folder"));
        assertEquals(felix.plugin.getBundleId(), proxy.getProperty(PROXIED));
        assertEquals("false", proxy.getProperty("initialized"));
        // Exactly one event, for the proxy: the REGISTERED event of the plug-in's own service does
        // not reach the program.
        assertEquals(List.of(proxy), events);
        // Proxies are hidden from the plug-in too, so its own lookup finds none carrying PROXIED.
        assertTrue(felix.plugin.getBundleContext().getServiceReferences(DocumentSource.class, null)
                .stream().noneMatch(ref -> ref.getProperty(PROXIED) != null));
    }

    @Test
    void callsBeforeInitializeWarnAndGoOn() throws Exception {
        List<LogRecord> warnings = new ArrayList<>();
        // The name must match the hooks bundle's logger exactly, or the filter catches nothing.
        Logger log = Logger.getLogger("se.pelrabex.service.hooks.wiring.DocumentSourceHook");
        // List.add returns true, so the filter records each message yet still lets it be logged.
        log.setFilter(warnings::add);
        try {
            felix.command("open");
            DocumentSource source = felix.source();
            // Without initialize, the call still goes through and returns all three IDs.
            assertEquals(3, source.getDocumentIDs(List.of(), NAME, true).size());
            assertEquals(Level.WARNING, warnings.get(0).getLevel());
            assertTrue(warnings.get(0).getThrown().getMessage().contains("getDocumentIDs()"));

            source.initialize();
            assertEquals("true", felix.sources().get(0).getProperty("initialized"));
            source.getDocumentIDs(List.of(), NAME, true);
            assertEquals(1, warnings.size());
        } finally {
            // Loggers are shared across the JVM, so the filter must be removed even when an
            // assertion fails.
            log.setFilter(null);
        }
    }

    @Test
    void failedInitializeLeavesProxyUninitialized() throws Exception {
        // The plug-in reads this property when it starts, so it is set only around the restart,
        // and its source gets a folder that does not exist.
        System.setProperty("stubs.folder", "missing");
        felix.plugin.stop();
        felix.plugin.start();
        System.clearProperty("stubs.folder");
        // The plug-in's failure reaches the caller as an unchecked exception, and the proxy's flag
        // stays false.
        assertThrows(RuntimeException.class, () -> felix.source().initialize());
        assertEquals("false", felix.sources().get(0).getProperty("initialized"));
    }

    @Test
    void documentsAreCachedWhileTheirColumnsAreCovered() throws Exception {
        DocumentSource source = ready();
        assertEquals(ALPHA, ids(source.getDocuments(ALPHA, List.of(NAME))));
        // Same IDs and columns, so this call is served from the cache and there is still one
        // report.
        assertEquals(ALPHA, ids(source.getDocuments(ALPHA, List.of(NAME))));
        assertEquals(1, felix.reports.size());

        // SIZE was not fetched before, so the cached documents no longer cover the columns and the
        // plug-in is asked again.
        assertEquals(ALPHA, ids(source.getDocuments(ALPHA, List.of(NAME, SIZE))));
        assertEquals(2, felix.reports.size());
    }

    @Test
    void documentIDsAreCachedOnlyWhenEnabled() throws Exception {
        DocumentSource source = ready();
        source.getDocumentIDs(List.of(), NAME, true);
        source.getDocumentIDs(List.of(), NAME, true);
        assertEquals(2, felix.reports.size());

        felix.close();
        // The cache setting is read while the bundles start, so a new framework is needed to turn
        // it on.
        felix = new EmbeddedFelix(true);
        source = ready();
        List<String> ids = List.of("alpha.txt", "beta.txt", "gamma.txt");
        assertEquals(ids, source.getDocumentIDs(List.of(), NAME, true));
        assertEquals(ids, source.getDocumentIDs(List.of(), NAME, true));
        assertEquals(1, felix.reports.size());
    }

    /**
     * Record components named like the accessors implement getFilterString and getSelectedKeys.
     * Record equality makes separately built filters with equal fields equal, which lets the
     * second call below hit the cache.
     */
    private record Filter(String getFilterString, List<Object> getSelectedKeys)
            implements DocumentFilter {

        @Override
        public boolean isFiltering() {
            return true;
        }

        @Override
        public boolean isRemovable() {
            return false;
        }

        @Override
        public boolean isQuickFilter() {
            return false;
        }

    }

    @Test
    void cachedIDListsAreKeyedByFiltersOrderAndSearchSpace() throws Exception {
        felix.close();
        felix = new EmbeddedFelix(true);
        DocumentSource source = ready();
        source.getDocumentIDs(List.of(new Filter("a", List.of("x"))), NAME, true);
        assertEquals(List.of("alpha.txt", "beta.txt", "gamma.txt"),
                source.getDocumentIDs(List.of(new Filter("a", List.of("x"))), NAME, true));
        assertEquals(1, felix.reports.size());

        // Each of the next four calls changes one part of the key (selected keys, sort column,
        // direction, search space), so each is a miss: 1 + 4 = 5 reports.
        source.getDocumentIDs(List.of(new Filter("a", List.of("y"))), NAME, true);
        source.getDocumentIDs(List.of(new Filter("a", List.of("x"))), SIZE, true);
        source.getDocumentIDs(List.of(new Filter("a", List.of("x"))), NAME, false);
        assertEquals(List.of("beta.txt"), source.getDocumentIDs(
                List.of("beta.txt"), List.of(new Filter("a", List.of("x"))), NAME, true));
        assertEquals(5, felix.reports.size());
    }

    @Test
    void repositoryStateOpensClosesAndClearsCaches() throws Exception {
        // Initialized, but no repository is open yet: getDocuments returns an empty list without
        // calling the plug-in.
        DocumentSource source = felix.source();
        source.initialize();
        assertEquals(List.of(), source.getDocuments(ALPHA, List.of(NAME)));

        felix.command("open");
        assertEquals(ALPHA, ids(source.getDocuments(ALPHA, List.of(NAME))));
        source.getDocuments(ALPHA, List.of(NAME));
        assertEquals(1, felix.reports.size());
        // Adding a language drops the document cache, as does reopening below, so each following
        // fetch is a miss and the reports go 1, 2, 3.
        felix.command("addlang", "sv");
        source.getDocuments(ALPHA, List.of(NAME));
        felix.command("open");
        source.getDocuments(ALPHA, List.of(NAME));
        assertEquals(3, felix.reports.size());

        // After close, both methods return empty lists and nothing reaches the plug-in, so the
        // count stays at 3.
        felix.command("close");
        assertEquals(List.of(), source.getDocuments(List.of("beta.txt"), List.of(NAME)));
        assertEquals(List.of(), source.getDocumentIDs(List.of(), NAME, true));
        assertEquals(3, felix.reports.size());
    }

    @Test
    void cacheControlClearsAndInvalidates() throws Exception {
        DocumentSource source = ready();
        List<String> both = List.of("alpha.txt", "beta.txt");
        source.getDocuments(both, List.of(NAME));
        DocumentCacheControl control = felix.consumer.getService(
                felix.consumer.getServiceReference(DocumentCacheControl.class));
        // After clearCaches, the next fetch asks the plug-in for both IDs again.
        control.clearCaches();
        source.getDocuments(both, List.of(NAME));
        assertEquals(both, felix.reports.get(1).ids());

        control.invalidateDocuments(source, ALPHA);
        // Only alpha.txt was invalidated, so beta.txt comes from the cache and alpha.txt is
        // fetched; the cached document comes first in the result.
        assertEquals(List.of("beta.txt", "alpha.txt"), ids(source.getDocuments(both, List.of(NAME))));
        assertEquals(ALPHA, felix.reports.get(2).ids());
    }

    @Test
    void cacheControlHoldsWhileSourcesComeAndGo() throws Exception {
        // This source is kept while the plug-in restarts underneath, so invalidate may be given a
        // source whose registration is gone.
        DocumentSource source = felix.source();
        DocumentCacheControl control = felix.consumer.getService(
                felix.consumer.getServiceReference(DocumentCacheControl.class));
        AtomicBoolean done = new AtomicBoolean();
        // A failed restart is rethrown by join, so the test cannot pass with the plug-in idle.
        CompletableFuture<Void> restarts = CompletableFuture.runAsync(() -> {
            while (!done.get()) {
                try {
                    felix.plugin.stop();
                    felix.plugin.start();
                } catch (BundleException ex) {
                    throw new IllegalStateException(ex);
                }
            }
        });
        try {
            // Runs about one second of open, clear, invalidate and close cycles against the
            // restarts; the test passes if nothing throws.
            for (long end = System.nanoTime() + 1_000_000_000L; System.nanoTime() < end; ) {
                felix.command("open");
                control.clearCaches();
                control.invalidateDocuments(source, ALPHA);
                felix.command("close");
            }
        } finally {
            // Set in finally so the restart loop ends even when a cycle throws; join then waits
            // for the loop and rethrows its failure.
            done.set(true);
            restarts.join();
        }
    }

    @Test
    void pluginChangesReachTheProxy() throws Exception {
        DocumentSource source = ready();
        source.getDocuments(ALPHA, List.of(NAME));
        // A change to the plug-in's registration properties shows up on the proxy, which keeps its
        // initialized flag.
        felix.command("setprop", "color", "red");
        assertEquals("red", felix.sources().get(0).getProperty("color"));
        assertEquals("true", felix.sources().get(0).getProperty("initialized"));
        source.getDocuments(ALPHA, List.of(NAME));
        // The second fetch reached the plug-in, so modifying the plug-in's service dropped its
        // cached documents.
        assertEquals(2, felix.reports.size());

        Object serviceID = felix.sources().get(0).getProperty("service.id");
        felix.plugin.stop();
        assertEquals(List.of(), felix.sources());
        felix.plugin.start();
        // A restart yields a new proxy registration, with a new service.id.
        assertNotEquals(serviceID, felix.sources().get(0).getProperty("service.id"));
    }

    @Test
    void reporterIsToldOfEachFetch() throws Exception {
        DocumentSource source = ready();
        source.getDocuments(ALPHA, List.of(NAME));
        // false sorts by name in descending order, giving gamma, beta, alpha below.
        source.getDocumentIDs(List.of(), NAME, false);

        EmbeddedFelix.Report documents = felix.reports.get(0);
        assertEquals("files", documents.source().getID());
        assertEquals(ALPHA, documents.ids());
        assertEquals(ALPHA, ids(documents.documents()));
        assertNotNull(documents.time());
        EmbeddedFelix.Report ids = felix.reports.get(1);
        assertEquals(List.of("gamma.txt", "beta.txt", "alpha.txt"), ids.ids());
        // A null documents field marks a Report as coming from an ID-list call.
        assertNull(ids.documents());
    }

    @Test
    void stopRemovesHooksAndProxies() throws Exception {
        // Stopping the hooks bundle removes its proxy and its hook, and the program again finds
        // the plug-in's own registration.
        felix.hooks.stop();
        List<ServiceReference<DocumentSource>> found = felix.sources();
        assertEquals(1, found.size());
        assertEquals(felix.plugin, found.get(0).getBundle());
        assertNull(felix.framework.getBundleContext().getServiceReference(FindHook.class));
    }

}
