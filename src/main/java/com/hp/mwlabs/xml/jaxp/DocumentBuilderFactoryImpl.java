package com.hp.mwlabs.xml.jaxp;

import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mw.csf.ServiceContext;
import com.hp.mw.xml.jaxp.JaxpServiceInt;

import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.naming.spi.NamingManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * This is a DocumentBuilderFactory implementation.
 */
public class DocumentBuilderFactoryImpl extends DocumentBuilderFactory {

    /**
     * Creates a new DocumentBuilderFactoryImpl instance.
     */
    public DocumentBuilderFactoryImpl() {
        super();
    }



    /**
     * Answer a newly created DocumentBuilder from the JAXP service of the service context,
     * or the default from the Reference Resolver when no service context is set.
     */
    public DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
        // Errors are logged; when no builder could be obtained, ParserConfigurationException is
        // thrown after the service is released.
        DocumentBuilder docBuilder = null;
        // Without a service context, the DocumentBuilderFactory registered
        // in the Reference Resolver is used as the default.
        Object obj = null;   // Used to retrieve services.
        JaxpServiceInt jaxpService = null;  // Initialize so we can do a check before the release.
        // None of the flags set on this factory are passed to the builder obtained below.
        if (m_serviceContext == null) {   
            Reference ref = new Reference("javax.xml.parsers.DocumentBuilderFactory",
                                                  "com.hp.mwlabs.j2ee.naming.ReferenceResolverService", null);
            // The default builder factory is looked up under the fixed resource name "db/default".
            ref.add(new StringRefAddr("resource.name", "db/default"));
            try {
                obj = NamingManager.getObjectInstance(ref, null, null, null);  // Retrieve the document builder
                DocumentBuilderFactory docBuilderFactory = (DocumentBuilderFactory) obj;
                docBuilder = docBuilderFactory.newDocumentBuilder();
            
            } catch (Exception e) {
                // m_serviceContext is always null in this branch, so failures here always go to
                // System.err.
                if ( (m_serviceContext != null) && (m_serviceContext.getLogChannel() != null)) {
                    m_serviceContext.getLogChannel().log(LogConstants.LOG_LEVEL_ERROR, e);
                } else {
                    System.err.println(e.getMessage());
                }
            }
                                                      
        } else {
            try {
                jaxpService = (JaxpServiceInt)m_serviceContext.acquireService(JaxpServiceInt.class, 0, null);
                // A logical name selects a named builder; otherwise the service's default builder
                // is used.
                if (m_logicalName != null) {
                    docBuilder = jaxpService.getDocumentBuilderByName(m_logicalName);
                } else {
                    docBuilder = jaxpService.getDocumentBuilder();
                }
            } catch (Exception e) {
                if ( (m_serviceContext != null) && (m_serviceContext.getLogChannel() != null)) {
                    m_serviceContext.getLogChannel().log(LogConstants.LOG_LEVEL_ERROR, e);
                } else {
                    System.err.println(e.getMessage());
                }
            }
        }
        try {
            // The service is released after the builder is obtained, whether or not that
            // succeeded, so acquire and release stay paired.
            if ((jaxpService != null) && (m_serviceContext != null)) {
                //finally throw away service
                m_serviceContext.releaseService(jaxpService);
            }
        } catch (Exception e) {
            if ( (m_serviceContext != null) && (m_serviceContext.getLogChannel() != null)) {
                m_serviceContext.getLogChannel().log(LogConstants.LOG_LEVEL_ERROR, e);
            } else {
                System.err.println(e.getMessage());
            }
        }
        if (docBuilder == null) {
            throw new ParserConfigurationException("No DocumentBuilder could be obtained");
        }
        return docBuilder;
    }

    /**
     *  Sets the DocumentBuilders flags for NamespaceAware
     */
    public void setNamespaceAware(boolean awareness) {
        // These flags are only stored and reported back; newDocumentBuilder does not apply them.
        m_awareness = awareness;
    }

    /**
     *  Sets the DocumentBuilders flags for validating
     */
    public void setValidating(boolean validating) {
        m_validating = validating;
    }

    /**
     *  Sets the DocumentBuilders flags for ignoringElementContentWhitespace
     */
    public void setIgnoringElementContentWhitespace(boolean whitespace) {
        m_whitespace = whitespace;
    }

    /**
     *  Sets the DocumentBuilders flags for ExpandEntityReferences
     */
    public void setExpandEntityReferences(boolean expandEntityRef) {
        m_expandEntityRef = expandEntityRef;
    }

    /**
     *  Sets the DocumentBuilders flags for ignoringComments
     */
    public void setIgnoringComments(boolean ignoreComments) {
        m_ignoreComments = ignoreComments;
    }

    /**
     *  Sets the DocumentBuilders flags for coalescing
     */
    public void setCoalescing(boolean coalescing) {
        m_coalescing = coalescing;
    }


    /**
     * Gets the setting for this DocumentBuilderFactory implementation.
     */
    public boolean isNamespaceAware() {
        return m_awareness;
    }

    /**
     * Gets the setting for this DocumentBuilderFactory implementation.
     */
    public boolean isValidating() {
        return m_validating;
    }

    /**
     * Gets the setting for this DocumentBuilderFactory implementation.
     */
    public boolean isIgnoringElementContentWhitespace() {
        return m_whitespace;
    }

    /**
     * Gets the setting for this DocumentBuilderFactory implementation.
     */
    public boolean isExpandEntityReferences() {
        return m_expandEntityRef;
    }

    /**
     * Gets the setting for this DocumentBuilderFactory implementation.
     */
    public boolean isIgnoringComments() {
        return m_ignoreComments;
    }

    /**
     * Gets the setting for this DocumentBuilderFactory implementation.
     */
    public boolean isCoalescing() {
        return m_coalescing;
    }

    /**
     * Sets an attribute on this DocumentBuilderFactory implementation.
     * @param name - name of the attribute
     * @param value - new value for the attribute
     * @throws IllegalArgumentException - if invalid attribute or bad value.
     */
    public void setAttribute(String name, Object value) throws IllegalArgumentException {
        // Attributes are ignored.
    }

    /**
     * Gets the setting for this DocumentBuilderFactory implementation.
     * @param name - name of the attribute
     * @throws IllegalArgumentException - if invalid attribute.
     */
    public Object getAttribute(String name) throws IllegalArgumentException {
        // Attributes are ignored.
        return null;
    }

    /**
     * @see javax.xml.parsers.DocumentBuilderFactory#setFeature(String, boolean) is not used by
     * this implementation and hence not implemented here. Left empty.
     */
    public void setFeature(String name, boolean value) throws ParserConfigurationException {
    }

    /**
     * @see javax.xml.parsers.DocumentBuilderFactory#getFeature(String) is not used by this class
     * and not implemented. It just returns a false - since no features can be set.
     */
    public boolean getFeature(String name) throws ParserConfigurationException {
        return (false);
    }

    /**
     * Sets the service context to be used
     * @param context
     */
    public void setServiceContext(Object context) {
        // Throws ClassCastException if the argument is not a ServiceContext; null clears the
        // context and selects the default lookup.
        m_serviceContext = (ServiceContext)context;
    }

    /**
     * Retrieve the service context that this service is using.
     * @return ServiceContext used by this service.
     */
    public ServiceContext getServiceContext() {
        return m_serviceContext;
    }

    /**
     * Only used when a service context is set.
     */
    public void setLogicalName(String logicalName) {
        m_logicalName = logicalName;
    }
    
    // Members
    private boolean m_validating=false; 
    private boolean m_awareness=false;
    private boolean m_whitespace=false;
    private boolean m_expandEntityRef=false;
    private boolean m_ignoreComments=false;
    private boolean m_coalescing=false;
    private ServiceContext m_serviceContext = null;
    private String m_logicalName = null;
    
    // Constants
    public static final String JAXP_PREFIX = "jaxp/";
    /**
     * Neither prefix is used within this class.
     */
    public static final String DB_DEFAULT_PREFIX = "db/default/";
}
