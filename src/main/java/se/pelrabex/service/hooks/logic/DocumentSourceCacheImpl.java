/*
 * Caches, for one proxied document source, documents by ID and lists of document IDs by query, and
 * sends misses to that source on a thread pool. Each read first checks its map without locking,
 * then registers the calling thread, takes that map's lock and looks again before calling the
 * source, so one fetch per map runs at a time. A shared open flag gates every read: while closed,
 * reads return empty lists, and closing interrupts registered threads so they stop waiting. Expiry
 * comes from system properties read when the class loads, and each fetch is reported to a reporter
 * service when one is registered.
 */
package se.pelrabex.service.hooks.logic;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.DocumentFilter;
import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.documents.DocumentSourceReporter;
import se.pelrabex.extensions.documents.MetaDataType;

/**
 * Cache documents (based on their id) and documentIDs (based on their filters,
 * search space and ordering).
 *
 */
public class DocumentSourceCacheImpl {

    /**
     * Declared before the two strategy fields because static fields initialize in textual order
     * and getPreferredEvictionStrategy logs through LOG when parsing fails; declared later, it
     * would still be null there.
     */
    private static final Logger LOG = Logger.getLogger(DocumentSourceCacheImpl.class.getName());
    /**
     * Read once when the class loads, from 2c8.docPluginCacheEnabled and
     * 2c8.docPluginCacheTimeout; later property changes do not affect it.
     */
    private static final EvictionStrategy DOCUMENT_ID_EVICTION = getPreferredEvictionStrategy();
    /**
     * Built from the same properties but raised to at least five minutes, so documents are cached
     * even when ID caching is off.
     */
    private static final EvictionStrategy DOCUMENT_EVICTION = getDocumentEvictionStrategy();
    /**
     * Matches lowercase hyphenated 8-4-4-4-12 hex IDs; used only to log a warning in
     * callGetDocuments, never to reject an ID.
     */
    private static final Pattern MT_DOCUMENTS_ID = Pattern.compile("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$");

    /**
     * Document ID to cached document; a ConcurrentHashMap, so the lock-free fast path can read
     * while a locked fetch writes.
     */
    private final Map<String, CachedDocument> documentCache;
    /**
     * Held around the slow path of getDocuments, so at most one document fetch for this source
     * runs at a time.
     */
    private final ReentrantLock documentCacheLock = new ReentrantLock();
    /**
     * Keyed by a snapshot of the query; each value holds an ID list and the time it was stored.
     */
    private final Map<CachedDocumentIDsKey, CachedDocumentIDs> documentIDsCache;
    /**
     * Serializes slow-path lookups and source calls in getDocumentIDs, independently of
     * documentCacheLock.
     */
    private final ReentrantLock documentIDsCacheLock = new ReentrantLock();
    private final DocumentSource proxied;
    private final BundleContext ctx;
    /**
     * Threads currently in a slow path, so a close can interrupt them; a plain HashSet, guarded by
     * synchronizing on the set itself wherever it is touched.
     */
    private final Set<Thread> runningThreads = new HashSet<>();
    /**
     * Local copy of the open state; starts at the constructor argument and is checked before and
     * after each lock and source call.
     */
    private final AtomicBoolean repositoryOpen = new AtomicBoolean(false);
    /**
     * Runs each source call so the requesting thread waits on a Future, a wait that ends with
     * InterruptedException when the thread is interrupted.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    static {
        // Logs "never", "forever" or an ISO-8601 duration such as PT5M, from
        // EvictionStrategy.toString.
        LOG.info("Will cache IDs from document plugins for " + DOCUMENT_ID_EVICTION);
        LOG.info("Will cache documents from document plugins for " + DOCUMENT_EVICTION);
    }

    /**
     * The initial open state is passed in so a cache created while the repository is already open
     * serves reads at once.
     */
    public DocumentSourceCacheImpl(
            DocumentSource proxied, BundleContext ctx, boolean repositoryOpen) {
        this.repositoryOpen.set(repositoryOpen);
        documentCache = new ConcurrentHashMap<>();
        documentIDsCache = new ConcurrentHashMap<>();
        this.proxied = proxied;
        this.ctx = ctx;
    }

