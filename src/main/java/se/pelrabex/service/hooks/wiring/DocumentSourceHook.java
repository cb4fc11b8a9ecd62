/*
 * Hides every DocumentSource service registered by other bundles and registers a proxy in its
 * place, so calls pass through a cache and an initialization check. open() tracks the first
 * MTStore so caches are cleared on repository and language changes. It then stops the bundles
 * already offering sources, registers this object as find and event hook and starts those bundles
 * again, so their new registrations reach event(). event() creates a proxy on REGISTERED, copies
 * property changes on MODIFIED and removes it on UNREGISTERING, while find() keeps originals and a
 * bundle's own proxy out of lookups.
 */
package se.pelrabex.service.hooks.wiring;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.hooks.service.EventListenerHook;
import org.osgi.framework.hooks.service.FindHook;
import org.osgi.framework.hooks.service.ListenerHook;
import org.osgi.framework.wiring.BundleWiring;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

import se.pelrabex.extensions.documents.DocumentCacheControl;
import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.event.MTLanguageListener;
import se.pelrabex.extensions.store.event.MTRepositoryStateListener;
import se.pelrabex.service.hooks.logic.DocumentSourceCacheControl;
import se.pelrabex.service.hooks.logic.DocumentSourceCacheImpl;

/**
 * FindHook + EventListenerHook that intercepts all
 * DocumentSources exposed as services and
 * - Restarts the bundles providing DocumentSources
 * so their services get registered while the hooks are active
 * - Intercepts the calls from other bundles and proxies
 * them through a proxy created in the class loader of the providing bundle
 */
public class DocumentSourceHook implements EventListenerHook, FindHook {

    private static final Logger LOG = Logger.getLogger(DocumentSourceHook.class.getName());

    /**
     * Service property put on each proxy; it holds the bundle id, as a Long, of the bundle whose
     * source is wrapped, and marks a reference as a proxy in find() and event().
     */
    private static final String PROXIED_BUNDLE_PROPERTY_KEY = "se.pelrabex.proxied.document-source";

    /**
     * Proxy property stored as the string "true" or "false"; the invocation handler reads it to
     * decide whether calls other than initialize and getID are allowed.
     */
    private static final String INITIALIZED_PROPERTY_KEY = "initialized";
    /**
     * The created proxy registrations.
     * The map keys is the bundle that contained the original document source that now is proxied
     */
    private final Map<Bundle, ServiceRegistration<?>> proxyRegistrations = Collections.synchronizedMap(new HashMap<>());

    private BundleContext context;

    private ServiceRegistration<?> hooksRegistration;
    private final DocumentSourceCacheControl cacheInvalidator = new DocumentSourceCacheControl();
    private ServiceRegistration<DocumentCacheControl> cacheInvalidatorService;

    private ServiceTracker<MTStore, MTStore> tracker;

    /**
     * Holds the one MTStore the listeners are attached to; stays null while no store is tracked.
     */
    private final AtomicReference<MTStore> storeRef = new AtomicReference<>();

    private final MTRepositoryStateListener repositoryStateListener = new MTRepositoryStateListener() {
        // Caches are emptied before the open flag is set, so nothing cached while closed survives
        // into the newly opened repository.
        @Override public void repositoryOpened(MTRepositoryHeader repository, MTWorkspaceHeader workspace) {
            cacheInvalidator.clearCaches();
            cacheInvalidator.setRepositoryOpen(true);
        }

        @Override public void repositoryClosing(MTRepositoryHeader repository, MTWorkspaceHeader workspace) {
            // Reverse order of repositoryOpened: the flag goes false first, then caches are
            // emptied.
            cacheInvalidator.setRepositoryOpen(false);
            cacheInvalidator.clearCaches();
        }
    };
    private final MTLanguageListener languageListener = new MTLanguageListener() {
        @Override public void languageAdded(MTLanguage mtLanguage) {
            // Only an added language empties the caches; edits, removals and changes leave them as
            // they are.
            cacheInvalidator.clearCaches();
        }

        @Override public void languageEdited(MTLanguage mtLanguage) {

        }

        @Override public void languageRemoved(MTLanguage mtLanguage) {

        }

        @Override
        public void languageChanged(MTLanguage oldLanguage, MTLanguage newLanguage) {

        }
    };

