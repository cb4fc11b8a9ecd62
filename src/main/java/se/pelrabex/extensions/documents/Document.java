/*
 * Declares a document, whose one member gives its ID, which may be absent.
 */
package se.pelrabex.extensions.documents;

import java.util.Optional;

public interface Document {

    Optional<String> getID();

}
