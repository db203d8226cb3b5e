package com.hp.mwlabs.xml.jaxp;

import com.hp.mw.common.util.logging.LogChannel;
import com.hp.mw.csf.ServiceContext;
import com.hp.mw.xml.services.URIRegistry.URIRegistry;

import java.io.IOException;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * EntityResolverImpl implements an EntityResolver.  If a registry name is set, it uses the
 * entity resolver registered under that name in the URIRegistry service; otherwise it uses
 * the EntityResolver service of the service context.
 *
 * If it cannot determine the entity, it ignores and returns null to the caller to
 * use the default.
 */
public class EntityResolverImpl implements EntityResolver {

    // ==========================================================
    // === Constructors. ========================================
    // ==========================================================
    /**
     * Constructor for EntityResolverImpl.
     */
    public EntityResolverImpl() {
        super();
    }

    // ==========================================================
    // === Public methods. ======================================
    // ==========================================================
    /**
     * Releases the acquired EntityResolver service.
     */
    protected void finalize() throws Throwable {
        // Only the directly acquired resolver service is released; the URIRegistry service is
        // released in resolveEntity as soon as it has answered.
        if ((m_registryService != null) && (m_serviceContext != null)) {
            m_serviceContext.releaseService(m_registryService);
        }
        super.finalize();
    }

    /**
     * This defines the way the entity is resolved for the XMLParser.  If no resolver has been
     * obtained yet and the registry name is set, it tries to get the resolver from the
     * URIRegistry.  Otherwise, it tries to access the EntityResolver service directly.
     * @param publicID - publicID
     * @param systemID - systemID
     * @return InputSource - the input source
     * @exception SAXException can be thrown
     * @exception IOException can be thrown
     * @see org.xml.sax.EntityResolver#resolveEntity(String, String)
     */
    public InputSource resolveEntity(String publicID, String systemID) throws SAXException, IOException {
        InputSource source = null;
        // Lookup is tried only while no resolver is held, so a successful lookup is cached for all
        // later calls; a failed one is retried on each call.
        if ( (null == m_registryService) && (null == m_entityResolver) && (null != m_serviceContext) ) {
            try {
                if (null != m_registryName) {
                    // If the registry holds nothing under the name, m_entityResolver stays null
                    // and the direct service below is tried.
                    URIRegistry service = (URIRegistry)m_serviceContext.acquireService(URIRegistry.class, -1, null);
                    try {
                        m_entityResolver = service.getEntityResolver(m_registryName);
                    } finally {
                        m_serviceContext.releaseService(service);
                    }
                }

                // If there is no registryName or no registered resolver, access the resolver service directly.
                if ( (null == m_registryName) || (null == m_entityResolver) ) {
                    // A directly acquired service takes precedence over a registry resolver in the
                    // dispatch below.
                    m_registryService = (EntityResolver)m_serviceContext.acquireService(EntityResolver.class, -1, null);
                }
            } catch(Exception e) {
                // Ignored; null is returned so the default resolution is used.
            }
        }
        if (null != m_registryService) {
            // Exceptions from the resolver itself are not caught and reach the caller.
            source = m_registryService.resolveEntity(publicID, systemID);
        } else if (null != m_entityResolver) {
            source = m_entityResolver.resolveEntity(publicID, systemID);
        }
        return source;
    }

    public void setContextForServiceReference(Object context) {
        // Throws ClassCastException for a non-ServiceContext argument.
        m_serviceContext = (ServiceContext)context;
    }

    public Object getContextForServiceReference() {
        return m_serviceContext;
    }

    /**
     * Only takes effect before the first successful lookup, since resolvers are cached.
     */
    public void setRegistryName(String name) {
        m_registryName = name;
    }

    // ==========================================================
    // === Private members. =====================================
    // ==========================================================

    /**
     * LogChannel
     */
    private LogChannel m_channel;

    /**
     * Registry Service Instance
     */
    private EntityResolver m_registryService = null;

    /**
     * Service Context, needed to access other services.
     */
    private ServiceContext m_serviceContext = null;

    /**
     * RegistryName, or resolver name.
     */
    private String m_registryName = null;

    /**
     * The entity resolver obtained from the URIRegistry.
     */
    private EntityResolver m_entityResolver = null;

}
