package com.hp.mwlabs.j2ee.naming;

import org.w3c.dom.Document;

/**
 * Stand-in for the naming library's descriptor base, which holds the provider's configuration
 * document.
 */
public abstract class AbstractResourceProviderDescriptor implements ResourceProviderDescriptor {
    protected Document m_document;
}