    /**
     * Must run before close(), which uses the tracker and both registrations created here.
     */
    public void open(BundleContext ctx) throws InvalidSyntaxException, BundleException {
        this.context = ctx;

        tracker = new ServiceTracker<>(context, MTStore.class, new ServiceTrackerCustomizer<>() {
            @Override public MTStore addingService(ServiceReference<MTStore> reference) {
                MTStore adding = context.getService(reference);
                // compareAndExchange returns the value held before the call, so null means this
                // store has just become the stored one and gets the listeners; any later store is
                // tracked but gets no listeners.
                MTStore store = storeRef.compareAndExchange(null, adding);

                if (store == null) {
                    adding.addRepositoryStateListener(repositoryStateListener);
                    adding.addLanguageListener(languageListener);
                }
                return adding;
            }

            @Override public void modifiedService(ServiceReference<MTStore> reference, MTStore service) {

            }

            @Override public void removedService(ServiceReference<MTStore> reference, MTStore service) {
                // Only the store held in storeRef is cleared and detached; for any other tracked
                // store the exchange fails and only the service is released.
                MTStore store = storeRef.compareAndExchange(service, null);

                if (store == service) {
                    service.removeRepositoryStateListener(repositoryStateListener);
                    service.removeLanguageListener(languageListener);
                }
                // Balances the getService in addingService for every tracked store, whether or not
                // it held the listeners.
                context.ungetService(reference);
            }
        });

        tracker.open();

        context.getServiceReferences(MTStore.class, null);
        Collection<ServiceReference<DocumentSource>> sources = context.getServiceReferences(DocumentSource.class, null);

        //Stop all DocumentSources
        Bundle systemBundle = context.getBundle(Constants.SYSTEM_BUNDLE_LOCATION);
        List<Bundle> stopped = new ArrayList<>();
        for (ServiceReference<DocumentSource> sourceRef : sources) {
            Bundle bundle = sourceRef.getBundle();
            // The system bundle is never stopped, and bundles that are not ACTIVE are left as they
            // are and not restarted later.
            final boolean active = bundle.getState() == Bundle.ACTIVE && bundle != systemBundle;
            if (active) {
                // STOP_TRANSIENT leaves the bundle's persistent autostart setting unchanged, so
                // the matching START_TRANSIENT below restores the running state only.
                bundle.stop(Bundle.STOP_TRANSIENT);
                stopped.add(bundle);
            }
        }

        // The hooks are registered only after the providers are stopped, so the sources they
        // register when restarted pass through event() and get proxied.
        hooksRegistration = context.registerService(new String[]{FindHook.class.getName(), EventListenerHook.class.getName()}, this, null);

        //Restart the bundles that have DocumentSources
        for (Bundle bundle : stopped) {
            bundle.start(Bundle.START_TRANSIENT);
        }

        // Registered last, after the proxies for the restarted bundles exist.
        cacheInvalidatorService = context.registerService(DocumentCacheControl.class, cacheInvalidator, null);
    }

    public void close(BundleContext context) {
        // Closing the tracker calls removedService for each tracked store, which detaches the
        // listeners from the stored one.
        tracker.close();
        hooksRegistration.unregister();
        cacheInvalidatorService.unregister();

        // Every proxy still registered is removed so no wrapped source is left visible after the
        // hooks are gone. The map is held while it is iterated, as a synchronized map needs.
        synchronized (proxyRegistrations) {
            proxyRegistrations.values().forEach(ServiceRegistration::unregister);
        }
        cacheInvalidator.removeAll();
    }

    /*-------------------------------------------------------------------------*/

