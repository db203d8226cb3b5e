package com.hp.mwlabs.j2ee.resource.jaxp;

import com.hp.mw.common.lang.LocalizedIllegalStateException;
import com.hp.mw.csf.Configuration;
import com.hp.mw.csf.ConfigurationException;
import com.hp.mwlabs.j2ee.naming.AbstractResourceProviderDescriptor;

import javax.naming.Reference;

/**
 * This is the default javax.xml.parsers.SAXParserFactory Descriptor
 * for the Straight Jaxp configurable engine.
 */
public class SAXParserFactoryProviderDescriptor extends AbstractResourceProviderDescriptor
    implements JaxpResourceConstants {

   /**
    * Fully qualified class name, used as the message source for the localized errors below.
    */
   public static final String CLASS = SAXParserFactoryProviderDescriptor.class.getName();

    /**
    * Constructor.
    * @param config is the configuration holding the descriptor document.
    */
   public SAXParserFactoryProviderDescriptor(Configuration config) {
      // Without the configuration document the descriptor cannot work, so a read failure becomes
      // an unchecked state error with code 901.
      try {
         m_document = config.getDocument();
      } catch (ConfigurationException ex) {
         throw new LocalizedIllegalStateException(
             CLASS, 901, ex);
      }

      // A successful read that returns no document is reported with code 900.
      if (m_document == null)
         throw new LocalizedIllegalStateException(
             CLASS, 900);
   }


    /**
    * This is called to index this descriptor.
    * It supports SAXParserFactory references with a non-empty resource name.
    *
    * @param reference is the resource reference information.
    * @return true is this descriptor support the given reference.
    */
   public boolean isResourceSupported (Reference reference) {
      // The checks below only clear this flag, so all of them must pass for the reference to be
      // supported.
      boolean result = true;

      String className = reference.getClassName();
      // Only support the javax.xml.parsers.SAXParserFactory
      if (className == null || !className.equals(SP_RESOURCE_NAME))
         result = false;

      // Checking for null first avoids calling getContent on a missing attribute.
      if (reference.get(RESOURCE_ATTRIBUTE) != null) {
         String logicalName = (String) reference.get(RESOURCE_ATTRIBUTE).getContent();
         // A logical name made only of whitespace is treated as missing.
         if (logicalName == null || logicalName.trim().length()==0)
            result = false;
      }
      else {
         result = false;
      }

      return (result);
   }
}