    /**
     * Empties both maps without interrupting threads; a fetch already past its checks can still
     * store its result afterwards.
     */
    public void clear() {
        documentCache.clear();
        documentIDsCache.clear();
    }

    /**
     * Removes only document entries; IDs not cached are ignored, and cached ID lists that contain
     * them stay.
     */
    public void invalidate(List<String> ids) {
        ids.forEach(documentCache::remove);
    }

    /**
     * Drops every cached ID list and leaves cached documents in place.
     */
    public void invalidateIDs() {
        documentIDsCache.clear();
    }

    /**
     * Set if the repository is open,
     *
     * If the repository is closed running threads are interrupted.
     *
     * @param open
     */
    public void setRepositoryOpen(boolean open) {
        // Opening only sets the flag; closing also interrupts the threads in a slow path, which
        // then return an empty list.
        this.repositoryOpen.set(open);
        if (!open) {
            killRunningThreads();
        }
    }

    /**
     * Kill all running operations.
     */
    private void killRunningThreads() {
        // Only registered threads are interrupted, so a thread on a lock-free fast path is not.
        synchronized (runningThreads) {
            for (Thread thread : runningThreads) {
                thread.interrupt();
            }
        }
    }

    public void shutdown() {
        // Lets submitted source calls finish but accepts no new ones; after this, a cache miss
        // gets a RejectedExecutionException from submit.
        executor.shutdown();
    }

    public List<Document> getDocuments(
            List<String> ids, Collection<? extends MetaDataType<?>> columns) {

        // While closed, the result is an empty list even for IDs that are cached.
        if (!repositoryOpen.get()) {
            return List.of();
        }

        // Lookup without locking, stopping at the first miss.
        // This avoids unnecessary locking when we find all data in the cache.
        List<Document> foundInCache = new ArrayList<>();
        // Example: for ids [a, b] with a cached and b missing, the loop stops at b with one hit;
        // the sizes differ, so the locked path runs. An empty ids list returns an empty list here.
        for (String id : ids) {
            CachedDocument cacheValue = documentCache.get(id);
            if (cacheValue == null || cacheValue.shouldEvict(id, columns)) {
                break;
            }
            foundInCache.add(cacheValue.document);
        }
        if (foundInCache.size() == ids.size()) {
            return foundInCache;
        }

        try {
            // Registered before waiting on the lock, so a close during the wait can interrupt this
            // thread.
            synchronized (runningThreads) {
                runningThreads.add(Thread.currentThread());
            }

            // tryLock ignores a pending interrupt, so a free lock is taken at once; only a held
            // lock blocks in lockInterruptibly, which throws InterruptedException if interrupted
            // before or during the wait.
            if (!documentCacheLock.tryLock()) {
                // Wait for the lock, but allow being interrupted when the
                // repository is closed.
                documentCacheLock.lockInterruptibly();
            }

            try {
                // Checked again because the repository may have closed while this thread waited
                // for the lock.
                if (!repositoryOpen.get()) {
                    return List.of();
                }

                List<Document> result = new ArrayList<>();
                List<Document> addToCache = new ArrayList<>();
                // Starts as all requested IDs; each ID served from the cache is removed once,
                // leaving the IDs to fetch.
                List<String> nonCachedIds = new ArrayList<>(ids);

                // Under the lock, stale entries are removed rather than skipped; an entry is stale
                // when expired or when it lacks any requested column. Cached documents come first
                // in the result and fetched ones after, so the result need not follow the order of
                // ids.
                for (String id : ids) {
                    CachedDocument cacheValue = documentCache.get(id);
                    if (cacheValue != null) {
                        if (cacheValue.shouldEvict(id, columns)) {
                            documentCache.remove(id);
                        } else {
                            result.add(cacheValue.document);
                            nonCachedIds.remove(id);
                        }
                    }
                }

                if (!nonCachedIds.isEmpty()) {
                    Instant start = Instant.now();
                    List<Document> fresh = callGetDocuments(nonCachedIds, columns);
                    // The measured time spans the whole call including the executor hand-off; the
                    // call is reported even if the repository then turns out closed.
                    reportGetDocuments(proxied, nonCachedIds, fresh, Duration.between(start, Instant.now()));
                    // Closed during the call: the fetched documents are neither returned nor
                    // cached.
                    if (!repositoryOpen.get()) {
                        return List.of();
                    }
                    result.addAll(fresh);
                    addToCache.addAll(fresh);
                }

                // Documents without an ID are returned but not cached. Each entry records this
                // request's columns, so a later request for more columns misses.
                for (Document document : addToCache) {
                    Optional<String> optionalID = document.getID();
                    optionalID.ifPresent(id -> {
                        CachedDocument cacheValue = new CachedDocument(document, columns);
                        documentCache.put(id, cacheValue);
                    });
                }

                return result;
            } finally {
                documentCacheLock.unlock();
            }
        } catch (InterruptedException ex) {
            // Reached when a close interrupts the lock wait or the wait on the source call; the
            // caller gets an empty list, as for a closed repository.
            return List.of();
        } finally {
            // Runs on every exit, including thrown RuntimeExceptions, so a later close does not
            // interrupt a thread that has left.
            synchronized (runningThreads) {
                runningThreads.remove(Thread.currentThread());
            }
            // A close that found this thread not waiting leaves its interrupt pending; it is
            // cleared so it does not reach the caller's next wait.
            if (!repositoryOpen.get()) {
                Thread.interrupted();
            }
        }
    }

