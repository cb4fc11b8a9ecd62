package se.pelrabex.extensions.documents;

import java.util.List;

/**
 * Service that clears the caches kept for document sources.
 */
public interface DocumentCacheControl {

    void clearCaches();

    /**
     * Only the listed IDs of that source are fetched again afterwards; other cached documents
     * stay.
     */
    void invalidateDocuments(DocumentSource documentSource, List<String> documentIDs);

}
