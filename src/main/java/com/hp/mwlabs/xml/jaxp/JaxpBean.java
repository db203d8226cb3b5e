package com.hp.mwlabs.xml.jaxp;

import java.io.ByteArrayOutputStream;
import java.security.InvalidParameterException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.NamingException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;

/**
 * The JaxpBean class is the driver of the JAXP Service.  It is responsible for
 * the creation of all of the "wrapped" JAXP objects that the service "hands"
 * out.
 */
public class JaxpBean {

    /**
     * Constants for parsing the config.xml file
     */
    public static final String TRUE_VALUE  = "true";
    public static final String FALSE_VALUE = "false";
    public static final String PROP_WRAP   = "wrap-parser";           // Run time wrap flag
    public static final String PROP_VALIDATE ="validating";
    public static final String PROP_COALESCE = "coalescing";
    public static final String PROP_EXPAND_ENTITY = "expand-entity-references";
    public static final String PROP_IGNORE_COMT = "ignoring-comments";
    public static final String PROP_IGNORE_WHTSP = "ignoring-element-content-whitespace";
    public static final String PROP_NMSPC_AWARE = "namespace-aware";
    public static final String DOC_BUILDERS  =  "document-builders";  // Tag in the config file that contains all DocumentBuilder classes
    public static final String SAX_PARSERS   =  "sax-parsers";        // Tag in the config file that contains all SAX Parser classes
    public static final String TRANSFORMERS  =  "transformers";       // Tag in the config file that contains all Transformer classes
    public static final String CONFIG_TAG    =  "config";             // Tag for a named parser configuration
    public static final String PARSERS_TAG   =  "parser";             // Tag for a parser class, containing its configurations
    public static final String DEFAULT_TAG   =  "default";            // Tag naming the default parser class
    public static final String PARSER_NAME   =  "name";               // Attribute holding the logical name of a configuration
    public static final String PARSER_DEFAULT=  "default";
    public static final String PARSER_CLASS  =  "class";
    public static final String PARSER_REGISTRY = "registry-name";       // Attribute name that contains the registry name
    public static final String ATTR_NAME     =  "name";           // Attribute holding an attribute or feature name
    public static final String ATTR_VALUE    =  "value";          // Attribute holding an attribute or feature value
    public static final String ATTR_TAG      =  "attribute";      // Tag for factory attributes
    public static final String FEATURE_TAG   =  "feature";        // Tag for SAX parser factory features

         
    // Instance Variables
    private Document m_configData = null;
    /**
     * Keyed by class name plus logical name, as built by getLogicalKeyName.
     */
    private Hashtable m_factoryCache = null;
    private JaxpTemplatesPool m_templatesPool;
    /**
     * Keyed by the caller's exact string, though matching in the document ignores case.
     */
    private Hashtable m_logicalNameMap = null;
    private Hashtable m_classNameMap = null;
    /**
     * Copied into each wrapper at creation, so changes later have no effect on wrappers already
     * handed out.
     */
    private boolean m_captureStatistics  = true;  // Capture statistics
    Object m_serviceContext = null;				// The context of the service.  Used for accessing other services
    private JaxpStatistics m_statCache = null;	 // Cache of parse time statistics
    ErrorListenerImpl m_errorListener  = null;	// A wrapped error listener that is to be placed on all error listenable objects
    ErrorHandlerImpl   m_errorHandler  = null;	 // A wrapped error handler that is placed on document builders
    EntityResolverImpl m_entityResolver = null;  // An Entity Resolver that is placed on document builders
    URIResolverImpl m_uriResolver       = null;  // A URI Resolver that is placed on all transformers


	/**
	 * Create the caches, the templates pool and the statistics store.
	 * 
	 */
    public JaxpBean() {
        super();
        m_factoryCache = new Hashtable();
        m_logicalNameMap = new Hashtable();
		m_classNameMap = new Hashtable();
		m_templatesPool = new JaxpTemplatesPool();
        m_statCache = new JaxpStatistics();
    }


	/**
	 * Set the configuration data
     *
     * @param configData A document containing the configuration data
	 * 
	 */
    public void setConfigData(Document configData)
    {
        m_configData = configData;
    }


    /**
     * <p>Return a DocumentBuilder based on an implementation alias
     * specified in the configuration file</p>
     *
     * @param implementationName An implementation name as specified in the
     *   configuration file
     * @return A DocumentBuilder instance
     * @exception ClassNotFoundException If the configured class is not found
     * @exception InstantiationException If the configured class can not be
     *   instantiated
     * @exception ParserConfigurationException If builder can't be created
     *   with configured parameters
     * @exception IllegalAccessException If the configured class can not be
     *   instantiated
     * @exception NamingException If there is a problem creating the wrapped
     *   error handler
     * @exception InvalidParameterException If the parser name is null
     */
    public DocumentBuilder getDocumentBuilderByName(String implementationName)
        throws ClassNotFoundException,
               InstantiationException,
               ParserConfigurationException,
               IllegalAccessException,
               NamingException,
               InvalidParameterException
    {
        // Check the parser name
        if (implementationName == null) {
            throw new InvalidParameterException();       
        }

        DocumentBuilder parser = null;
        // A name with no matching config, or no config data at all, yields null rather than an
        // exception.
        Node factoryNode = getParserNode(implementationName);
        
        if (factoryNode != null) {
            parser = createNewDocumentBuilder(factoryNode);
        }

        return parser;
    }


    /**
     * <p>Return a DocumentBuilder based on a class name
     * specified in the configuration file</p>
     *
     * @param className The name of the class
     * @return A DocumentBuilder instance
     * @exception ClassNotFoundException If the configured class is not found
     * @exception InstantiationException If the configured class can not be
     *   instantiated
     * @exception ParserConfigurationException If builder can't be created
     *   with configured parameters
     * @exception IllegalAccessException If the configured class can not be
     *   instantiated
     * @exception NamingException If there is a problem creating the wrapped
     *   error handler
     * @exception InvalidParameterException If the class name is null
     */
    public DocumentBuilder getDocumentBuilderByClassName(String className)
        throws ClassNotFoundException,
               InstantiationException,
               ParserConfigurationException,
               IllegalAccessException,
               NamingException,
               InvalidParameterException
    {
        // Check the class name
        if (className == null) {
            throw new InvalidParameterException();       
        }

        DocumentBuilder parser = null;
        // The class name is matched case-insensitively and resolved to that parser's default
        // config; a parser without one yields null.
        Node factoryNode = getParserNodeByClass(className);
        
        if (factoryNode != null) {
            parser = createNewDocumentBuilder(factoryNode);
        }

        return parser;    
    }


