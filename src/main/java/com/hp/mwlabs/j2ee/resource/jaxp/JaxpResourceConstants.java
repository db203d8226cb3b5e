/*
 * Holds the class names of the three JAXP factory types these providers serve, the default logical
 * name for each, and the reference attribute key that carries the logical name.
 */
package com.hp.mwlabs.j2ee.resource.jaxp;

public interface JaxpResourceConstants {
   static final String DB_RESOURCE_NAME = "javax.xml.parsers.DocumentBuilderFactory";
   static final String SP_RESOURCE_NAME = "javax.xml.parsers.SAXParserFactory";
   static final String TR_RESOURCE_NAME = "javax.xml.transform.TransformerFactory";
   static final String DB_DEFAULT_NAME = "db/default";
   static final String SP_DEFAULT_NAME = "sp/default";
   static final String TR_DEFAULT_NAME = "tr/default";
   static final String RESOURCE_ATTRIBUTE = "resource.name";
}