    private List<Document> callGetDocuments(
            List<String> ids, Collection<? extends MetaDataType<?>> columns)
            throws InterruptedException {
        try {
            // For any source whose ID is not "mt.documents", an ID matching MT_DOCUMENTS_ID only
            // logs a warning and the call goes ahead with all IDs; the logged RuntimeException
            // carries the current stack trace and is not thrown.
            if (!"mt.documents".equals(proxied.getID())) {
                if (ids.stream().anyMatch( docId -> MT_DOCUMENTS_ID.matcher(docId).matches())) {
                    LOG.log(Level.WARNING, "Incorrectly sending internal document ID to plugin - update issue MT-9047 with stacktrace", new RuntimeException());
                }
            }
            // An interrupt ends this Future.get wait; it does not by itself stop the source call
            // running on the pool thread.
            return executor.submit(() -> proxied.getDocuments(ids, columns)).get();
        } catch (ExecutionException ex) {
            // The source's own exception becomes the cause of an unchecked exception; the callers'
            // finally blocks still release the lock and deregister the thread.
            throw new RuntimeException(ex.getCause());
        }
    }

    /**
     * Returns the source's ID list, cached per query only when ID caching is enabled; a cache hit
     * returns a fresh copy, so callers may change it.
     */
    public List<String> getDocumentIDs(boolean searchSpaceIncluded, Collection<String> searchSpace, Collection<DocumentFilter> filters, MetaDataType orderBy, boolean ascendingOrder) {
        if (!repositoryOpen.get()) {
            return List.of();
        }

        // Built from copies and snapshots before any lock, so later changes to the caller's
        // collections or filters do not alter a stored key.
        CachedDocumentIDsKey key = CachedDocumentIDsKey.create(searchSpaceIncluded, searchSpace, filters, orderBy, ascendingOrder);

        {
            // we do a faster cache lookup first to try to avoid the more expensive lock.
            // of course nothing to be gained if the cache is disabled
            CachedDocumentIDs cachedValue = documentIDsCache.get(key);
            // When ID caching is disabled nothing is ever stored, so this lookup always misses.
            if (cachedValue != null && !cachedValue.shouldEvict()) {
                return new ArrayList<>(cachedValue.ids);
            }
        }

        try {
            synchronized (runningThreads) {
                runningThreads.add(Thread.currentThread());
            }

            if (!documentIDsCacheLock.tryLock()) {
                // Wait for the lock, but allow being interrupted when the
                // repository is closed.
                documentIDsCacheLock.lockInterruptibly();
            }

            try {
                if (!repositoryOpen.get()) {
                    return List.of();
                }

                // With caching disabled the lock is still taken, so ID queries on this instance
                // still reach the source one at a time.
                if (DOCUMENT_ID_EVICTION.isCacheEnabled()) {
                    CachedDocumentIDs cachedValue = documentIDsCache.get(key);
                    if (cachedValue != null) {
                        if (cachedValue.shouldEvict()) {
                            documentIDsCache.remove(key);
                        } else {
                            return new ArrayList<>(cachedValue.ids);
                        }
                    }

                    Instant start = Instant.now();
                    // searchSpaceIncluded picks the overload; when false the search space is not
                    // passed to the source, though it is still part of the key.
                    List<String> freshIDs = searchSpaceIncluded
                            ? callGetDocumentIDs(searchSpace, filters, orderBy, ascendingOrder)
                            : callGetDocumentIDs(filters, orderBy, ascendingOrder);
                    reportGetDocumentIDs(proxied, freshIDs, Duration.between(start, Instant.now()));
                    if (!repositoryOpen.get()) {
                        return List.of();
                    }
                    // A copy is stored, so changes to the returned list do not reach the cache;
                    // the time is taken after the call, so expiry counts from when the IDs
                    // arrived.
                    documentIDsCache.put(key, new CachedDocumentIDs(new ArrayList<>(freshIDs), Instant.now()));

                    return freshIDs;

                } else {
                    Instant start = Instant.now();
                    List<String> ids = searchSpaceIncluded
                            ? callGetDocumentIDs(searchSpace, filters, orderBy, ascendingOrder)
                            : callGetDocumentIDs(filters, orderBy, ascendingOrder);
                    reportGetDocumentIDs(proxied, ids, Duration.between(start, Instant.now()));
                    if (!repositoryOpen.get()) {
                        return List.of();
                    }
                    return ids;
                }
            } finally {
                documentIDsCacheLock.unlock();
            }
        } catch (InterruptedException ex) {
            return List.of();
        } finally {
            synchronized (runningThreads) {
                runningThreads.remove(Thread.currentThread());
            }
            // A close that found this thread not waiting leaves its interrupt pending; it is
            // cleared so it does not reach the caller's next wait.
            if (!repositoryOpen.get()) {
                Thread.interrupted();
            }
        }
    }

