/*
 * Stand-in for the program's MTStore (see Activator): Gogo commands open and close a repository
 * and add a language, each telling the listeners it holds.
 */
package stubs.program;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.event.MTLanguageListener;
import se.pelrabex.extensions.store.event.MTRepositoryStateListener;

public class Store implements MTStore {

    private final List<MTRepositoryStateListener> repositoryListeners = new CopyOnWriteArrayList<>();
    private final List<MTLanguageListener> languageListeners = new CopyOnWriteArrayList<>();
    private final MTRepositoryHeader repository = new MTRepositoryHeader() {
    };
    private final MTWorkspaceHeader workspace = new MTWorkspaceHeader() {
    };

    @Override
    public void addRepositoryStateListener(MTRepositoryStateListener listener) {
        repositoryListeners.add(listener);
        System.out.println("store: repository state listener added");
    }

    @Override
    public void removeRepositoryStateListener(MTRepositoryStateListener listener) {
        repositoryListeners.remove(listener);
        System.out.println("store: repository state listener removed");
    }

    @Override
    public void addLanguageListener(MTLanguageListener listener) {
        languageListeners.add(listener);
        System.out.println("store: language listener added");
    }

    @Override
    public void removeLanguageListener(MTLanguageListener listener) {
        languageListeners.remove(listener);
        System.out.println("store: language listener removed");
    }

    public void open() {
        repositoryListeners.forEach(listener -> listener.repositoryOpened(repository, workspace));
    }

    public void close() {
        repositoryListeners.forEach(listener -> listener.repositoryClosing(repository, workspace));
    }

    public void addlang(String code) {
        MTLanguage language = new MTLanguage() {
            @Override
            public String toString() {
                return code;
            }
        };
        languageListeners.forEach(listener -> listener.languageAdded(language));
    }

}
