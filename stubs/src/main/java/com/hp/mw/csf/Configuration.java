package com.hp.mw.csf;

import org.w3c.dom.Document;

/**
 * Stand-in for the service framework's configuration: the XML document that the kernel read for a
 * service.
 */
public class Configuration {

    private final Document m_document;

    public Configuration(Document document) {
        m_document = document;
    }

    public Document getDocument() throws ConfigurationException {
        return m_document;
    }

    /** A deep copy, so that changes to it leave this configuration as it is. */
    Configuration copy() {
        return new Configuration(m_document == null ? null : (Document) m_document.cloneNode(true));
    }
}