	/**
     * <p>Return a default DocumentBuilder as specified in the
     * configuration file<p>
	 *
	 * @grammar getDocumentBuilder()
     * @return A DocumentBuilder
     * @exception ClassNotFoundException If the configured class is not found
     * @exception InstantiationException If the configured class can not be
     *   instantiated
     * @exception ParserConfigurationException If builder can't be created
     *   with configured parameters
     * @exception IllegalAccessException If the configured class can not be
     *   instantiated
     * @exception NamingException If there is a problem creating the wrapped
     *   error handler
	 */
    public DocumentBuilder getDocumentBuilder()
        throws ClassNotFoundException,
               InstantiationException,
               ParserConfigurationException,
               IllegalAccessException,
               NamingException
    {
		DocumentBuilder parser = null;
        
        // Retrieve the default DocumentBuilder
        NodeList docBuilders = m_configData.getElementsByTagName(DOC_BUILDERS);
        // Only the first document-builders element is used; when it is absent or has no usable
        // default, null is returned rather than an exception.
        if (docBuilders != null && docBuilders.getLength() > 0)
        {
            Node defaultFactory = getDefaultClassNode(docBuilders.item(0));
            if (defaultFactory != null) { parser = createNewDocumentBuilder(defaultFactory); }
        }

		return parser;
    }


    /**
     * <p>Return a SAXParser based on an implementation alias
     * specified in the configuration file</p>
     *
     * @param implementationName An implementation name as specified in the
     *   configuration file
     * @return A SAXParser instance
     * @exception ClassNotFoundException If the configured class is not found
     * @exception InstantiationException If the configured class can not be
     *   instantiated
     * @exception ParserConfigurationException If parser can't be created
     *   with configured parameters
     * @exception IllegalAccessException If the configured class can not be
     *   instantiated
     * @exception SAXNotRecognizedException If feature specified is not recognized
     * @exception SAXException If feature specified is not supported
     * @exception InvalidParameterException If the implementation name is null
     *
     */
    public SAXParser getSAXParserByName(String implementationName)
        throws ClassNotFoundException,
               InstantiationException,
               ParserConfigurationException,
               IllegalAccessException,
               SAXNotRecognizedException,
               SAXException,
               InvalidParameterException
    {
        // Check the parser name
        if (implementationName == null) {
            throw new InvalidParameterException();       
        }

        SAXParser parser = null;
        Node factoryNode = getParserNode(implementationName);
        
        if (factoryNode != null) {
            parser = createNewSAXParser(factoryNode);
        }

        return parser;
    }


    /**
     * <p>Return a SAXParser based on a class name
     * specified in the configuration file</p>
     *
     * @param className The name of the class
     * @return A SAXParser instance
     * @exception ClassNotFoundException If the configured class is not found
     * @exception InstantiationException If the configured class can not be
     *   instantiated
     * @exception ParserConfigurationException If parser can't be created
     *   with configured parameters
     * @exception IllegalAccessException If the configured class can not be
     *   instantiated
     * @exception SAXNotRecognizedException If feature specified is not recognized
     * @exception SAXException If feature specified is not supported
     * @exception InvalidParameterException If the class name is null
     *
     */
    public SAXParser getSAXParserByClassName(String className)
        throws ClassNotFoundException,
               InstantiationException,
               ParserConfigurationException,
               IllegalAccessException,
               SAXNotRecognizedException,
               SAXException,
               InvalidParameterException
    {
        // Check the class name
        if (className == null) {
            throw new InvalidParameterException();       
        }

        SAXParser parser = null;
        Node factoryNode = getParserNodeByClass(className);
        
        if (factoryNode != null) {
            parser = createNewSAXParser(factoryNode);
        }

        return parser;
    }


	/**
     * <p>Return a default SAXParser as specified in the
     * configuration file</p>
	 *
	 * @grammar getSAXParser()
     * @return A SAXParser
     * @exception ClassNotFoundException If the configured class is not found
     * @exception InstantiationException If the configured class can not be
     *   instantiated
     * @exception ParserConfigurationException If parser can't be created
     *   with configured parameters
     * @exception IllegalAccessException If the configured class can not be
     *   instantiated
     * @exception SAXNotRecognizedException If feature specified is not recognized
     * @exception SAXException If feature specified is not supported
	 */
    public SAXParser getSAXParser()
        throws ClassNotFoundException,
               InstantiationException,
               ParserConfigurationException,
               IllegalAccessException,
               SAXNotRecognizedException,
               SAXException
    {
		SAXParser parser = null;
		
        // Retrieve the default SAX Parser
        NodeList saxParsers = m_configData.getElementsByTagName(SAX_PARSERS);
        if (saxParsers != null  && saxParsers.getLength() > 0)
        {
            Node defaultFactory = getDefaultClassNode(saxParsers.item(0));
            if (defaultFactory != null) { parser = createNewSAXParser(defaultFactory); }
        }

		return parser;
    }


	/**
     * <p>Return a Transformer based on an implementation alias
     * and stylesheet specified.</p>
     * 
     * @param implementationName The name of the implementation as specified
     *   in the configuration file
     * @param stylesource The XML source
     * @return A Transformer instance
     * @exception ClassNotFoundException If the configured class is not found
     * @exception InstantiationException If the configured class can not be
     *   instantiated
     * @exception TransformerConfigurationException If transforner can't be created
     *   with configured parameters
     * @exception IllegalAccessException If the configured class can not be
     *   instantiated
     * @exception NamingException If there is a problem creating the wrapped
     *   error handler
     * @exception InvalidParameterException If the parser name or stylesheet is null
	 */
    public Transformer getTransformerByName(String implementationName, Source stylesource)
        throws ClassNotFoundException,
               InstantiationException,
               TransformerConfigurationException,
               IllegalAccessException,
               NamingException,
               InvalidParameterException
    {
        // Check the parser name and stylesheet
        if (implementationName == null || stylesource == null) {
            throw new InvalidParameterException();       
        }

        Transformer transformer = null;
        Node factoryNode = getParserNode(implementationName);
        
        if (factoryNode != null) {
            transformer = createNewTransformer(factoryNode, stylesource);
        }

        return transformer;
    }


    /**
     * <p>Return a Transformer based on a class name and stylesheet specified.</p>
     * 
     * @param className The name of the class
     * @param stylesource The XML source
     * @return A Transformer instance
     * @exception ClassNotFoundException If the configured class is not found
     * @exception InstantiationException If the configured class can not be
     *   instantiated
     * @exception TransformerConfigurationException If transforner can't be created
     *   with configured parameters
     * @exception IllegalAccessException If the configured class can not be
     *   instantiated
     * @exception NamingException If there is a problem creating the wrapped
     *   error handler
     * @exception InvalidParameterException If the class name or stylesheet is null
	 */
    public Transformer getTransformerByClassName(String className, Source stylesource)
        throws ClassNotFoundException,
               InstantiationException,
               TransformerConfigurationException,
               IllegalAccessException,
               NamingException,
               InvalidParameterException
    {
        // Check the class name and stylesheet
        if (className == null || stylesource == null) {
            throw new InvalidParameterException();       
        }

        Transformer transformer = null;
        Node factoryNode = getParserNodeByClass(className);
        
        if (factoryNode != null) {
            transformer = createNewTransformer(factoryNode, stylesource);
        }

        return transformer;
    }