    private List<String> callGetDocumentIDs(
            Collection<DocumentFilter> filters, MetaDataType orderBy, boolean ascendingOrder)
            throws InterruptedException {
        try {
            // Same Future wrapping as callGetDocuments, without the ID check.
            return executor.submit(() -> proxied.getDocumentIDs(filters, orderBy, ascendingOrder)).get();
        } catch (ExecutionException ex) {
            throw new RuntimeException(ex.getCause());
        }
    }

    private List<String> callGetDocumentIDs(
            Collection<String> searchSpace, Collection<DocumentFilter> filters, MetaDataType orderBy, boolean ascendingOrder)
            throws InterruptedException {
        try {
            return executor.submit(() -> proxied.getDocumentIDs(searchSpace, filters, orderBy, ascendingOrder)).get();
        } catch (ExecutionException ex) {
            throw new RuntimeException(ex.getCause());
        }
    }

    private void reportGetDocuments(DocumentSource source, List<String> requestedIDs, List<Document> returnedDocuments, Duration time) {
        // Looked up on every report; with no reporter registered nothing is reported, and
        // ungetService runs whenever a reference was found.
        ServiceReference<DocumentSourceReporter> ref = ctx.getServiceReference(DocumentSourceReporter.class);
        if (ref != null) {
            DocumentSourceReporter reporter = ctx.getService(ref);
            if (reporter != null) {
                reporter.reportGetDocuments(source, requestedIDs, returnedDocuments, time);
            }
            ctx.ungetService(ref);
        }
    }

