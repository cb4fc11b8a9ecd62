package se.pelrabex.service.hooks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.hooks.service.EventListenerHook;
import org.osgi.framework.hooks.service.FindHook;

import se.pelrabex.extensions.documents.DocumentCacheControl;

class DocumentSourceHookIT {

    private EmbeddedFelix felix;

    @BeforeEach
    void start() throws Exception {
        felix = new EmbeddedFelix();
    }

    @AfterEach
    void stop() throws Exception {
        felix.close();
    }

    @Test
    void startRegistersHooksAndCacheControl() throws Exception {
        BundleContext context = felix.framework.getBundleContext();
        ServiceReference<?> hook = context.getServiceReference(FindHook.class);
        assertEquals(felix.hooks, hook.getBundle());
        assertEquals(List.of(FindHook.class.getName(), EventListenerHook.class.getName()),
                List.of((String[]) hook.getProperty("objectClass")));
        assertNotNull(context.getServiceReference(DocumentCacheControl.class));
    }

}