	/**
     * <p>Return a default Transformer as specified in the
     * configuration file along with a stylesheet<p>
	 *
	 * @grammar getTransformer(Source stylesource)
     * @param stylesource The stylesource
     * @return A Transformer
     * @exception ClassNotFoundException If the configured class is not found
     * @exception InstantiationException If the configured class can not be
     *   instantiated
     * @exception TransformerConfigurationException If transforner can't be created
     *   with configured parameters
     * @exception IllegalAccessException If the configured class can not be
     *   instantiated
     * @exception NamingException If there is a problem creating the wrapped
     *   error handler
     * @exception InvalidParameterException If the stylesource is null
	 */
    public Transformer getTransformer(Source stylesource)
        throws ClassNotFoundException,
               InstantiationException,
               TransformerConfigurationException,
               IllegalAccessException,
               NamingException,
               InvalidParameterException
    {
        // Check the stylesheet
        if (stylesource == null) {
            throw new InvalidParameterException();       
        }

		Transformer transformer = null;
        
        // Retrieve the default Transformer
        NodeList transformers = m_configData.getElementsByTagName(TRANSFORMERS);
        if (transformers != null  && transformers.getLength() > 0)
        {
            Node defaultFactory = getDefaultClassNode(transformers.item(0));
            if (defaultFactory != null) { transformer = createNewTransformer(defaultFactory, stylesource); }
        }
		
		return transformer;
    }


    /**
     * <p>Return a Templates based on an implementation alias
     * and stylesheet specified.</p>
     * 
     * @param implementationName The name of the implementation as specified
     *   in the configuration file
     * @param stylesource The XML source
     * @return A Templates instance
     * @exception ClassNotFoundException If the configured class is not found
     * @exception InstantiationException If the configured class can not be
     *   instantiated
     * @exception TransformerConfigurationException If transforner can't be created
     *   with configured parameters
     * @exception IllegalAccessException If the configured class can not be
     *   instantiated
     * @exception InvalidParameterException If the parser name or stylesheet is null
     * @exception TransformerException If transformation of stylesheet to DOM
     *   fails
	 */
    public Templates getTemplatesByName(String implementationName, Source stylesource)
        throws ClassNotFoundException,
               InstantiationException,
               TransformerConfigurationException,
               IllegalAccessException,
               InvalidParameterException,
               TransformerException
    {
        // Check the parser name and stylesheet
        if (implementationName == null || stylesource == null) {
            throw new InvalidParameterException();       
        }

        Templates templates = null;
        Node factoryNode = getParserNode(implementationName);
        
        if (factoryNode != null) {
            templates = createNewTemplates(factoryNode, stylesource);
        }

        return templates;
    }


    /**
     * <p>Return a Templates based on a class name and stylesheet specified.</p>
     * 
     * @param className The name of the class
     * @param stylesource The XML source
     * @return A Templates instance
     * @exception ClassNotFoundException If the configured class is not found
     * @exception InstantiationException If the configured class can not be
     *   instantiated
     * @exception TransformerConfigurationException If transforner can't be created
     *   with configured parameters
     * @exception IllegalAccessException If the configured class can not be
     *   instantiated
     * @exception InvalidParameterException If the class name or stylesheet is null
     * @exception TransformerException If transformation of stylesheet to DOM
     *   fails
	 */
    public Templates getTemplatesByClassName(String className, Source stylesource)
        throws ClassNotFoundException,
               InstantiationException,
               TransformerConfigurationException,
               IllegalAccessException,
               InvalidParameterException,
               TransformerException
    {
        // Check the class name and stylesheet
        if (className == null || stylesource == null) {
            throw new InvalidParameterException();       
        }

        Templates templates = null;
        Node factoryNode = getParserNodeByClass(className);
        
        if (factoryNode != null) {
            templates = createNewTemplates(factoryNode, stylesource);
        }

        return templates;
    }


	/**
     * <p>Return a default Templates as specified in the
     * configuration file along with a stylesheet<p>
	 *
	 * @grammar getTemplates(Source stylesource)
     * @param stylesource The stylesource
     * @return A Templates
     * @exception ClassNotFoundException If the configured class is not found
     * @exception InstantiationException If the configured class can not be
     *   instantiated
     * @exception TransformerConfigurationException If transforner can't be created
     *   with configured parameters
     * @exception IllegalAccessException If the configured class can not be
     *   instantiated
     * @exception InvalidParameterException If the stylesource is null
     * @exception TransformerException If transformation of stylesheet to DOM
     *   fails
	 */
    public Templates getTemplates(Source stylesource)
        throws ClassNotFoundException,
               InstantiationException,
               TransformerConfigurationException,
               IllegalAccessException,
               InvalidParameterException,
               TransformerException
    {
        // Check the stylesheet
        if (stylesource == null) {
            throw new InvalidParameterException();       
        }

		Templates templates = null;
        
        // Retrieve the default Transformer factory
        NodeList transformers = m_configData.getElementsByTagName(TRANSFORMERS);
        if (transformers != null  && transformers.getLength() > 0)
        {
            Node defaultFactory = getDefaultClassNode(transformers.item(0));
            if (defaultFactory != null) { templates = createNewTemplates(defaultFactory, stylesource); }
        }
		
		return templates;
    }


	/**
     * <p>Create a transformer from Templates.  Templates created by this
     * bean yield a wrapped transformer</p>
	 *
	 * @grammar getTransformerFromTemplates(Templates templates)
     * @param templates The templates object to create the transformer from
     * @return A Transformer
     * @exception ClassNotFoundException If the configured class is not found
     * @exception InstantiationException If the configured class can not be
     *   instantiated
     * @exception TransformerConfigurationException If transforner can't be created
     *   with configured parameters
     * @exception IllegalAccessException If the configured class can not be
     *   instantiated
     * @exception InvalidParameterException If the templates object is null
	 */
    public Transformer getTransformerFromTemplates(Templates templates)
        throws ClassNotFoundException,
               InstantiationException,
               TransformerConfigurationException,
               IllegalAccessException,
               InvalidParameterException
    {
		Transformer transformer = null;

        // Check the templates
        if (templates == null) {
            throw new InvalidParameterException();       
        }

        // Only TemplatesImpl objects carry a logical name, so only they are rewrapped; any other
        // Templates produces a plain Transformer without statistics.
        if (templates instanceof TemplatesImpl)
        {
            TransformerImpl wrapped = new TransformerImpl();
            wrapped.setJaxpBean(this);
            wrapped.setLogicalName(((TemplatesImpl)templates).getLogicalName());
		    wrapped.setCaptureStatistics(m_captureStatistics);
            // The transformer comes from the Templates that TemplatesImpl holds, so any wrapping
            // applies once and not twice.
            wrapped.setTransformer(((TemplatesImpl)templates).getTemplates().newTransformer());
            transformer = wrapped;
        }
        else
        {
            transformer = templates.newTransformer();
        }

        return transformer;
    }


