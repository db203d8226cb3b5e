/*
 * A SAX handler that forwards entity resolution and warning, error and fatal-error callbacks to an
 * EntityResolverImpl and an ErrorHandlerImpl. Both are created by setServiceContext and not
 * before. Until that call, resolveEntity returns null and the three error callbacks do nothing.
 */
package com.hp.mwlabs.xml.jaxp;

import java.io.IOException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class DefaultHandlerImpl extends DefaultHandler {
    public DefaultHandlerImpl() {
    }

    /**
     * @see org.xml.sax.helpers.DefaultHandler#resolveEntity(String, String)
     */
    public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
        InputSource source = null;
        try {
            if (null != m_entityResolver) {
                source = m_entityResolver.resolveEntity(publicId, systemId);
            }
        } catch (IOException e) {
            // IGNORE
        }

        return source;
    }

    public void warning(SAXParseException exception) throws SAXException {
        if (null != m_errorHandler) {
            m_errorHandler.warning(exception);
        }
    }
    public void error(SAXParseException exception) throws SAXException {
        if (null != m_errorHandler) {
            m_errorHandler.error(exception);
        }
    }

    public void fatalError(SAXParseException exception) throws SAXException {
        if (null != m_errorHandler) {
            m_errorHandler.fatalError(exception);
        }
    }

    public void setServiceContext(Object context) {
        // A second call keeps the existing resolver and handler and only gives them the new
        // context.
        if (null == m_entityResolver) {
            m_entityResolver = new EntityResolverImpl();
        }
        m_entityResolver.setContextForServiceReference(context);
        
        if (null == m_errorHandler) {
            m_errorHandler = new ErrorHandlerImpl();
        }
        m_errorHandler.setContextForLogChannel(context);
    }

    public void setRegistryName(String name) {
        // A name given before setServiceContext has no resolver to receive it and is lost, so call
        // setServiceContext first.
        if (null != m_entityResolver) {
            m_entityResolver.setRegistryName(name);
        }
    }

    private EntityResolverImpl m_entityResolver = null;

    private ErrorHandlerImpl m_errorHandler = null;
}
