package com.hp.mwlabs.xml.jaxp;

import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mw.csf.ServiceContext;
import com.hp.mw.xml.jaxp.JaxpServiceInt;

import java.util.Properties;

import javax.naming.NamingEnumeration;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.SearchResult;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;

/**
 * This class is the wrapper class for javax.xml.transform.Templates.
 * It is used to get the transformer through the jaxp service.
 */
public class TemplatesImpl implements Templates, JaxpServiceConstants {
	/**
	 * Must be set through setTemplates before getOutputProperties is called.
	 */
	private Templates jaxpTemplates = null;
	private JaxpBean m_jaxpBean = null;
	private String m_logicalName;
	/**
	 * Stored but never read in this class; newTransformer records no statistics.
	 */
	private boolean m_captureStatistics = true;
	private ServiceContext m_serviceContext = null;

	/**
	 * This method uses the ServiceContext to get the jaxp service
	 * and get the transformer using the jaxp service.
	 * @see javax.xml.transform.Templates#newTransformer()
	 */
	public Transformer newTransformer() throws TransformerConfigurationException {
		// Stays null when there is no service context or no registry entry is found; the caller
		// then gets a TransformerConfigurationException.
		Transformer transformer = null;
		JaxpServiceInt jsi = null;
		try {		
			// With no service context no lookup is made.
			if ( m_serviceContext != null) {			
			    try{
					BasicAttributes ba = new BasicAttributes();
					// The search attribute is the interface's class name with no value, so
					// matching entries are those that carry that attribute.
					ba.put(new BasicAttribute(JaxpServiceInt.class.getName()));
					NamingEnumeration ne = m_serviceContext.getRegistry().search("",ba);
					// Only the first search result is used; any others are ignored.
					if(ne.hasMore()) {
						SearchResult sr = (SearchResult)ne.next();
						String jsiname = (String)sr.getAttributes().get("name").get();
                        jsi=(JaxpServiceInt)m_serviceContext.getRegistry().lookup(jsiname);
						// The service is passed this wrapper and builds the transformer from it.
						transformer = jsi.getTransformerFromTemplates(this);
					}
			    }
				catch (Throwable t) {				
					m_serviceContext.getLogChannel().log(LogConstants.LOG_LEVEL_ERROR,t);
		     	}	
			}
		}
		catch (Exception e) {
			m_serviceContext.getLogChannel().log(LogConstants.LOG_LEVEL_ERROR,e);
		}
		// The service is found through a registry lookup rather than acquireService, yet it is
		// still handed to releaseService.
		if ( jsi != null && m_serviceContext != null) {
			m_serviceContext.releaseService(jsi);
		}
		if (transformer == null)
			throw new TransformerConfigurationException("No Transformer could be obtained");
		return transformer;
	}
	
	/**
	 * This method delegates the method call to the wrapped javax.xml.transform.Templates
	 * The Properties object returned should contain properties set by the stylesheet,
	 * and these properties are "defaults" for those speified using Transformer.setOutputProperties
	 * method.
	 * @see javax.xml.transform.Templates#getOutputProperties()*/
	public Properties getOutputProperties() {
		return jaxpTemplates.getOutputProperties();
	}

	/**
	 * This method sets the wrapped Templates
	 * @param tplates the javax.xml.transform.Templates to be wrapped
	 */
	public void setTemplates(Templates tplates) {
		this.jaxpTemplates = tplates;
	}
	
	/**
	 * This method returns the wrapped Templates
	 */
	public Templates getTemplates(){
		return jaxpTemplates;
	}

	/**
	 * This method sets the jaxp bean instance
	 */
	public void setJaxpBean(JaxpBean jb) {
		this.m_jaxpBean = jb;
		return;
	}

	/**
	 * This method returns the javax.xml.transform.Templates logical name
	 */
	public String getLogicalName() {
		return m_logicalName;
	}
	
	/**
	 * This method sets the Templates specific logical name.
	 * The transformer is referenced with this name by applications when
	 * they want to directly call get/release for a particular template
	 */
	public void setLogicalName(String strLogicalName) {
		this.m_logicalName=strLogicalName;
	}
	
	/**
	 * This method sets whether the statistics need to be captured
	 * or not.
	 * @param isCaptureStatistics - whether to capture the statistics.
	 */
	public void setCaptureStatistics(boolean isCaptureStatistics) {
		this.m_captureStatistics = isCaptureStatistics;
		return;
	}
	
	/**
	 * This method sets the service context - this is a pre-requisite to use
	 * the jaxp service.
	 * @param oServiceContext -  the user context specified by the client.
	 */
	public void setServiceContext(Object oServiceContext) {
		m_serviceContext = (ServiceContext) oServiceContext;
	}

	public static final String CLASS = TemplatesImpl.class.getName();
}
