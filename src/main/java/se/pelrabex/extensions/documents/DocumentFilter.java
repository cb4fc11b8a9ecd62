/*
 * A filter passed when asking a source for document IDs: its string, three flags and selected
 * keys.
 */
package se.pelrabex.extensions.documents;

import java.util.List;

public interface DocumentFilter {

    String getFilterString();

    boolean isFiltering();

    boolean isRemovable();

    boolean isQuickFilter();

    List<Object> getSelectedKeys();

}