    /**
	 * Finds the entry in the configuration file for the parser matching a specific 
	 * logical name
	 * 
     * @param logicalName The logical name assigned to a specific implementation
     * @return The node in the config file that matches the logical name
	 */
    private Node getParserNode(String logicalName)
    {
        Node logicalNode = null;
        Node currentNode = null;
        
        if (m_configData != null) 
        {
            // First look in the intermediate cache of factories and objects
            logicalNode = (Node)lookupLogicalNameInCache(logicalName);
            // Names are matched case-insensitively in the document but cached by the exact string
            // given, so "Foo" and "foo" each cost one document scan and then share the same node.
            if (logicalNode == null)
            {
               // Find the logical node in the config file with that logical name
               NodeList nodeList = m_configData.getElementsByTagName(CONFIG_TAG);
               for (int i = 0; i < nodeList.getLength() && logicalNode == null; i++)
               {
                   currentNode = nodeList.item(i);
                   Node nameNode = currentNode.getAttributes().getNamedItem(PARSER_NAME);
                   // The first config whose name matches wins; later configs with the same name
                   // are never reached.
                   if (nameNode != null && nameNode.getNodeValue().equalsIgnoreCase(logicalName))
                   {
                       logicalNode = currentNode;
                   }
               }
               
               // Add the node to the cache
               if (logicalNode != null)
               {
                   addLogicalNameMapping(logicalName, logicalNode);
               }
            }
        }

        return logicalNode;
    }


    /**
	 * Finds the default configuration entry in the configuration file for the
	 * parser matching a specific class name
	 * 
     * @param className The class name assigned to a specific implementation
     * @return The default configuration node of the matching parser
	 */
    private Node getParserNodeByClass(String className)
    {
        Node logicalNode = null;
        Node currentNode = null;
        
        if (m_configData != null) 
        {
            // First look in the intermediate cache of factories and objects
            logicalNode = (Node)lookupClassNameInCache(className);
            // A class not found in the document is not cached, so each such lookup rescans all
            // parser elements.
            if (logicalNode == null)
            {
               // Loop through all of the parsers and find the one with the matching class name,
               // then take its default configuration
               NodeList nodeList = m_configData.getElementsByTagName(PARSERS_TAG);
               for (int i = 0; i < nodeList.getLength() && logicalNode == null; i++)
               {
                   // Does this parser have the class name we're looking for
                   currentNode = nodeList.item(i);
                   Node classNode = currentNode.getAttributes().getNamedItem(PARSER_CLASS);
                   if (classNode != null && classNode.getNodeValue().equalsIgnoreCase(className))
                   {
                       // Get the children implementation names
                       NodeList childList = currentNode.getChildNodes();
                       // The children get their own index, so a matching parser without a
                       // default config lets the outer loop go on with the next parser.
                       for (int j = 0; j < childList.getLength() && logicalNode == null; j++)
                       {
                           Node nodeChild = childList.item(j);
                           NamedNodeMap nodeMap = nodeChild.getAttributes();
                           if (nodeMap != null)
                           {
                               Node nameNode = nodeMap.getNamedItem(PARSER_NAME);
                               if (nameNode != null && nameNode.getNodeValue().equalsIgnoreCase(PARSER_DEFAULT))
                               {
                                   logicalNode = nodeChild;
                               }
                           }
                       }                  
                   }
               }
              
               // Add the node to the cache
               if (logicalNode != null)
               {
                   addClassNameMapping(className, logicalNode);
               }
            }
        }

        return logicalNode;
    }


    /**
	 * Finds the value of an attribute in the configuration file for the parser
	 * 
     * @param node The node in the configuration file matching the logical name
     * @param propertyID The property ID in the configuration file for which we want to find
     * @return The value of the property in the configuration file
	 */
    private String getParserProperty(Node node, String propertyID)
    {
        Node clsNode = null;
        String value = null;
        
        // Find the property attribute on this node
        clsNode = node.getAttributes().getNamedItem(propertyID);
        
        // If there is a specific entry for the property, then return that
        if (clsNode != null)
        {
            value = clsNode.getNodeValue();
        }

        // Else, use the default configuration of this parser and use the properties of that
        else
        {
            Node nodeDefault = getDefaultNode(node);
            if (nodeDefault != null)
            {
                clsNode = nodeDefault.getAttributes().getNamedItem(propertyID);
                if (clsNode != null)
                {
                    value = clsNode.getNodeValue();
                }
            }
        }
        
        return value;
    }


    /**
	 * Returns a hashtable of Name/Value pairs for attribute objects associated with the parser
	 * 
     * @param node The node in the configuration file matching a specific implementation
     * @param tag The tag whose child objects should be iterated
     * @return A hashtable of the name/value pairs
	 */
    private Hashtable getParserChildAttributes(Node node, String tag)
    {
        NodeList childList = null;
        Hashtable valueMap = null;
        Node nodeDefault = null;
        
        valueMap = new Hashtable();
            
        // Retrieve the attributes for this object from the default parser that is referenced
        nodeDefault = getDefaultNode(node);
        if (nodeDefault != null)
        {
            // Go through all the children of the node and add them to the hashtable
            childList = nodeDefault.getChildNodes();
            for (int i = 0; i < childList.getLength(); i++)
            {
                Node childNode = childList.item(i);
                if (childNode.getNodeName().equalsIgnoreCase(tag))
                {
                    NamedNodeMap nodeMap = childNode.getAttributes();
                    Node nameNode = nodeMap.getNamedItem(ATTR_NAME);
                    Node valueNode = nodeMap.getNamedItem(ATTR_VALUE);
                    if (nameNode != null && valueNode != null)
                    {
                        valueMap.put(nameNode.getNodeValue(), valueNode.getNodeValue());
                    }
                }
            }
        }
        
        // Retrieve the attributes for this object from the specific parser entry
        childList = node.getChildNodes();
        for (int i = 0; i < childList.getLength(); i++)
        {
            Node childNode = childList.item(i);
            if (childNode.getNodeName().equalsIgnoreCase(tag))
            {
                NamedNodeMap nodeMap = childNode.getAttributes();
                Node nameNode = nodeMap.getNamedItem(ATTR_NAME);
                Node valueNode = nodeMap.getNamedItem(ATTR_VALUE);
                if (nameNode != null && valueNode != null)
                {
                    valueMap.put(nameNode.getNodeValue(), valueNode.getNodeValue());
                }
            }
        }
    
        return valueMap;
    }


    /**
     * Return the default parser node
     * @param node A configuration node of the parser
     * @return The sibling configuration named default, or null
     */
    private Node getDefaultNode(Node node)
    {
        Node defNode = null;
        // The search covers the siblings under the same parser element; if several carry
        // name="default" the last one wins, because the loop does not stop early.
        NodeList childList = node.getParentNode().getChildNodes(); 
   
        for (int i = 0; i < childList.getLength(); i++)
        {
          Node currentNode = childList.item(i);
          NamedNodeMap nodeMap = currentNode.getAttributes();
          if (nodeMap != null)
          {
              Node nameNode = nodeMap.getNamedItem(PARSER_NAME);
              if (nameNode != null && nameNode.getNodeValue().equalsIgnoreCase(PARSER_DEFAULT))
              {
                  defNode = currentNode;
              }
          }
        }                  

        return defNode;
    }


