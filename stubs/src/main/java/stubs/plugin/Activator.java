/*
 * Stand-in for a document plug-in of the program, which is not part of this repository: it
 * registers one DocumentSource, "files", that serves the files of a folder (system property
 * stubs.folder, by default stubs/files), and a Gogo command that sets a property on that
 * source's service registration.
 */
package stubs.plugin;

import java.nio.file.Path;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

import se.pelrabex.extensions.documents.DocumentSource;

public class Activator implements BundleActivator {

    private ServiceRegistration<DocumentSource> registration;

    @Override
    public void start(BundleContext context) {
        String folder = System.getProperty("stubs.folder", "stubs/files");
        Dictionary<String, Object> properties = new Hashtable<>();
        properties.put("folder", folder);
        registration = context.registerService(
                DocumentSource.class, new FilesSource(Path.of(folder)), properties);

        Dictionary<String, Object> command = new Hashtable<>();
        command.put("osgi.command.scope", "files");
        command.put("osgi.command.function", new String[]{"setprop"});
        context.registerService(Object.class, this, command);
    }

    @Override
    public void stop(BundleContext context) {
    }

    /**
     * Sets a property on the registration of the "files" source, so its service is modified.
     */
    public void setprop(String key, String value) {
        Dictionary<String, Object> properties = registration.getReference().getProperties();
        properties.put(key, value);
        registration.setProperties(properties);
    }

}
