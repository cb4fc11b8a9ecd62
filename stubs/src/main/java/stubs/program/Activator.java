/*
 * Stand-in for the rest of the program, which is not part of this repository: its MTStore (Store),
 * a DocumentSourceReporter that prints each report, and Gogo commands that use the document
 * sources as any other bundle of the program would (Commands).
 */
package stubs.program;

import java.time.Duration;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.documents.DocumentSourceReporter;
import se.pelrabex.extensions.store.MTStore;

public class Activator implements BundleActivator {

    @Override
    public void start(BundleContext context) {
        Store store = new Store();
        context.registerService(MTStore.class, store, null);
        context.registerService(Object.class, store, commands("store", "open", "close", "addlang"));
        context.registerService(Object.class, new Commands(context), commands(
                "docs", "sources", "init", "ids", "docs", "clear", "invalidate"));

        context.registerService(DocumentSourceReporter.class, new DocumentSourceReporter() {
            @Override
            public void reportGetDocuments(DocumentSource source, List<String> requestedIDs,
                    List<Document> returnedDocuments, Duration time) {
                System.out.println("reporter: getDocuments " + source.getID() + " " + requestedIDs
                        + " -> " + returnedDocuments.size() + " documents in " + time);
            }

            @Override
            public void reportGetDocumentIDs(
                    DocumentSource source, List<String> returnedIDs, Duration time) {
                System.out.println("reporter: getDocumentIDs " + source.getID() + " -> "
                        + returnedIDs + " in " + time);
            }
        }, null);
    }

    @Override
    public void stop(BundleContext context) {
    }

    private static Dictionary<String, Object> commands(String scope, String... functions) {
        Dictionary<String, Object> properties = new Hashtable<>();
        properties.put("osgi.command.scope", scope);
        properties.put("osgi.command.function", functions);
        return properties;
    }

}
