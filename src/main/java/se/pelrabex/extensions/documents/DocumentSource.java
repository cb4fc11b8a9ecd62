package se.pelrabex.extensions.documents;

import java.util.Collection;
import java.util.List;

/**
 * A source of documents, registered as a service by a document plug-in.
 */
public interface DocumentSource {

    String getID();

    /**
     * Through the proxy, calls made before this still run but log a warning; a failed initialize
     * leaves the proxy uninitialized.
     */
    void initialize();

    List<Document> getDocuments(List<String> ids, Collection<? extends MetaDataType<?>> columns);

    List<String> getDocumentIDs(
            Collection<DocumentFilter> filters, MetaDataType<?> orderBy, boolean ascendingOrder);

    /**
     * As the three-argument form, but only IDs in the given search space are returned.
     */
    List<String> getDocumentIDs(
            Collection<String> searchSpace, Collection<DocumentFilter> filters,
            MetaDataType<?> orderBy, boolean ascendingOrder);

}
