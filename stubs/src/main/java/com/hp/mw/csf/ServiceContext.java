package com.hp.mw.csf;

import com.hp.mw.common.util.logging.LogChannel;

import javax.naming.directory.DirContext;

/**
 * Stand-in for the service framework's service context: what the kernel gives one running service
 * to reach its configuration, its log channel, the MBean agent and the other services.
 */
public class ServiceContext {

    private final Kernel m_kernel;
    private final String m_fullName;
    private final Object m_service;
    private final LogChannel m_channel;
    private final Agent m_agent;
    private Configuration m_configuration;

    ServiceContext(Kernel kernel, String fullName, Object service, Configuration configuration) {
        m_kernel = kernel;
        m_fullName = fullName;
        m_service = service;
        m_configuration = configuration;
        m_channel = new LogChannel(fullName);
        m_agent = Agent.create();
    }

    public LogChannel getLogChannel() {
        return m_channel;
    }

    public synchronized Configuration cloneConfiguration() {
        return m_configuration.copy();
    }

    /**
     * Hands the modifier a copy of the configuration; when it answers true, the copy becomes the
     * service's configuration. Answers the configuration in force afterwards.
     */
    public synchronized Configuration modifyConfiguration(ConfigurationModifier modifier) throws ConfigurationException {
        Configuration copy = m_configuration.copy();
        if (modifier.modifyConfiguration(copy)) {
            m_configuration = copy;
        }
        return m_configuration;
    }

    synchronized void setConfiguration(Configuration configuration) {
        m_configuration = configuration;
    }

    public Kernel getKernel() {
        return m_kernel;
    }

    public String getFullName() {
        return m_fullName;
    }

    public Agent getAgent() {
        return m_agent;
    }

    public DirContext getRegistry() {
        return m_kernel.getRegistry();
    }

    /**
     * Answers a running service that is an instance of the given type.
     */
    public Object acquireService(Class type, int version, Object hint) throws ServiceException {
        Object service = m_kernel.findService(type);
        if (service == null) {
            throw new ServiceException(ServiceContext.class.getName(), 1, null, type.getName());
        }
        return service;
    }

    /**
     * The kernel stand-in keeps no count of acquired services, so there is nothing to hand back.
     */
    public void releaseService(Object service) {
    }

    Object getService() {
        return m_service;
    }
}
