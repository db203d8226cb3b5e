package com.hp.mwlabs.xml.jaxp;

import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mw.csf.ServiceContext;
import com.hp.mw.csf.ServiceException;
import com.hp.mw.xml.jaxp.JaxpServiceInt;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.naming.spi.NamingManager;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;

/**
 * TransformerFactoryImpl is a factory to get instance(s) of Transformer.
 * The Transformer help in exection of XML transformation using XSL, through
 * the use of XSLT (Extensible Stylesheet Language Transformation )Processor. 
 * The implementation of this class can enable a dynamic configuration of XSLT processor. 
 */
public class TransformerFactoryImpl extends TransformerFactory{

	
	/**
	 * Controls where newTransformer(Source) and newTemplates get their results from: the JNDI
	 * default resource when null, the acquired service when set.
	 */
	private ServiceContext m_serviceContext = null;
	private String m_logicalName = null;

	/**
	 * JAXP specific constants used in the setLogicalName method to achieve 
	 * inter application transformer sharing for native Java applications.
	 */
	public static final String JAXP_PREFIX = "jaxp/";
	public static final String TR_DEFAULT_PREFIX = "tr/default/";	
	
	/**
	 * @see javax.xml.transform.TransformerFactory#getAssociatedStylesheet(Source,
 	 * String, String, String) is not implemented here and hence returns null.
 	 */
	
	public Source getAssociatedStylesheet (Source source, String media, String title, String charset) throws TransformerConfigurationException {		
		return null;		
	}
		
	/**
 	 * @see javax.xml.transform.TransformerFactory#getFeature(String) is
	 * not used by this class and not implemented. It just returns a false
 	 * - since no features can be set. 
 	 */	
	public boolean getFeature(String strName) {
		return false;		
	}
		
	/**
 	 * @see javax.xml.transform.TransformerFactory#setFeature(String, boolean) is
	 * not used by this class and not implemented. Left blank.
 	 */
	public void setFeature(String strName, boolean value) throws TransformerConfigurationException {
	}

	/**
 	 * @see javax.xml.transform.TransformerFactory#getAttribute(String) is
	 * not used by this class and not implemented. It just returns null
 	 * - since no attributes can be set. 
 	 */	
		
	public Object getAttribute(String strName) throws IllegalArgumentException {
		return null;
	}
	
	/**
 	 * @see javax.xml.transform.TransformerFactory#setAttribute(String, Object) is
	 * not used by this class and not implemented. Left blank.
 	 */		
	
	public void setAttribute(java.lang.String str1, java.lang.Object obj) throws IllegalArgumentException {
	}

	/**
	 * Not implemented; always returns null.
 	 * @see javax.xml.transform.TransformerFactory#newTransformer().  
 	 */	
	public Transformer newTransformer() throws TransformerConfigurationException {
		return null;
	}
	
	/**
	 * This method returns the Transformer instance from the SOAS factory. 
 	 * Transformer returned instance can execute multiple transformations.
	 * This method does the same as newTransformer with the 
 	 * given source.
 	 * @see javax.xml.transform.TransformerFactory#newTransformer(Source). 
 	 */		
	
	public Transformer newTransformer(Source source) throws TransformerConfigurationException {
		Transformer transformer = null;
		Reference ref = null;
		JaxpServiceInt jsi = null;

		try {
			// Without a service context the transformer comes from a JNDI reference resolved to
			// the "tr/default" resource, and the logical name is ignored.
			if ( m_serviceContext == null) {
				ref = new Reference("javax.xml.transform.TransformerFactory", "com.hp.mwlabs.j2ee.naming.ReferenceResolverService", null);
		        StringRefAddr resourceNameRefAddr = new StringRefAddr("resource.name", "tr/default");
		        ref.add(resourceNameRefAddr);
		        // The resolved object is cast to TransformerFactory; a wrong type is caught and
		        // logged below.
		        transformer = ((TransformerFactory) NamingManager.getObjectInstance(ref, null, null, null)).newTransformer(source);				
			}else {			
				jsi = (JaxpServiceInt) m_serviceContext.acquireService(JaxpServiceInt.class, 0, null);
				// A logical name picks a named transformer configuration; with no name the
				// service's default is used.
				if ( m_logicalName != null ) {
					transformer = jsi.getTransformerByName(m_logicalName, source);
				}else {					
					transformer = jsi.getTransformer(source);
				}						
			}		
		}	
		catch (ServiceException ex) {
			// Reached only on the service-context path, where m_serviceContext is set, but a null
			// log channel would throw here.
			m_serviceContext.getLogChannel().log(LogConstants.LOG_LEVEL_ERROR, ex);
		}
		catch (NamingException ex) {
			// Errors go to the context's log channel when there is one, otherwise only the message
			// reaches standard output.
			if( m_serviceContext != null && m_serviceContext.getLogChannel() != null)
				m_serviceContext.getLogChannel().log(LogConstants.LOG_LEVEL_ERROR, ex);
			else
				java.lang.System.out.println(ex.getMessage());
		}
		catch ( Exception e) {
			if( m_serviceContext != null && m_serviceContext.getLogChannel() != null)
				m_serviceContext.getLogChannel().log(LogConstants.LOG_LEVEL_ERROR, e);
			else
				java.lang.System.out.println(e.getMessage());
		}
		// Release runs in its own try so an acquired service is handed back even after the call
		// above failed.
		try {
			if (jsi != null && m_serviceContext!=null)
				m_serviceContext.releaseService(jsi);							
		}
		catch ( Exception e ) {
			if( m_serviceContext != null && m_serviceContext.getLogChannel() != null)
				m_serviceContext.getLogChannel().log(LogConstants.LOG_LEVEL_ERROR, e);
            else
            	java.lang.System.err.println(e.getMessage());
        }
		if (transformer == null)
			throw new TransformerConfigurationException("No Transformer could be obtained");
		return transformer;
	}
	
