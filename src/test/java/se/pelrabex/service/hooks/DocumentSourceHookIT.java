package se.pelrabex.service.hooks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.hooks.service.EventListenerHook;
import org.osgi.framework.hooks.service.FindHook;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.DocumentCacheControl;
import se.pelrabex.extensions.documents.DocumentFilter;
import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.documents.MetaDataType;

/**
 * Each job of the bundle, run through the bundles as built; the stand-in program is the bundle
 * that uses the document sources.
 */
class DocumentSourceHookIT {

    private static final String PROXIED = "se.pelrabex.proxied.document-source";
    private static final MetaDataType<?> NAME = () -> "name";
    private static final MetaDataType<?> SIZE = () -> "size";
    private static final List<String> ALPHA = List.of("alpha.txt");

    private EmbeddedFelix felix;

    @BeforeEach
    void start() throws Exception {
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
        felix.command("open");
        DocumentSource source = felix.source();
        source.initialize();
        return source;
    }

    private List<String> ids(List<Document> documents) {
        return documents.stream().map(document -> document.getID().get()).toList();
    }

    @Test
    void startRegistersHooksAndProxiesActivePlugins() throws Exception {
        BundleContext context = felix.framework.getBundleContext();
        ServiceReference<?> hook = context.getServiceReference(FindHook.class);
        assertEquals(felix.hooks, hook.getBundle());
        assertEquals(List.of(FindHook.class.getName(), EventListenerHook.class.getName()),
                List.of((String[]) hook.getProperty("objectClass")));
        assertNotNull(context.getServiceReference(DocumentCacheControl.class));
        // The plug-in was active before the hooks bundle started.
        assertEquals(felix.plugin.getBundleId(), felix.sources().get(0).getProperty(PROXIED));
    }

    @Test
    void laterPluginIsSeenOnlyThroughItsProxy() throws Exception {
        felix.plugin.stop();
        List<ServiceReference<?>> events = new ArrayList<>();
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
        assertEquals(List.of(proxy), events);
        assertTrue(felix.plugin.getBundleContext().getServiceReferences(DocumentSource.class, null)
                .stream().noneMatch(ref -> ref.getProperty(PROXIED) != null));
    }

    @Test
    void repositoryStateOpensClosesAndClearsCaches() throws Exception {
        DocumentSource source = felix.source();
        source.initialize();
        assertEquals(List.of(), source.getDocuments(ALPHA, List.of(NAME)));

        felix.command("open");
        assertEquals(ALPHA, ids(source.getDocuments(ALPHA, List.of(NAME))));
        source.getDocuments(ALPHA, List.of(NAME));
        assertEquals(1, felix.reports.size());
        felix.command("addlang", "sv");
        source.getDocuments(ALPHA, List.of(NAME));
        felix.command("open");
        source.getDocuments(ALPHA, List.of(NAME));
        assertEquals(3, felix.reports.size());

        felix.command("close");
        assertEquals(List.of(), source.getDocuments(List.of("beta.txt"), List.of(NAME)));
        assertEquals(List.of(), source.getDocumentIDs(List.of(), NAME, true));
        assertEquals(3, felix.reports.size());
    }

}