    /**
     * Return the default parser node
     * @param node The section node whose default class should be found
     * @return The default parser node
     */
    private Node getDefaultClassNode(Node node)
    {
        Node defNode = null;
        NodeList childList = node.getChildNodes();

        // The first child named "default" with a class attribute decides; the class is resolved
        // through getParserNodeByClass, so the result is that parser's default config, or null if
        // it has none.
        for (int i = 0; i < childList.getLength() && defNode == null; i++)
        {
          Node currentNode = childList.item(i);
          if (currentNode.getNodeName().equalsIgnoreCase(DEFAULT_TAG))
          {
              NamedNodeMap nodeMap = currentNode.getAttributes();
              if (nodeMap != null)
              {
                  Node classNode = nodeMap.getNamedItem(PARSER_CLASS);
                  if (classNode != null)
                  {
                      defNode = getParserNodeByClass(classNode.getNodeValue());
                  }
              }
          }
        }

        return defNode;
    }


	/**
	 * Creates a DocumentBuilder based on the parser node
	 * 
     * @param logicalNode The node in the configuration file matching the logical name
     * @return A DocumentBuilder based on the specific logical name
	 */
    private DocumentBuilder createNewDocumentBuilder(Node logicalNode)
                                throws  ClassNotFoundException,
                                        InstantiationException,
                                        ParserConfigurationException,
                                        IllegalAccessException,
                                        NamingException
    {
        DocumentBuilderFactory factory = null;
        DocumentBuilder parser = null;
        String tempName = "";
        Hashtable childAttributes = null;
        
        // Try to find the factory in the cache
        factory = (DocumentBuilderFactory)lookupFactoryInCache(logicalNode);              
        if (factory == null)
        {
            // Get the class name
            String className = getClassName(logicalNode);
        
            // If we have a classname, then attempt to instantiate a factory and document builder
            if (className != null)
            {
               // The configured class must have a public no-argument constructor and extend
               // DocumentBuilderFactory, or this cast throws ClassCastException.
               factory = (DocumentBuilderFactory) Class.forName(className).newInstance();

               // Set other factory properties
               setDBFactoryProperties(logicalNode, factory);

               // Add the attributes listed in the subordinate attributes to the factory
               childAttributes = getParserChildAttributes(logicalNode, ATTR_TAG);
               Enumeration keys = childAttributes.keys();
               while (keys.hasMoreElements())
               {
                   String currentKey = (String)keys.nextElement();
                   String currentValue = (String)childAttributes.get(currentKey);
                   
                   // true and false become Boolean attributes, anything else is set as a string
                   if (currentValue.equalsIgnoreCase(TRUE_VALUE))
                   {
                       factory.setAttribute(currentKey, new java.lang.Boolean(true));
                   }  
                   else if (currentValue.equalsIgnoreCase(FALSE_VALUE))
                   {
                       factory.setAttribute(currentKey, new java.lang.Boolean(false));
                   }  
                   else
                   {
                       factory.setAttribute(currentKey, currentValue);
                   }
               }   
               
               // Add the factory to the cache
               addFactoryToCache(logicalNode, factory);
            }
        }


        // Create the document builder
        if (factory != null)
        {
            DocumentBuilder newParser = factory.newDocumentBuilder();
            
            // getParserProperty returns null when neither this config nor its default sibling has
            // the wrap-parser attribute, and this call would then throw NullPointerException; the
            // same holds for each property read in setDBFactoryProperties.
            if (getParserProperty(logicalNode, PROP_WRAP).equalsIgnoreCase(TRUE_VALUE))
            {
                DocumentBuilderImpl wrapped = new DocumentBuilderImpl();
                
                // Set the parser information
                wrapped.setParser(newParser);
                wrapped.setJaxpBean(this);
                wrapped.setLogicalName(getLogicalKeyName(logicalNode));
                wrapped.setCaptureStatistics(m_captureStatistics);
                
                // Return the new wrapped parser
                parser = wrapped;
            }
            else
            {
                parser = newParser;
            }

            // Set a new error handler that writes to the shared log channel
            if (m_errorHandler != null)
            {
                ErrorHandlerImpl eParser = new ErrorHandlerImpl();
                eParser.setLogChannel(m_errorHandler.getLogChannel());
                parser.setErrorHandler(eParser);
            }
            
            // Set the entity resolver on the document builder
            if (m_entityResolver != null)
            {
                EntityResolverImpl eParser = new EntityResolverImpl();
                eParser.setContextForServiceReference(m_entityResolver.getContextForServiceReference());

                // Stash the value of the XMLRegistry Table Name to pass in to the parser
                tempName = getParserProperty(logicalNode, PARSER_REGISTRY);
                if (tempName != null)
                {
                    eParser.setRegistryName(tempName);
                }
                
                parser.setEntityResolver(eParser);
            }
        }


        return parser;
    }


	/**
	 * Construct a "wrapped" SAXParser based on the parser node
	 * 
     * @param logicalNode The node in the configuration file matching the logical name
     * @return A SAXParser based on the specific logical name
	 */
    private SAXParser createNewSAXParser(Node logicalNode)
                                throws  ClassNotFoundException,
                                        InstantiationException,
                                        ParserConfigurationException,
                                        IllegalAccessException,
                                        SAXNotRecognizedException,
                                        SAXException
    {
        SAXParserFactory factory = null;
        SAXParser parser = null;
        Hashtable childAttributes = null;
        
        // Try to find the factory in the cache
        factory = (SAXParserFactory)lookupFactoryInCache(logicalNode);
        if (factory == null)
        {
            // Get the class name from the parent node
            String className = getClassName(logicalNode);

            // If we have a classname, then attempt to instantiate a factory
            if (className != null)
            { 
                // The configured class must extend SAXParserFactory, or this cast throws
                // ClassCastException.
                factory = (SAXParserFactory) Class.forName(className).newInstance();

                // Set other factory properties
                setSPFactoryProperties(logicalNode, factory);

                // Set the features listed as subordinate tags under the parse
                childAttributes = getParserChildAttributes(logicalNode, FEATURE_TAG); 
                Enumeration keys = childAttributes.keys();
                while (keys.hasMoreElements())
                {
                    String currentKey = (String)keys.nextElement();
                    String currentValue = (String)childAttributes.get(currentKey);
                    
                    // Based on the information in the value set the feature for the SAX Parser
                    if (currentValue.equalsIgnoreCase(TRUE_VALUE))
                    {
                        factory.setFeature(currentKey, true);
                    }  
                    else
                    {
                        factory.setFeature(currentKey, false);
                    }
                }
            
                // Add the factory to the cache
                addFactoryToCache(logicalNode, factory);                
            }
        }


        // Create the SAX parser
        if (factory != null)
        {
            SAXParser newParser = factory.newSAXParser();

            // Same rule as for document builders: a config lacking wrap-parser both here and on
            // its default sibling yields null and a NullPointerException.
            if (getParserProperty(logicalNode, PROP_WRAP).equalsIgnoreCase(TRUE_VALUE))
            {
                SAXParserImpl wrapped = new SAXParserImpl();
                
                // Set the parser information
                wrapped.setParser(newParser);
                wrapped.setJaxpBean(this);
                wrapped.setLogicalName(getLogicalKeyName(logicalNode));
                wrapped.setCaptureStatistics(m_captureStatistics);

                // Return the new wrapped parser
                parser = wrapped;
            }
            else
            {
                parser = newParser;
            }
        }

        return parser;
    }


