package se.pelrabex.service.hooks.logic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import se.pelrabex.extensions.documents.DocumentCacheControl;
import se.pelrabex.extensions.documents.DocumentSource;

public class DocumentSourceCacheControl implements DocumentCacheControl {

    private static final Logger LOG = Logger.getLogger(
            DocumentSourceCacheControl.class.getName());

    /**
     * Keys are compared by identity, so two proxies that are equal, or that share an ID, still get
     * separate caches.
     */
    private final Map<DocumentSource, DocumentSourceCacheImpl> caches
            = Collections.synchronizedMap(new IdentityHashMap<>());
    private final AtomicBoolean repositoryOpen = new AtomicBoolean(false);

    public boolean isRepositoryOpen() {
        return this.repositoryOpen.get();
    }

    public void addCache(DocumentSource proxy, DocumentSourceCacheImpl cache) {
        caches.put(proxy, cache);
    }

    public void removeCache(DocumentSource proxy) {
        // The cache is cleared and its executor shut down before the entry goes, so a removed
        // proxy leaves no work running.
        DocumentSourceCacheImpl cache = caches.get(proxy);
        if (cache != null) {
            cache.clear();
            cache.shutdown();
        }
        caches.remove(proxy);
    }

    public void removeAll() {
        // Keys are copied first, because removeCache changes the map while the loop runs.
        List<DocumentSource> sources = new ArrayList<>(caches.keySet());
        for (DocumentSource source : sources) {
            removeCache(source);
        }
    }

    public void setRepositoryOpen(boolean open) {
        this.repositoryOpen.set(open);
        // The flag is set before the caches are told, so a cache added later can read the current
        // state from isRepositoryOpen. The map is held while it is iterated, as a synchronized map
        // needs, so a cache added or removed meanwhile does not break off the loop.
        synchronized (caches) {
            for (DocumentSourceCacheImpl cache : caches.values()) {
                cache.setRepositoryOpen(open);
            }
        }
    }

    @Override
    public void clearCaches() {
        synchronized (caches) {
            for (DocumentSourceCacheImpl cache : caches.values()) {
                cache.clear();
            }
        }
    }

    /**
     * Removes the given document IDs from every registered cache.
     */
    @Override
    public void invalidateDocuments(
            DocumentSource documentSource, List<String> documentIDs) {
        // Every cache is invalidated, not only the one for documentSource, since the same IDs may
        // be cached under several proxies.
        synchronized (caches) {
            for (Map.Entry<DocumentSource,DocumentSourceCacheImpl> entry : caches.entrySet()) {
                entry.getValue().invalidate(documentIDs);
            }
        }
    }

    public void invalidateIDs(DocumentSource documentSource) {
        // Matching is by source ID, so every proxy with that ID has its ID lists dropped.
        synchronized (caches) {
            caches.entrySet().stream()
                    .filter(entry -> entry.getKey().getID().equals(documentSource.getID()))
                    .map(Map.Entry::getValue)
                    .forEach(cache -> cache.invalidateIDs());
        }
    }

}
