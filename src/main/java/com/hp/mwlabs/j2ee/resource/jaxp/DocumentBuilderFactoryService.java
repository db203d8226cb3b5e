/*
 * Answers javax.xml.parsers.DocumentBuilderFactory lookups by building a new
 * DocumentBuilderFactoryImpl on each call. Each factory is bound to the provider's service context
 * and, unless the reference names the default, to the reference's logical name.
 * getResourceProviderDescriptor supplies the descriptor that accepts only matching references with
 * a non-blank resource name.
 */
package com.hp.mwlabs.j2ee.resource.jaxp;

import com.hp.mw.csf.Configuration;
import com.hp.mw.csf.ServiceException;
import com.hp.mwlabs.j2ee.naming.AbstractResourceProvider;
import com.hp.mwlabs.j2ee.naming.ResourceProviderDescriptor;
import com.hp.mwlabs.xml.jaxp.DocumentBuilderFactoryImpl;

import javax.naming.Context;
import javax.naming.Reference;

/**
 * This class delegates to the Abstract Resource to provide the DocumentBuilderFactory
 * objects that the GW engine defines.
 */
public class DocumentBuilderFactoryService extends AbstractResourceProvider
   implements JaxpResourceConstants {

  public Object getResource(Reference reference, Context context) {
      // References for any other class get null instead of a factory.
      if (!DB_RESOURCE_NAME.equals(reference.getClassName()))
         return null;

      String logicalName = (String) reference.get(RESOURCE_ATTRIBUTE).getContent();

      DocumentBuilderFactoryImpl factory=new DocumentBuilderFactoryImpl();
      factory.setServiceContext(m_context);
      // The default name is matched ignoring case, so "DB/Default" leaves the factory without a
      // logical name, while "db/orders" sets it.
      if(!logicalName.equalsIgnoreCase(DB_DEFAULT_NAME)){
        factory.setLogicalName(logicalName);
      }

      return factory;
   }

   /**
     * Get Descriptor for jaxp providers.
     */
   public ResourceProviderDescriptor getResourceProviderDescriptor (Configuration config) {
      return (new DocumentBuilderFactoryProviderDescriptor(config));
   }

  public void initResource () {
   }

   public void cleanupResource () throws ServiceException {
   }

}
