package se.pelrabex.extensions.documents;

import java.time.Duration;
import java.util.List;

/**
 * Optional service that is told of each call that reaches a document source.
 */
public interface DocumentSourceReporter {

    /**
     * requestedIDs holds only the IDs that reached the source; IDs served from cache are left out.
     */
    void reportGetDocuments(
            DocumentSource source, List<String> requestedIDs, List<Document> returnedDocuments,
            Duration time);

    void reportGetDocumentIDs(DocumentSource source, List<String> returnedIDs, Duration time);

}