    //FindHook
    @Override
    public void find(
            BundleContext context,
            String name,
            String filter,
            boolean allServices,
            Collection<ServiceReference<?>> references) {
        List<ServiceReference<?>> toRemove = new ArrayList<>();
        for (ServiceReference<?> ref : references) {
            // Original DocumentSource references, those not registered by this bundle, are hidden
            // from every bundle; the proxies stand in for them.
            if (Arrays.asList((String[]) ref.getProperty(Constants.OBJECTCLASS)).contains(DocumentSource.class.getName())) {
                // A DocumentSource reference registered by this bundle is a proxy and stays
                // visible here.
                if (ref.getBundle() != this.context.getBundle()) {
                    toRemove.add(ref);
                    continue;
                }
            }
            // The finding bundle does not see the proxy of its own source; for example a proxy
            // carrying bundle id 42 is removed only when bundle 42 does the lookup.
            if (ref.getProperty(PROXIED_BUNDLE_PROPERTY_KEY) != null) {
                long proxiedBundleID = (Long) ref.getProperty(PROXIED_BUNDLE_PROPERTY_KEY);

                if (context.getBundle().getBundleId() == proxiedBundleID) {
                    toRemove.add(ref);
                }
            }
        }
        // Removal is collected first and done after the loop, as the collection must not change
        // while it is iterated.
        references.removeAll(toRemove);
    }

    /*-------------------------------------------------------------------------*/

    //Intercept proxied services here
    @Override
    public void event(ServiceEvent event,
                      Map<BundleContext, Collection<ListenerHook.ListenerInfo>> listeners) {
        try {
            final String[] providedServices = (String[]) event.getServiceReference().getProperty(Constants.OBJECTCLASS);
            final boolean providesDocumentSource = Arrays.asList(providedServices).contains(DocumentSource.class.getName());

            // Events for services that are not DocumentSources pass through with every listener
            // untouched.
            if (!providesDocumentSource) {
                return;
            }

            Long proxiedBundleID = (Long) event.getServiceReference().getProperty(PROXIED_BUNDLE_PROPERTY_KEY);
            final boolean isProxy = proxiedBundleID != null;

            // A proxy's own REGISTERED event also arrives here, because proxy() registers it while
            // this hook runs; only the proxied bundle's listeners are removed.
            if (isProxy) {
                //The bundle whose document source is proxied does not get events for its own proxy
                List<BundleContext> toRemove = new ArrayList<>();
                for (Map.Entry<BundleContext, Collection<ListenerHook.ListenerInfo>> entry : listeners.entrySet()) {
                    if (entry.getKey().getBundle().getBundleId() == proxiedBundleID) {
                        toRemove.add(entry.getKey());
                    }
                }

                for (BundleContext key : toRemove) {
                    listeners.remove(key);
                }

                return;
            }

            //As this is an original document source, make sure that only listeners in the
            //same bundle as the service registry listens to these events
            BundleContext owner = event.getServiceReference().getBundle().getBundleContext();

            // On REGISTERED the proxy is created; if that fails, control falls through to the same
            // listener clearing and the lookup below.
            if (event.getType() == ServiceEvent.REGISTERED && proxy(event.getServiceReference())) {
                clearFromAllButOwningBundle(owner, listeners);
                return;
            }

            clearFromAllButOwningBundle(owner, listeners);

            // Lookup by providing bundle, so this finds the proxy stored for that bundle.
            ServiceRegistration<?> proxyRegistration = proxyRegistrations.get(event.getServiceReference().getBundle());
            if (proxyRegistration != null) {
                if (event.getType() == ServiceEvent.UNREGISTERING) {
                    // The proxy object is fetched before unregistering, since it is the key its
                    // cache was stored under in cacheInvalidator.
                    DocumentSource proxySource = (DocumentSource) context.getService(proxyRegistration.getReference());
                    proxyRegistration.unregister();
                    cacheInvalidator.removeCache(proxySource);
                    proxyRegistrations.remove(event.getServiceReference().getBundle());
                } else if (event.getType() == ServiceEvent.MODIFIED) {
                    cacheInvalidator.clearCaches();
                    setProxyProperties(proxyRegistration, event.getServiceReference());
                } else if (event.getType() == ServiceEvent.MODIFIED_ENDMATCH) {
                    cacheInvalidator.clearCaches();
                    setProxyProperties(proxyRegistration, event.getServiceReference());
                }
            }
        } catch (Throwable ex) {
            LOG.log(Level.SEVERE, "Failed to intercept OSGI event for DocumentSource", ex);
        }
    }

