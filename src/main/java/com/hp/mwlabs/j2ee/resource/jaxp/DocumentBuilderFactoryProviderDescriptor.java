package com.hp.mwlabs.j2ee.resource.jaxp;

import com.hp.mw.common.lang.LocalizedIllegalStateException;
import com.hp.mw.csf.Configuration;
import com.hp.mw.csf.ConfigurationException;
import com.hp.mwlabs.j2ee.naming.AbstractResourceProviderDescriptor;

import javax.naming.Reference;

/**
 * This is the default javax.xml.parsers.DocumentBuilderFactory Descriptor
 * for the Straight Jaxp configurable engine.
 */
public class DocumentBuilderFactoryProviderDescriptor extends AbstractResourceProviderDescriptor
    implements JaxpResourceConstants {

    /**
     * Fully qualified class name, used as the message source for the localized errors below.
     */
    public static final String CLASS = DocumentBuilderFactoryProviderDescriptor.class.getName();

    /**
    * Constructor.
    * @param config is the configuration holding the descriptor document.
    */
   public DocumentBuilderFactoryProviderDescriptor(Configuration config) {
      // A descriptor cannot work without its configuration document, so a read failure becomes an
      // unchecked state error with code 901.
      try {
         m_document = config.getDocument();
      } catch (ConfigurationException ex) {
         throw new LocalizedIllegalStateException(
             CLASS,
             901,
             ex);
      }

      // A read that succeeds but gives no document is reported with the separate code 900.
      if (m_document == null)
         throw new LocalizedIllegalStateException(
             CLASS,
             900);
   }

    /**
    * This is called to index this descriptor.
    * It supports DocumentBuilderFactory references with a non-empty resource name.
    *
    * @param reference is the resource reference information.
    * @return true is this descriptor support the given reference.
    */
   public boolean isResourceSupported (Reference reference) {
      // Every check below can only clear the flag, so both the class name and the logical name
      // must pass.
      boolean result = true;

      String className = reference.getClassName();
      // Only support the javax.xml.parsers.DocumentBuilderFactory
      if (className == null || !className.equals(DB_RESOURCE_NAME)) {
         result = false;
      }

      // get returns null when the attribute is absent; testing first avoids a NullPointerException
      // on getContent.
      if (reference.get(RESOURCE_ATTRIBUTE) != null) {
         String logicalName = (String) reference.get(RESOURCE_ATTRIBUTE).getContent();
         // A name made only of whitespace is rejected as if it were empty.
         if (logicalName == null || logicalName.trim().length() == 0)
            result = false;
      }
      else {
         result = false;
      }

      return (result);
   }
}
