package com.hp.mwlabs.xml.jaxp;

import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mw.csf.ServiceContext;
import com.hp.mw.xml.jaxp.JaxpServiceInt;

import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.naming.spi.NamingManager;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * This class overrides JAXP's SAXParserFactory abstract class. It acts
 * as a factory for getting instances of SAXParser. It allows the configuration
 * of parsers for various features and properties. This class directs the
 * factory calls to SOAS.
 */
 
 public class SAXParserFactoryImpl extends SAXParserFactory {
 	
 	/**
 	 * The validating and namespace flags are only stored and reported back; newSAXParser never
 	 * passes them to the parser it returns.
 	 */
 	private boolean m_validating = false;
	private boolean m_awareness = false;
	private ServiceContext m_serviceContext = null;
	private String m_logicalName = null;

	/**
	 * JAXP specific constants used in the setLogicalName method to achieve 
	 * inter application parser sharing for native Java applications.
	 */
	public static final String JAXP_PREFIX = "jaxp/";
	public static final String SP_DEFAULT_PREFIX = "sp/default/";

	/**
	 * This method returns the SAXParser instance from the SOAS factory. The Service
	 * Context object, which is a pre-requisite to get a SAXParser from SOAS, can be
	 * passed using the setServiceContext method. 
	 */
	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException{
 		// Stays null when any step below throws; the caller then gets a
 		// ParserConfigurationException.
 		SAXParser parser = null;
		Reference ref = null;
		JaxpServiceInt jsi = null;
 		
 		try {
			// Without a service context the parser comes from a JNDI reference resolved to the
			// "sp/default" resource, and the logical name is ignored.
			if ( m_serviceContext == null) {
				ref = new Reference("javax.xml.parsers.SAXParserFactory", "com.hp.mwlabs.j2ee.naming.ReferenceResolverService", null);
		        StringRefAddr resourceNameRefAddr = new StringRefAddr("resource.name", "sp/default");
		        ref.add(resourceNameRefAddr);
		        // The reference is resolved to a SAXParserFactory and asked for a parser; a
		        // ClassCastException here is caught and logged below.
		        parser = ((SAXParserFactory) NamingManager.getObjectInstance(ref, null, null, null)).newSAXParser();
			}else {
				jsi = (JaxpServiceInt) m_serviceContext.acquireService(JaxpServiceInt.class, 0, null);
				// A logical name picks a named parser; with no name the service's default parser
				// is used.
				if ( m_logicalName != null ) {
					parser = jsi.getSAXParserByName(m_logicalName);
				} else {
					parser = jsi.getSAXParser();
				}				
			}
 		}
 		catch ( Exception e) {
 			// Errors go to the context's log channel when there is one, otherwise only the message
 			// reaches standard output.
 			if( m_serviceContext != null && m_serviceContext.getLogChannel() != null)
 				m_serviceContext.getLogChannel().log(LogConstants.LOG_LEVEL_ERROR, e);
 			else
 				java.lang.System.out.println(e.getMessage());
 		}
 		// Release runs in its own try so the service is handed back even after the lookup above
 		// failed, as long as it was acquired.
 		try {
 			if (jsi != null && m_serviceContext!=null)  {
 				m_serviceContext.releaseService(jsi);
 			}
 		}
 		catch ( Exception e ) {
		  if( m_serviceContext != null && m_serviceContext.getLogChannel() != null)
			m_serviceContext.getLogChannel().log(LogConstants.LOG_LEVEL_ERROR, e);
 		  else
			java.lang.System.err.println(e.getMessage());
 		}
 		if (parser == null)
			throw new ParserConfigurationException("No SAXParser could be obtained");
 		return parser;
 	}
 	
	/**
	 * Specifies whether the parsers needs to be namespace aware. 
	 */
 	public void setNamespaceAware(boolean awareness) {
 		m_awareness = awareness;
 	}

	/**   
	 * Specifies whether the parsers needs to validate the xml docs.
	 */
 	public void setValidating(boolean validating) {
 		m_validating = validating;
 	}

	/**
 	 * @see javax.xml.parsers.SAXParserFactory#isNamespaceAware()
 	 */
 	public boolean isNamespaceAware() {
 		return m_awareness;
 	}

	/**
 	 * @see javax.xml.parsers.SAXParserFactory#isValidating()
 	 */
 	public boolean isValidating() {
 		return (m_validating);
 	}

 	/**
 	 * @see javax.xml.parsers.SAXParserFactory#setFeature(String,
	 * boolean) is not used by this implementation and hence not implemented
	 * here. Left empty.
 	 */
 	public void setFeature(String name, boolean value) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException 
 	{
 	}

	/**
 	 * @see javax.xml.parsers.SAXParserFactory#getFeature(String) is
	 * not used by this class and not implemented. It just returns a false
 	 * - since no features can be set. 
 	 */
	public boolean getFeature(String name) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		return (false);
	}

	/**
	 * This method sets the service context. The service context is a pre-requisite to access
	 * SOAS SAX parser and therefore should be passed when the the client call the newSAXParser
	 * method of this class.
	 * @param oServiceContext - Service Context in the client container.
	 */
	public void setServiceContext(Object oServiceContext) {
		// The argument is typed Object but must be a ServiceContext; any other type throws
		// ClassCastException here.
		m_serviceContext = (ServiceContext) oServiceContext;
	}

	/**
	 * This method retrieves the service context.
	 */
	public ServiceContext getServiceContext() {
		return m_serviceContext;
	}
	
	/**
	* This method sets the User Friendly name of the parser.
	* The parser is referenced with this name in web applications (typically).
	* @see com.hp.mwlabs.j2ee.naming.ReferenceResolverService
	*/
	public void setLogicalName(String strLogicalName) {
		// Only used when a service context is set; the JNDI path always asks for the default.
		m_logicalName = strLogicalName;
		return;
	}
 }