    /**
     * Removes all listeners from a listener map that doesn't
     * listen on a certain bundle context
     *
     * @param owning    the context that is allowed to listen on changes
     * @param listeners the map of listeners on which the method should
     *                  act
     */
    private void clearFromAllButOwningBundle(BundleContext owning,
                                             Map<BundleContext, Collection<ListenerHook.ListenerInfo>> listeners) {
        // Keys are gathered first and removed afterwards, so the map is not changed while its
        // entry set is iterated.
        List<BundleContext> toRemove = new ArrayList<>();

        for (Map.Entry<BundleContext, Collection<ListenerHook.ListenerInfo>> entry : listeners.entrySet()) {
            if (!entry.getKey().equals(owning)) {
                toRemove.add(entry.getKey());
            }
        }

        for (BundleContext key : toRemove) {
            listeners.remove(key);
        }
    }

    /**
     * Returns true once the proxy is registered and stored, false when registration throws.
     */
    private boolean proxy(ServiceReference<?> toProxy) {
        BundleContext proxiedContext = toProxy.getBundle().getBundleContext();
        // The proxy class is defined in the providing bundle's class loader, which must be able to
        // see the DocumentSource interface.
        ClassLoader loader = proxiedContext.getBundle().adapt(BundleWiring.class).getClassLoader();

        DocumentSource proxiedSource = (DocumentSource) context.getService(toProxy);
        // Empty until the proxy is registered; the invocation handler reads the registration
        // through it to check the initialized flag.
        AtomicReference<ServiceRegistration<?>> proxyServiceRegistration = new AtomicReference<>();

        // The cache starts with the repository state known at this moment.
        DocumentSourceCacheImpl cache = new DocumentSourceCacheImpl(proxiedSource, context, cacheInvalidator.isRepositoryOpen());

        DocumentSource proxy = (DocumentSource) Proxy.newProxyInstance(
                loader,
                new Class[]{DocumentSource.class},
                createInvocationHandler(proxiedSource, cache, proxyServiceRegistration));

        // The cache is stored under the proxy object, the same key used later by removeCache.
        cacheInvalidator.addCache(proxy, cache);

        ServiceRegistration<?> registration;
        try {
            Dictionary<String, Object> properties = copyProperties(toProxy);
            // Each new proxy starts uninitialized until initialize() is called through it.
            properties.put(INITIALIZED_PROPERTY_KEY, "false");
            registration = context.registerService(DocumentSource.class.getName(), proxy, properties);
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Could not create a service proxy.", ex);
            return false;
        }
        // Filled only after registration, since the registration does not exist when the handler
        // is built.
        proxyServiceRegistration.set(registration);
        proxyRegistrations.put(toProxy.getBundle(), registration);
        return true;
    }

