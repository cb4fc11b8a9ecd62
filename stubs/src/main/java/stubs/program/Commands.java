/*
 * Stand-in for the program's bundles that read documents (see Activator): Gogo commands that
 * find the document sources and call them, and the DocumentCacheControl service.
 */
package stubs.program;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.DocumentCacheControl;
import se.pelrabex.extensions.documents.DocumentFilter;
import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.documents.MetaDataType;

public class Commands {

    private final BundleContext context;

    public Commands(BundleContext context) {
        this.context = context;
    }

    /**
     * Lists the document sources this bundle finds, with their service properties.
     */
    public void sources() throws InvalidSyntaxException {
        for (ServiceReference<DocumentSource> ref
                : context.getServiceReferences(DocumentSource.class, null)) {
            StringBuilder line = new StringBuilder(context.getService(ref).getID());
            for (String key : ref.getPropertyKeys()) {
                Object value = ref.getProperty(key);
                line.append(' ').append(key).append('=').append(
                        value instanceof String[] ? String.join(",", (String[]) value) : value);
            }
            System.out.println(line);
        }
    }

    public void init(String source) throws InvalidSyntaxException {
        find(source).initialize();
    }

    /**
     * Filters are comma-separated strings that an ID must contain; "" for none.
     */
    public List<String> ids(String source, String filters, String orderBy, boolean ascending)
            throws InvalidSyntaxException {
        return find(source).getDocumentIDs(filters(filters), new Column(orderBy), ascending);
    }

    public List<String> ids(String source, String filters, String orderBy, boolean ascending,
            String searchSpace) throws InvalidSyntaxException {
        return find(source).getDocumentIDs(
                split(searchSpace), filters(filters), new Column(orderBy), ascending);
    }

    /**
     * Prints each document of the comma-separated IDs with the values of the columns asked for.
     */
    public void docs(String source, String ids, String columns) throws InvalidSyntaxException {
        List<Column> asked = split(columns).stream().map(Column::new).collect(Collectors.toList());
        for (Document document : find(source).getDocuments(split(ids), asked)) {
            System.out.println(document);
        }
    }

    public void clear() {
        control().clearCaches();
    }

    public void invalidate(String source, String ids) throws InvalidSyntaxException {
        control().invalidateDocuments(find(source), split(ids));
    }

    private DocumentCacheControl control() {
        return context.getService(context.getServiceReference(DocumentCacheControl.class));
    }

    private DocumentSource find(String id) throws InvalidSyntaxException {
        for (ServiceReference<DocumentSource> ref
                : context.getServiceReferences(DocumentSource.class, null)) {
            DocumentSource source = context.getService(ref);
            if (source.getID().equals(id)) {
                return source;
            }
        }
        throw new IllegalArgumentException("No document source " + id);
    }

    private static List<String> split(String list) {
        return Arrays.stream(list.split(",")).filter(s -> !s.isBlank()).collect(Collectors.toList());
    }

    private static Collection<DocumentFilter> filters(String filters) {
        return split(filters).stream().map(TextFilter::new).collect(Collectors.toList());
    }

    private record Column(String id) implements MetaDataType<Object> {

        @Override
        public String getID() {
            return id;
        }

    }

    private record TextFilter(String text) implements DocumentFilter {

        @Override
        public String getFilterString() {
            return text;
        }

        @Override
        public boolean isFiltering() {
            return true;
        }

        @Override
        public boolean isRemovable() {
            return true;
        }

        @Override
        public boolean isQuickFilter() {
            return false;
        }

        @Override
        public List<Object> getSelectedKeys() {
            return List.of();
        }

    }

}
