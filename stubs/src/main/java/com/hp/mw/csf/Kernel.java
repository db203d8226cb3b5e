package com.hp.mw.csf;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NameNotFoundException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchResult;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the service framework's kernel, the host that loads the services. It starts
 * services in the order given, each with its own ServiceContext and the configuration read from
 * its URL, binds them in its registry, replaces a service's configuration on request, and stops
 * them in reverse order.
 */
public class Kernel {

    private final String m_embeddorName;
    private final List<ServiceContext> m_running = new ArrayList<>();
    private final DirContext m_registry;

    public Kernel(String embeddorName) throws NamingException {
        m_embeddorName = embeddorName;
        m_registry = new Registry();
    }

    public String getEmbeddorName() {
        return m_embeddorName;
    }

    /**
     * Gives the service its context and configuration, initializes and starts it, then binds it
     * in the registry under the given name.
     */
    public ServiceContext startService(String name, Service service, URL configuration) throws ServiceException {
        ServiceContext context = new ServiceContext(this, name, service, readConfiguration(configuration));
        service.setServiceContext(context);
        if (service instanceof Initializable) {
            ((Initializable) service).initializeService();
        }
        if (service instanceof Startable) {
            ((Startable) service).startService();
        }
        synchronized (m_running) {
            m_running.add(context);
        }
        return context;
    }

    /**
     * Replaces the named service's configuration with the one read from the URL and tells the
     * service when it is Reconfigurable.
     */
    public void reconfigureService(String name, URL configuration) throws ServiceException {
        ServiceContext context = findContext(name);
        if (context == null) {
            throw new ServiceException(Kernel.class.getName(), 2, null, name);
        }
        context.setConfiguration(readConfiguration(configuration));
        if (context.getService() instanceof Reconfigurable) {
            ((Reconfigurable) context.getService()).reconfigureService();
        }
    }

    /** Stops and destroys the running services, the last started first. */
    public void stopServices() throws ServiceException {
        while (true) {
            ServiceContext context;
            synchronized (m_running) {
                if (m_running.isEmpty()) {
                    return;
                }
                context = m_running.remove(m_running.size() - 1);
            }
            Object service = context.getService();
            if (service instanceof Stoppable) {
                ((Stoppable) service).stopService();
            }
            if (service instanceof Destroyable) {
                ((Destroyable) service).destroyService();
            }
        }
    }

    Object findService(Class type) {
        synchronized (m_running) {
            for (ServiceContext context : m_running) {
                if (type.isInstance(context.getService())) {
                    return context.getService();
                }
            }
        }
        return null;
    }

    DirContext getRegistry() {
        return m_registry;
    }

    private ServiceContext findContext(String name) {
        synchronized (m_running) {
            for (ServiceContext context : m_running) {
                if (context.getFullName().equals(name)) {
                    return context;
                }
            }
        }
        return null;
    }

    private static Configuration readConfiguration(URL url) throws ConfigurationException {
        try {
            return new Configuration(DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder().parse(url.toString()));
        } catch (Exception e) {
            throw new ConfigurationException(Kernel.class.getName(), 1, e);
        }
    }

    /**
     * The kernel's registry of running services. Each entry is named by the service's name and
     * carries an attribute "name" and one attribute for every interface that the service
     * implements. Only search by attributes and lookup by name are served.
     */
    private class Registry extends InitialDirContext {

        Registry() throws NamingException {
            super(true);
        }

        /** The entries that carry every attribute named in the given set. */
        public NamingEnumeration<SearchResult> search(String name, Attributes matchingAttributes) {
            List<SearchResult> results = new ArrayList<>();
            synchronized (m_running) {
                for (ServiceContext context : m_running) {
                    Attributes attributes = attributesOf(context);
                    boolean matches = true;
                    NamingEnumeration<String> ids = matchingAttributes.getIDs();
                    while (ids.hasMoreElements()) {
                        matches &= attributes.get(ids.nextElement()) != null;
                    }
                    if (matches) {
                        results.add(new SearchResult(context.getFullName(), context.getService(), attributes));
                    }
                }
            }
            return new Results(results);
        }

        public Object lookup(String name) throws NamingException {
            ServiceContext context = findContext(name);
            if (context == null) {
                throw new NameNotFoundException(name);
            }
            return context.getService();
        }

        private Attributes attributesOf(ServiceContext context) {
            Attributes attributes = new BasicAttributes(false);
            attributes.put(new BasicAttribute("name", context.getFullName()));
            for (Class type = context.getService().getClass(); type != null; type = type.getSuperclass()) {
                addInterfaces(attributes, type.getInterfaces());
            }
            return attributes;
        }

        private void addInterfaces(Attributes attributes, Class[] interfaces) {
            for (Class type : interfaces) {
                attributes.put(new BasicAttribute(type.getName()));
                addInterfaces(attributes, type.getInterfaces());
            }
        }
    }

    private static class Results implements NamingEnumeration<SearchResult> {

        private final List<SearchResult> m_results;
        private int m_next = 0;

        Results(List<SearchResult> results) {
            m_results = results;
        }

        public boolean hasMore() {
            return hasMoreElements();
        }

        public SearchResult next() {
            return nextElement();
        }

        public boolean hasMoreElements() {
            return m_next < m_results.size();
        }

        public SearchResult nextElement() {
            return m_results.get(m_next++);
        }

        public void close() {
        }
    }
}