	/**
	 * Construct a "wrapped" Transformer based on the node
	 * 
     * @param logicalNode The node in the configuration file matching the logical name
     * @param stylesource The style source
     * @return A Transformer based on the specific logical name
	 */
    private Transformer createNewTransformer(Node logicalNode, Source stylesource)
                                throws  ClassNotFoundException,
                                        InstantiationException,
                                        TransformerConfigurationException,
                                        IllegalAccessException,
                                        NamingException
    {
        TransformerFactory factory = null;
        Transformer trans = null;
        String tempName = "";
        
        // Instantiate a transformer factory
        {
            // Get the class name from the parent node
            String className = getClassName(logicalNode);

            // If we have a classname, then attempt to instantiate a factory
            if (className != null) 
            {
               // The configured class must extend TransformerFactory, or this cast throws
               // ClassCastException.
               factory = (TransformerFactory) Class.forName(className).newInstance();

                // Set the attributes listed as subordinate tags under the parse
                Hashtable childAttributes = getParserChildAttributes(logicalNode, ATTR_TAG); 
                Enumeration keys = childAttributes.keys();
                while (keys.hasMoreElements())
                {
                    String currentKey = (String)keys.nextElement();
                    String currentValue = (String)childAttributes.get(currentKey);
                    
                    // true and false become Boolean attributes, anything else is set as a string
                    if (currentValue.equalsIgnoreCase(TRUE_VALUE))
                    {
                        factory.setAttribute(currentKey, new java.lang.Boolean(true));
                    }  
                    else if (currentValue.equalsIgnoreCase(FALSE_VALUE))
                    {
                        factory.setAttribute(currentKey, new java.lang.Boolean(false));
                    }  
                    else
                    {
                        factory.setAttribute(currentKey, currentValue);
                    }
                }

                // Set the wrapped error listeners factory
                if (m_errorListener != null)
                {
                    ErrorListenerImpl eFactory = new ErrorListenerImpl();
                    eFactory.setLogChannel(m_errorListener.getLogChannel());

                    factory.setErrorListener(eFactory);
                }
                
                // Set the URI Resolver on the factory
                if (m_uriResolver != null)
                {
                    URIResolverImpl uriFactory = new URIResolverImpl();
                    uriFactory.setContextForServiceReference(m_uriResolver.getContextForServiceReference());
                    
                    // Stash the value of the XMLRegistry Table Name to pass in to the factory
                    tempName = getParserProperty(logicalNode, PARSER_REGISTRY);
                    if (tempName != null)
                    {
                        uriFactory.setRegistryName(tempName);
                    }
                    
                    factory.setURIResolver(uriFactory);
                }
            }
        }


        // Create the transformer
        if (factory != null)
        {
            // Create the transformer
            Transformer wTrans = factory.newTransformer(stylesource);
            
            // A missing wrap-parser attribute on both this config and its default sibling gives
            // null here and a NullPointerException.
            if (getParserProperty(logicalNode, PROP_WRAP).equalsIgnoreCase(TRUE_VALUE))
            {
                TransformerImpl wrapped = new TransformerImpl();
                
                // Save information
                wrapped.setTransformer(wTrans);
                wrapped.setJaxpBean(this);
                wrapped.setLogicalName(getLogicalKeyName(logicalNode));
                wrapped.setCaptureStatistics(m_captureStatistics);

                // Return the transformer
                trans = wrapped;
            }
            else
            {
                trans = wTrans;
            }

            // Set the wrapped errorhandler onto the transformer
            if (m_errorListener != null)
            {
                ErrorListenerImpl eFactory = new ErrorListenerImpl();
                eFactory.setLogChannel(m_errorListener.getLogChannel());
                
                trans.setErrorListener(eFactory);
            }

            // Set the URI Resolver on the transformer
            if (m_uriResolver != null)
            {
                URIResolverImpl uriFactory = new URIResolverImpl();
                uriFactory.setContextForServiceReference(m_uriResolver.getContextForServiceReference());
                // The same registry name as the factory's resolver, read from the config above
                uriFactory.setRegistryName(tempName);
                trans.setURIResolver(uriFactory);
            }
        }

        return trans;
    }


	/**
	 * Construct a "wrapped" Templates based on the node
	 * 
     * @param logicalNode The node in the configuration file matching the logical name
     * @param stylesource The style source
     * @return A Templates based on the specific logical name
	 */
    private Templates createNewTemplates(Node logicalNode, Source stylesource)
                                throws  ClassNotFoundException,
                                        InstantiationException,
                                        TransformerConfigurationException,
                                        IllegalAccessException,
                                        TransformerException
    {
        TransformerFactory factory = null;
        Templates templates = null;
        
        // Instantiate a transformer factory
        {
            // Get the class name from the parent node
            String className = getClassName(logicalNode);

            // If we have a classname, then attempt to instantiate a factory
            if (className != null) 
            {
               factory = (TransformerFactory) Class.forName(className).newInstance();

                // Set the attributes listed as subordinate tags under the parse
                Hashtable childAttributes = getParserChildAttributes(logicalNode, ATTR_TAG); 
                Enumeration keys = childAttributes.keys();
                while (keys.hasMoreElements())
                {
                    String currentKey = (String)keys.nextElement();
                    String currentValue = (String)childAttributes.get(currentKey);
                    
                    // true and false become Boolean attributes, anything else is set as a string
                    if (currentValue.equalsIgnoreCase(TRUE_VALUE))
                    {
                        factory.setAttribute(currentKey, new java.lang.Boolean(true));
                    }  
                    else if (currentValue.equalsIgnoreCase(FALSE_VALUE))
                    {
                        factory.setAttribute(currentKey, new java.lang.Boolean(false));
                    }  
                    else
                    {
                        factory.setAttribute(currentKey, currentValue);
                    }
                }
            }
        }


        // Create the templates
        if (factory != null)
        {
            // There are several steps for hashing the XSLT files.  It is assumed that
            // if two serialized stylesheets are the same data, then the templates should
            // be the same (a possibly bad assumption).
            Templates wTemplate = null;
            ByteArrayOutputStream stylesheetOS = new ByteArrayOutputStream();
            String stylesheetString = "";
            // An identity transformer from the same factory turns the stylesheet into text; that
            // text, together with the factory, is the key into the templates pool, so two DOM
            // stylesheets that serialize identically share one Templates.
            Transformer nullTrans = factory.newTransformer();
            StreamResult result = new StreamResult(stylesheetOS);
            // Only DOMSource stylesheets are looked up in the pool; stream or other sources always
            // get a fresh newTemplates call.
            if (stylesource instanceof DOMSource)
            {
                // The stylesheet DOM is deep-cloned before serializing so the caller's node is
                // never touched by the identity transform; the clone only feeds the pool lookup
                // key and the original source still goes to newTemplates.
                Node transDOM = ((DOMSource)stylesource).getNode().cloneNode(true);
                DOMSource newStylesheet = new DOMSource();
                newStylesheet.setNode(transDOM);
                
                // Now transform the new stylesheet into a stream and then hash to see if we've
                // got an existing copy of the templates
                nullTrans.transform(newStylesheet, result);
                stylesheetString = (((ByteArrayOutputStream)(result.getOutputStream())).toString());
                wTemplate = (Templates)m_templatesPool.lookup(factory, stylesheetString);
            }            
            
            // If we did not find an existing template, then create the templates object
            if (wTemplate == null) 
            {
                wTemplate = factory.newTemplates(stylesource); 
            }
            
                       
            // A missing wrap-parser attribute on both this config and its default sibling gives
            // null here and a NullPointerException.
            if (getParserProperty(logicalNode, PROP_WRAP).equalsIgnoreCase(TRUE_VALUE))
            {
                TemplatesImpl wrapped = new TemplatesImpl();
                
                // Save information
                wrapped.setTemplates(wTemplate);
                wrapped.setJaxpBean(this);
                wrapped.setLogicalName(getLogicalKeyName(logicalNode));
                wrapped.setCaptureStatistics(m_captureStatistics);
                // Only templates receive the service context; the other wrappers get only the bean
                // and the logical name.
                wrapped.setServiceContext(m_serviceContext);
                
                // Return the templates
                templates = wrapped;
            }
            else
            {
                templates = wTemplate;
            }

            // Release the template back into the pool AFTER the wrapper has been created around it
            m_templatesPool.release(wTemplate);
        }

        return templates;
    }


