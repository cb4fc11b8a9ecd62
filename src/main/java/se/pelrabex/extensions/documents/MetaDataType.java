package se.pelrabex.extensions.documents;

/**
 * A column of document data, known by its ID.
 */
public interface MetaDataType<T> {

    /**
     * A call asking for a column not yet cached fetches the documents again.
     */
    String getID();

}