    private InvocationHandler createInvocationHandler(DocumentSource proxied, DocumentSourceCacheImpl cache, AtomicReference<ServiceRegistration<?>> serviceRegistration) {
        return (proxy, method, args) -> {
            try {
                // Read on each call, so a flag set by markServiceAsInitialized takes effect for
                // the next call.
                boolean initialized = "true".equals(serviceRegistration.get().getReference().getProperty(INITIALIZED_PROPERTY_KEY));

                if (method.getName().equals("initialize")) {
                    // initialize goes straight to the source and then sets the flag to "true" on
                    // the proxy's registration.
                    Object result = method.invoke(proxied, args);
                    markServiceAsInitialized(serviceRegistration.get());
                    return result;
                } else if (!initialized && !method.getName().equals("getID")) {
                    throw new IllegalStateException(getNotInitializedErrorMessage(proxied, method));
                }

            } catch (IllegalStateException ex) {
                LOG.log(Level.WARNING, "Failed to check if document source is initialized. Service registration for " + proxied.getClass().getSimpleName(), ex);
            }

            // getDocuments and both getDocumentIDs overloads are answered by the cache; the
            // three-argument form passes false and a null search space, the four-argument form
            // passes true and the caller's search space.
            if (method.getName().equals("getDocuments") && args.length == 2) {
                // If the two arguments are not a List and a Collection, the call falls through to
                // the source unchanged.
                if (args[0] instanceof List && args[1] instanceof Collection) {
                    return cache.getDocuments((List) args[0], (Collection) args[1]);
                }
            } else if (method.getName().equals("getDocumentIDs") && args.length == 3) {
                return cache.getDocumentIDs(false, null, (Collection) args[0], (MetaDataType) args[1], (Boolean) args[2]);
            } else if (method.getName().equals("getDocumentIDs") && args.length == 4) {
                return cache.getDocumentIDs(true, (Collection<String>) args[0], (Collection) args[1], (MetaDataType) args[2], (Boolean) args[3]);
            } else if (method.getName().equals("equals") && args.length == 1 && method.getReturnType().equals(boolean.class)) {
                // True when compared with the proxy itself; otherwise the source's own equals
                // decides, given the proxy argument.
                return args[0] == proxy || (boolean) method.invoke(proxied, args);
            }

            // Every other method, and getDocuments with other arguments, is passed to the source
            // directly.
            return method.invoke(proxied, args);
        };
    }

    private String getNotInitializedErrorMessage(Object obj, Method method) {
        return String.format("Tried to call %s.%s() before initialize() was called", obj.getClass().getName(), method.getName());
    }

    private void markServiceAsInitialized(ServiceRegistration<?> serviceRegistration) {
        // The current properties are read, the flag changed and the whole set written back, which
        // fires MODIFIED for the proxy.
        Dictionary<String, Object> properties = serviceRegistration.getReference().getProperties();
        properties.put(INITIALIZED_PROPERTY_KEY, "true");

        serviceRegistration.setProperties(properties);
    }

    /**
     * Gives a proxy the changed properties of its original; the proxy keeps its own initialized
     * flag, which the original does not carry.
     */
    private void setProxyProperties(ServiceRegistration<?> proxyRegistration, ServiceReference<?> original) {
        Dictionary<String, Object> properties = copyProperties(original);
        // The flag is taken from the proxy's current registration, so an initialized proxy stays
        // "true" after its original changes.
        properties.put(INITIALIZED_PROPERTY_KEY, proxyRegistration.getReference().getProperty(INITIALIZED_PROPERTY_KEY));
        proxyRegistration.setProperties(properties);
    }

    private Dictionary<String, Object> copyProperties(ServiceReference<?> reference) {
        Dictionary<String, Object> copy = new Hashtable<>();
        for (String key : reference.getPropertyKeys()) {
            // objectClass is skipped because registerService sets it for the new registration.
            if (!key.equals(Constants.OBJECTCLASS)) {
                copy.put(key, reference.getProperty(key));
            }
        }

        // Always records the providing bundle's id, so every copy marks its registration as a
        // proxy.
        copy.put(PROXIED_BUNDLE_PROPERTY_KEY, reference.getBundle().getBundleId());

        return copy;
    }

    /**
     * Maps the event type to its name, with "<UNKNOWN>" for any other type, and adds source,
     * bundle and properties.
     */
    private static String toString(ServiceEvent evt) {
        String type;
        switch (evt.getType()) {
            case ServiceEvent.REGISTERED:
                type = "REGISTERED";
                break;
            case ServiceEvent.MODIFIED:
                type = "MODIFIED";
                break;
            case ServiceEvent.UNREGISTERING:
                type = "UNREGISTERING";
                break;
            case ServiceEvent.MODIFIED_ENDMATCH:
                type = "MODIFIED_ENDMATCH";
                break;
            default:
                type = "<UNKNOWN>";
                break;
        }
        return String.format("ServiceEvent[type=%s, source=%s, bundle=%s, properties=%s]", type, evt.getSource(), evt.getServiceReference().getBundle(),
                evt.getServiceReference().getProperties());
    }
}
