/*
 * Answers javax.xml.transform.TransformerFactory lookups with a new TransformerFactoryImpl on each
 * call. The factory is attached to the provider's service context and, unless the reference asks
 * for the default, to the reference's logical name. getResourceProviderDescriptor builds the
 * descriptor that admits only TransformerFactory references carrying a non-blank resource name.
 */
package com.hp.mwlabs.j2ee.resource.jaxp;

import com.hp.mw.csf.Configuration;
import com.hp.mw.csf.ServiceException;
import com.hp.mwlabs.j2ee.naming.AbstractResourceProvider;
import com.hp.mwlabs.j2ee.naming.ResourceProviderDescriptor;
import com.hp.mwlabs.xml.jaxp.TransformerFactoryImpl;

import javax.naming.Context;
import javax.naming.Reference;

/**
 * This class delegates to the Abstract Resource to provide the TransformerFactory
 * objects that the GW engine defines.
 */
public class TransformerFactoryService extends AbstractResourceProvider
    implements JaxpResourceConstants {

    public Object getResource(Reference reference, Context context) {
        // Any other class name returns null instead of a factory.
        if (!TR_RESOURCE_NAME.equals(reference.getClassName())) {
            return null;
        }

        String logicalName = (String) reference.get(RESOURCE_ATTRIBUTE).getContent();

        TransformerFactoryImpl factory = new TransformerFactoryImpl();
        factory.setServiceContext(m_context);
        // A case-insensitive match means "Tr/Default" keeps the factory unnamed, while a name such
        // as "tr/reports" is set as its logical name.
        if (!logicalName.equalsIgnoreCase(TR_DEFAULT_NAME)) {
            factory.setLogicalName(logicalName);
        }
        return factory;

   }

    /**
     * Get Descriptor for jaxp providers.
     */
    public ResourceProviderDescriptor getResourceProviderDescriptor(Configuration config) {
        return new TransformerFactoryProviderDescriptor(config);
    }

    public void initResource () {
    }

    public void cleanupResource () throws ServiceException {
    }
}
