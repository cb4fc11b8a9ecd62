/*
 * Callbacks for a store language being added, edited or removed, or replaced, where both old and
 * new are given.
 */
package se.pelrabex.extensions.store.event;

import se.pelrabex.extensions.store.MTLanguage;

public interface MTLanguageListener {

    void languageAdded(MTLanguage language);

    void languageEdited(MTLanguage language);

    void languageRemoved(MTLanguage language);

    void languageChanged(MTLanguage oldLanguage, MTLanguage newLanguage);

}