    private void reportGetDocumentIDs(DocumentSource source, List<String> returnedIDs, Duration time) {
        ServiceReference<DocumentSourceReporter> ref = ctx.getServiceReference(DocumentSourceReporter.class);
        if (ref != null) {
            DocumentSourceReporter reporter = ctx.getService(ref);
            if (reporter != null) {
                reporter.reportGetDocumentIDs(source, returnedIDs, time);
            }
            ctx.ungetService(ref);
        }
    }

    /**
     * Examples: "true" in any case or "1" with no timeout gives five minutes; timeout "-1" never
     * expires; "0" expires an entry once any time has passed; "abc" throws NumberFormatException,
     * which is logged and turns caching off.
     */
    private static EvictionStrategy getPreferredEvictionStrategy() {
        try {
            String enabledStr = System.getProperty("2c8.docPluginCacheEnabled", "false");
            boolean enabled = "1".equals(enabledStr) || Boolean.parseBoolean(enabledStr);
            if (!enabled) {
                return EvictionStrategy.noCache();
            }
            int timeout = Integer.parseInt(System.getProperty("2c8.docPluginCacheTimeout", "5"));
            if (timeout < 0) {
                return EvictionStrategy.neverExpire();
            }
            return EvictionStrategy.expireAfter(Duration.ofMinutes(timeout));
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Failed to set eviction time", ex);
            return EvictionStrategy.noCache();
        }
    }

    private static EvictionStrategy getDocumentEvictionStrategy() {
        // Documents are cached for at least five minutes, even when the
        // preferred strategy disables caching or expires sooner.
        Duration minimum = Duration.ofMinutes(5L);
        // Examples: no cache becomes five minutes, three minutes becomes five, ten stays ten, and
        // never-expire stays as it is.
        return getPreferredEvictionStrategy()
                .withAtLeast(minimum);
    }


    /**
     * A fetched document, the IDs of the columns it was fetched with, and the time it was cached.
     */
    private static class CachedDocument {

        private final Document document;
        private final Set<String> columns;
        private final Instant creationTime;

        public CachedDocument(Document document, Collection<? extends MetaDataType<?>> responseColumns) {
            this.document = document;
            this.columns = new HashSet<>();
            this.creationTime = Instant.now();
            for (MetaDataType<?> column : responseColumns) {
                this.columns.add(column.getID());
            }
        }

        /**
         * Example: cached with columns {title, author}, a request for {title} keeps it and one for
         * {title, date} evicts it; a request with no columns evicts only on expiry.
         */
        public boolean shouldEvict(String id, Collection<? extends MetaDataType<?>> requestedColumns) {
            if (DOCUMENT_EVICTION.isExpired(creationTime)) {
                return true;
            }
            for (MetaDataType<?> column : requestedColumns) {
                String columnID = column.getID();
                if (!columns.contains(columnID)) {
                    return true;
                }
            }
            return false;
        }

    }

    /**
     * An expiry kind plus a duration; time is null for NO_CACHE and NEVER_EXPIRE and is read only
     * for EXPIRE.
     */
    private static class EvictionStrategy {

        private enum Strategy {
            NO_CACHE,
            NEVER_EXPIRE,
            EXPIRE;
        }

        public static EvictionStrategy noCache() {
            return new EvictionStrategy(Strategy.NO_CACHE, null);
        }

        public static EvictionStrategy neverExpire() {
            return new EvictionStrategy(Strategy.NEVER_EXPIRE, null);
        }

        public static EvictionStrategy expireAfter(Duration time) {
            return new EvictionStrategy(Strategy.EXPIRE, time);
        }

        private final Strategy strategy;
        private final Duration time;

        private EvictionStrategy(Strategy strategy, Duration time) {
            this.strategy = Objects.requireNonNull(strategy);
            this.time = time;
        }

        public boolean isCacheEnabled() {
            return strategy != Strategy.NO_CACHE;
        }