    /**
     * Tries to find a matching factory in the factory cache
     * @param node The node in the config file that represents the factory
     * @return The cached factory, or null if not found
     */
    private Object lookupFactoryInCache(Node node)
    {
        Object factory = null;
        String key = getLogicalKeyName(node);
        
        // The key is null when the parent has no class attribute; Hashtable rejects null keys, so
        // this call would throw NullPointerException in that case.
        if (m_factoryCache.containsKey(key))
        {
            factory = m_factoryCache.get(key);
        }

        return factory;
    }


    /**
     * Add a factory to the cache based on the unique name and node information
     * @param node The node in the config file that represents the factory
     * @param fct The factory object
     */
    private void addFactoryToCache(Node node, Object fct)
    {    
        String key = getLogicalKeyName(node);
        
        // The first factory stored under a key is kept; later puts for the same key are ignored.
        if (!m_factoryCache.containsKey(key))
        {
            m_factoryCache.put(key, fct);
        }
    }
    

    /**
     * Tries to find a matching node in a cache of logical names
     * @param logicalName, the logical name used for lookup
     * @return The node matching the logical name, returns null if not found
     */
    private Object lookupLogicalNameInCache(String logicalName)
    {
        Object node = null;
        
        if (m_logicalNameMap.containsKey(logicalName))
        {
            node = m_logicalNameMap.get(logicalName);
        }

        return node;
    }


    /**
     * Add the logical name mapping to the cache of logical names mapped to
     *   nodes
     * @param logicalName The logical name
     * @param node The node that maps to the logical name
     */
    private void addLogicalNameMapping(String logicalName, Node node)
    {    
        if (!m_logicalNameMap.containsKey(logicalName))
        {
            m_logicalNameMap.put(logicalName, node);
        }
    }


    /**
     * Tries to find a matching node in a cache of class names
     * @param className, the class nameused for lookup
     * @return The node matching the class name, returns null if not found
     */
    private Object lookupClassNameInCache(String className)
    {
        Object node = null;
        
        if (m_classNameMap.containsKey(className))
        {
            node = m_classNameMap.get(className);
        }

        return node;
    } 


    /**
     * Add the class name mapping to the cache of class names mapped to
     *   nodes
     * @param className The class name
     * @param node The node that maps to the class name
     */
    private void addClassNameMapping(String className, Node node)
    {    
        if (!m_classNameMap.containsKey(className))
        {
            m_classNameMap.put(className, node);
        }
    }

    		
    /**
     * Get the class name from the parent of a node
     * @param node Node whose parent contains the class name
    */
    private String getClassName(Node node)
    {
        String className = null;
        // The class attribute lives on the enclosing parser element, so every config node must
        // have a parent that is an element; a config node whose parent lacks attributes makes
        // getAttributes() return null and this line throws.
        Node classNode = node.getParentNode().getAttributes().getNamedItem(PARSER_CLASS);
        if (classNode != null)
        {
            className = classNode.getNodeValue();
        }

        return className;
    }    
    
    
    /**
     * Increment the total number of documents parsed.
     * @param logicalName The name of the logical implementation
     * 
     */
    public synchronized void incrementParserCounter(String logicalName)
    {
         m_statCache.incrementParserCounter(logicalName);
    }


    /**
     * Store the parse time of a document.
     * @param logicalName The name of the logical implementation
     * @param time The time it took to parse the document
     * 
     */
    public synchronized void storeParsedTime(String logicalName, long time)
    {
         m_statCache.storeParsedTime(logicalName, time);
    }
    

    /**
     * Get the total number of documents parsed using a specific logical implementation
     * @param logicalName The name of the logical implementation
     * @return total documents parsed using the specific logical implementation
     */
    public int getNumberProcessedByLogicalName(String logicalName)
    {
        return m_statCache.getNumberProcessedByLogicalName(logicalName);
    }
    

    /**
     * Get average processing time for documents parsed using a specific logical
     * implementation
     * @param logicalName The name of the logical implementation
     * @return average processing time in milliseconds
     */
    public long getAverageProcessingTimeByLogicalName(String logicalName)
    {
        return m_statCache.getAverageProcessingTimeByLogicalName(logicalName);
    }
    

    /**
     * Get total processing time for documents parsed using a specific logical implementation
     * @param logicalName The name of the logical implementation
     * @return total processing time in milliseconds
     */
    public long getTotalProcessingTimeByLogicalName(String logicalName)
    {
        return m_statCache.getTotalProcessingTimeByLogicalName(logicalName);
    }
    

    /**
     * Get the total number of documents parsed using a specific class implementation
     * @param className The name of the class implementation
     * @return total documents parsed using the specific class implementation
     */
    public int getNumberProcessedByClass(String className)
    {
        return m_statCache.getNumberProcessedByClass(className);
    }
    

    /**
     * Get average processing time for documents parsed using a specific class
     * implementation
     * @param className The name of the class implementation
     * @return average processing time in milliseconds
     */
    public long getAverageProcessingTimeByClass(String className)
    {
        return m_statCache.getAverageProcessingTimeByClass(className);
    }
    

    /**
     * Get total processing time for documents parsed using a specific class implementation
     * @param className The name of the class implementation
     * @return total processing time in milliseconds
     */
    public long getTotalProcessingTimeByClass(String className)
    {
        return m_statCache.getTotalProcessingTimeByClass(className);
    }
    

    /**
     * Get the total number of documents parsed using all implementations
     * @return total documents parsed using all implementations
     */
    public int getNumberProcessed()
    {
        return m_statCache.getNumberProcessed();
    }
    

    /**
     * Get average processing time for documents parsed using all implementations
     * @return average processing time in milliseconds
     */
    public long getAverageProcessingTime()
    {
        return m_statCache.getAverageProcessingTime();
    }
    

    /**
     * Get total processing time for documents parsed using all implementations
     * @return total processing time in milliseconds
     */
    public long getTotalProcessingTime()
    {
        return m_statCache.getTotalProcessingTime();
    }
    

