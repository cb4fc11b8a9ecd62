/*
 * Lets callers add and remove listeners for two kinds of store events: repositories being opened
 * or closing, and languages being added, edited, removed or changed.
 */
package se.pelrabex.extensions.store;

import se.pelrabex.extensions.store.event.MTLanguageListener;
import se.pelrabex.extensions.store.event.MTRepositoryStateListener;

/**
 * The program's store of repositories and languages.
 */
public interface MTStore {

    void addRepositoryStateListener(MTRepositoryStateListener listener);

    void removeRepositoryStateListener(MTRepositoryStateListener listener);

    void addLanguageListener(MTLanguageListener listener);

    void removeLanguageListener(MTLanguageListener listener);

}