        /**
         * Never shortens a lifetime: a disabled cache becomes expiry after the given time, and a
         * shorter expiry is raised to it.
         */
        public EvictionStrategy withAtLeast(Duration time) {
            switch (this.strategy) {
                case NO_CACHE:
                    return EvictionStrategy.expireAfter(time);
                case NEVER_EXPIRE:
                    return this;
                case EXPIRE:
                    return expireAfter(max(this.time, time));
                default:
                    throw new MatchException(null, null);
            }
        }

        private static Duration max(Duration d1, Duration d2) {
            return d1.compareTo(d2) < 0 ? d2 : d1;
        }

        /**
         * NO_CACHE treats every entry as expired. Under EXPIRE an entry is still live exactly at
         * createdAt plus time and expires once the clock passes that; with five minutes, an entry
         * made at 10:00:00 is live at 10:05:00 and expired just after.
         */
        public boolean isExpired(Instant createdAt) {
            if (this.strategy == Strategy.NO_CACHE) {
                return true;
            }
            if (this.strategy == Strategy.NEVER_EXPIRE) {
                return false;
            }
            return Instant.now().isAfter(createdAt.plus(this.time));
        }

        @Override
        public String toString() {
            switch (strategy) {
                case NO_CACHE:
                    return "never";
                case NEVER_EXPIRE:
                    return "forever";
                case EXPIRE:
                    return time.toString();
                default:
                    throw new MatchException(null, null);
            }
        }

    }

    /**
     * An ID list with the time it was stored; its expiry follows the ID strategy, not the document
     * one.
     */
    private static record CachedDocumentIDs(List<String> ids, Instant creationTime) {

        public boolean shouldEvict() {
            return DOCUMENT_ID_EVICTION.isExpired(creationTime);
        }

    }

    /**
     * Record equality compares every component, so two queries share an entry only when flag,
     * search space, filter snapshots, orderBy ID and direction all match, with list order
     * counting.
     */
    private static record CachedDocumentIDsKey(
            boolean searchSpaceIncluded,
            Collection<String> searchSpace,
            Collection<CachedDocumentIDsKey.SnapshotOfDocumentFilter> filters,
            String orderBy,
            boolean ascendingOrder) {

        public static CachedDocumentIDsKey create(
                boolean searchSpaceIncluded,
                Collection<String> searchSpace,
                Collection<DocumentFilter> filters, MetaDataType orderBy, boolean ascendingOrder) {
            List<SnapshotOfDocumentFilter> copiedFilters = filters.stream()
                    .map(SnapshotOfDocumentFilter::new)
                    .toList();
            Collection<String> copiedSearchSpace = searchSpace != null
                    ? new ArrayList<>(searchSpace)
                    : null;
            // A null orderBy stays null; otherwise only its ID is kept, so two MetaDataType
            // objects with the same ID give equal keys.
            String orderByString = Optional.ofNullable(orderBy)
                    .map(MetaDataType::getID).orElse(null);
            return new CachedDocumentIDsKey(searchSpaceIncluded, copiedSearchSpace, copiedFilters, orderByString, ascendingOrder);
        }

        /**
         * Captures the filter's state when the key is built, so a filter changed later is still
         * compared by its old state.
         */
        private static record SnapshotOfDocumentFilter(
                Class cls,
                String filterString,
                boolean filtering,
                boolean removable,
                boolean quickFilter,
                List<Integer> hashSelectedKeys) {

            public SnapshotOfDocumentFilter(DocumentFilter filter) {
                this(
                filter.getClass(),
                filter.getFilterString(),
                filter.isFiltering(),
                filter.isRemovable(),
                filter.isQuickFilter(),
                hashSelectedKeys(filter));
            }

            /**
             * Selected keys are kept as hash codes in their original order, so keys compare only
             * by hashCode; a null key list becomes an empty list.
             */
            private static List<Integer> hashSelectedKeys(DocumentFilter filter) {
                try {
                    List<Object> keys = filter.getSelectedKeys();
                    return keys != null
                            ? keys.stream().map(key -> key.hashCode()).toList()
                            : List.of();
                } catch (Exception e) {
                    // some filters throw exceptions in getSelectedKeys(),
                    // treat this as an empty list
                    return List.of();
                }
            }

        }

    }

}