	/**
	 * This method returns the templates instance from the SOAS factory. 
 	 * @see javax.xml.transform.TransformerFactory#newTemplates(Source).
 	 */	
	public Templates newTemplates(Source source) throws TransformerConfigurationException {
		Templates templates = null;
		Reference ref = null;
		JaxpServiceInt jsi = null;
		
		try {
			// This follows the same JNDI-or-service routing as newTransformer(Source), but returns
			// Templates.
			if ( m_serviceContext == null) {
				ref = new Reference("javax.xml.transform.TransformerFactory", "com.hp.mwlabs.j2ee.naming.ReferenceResolverService", null);
		        StringRefAddr resourceNameRefAddr = new StringRefAddr("resource.name", "tr/default");
		        ref.add(resourceNameRefAddr);
		        templates = ((TransformerFactory) NamingManager.getObjectInstance(ref, null, null, null)).newTemplates(source);				
			}else {
				jsi = (JaxpServiceInt) m_serviceContext.acquireService(JaxpServiceInt.class, 0, null);
				if ( m_logicalName != null ) {
					// The logical name selects a named template configuration in the service.
					templates = jsi.getTemplatesByName(m_logicalName, source);
				}else {					
					templates = jsi.getTemplates(source);
				}						
			}
		}
		catch ( Exception e) {
			if( m_serviceContext != null && m_serviceContext.getLogChannel() != null)
				m_serviceContext.getLogChannel().log(LogConstants.LOG_LEVEL_ERROR, e);
			else
				java.lang.System.out.println(e.getMessage());
		}
		// The service is released separately so that a failure during release is logged instead of
		// hiding the templates already obtained.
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
		if (templates == null)
			throw new TransformerConfigurationException("No Templates could be obtained");
	  	return templates; 
	}	

	/**
 	 * @see javax.xml.transform.TransformerFactory#setURIResolver(URIResolver) is
	 * not used by this class and not implemented. Left blank.
 	 */		
	
	public void setURIResolver(URIResolver uriresolver) {
	}
		
	/**
 	 * @see javax.xml.transform.TransformerFactory#getURIResolver() is
	 * not used by this class and not implemented. It just returns null
 	 * - no such resolver can be set. 
 	 */	
	
	public URIResolver getURIResolver () {
		return null;
	}
		
 	/**
 	 * @see javax.xml.transform.TransformerFactory#getErrorListener() is
	 * not used by this class and not implemented. It just returns null
 	 * - no such listener can be set. 
 	 */

	public ErrorListener getErrorListener() {
		return null;
	}
	
	/**
 	 * @see javax.xml.transform.TransformerFactory#setErrorListener(ErrorListener)
	 * is not used by this class and not implemented. Left blank. 
 	 */
	
	
	public void setErrorListener (ErrorListener errorlistener) throws IllegalArgumentException {		
	}	

	/**
	 * This method sets the service context. The service context is a pre-requisite to access
	 * SOAS Transformer and therefore should be passed when the the client call the newTransformer
	 * method of this class.
	 * @param oServiceContext - Service Context in the client container.
	 */
	
	public void setServiceContext(Object oServiceContext) {
		m_serviceContext = (ServiceContext) oServiceContext;
	}	
	
	/**
	 * This method retrieves the service context.
	 */
	
	public ServiceContext getServiceContext() {
		return (m_serviceContext);
	}
	
	/**
	 * This method sets the User Friendly name of the Transformer.
	 * The transformer is referenced with this name by applications.
	 */
	
	public void setLogicalName(String strLogicalName) {
		this.m_logicalName = strLogicalName;
	}
}