    /**
     * Returns a logical key name specific to a logical name and class name instance
     * @param node The node in the config file
     * @return a key name based on the class name and logical name, or null if
     *   there is no class name
     */
    private String getLogicalKeyName(Node node)
    {    
        String className = null;
        String logicalName = null;
        String key = null;
        
        className = getClassName(node);
        if (className != null)
        {
            // Get the logical name if it exists
            Node clsNode = node.getAttributes().getNamedItem(PARSER_NAME);
            if (clsNode != null)
            {
                logicalName = clsNode.getNodeValue();
                // Configs under the same class are told apart by name, e.g. class "a.B" with name
                // "fast" gives key "a.B.fast". A config without a name uses the bare class name,
                // so two unnamed configs of one class would share a cache slot.
                key = className + "." + logicalName;
            }
            else
            {
                key = className;
            }
        }
        
        return key;
    }


	/**
     * <p>Set a boolean denoting whether statistics should be
     * captured</p>
     *
     * @param captureStatistics True when statistics should be gathered
	 */
    public void setCaptureStatistics(boolean captureStatistics)
    {
        m_captureStatistics = captureStatistics;
    }

    
	/**
     * <p>Get a boolean denoting whether statistics should be
     * captured</p>
     *
     * @return True when statistics should be gathered
	 */
    public boolean getCaptureStatistics()
    {
        return m_captureStatistics;
    }


	/**
	 * Create the shared error handlers and resolvers and start the templates pool
	 * 
	 */
    public void createFactories(Object serviceContext)
           throws NamingException
    {
        // Store this in an Object variable so that the other services don't try to reference
        // any JAXP objects directly
        m_serviceContext = serviceContext;

        // Create error handler to be used for error events on document builders
        m_errorHandler = new ErrorHandlerImpl();
        m_errorHandler.setContextForLogChannel(serviceContext);

        // Create error listener to be used on transformer factories and transformers
        m_errorListener = new ErrorListenerImpl();
        m_errorListener.setContextForLogChannel(serviceContext);

        // Set the service reference for the new wrapped Entity Resolver Object
        m_entityResolver = new EntityResolverImpl();
        m_entityResolver.setContextForServiceReference(serviceContext);

        // Set the service reference for the new wrapped URI Resolver Object
        m_uriResolver = new URIResolverImpl();
        m_uriResolver.setContextForServiceReference(serviceContext);

        // The pool is started last, after the resolvers it may rely on exist.
        m_templatesPool.start();

    }


	/**
	 * Stop the templates pool and forget the looked-up nodes and factories
	 * 
	 */
    public void unbindFactories()
    {
        // The pool is stopped and the nodes and factories looked up under the old configuration
        // are dropped, so objects built afterwards follow the configuration set now; the handlers
        // and resolvers stay set until createFactories replaces them.
        m_templatesPool.stop();
        m_logicalNameMap.clear();
        m_classNameMap.clear();
        m_factoryCache.clear();
    }
    
    
    /**
     * Calls all of the setters on the document builder factory
     * @param node Node containing the attributes
     * @param factory Factory containing the attributes
     * 
     */
    private void setDBFactoryProperties(Node node, DocumentBuilderFactory factory)
    {
        String tempValue = null;

        // Set the validating flag on the factory
        tempValue = getParserProperty(node, PROP_VALIDATE);
        // Every property read here expects a value on this config or its default sibling; a null
        // result ends this method with a NullPointerException before the factory is cached.
        if (tempValue.equalsIgnoreCase(TRUE_VALUE))
        {
            factory.setValidating(true);
        }
        else
        {
            factory.setValidating(false);
        }

        // Set the coalescing flag on the factory
        tempValue = getParserProperty(node, PROP_COALESCE);
        if (tempValue.equalsIgnoreCase(TRUE_VALUE))
        {
            factory.setCoalescing(true);
        }
        else
        {
            factory.setCoalescing(false);
        }

        // Set the expand entity references flag on the factory
        tempValue = getParserProperty(node, PROP_EXPAND_ENTITY);
        if (tempValue.equalsIgnoreCase(TRUE_VALUE))
        {
            factory.setExpandEntityReferences(true);
        }
        else
        {
            factory.setExpandEntityReferences(false);
        }

        // Set the ignoring comments flag on the factory
        tempValue = getParserProperty(node, PROP_IGNORE_COMT);
        if (tempValue.equalsIgnoreCase(TRUE_VALUE))
        {
            factory.setIgnoringComments(true);
        }
        else
        {
            factory.setIgnoringComments(false);
        }

        // Set the ignoring whitespace flag on the factory
        tempValue = getParserProperty(node, PROP_IGNORE_WHTSP);
        if (tempValue.equalsIgnoreCase(TRUE_VALUE))
        {
            factory.setIgnoringElementContentWhitespace(true);
        }
        else
        {
            factory.setIgnoringElementContentWhitespace(false);
        }

        // Set the namespace aware flag on the factory
        tempValue = getParserProperty(node, PROP_NMSPC_AWARE);
        if (tempValue.equalsIgnoreCase(TRUE_VALUE))
        {
            factory.setNamespaceAware(true);
        }
        else
        {
            factory.setNamespaceAware(false);
        }         
    }


    /**
     * Calls all of the setters on the sax parser factory
     * @param node Node containing the attributes
     * @param factory
     * 
     */
    private void setSPFactoryProperties(Node node, SAXParserFactory factory)
    {        
        String tempValue = null;

        // Set the validating flag on the factory
        tempValue = getParserProperty(node, PROP_VALIDATE);
        // Both flags must resolve to a value on this config or its default sibling, or the call
        // throws NullPointerException and the factory is never cached.
        if (tempValue.equalsIgnoreCase(TRUE_VALUE))
        {
            factory.setValidating(true);
        }
        else
        {
            factory.setValidating(false);
        }

        // Set the namespace aware flag on the factory
        tempValue = getParserProperty(node, PROP_NMSPC_AWARE);
        if (tempValue.equalsIgnoreCase(TRUE_VALUE))
        {
            factory.setNamespaceAware(true);
        }
        else
        {
            factory.setNamespaceAware(false);
        }         
    }


	/**
     * <p>Set the maximum number of stats</p>
     *
     * @param numStats The maximums number of statistics that should be captured
	 */
    public void setMaxNumStats(int numStats)
    {
        m_statCache.setMaxNumStats(numStats);
    }

   
	/**
     * <p>Get the total number of statistics to be captured</p>
     *
     * @return The number of statistics to be captured.
	 */
    public int getMaxNumStats()
    {
        return m_statCache.getMaxNumStats();
    }
    

    /**
     * This method is for internal testing.
     * @param nothing Nothing.
     */
     public static void main(String nothing[])
    {
        try
        { 
            DocumentBuilderFactory fct = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = fct.newDocumentBuilder();
            // Both paths are fixed local files; any failure is printed and swallowed.
            Document configData = builder.parse("c:\\jaxpconfig.xml");

            JaxpBean jaxp = new JaxpBean();
            jaxp.setConfigData(configData);

            Document foo = builder.parse("c:\\foo.xsl");
            jaxp.getTransformer(new DOMSource(foo));
        }
        catch (Exception e)
        {
            System.err.println("main error: " + e.getMessage());
        }
    }


}
