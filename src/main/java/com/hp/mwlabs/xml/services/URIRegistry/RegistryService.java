/*
 * Hosts a set of named registries, each a RegistryBean built from a "registry" element of the
 * service configuration, and serves them through the service lifecycle, a model MBean, SAX entity
 * resolution, XSLT URI resolution and the URIRegistry management calls. setServiceContext must
 * come before initializeService, which reads the configuration, builds the registries into
 * m_registries, picks the default registry, registers the MBean and starts every registry;
 * destroyService unregisters the MBean and shuts the registries down. Item and statistics calls
 * look a registry up by name and delegate to it, falling back to a sentinel (-1, empty string,
 * false or no action) when the name is null or unknown. Calls that change cache settings, the
 * registry set or the default registry hold m_lockConfigurationChange, change the live
 * RegistryBean state, then write the same change into the configuration through
 * modifyConfiguration, undoing the live change when that write throws.
 */
package com.hp.mwlabs.xml.services.URIRegistry;

import com.hp.mw.common.util.logging.LogChannel;
import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mw.csf.Configuration;
import com.hp.mw.csf.ConfigurationException;
import com.hp.mw.csf.ConfigurationModifier;
import com.hp.mw.csf.Destroyable;
import com.hp.mw.csf.Initializable;
import com.hp.mw.csf.Service;
import com.hp.mw.csf.ServiceContext;
import com.hp.mw.csf.ServiceException;
import com.hp.mw.csf.Startable;
import com.hp.mw.csf.Stoppable;
import com.hp.mw.jmx.modelmbean.ExtendedModelMBean;
import com.hp.mw.xml.services.URIRegistry.RegistryException;
import com.hp.mw.xml.services.URIRegistry.URIRegistry;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The same instance is the lifecycle service, the resolver that hands every lookup to the default
 * registry, and the resource wrapped by the ExtendedModelMBean registered in initializeService.
 */
public class RegistryService implements
	Service,
	Initializable,
	Startable,
	Stoppable,
	Destroyable,
	EntityResolver,
	URIResolver,
	URIRegistry {

    /**
     * Fully qualified class name, passed as the source to each ServiceException and to the coded
     * log messages raised here.
     */
    public final static String CLASS =
	RegistryService.class.getName();

    /**
     * Set by setServiceContext; initializeService dereferences it at once, so it must be set
     * first.
     */
    private ServiceContext	m_context;
    /**
     * Private clone taken in initializeService, replaced by the result of each successful
     * modifyConfiguration call.
     */
    private Configuration	m_config;
    private LogChannel		m_channel;
    /**
     * Registry name to RegistryBean; when two configured registries share a name, the one read
     * last replaces the earlier.
     */
    private Hashtable		m_registries;
    /**
     * Target of resolveEntity and resolve; while null, both return null.
     */
    private RegistryBean	m_defaultRegistry = null;

    /*
     * Lock object used to syncronize changes in the registries and the
     * configuration.
     */
    private Object		m_lockConfigurationChange = null;

    /**
     * The map and lock are created here, so calls made before initializeService find no registry
     * instead of failing on a null map.
     */
    public RegistryService() {
	m_registries = new Hashtable();
	m_lockConfigurationChange = new Object();
    }

    public void setServiceContext(ServiceContext context) {
	m_context = context;
    }

    public void initializeService() throws ServiceException {
	// Reads from a private clone; later changes reach the shared configuration only through
	// modifyConfiguration.
	m_config = m_context.cloneConfiguration();
	m_channel = m_context.getLogChannel();

	Element serviceRoot = m_config.getDocument().getDocumentElement();
	// A document without a root element fails initialization with error code 3.
	if(serviceRoot == null) {
	    throw new ServiceException(CLASS, 3);
	}
	// When this attribute names no configured registry, the fallback after the loop picks the
	// default.
	String serviceDefaultRegistry = serviceRoot.getAttribute("default-registry");

	NodeList registryElemList = serviceRoot.getElementsByTagName("registry");
	String registryName = null;
	for(int i = 0; i < registryElemList.getLength(); i++){
	    // The name is read before the bean is built so that a construction failure can be reported
	    // with it as error code 1.
	    registryName = registryElemList.item(i).getAttributes().getNamedItem("name").getNodeValue();
	    RegistryBean registryBean = null;
	    try {
		registryBean = new RegistryBean(registryElemList.item(i));
	    } catch(Exception e) {
		throw new ServiceException(CLASS, 1, e, registryName);
	    }
	    registryBean.setLogChannel(m_channel);
	    m_registries.put(registryName, registryBean);
	}

	//the registry named by the "default-registry" attribute is the default one
	m_defaultRegistry = (RegistryBean) m_registries.get(serviceDefaultRegistry);
	// registryName still holds the last registry in document order, and is null only when there
	// were none, which leaves no default; with registries "a" and "b" and default-registry "c",
	// "b" becomes the default.
	if( m_defaultRegistry == null && registryName != null ) {
	    //otherwise the last registry read is taken as the default one
	    m_defaultRegistry = (RegistryBean) m_registries.get(registryName);
	}

	//tell Agent to accept this MBean as a Model MBean
	try {
	    // The MBean is registered before the registries start; a startup failure unregisters it
	    // again and initialization fails with a code 4 error.
	    ExtendedModelMBean propMBean = new ExtendedModelMBean(this);
	    // The embeddor name is the ObjectName domain and the service's full name the value of the
	    // "name" key; any failure here is error code 2.
	    ObjectName objectName = new ObjectName(m_context.getKernel().getEmbeddorName(),
						   "name",
						   m_context.getFullName());
	    ((MBeanServer)m_context.getAgent()).registerMBean(propMBean, objectName);
	} catch (Exception e) {
	    throw new ServiceException(CLASS, 2, e);
	}

	//start the registries
	Enumeration e = m_registries.elements();
	// Hashtable enumeration follows hash layout, not document order, so registries start in an
	// order unrelated to the configuration.
	while( e.hasMoreElements() ) {
	    RegistryBean registryBean = (RegistryBean) e.nextElement();
	    try {
		registryBean.startup();
	    } catch(RegistryException re) {
		// The MBean and the registries started before this one, in the same order, go again.
		m_context.getAgent().unregisterMBeans();
		Enumeration started = m_registries.elements();
		// The walk stops at the failed bean by reference identity, so only beans whose startup
		// returned are shut down, and their own shutdown errors are dropped so the startup error
		// is the one reported.
		for( Object bean = started.nextElement(); bean != registryBean; bean = started.nextElement() ) {
		    try {
			((RegistryBean) bean).shutdown();
		    } catch(RegistryException ignored) {
		    }
		}
	    	// Error code 4 names the registry that failed; by now the MBean is unregistered and
	    	// the earlier registries are shut down.
	    	throw new ServiceException(CLASS, 4, re, registryBean.getName());
	    }
	}
    }

    /**
     * Registries are already running once initializeService returns, so there is nothing to start
     * here.
     */
    public void startService() throws ServiceException {
	//do nothing
    }

    /**
     * Registries keep running; only destroyService shuts them down.
     */
    public void stopService() throws ServiceException {
	//do nothing
    }

    public void destroyService() throws ServiceException {
	//tell the agent to unregister the Model MBeans
	m_context.getAgent().unregisterMBeans();

	//shutdown all registries
	Enumeration e = m_registries.elements();
	// A shutdown failure is thrown once every registry has been shut down; the first one wins.
	ServiceException failure = null;
	while( e.hasMoreElements() ) {
	    RegistryBean registryBean = (RegistryBean) e.nextElement();
	    try {
		registryBean.shutdown();
	    } catch(RegistryException re) {
	    	if( failure == null )
	    	    failure = new ServiceException(CLASS, 5, re, registryBean.getName());
	    }
	}
	if( failure != null )
	    throw failure;
    }

    /**
     * XML EntityResolving
     */
    public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
	// With no default registry this returns null, which under the SAX EntityResolver contract
	// makes the parser open the system identifier itself.
	InputSource result = null;
    	if( m_defaultRegistry != null )
            result = m_defaultRegistry.resolveEntity(publicId, systemId);
	return result;
    }

    /**
     * XML XSLT URIResolving
     */
    public Source resolve(String href, String base) throws TransformerException {
	Source result = null;

	// A null Source tells the XSLT processor to fall back to its own resolution of href against
	// base.
	if( m_defaultRegistry != null )
	result = m_defaultRegistry.resolve(href, base);

	return result;
    }

    public void addItemFromURL(String registryName, String localURI, String externalURL) throws RegistryException {
	// Any null argument or an unknown registry makes the call a silent no-op, with nothing logged.
	if(registryName != null && localURI != null && externalURL != null) {
	    RegistryBean registryBean = (RegistryBean) m_registries.get(registryName);
	    if ( registryBean != null ) {
      		// Messages 110 and 111 bracket the add; if the registry throws, only 110 is logged and
      		// the exception reaches the caller.
      		m_channel.log(LogConstants.LOG_LEVEL_INFO, CLASS, 110,
      			localURI, registryName);
    		registryBean.addItemFromURL(localURI, externalURL);
      		m_channel.log(LogConstants.LOG_LEVEL_INFO, CLASS, 111,
      			localURI, registryName);
	    }
	}
    }

    public void addItemFromLocal(String registryName, String localURI, String localSRC) throws RegistryException {
	if(registryName != null && localURI != null && localSRC != null) {
	    RegistryBean registryBean = (RegistryBean) m_registries.get(registryName);
	    if ( registryBean != null ) {
		m_channel.log(LogConstants.LOG_LEVEL_INFO, CLASS, 110,
			      localURI, registryName);
		registryBean.addItemFromLocal(localURI, localSRC);
		m_channel.log(LogConstants.LOG_LEVEL_INFO, CLASS, 111,
			      localURI, registryName);
	    }
	}
    }

    public void addItem(String registryName, String localURI, String content) throws RegistryException {
	if(registryName != null && localURI != null && content != null) {
	    RegistryBean registryBean = (RegistryBean) m_registries.get(registryName);
	    if ( registryBean != null ) {
      		m_channel.log(LogConstants.LOG_LEVEL_INFO, CLASS, 110,
		 		localURI, registryName);
		// getBytes uses the platform default charset, the same one getTextItem decodes with, so
		// text round-trips only under unchanged JVM defaults.
		registryBean.addItem(localURI, content.getBytes());
      		m_channel.log(LogConstants.LOG_LEVEL_INFO, CLASS, 111,
		 		localURI, registryName);
	    }
	}
    }

    public void updateItemFromURL(String registryName, String localURI, String externalURL) throws RegistryException {
	if(registryName != null && localURI != null && externalURL != null) {
	    RegistryBean registryBean = (RegistryBean) m_registries.get(registryName);
	    if ( registryBean != null ) {
		// Updates use the 120/121 message pair around the registry call.
		m_channel.log(LogConstants.LOG_LEVEL_INFO, CLASS, 120,
			      localURI, registryName);
		registryBean.updateItemFromURL(localURI, externalURL);
		m_channel.log(LogConstants.LOG_LEVEL_INFO, CLASS, 121,
			      localURI, registryName);
	    }
	}
    }

    public void updateItemFromLocal(String registryName, String localURI, String localSRC) throws RegistryException {
	if(registryName != null && localURI != null && localSRC != null) {
	    RegistryBean registryBean = (RegistryBean) m_registries.get(registryName);
	    if ( registryBean != null ) {
		m_channel.log(LogConstants.LOG_LEVEL_INFO, CLASS, 120,
			      localURI, registryName);
		registryBean.updateItemFromLocal(localURI, localSRC);
		m_channel.log(LogConstants.LOG_LEVEL_INFO, CLASS, 121,
			      localURI, registryName);
	    }
	}
    }

    public void updateItem(String registryName, String localURI, String content) throws RegistryException {
	if(registryName != null && localURI != null && content != null) {
	    RegistryBean registryBean = (RegistryBean) m_registries.get(registryName);
	    if ( registryBean != null ) {
		m_channel.log(LogConstants.LOG_LEVEL_INFO, CLASS, 120,
			      localURI, registryName);
		registryBean.updateItem(localURI, content.getBytes());
		m_channel.log(LogConstants.LOG_LEVEL_INFO, CLASS, 121,
			      localURI, registryName);
	    }
	}
    }

    public void removeItem(String registryName, String localURI) throws RegistryException {
	// Only the registry name is checked; a null localURI is passed on to the registry unchanged.
	if(registryName != null){
	    RegistryBean registryBean = (RegistryBean) m_registries.get(registryName);
	    if ( registryBean != null ) {
      		m_channel.log(LogConstants.LOG_LEVEL_INFO, CLASS, 130,
			      localURI, registryName);
	        registryBean.removeItem(localURI);
      		m_channel.log(LogConstants.LOG_LEVEL_INFO, CLASS, 131,
			      localURI, registryName);
	    }
	}
    }

    public Integer getCacheSize(String registryName) {
	// -1 stands for a null or unknown registry name, as in the other statistics getters here.
	Integer cachesize = new Integer(-1);
	if(registryName != null) {
	    RegistryBean registryBean = (RegistryBean) m_registries.get(registryName);
	    if ( registryBean != null )
		cachesize = new Integer(registryBean.getCacheSize());
	}
	return cachesize;
    }

    public String getTextItem(String registryName, String localURI) throws RegistryException {
	// The empty string is returned for a null argument, an unknown registry or a missing item, so
	// callers cannot tell these apart from an empty item.
	String retVal = "";
	if(registryName != null && localURI != null) {
	    RegistryBean registryBean = (RegistryBean) m_registries.get(registryName);
	    byte[] content = null;
	    if ( registryBean != null )
		content = registryBean.getItem(localURI);
	    if ( content != null ) {
		ByteArrayInputStream bais = new ByteArrayInputStream(content);
		InputStreamReader isr = new InputStreamReader(bais);

		try {
		    // Decodes one character at a time with the platform default charset until read returns
		    // -1 at the end of the bytes.
		    int aux = isr.read();
		    StringBuffer sb = new StringBuffer();
		    while (aux != -1) {
			sb.append((char)aux);
			aux = isr.read();
		    }
		    retVal = sb.toString();
		} catch (IOException e) {
		    // Decoding failures reach the caller as RegistryException.
		    throw new RegistryException(e);
		}
	    }
	}
	return retVal;
    }

    public boolean increaseCacheSize(String registryName, int increment) {
	boolean result = false;
	if(registryName != null) {
	    // The lock orders this live change and its configuration write against the other
	    // configuration-changing calls; item operations and getters do not take it.
	    synchronized ( m_lockConfigurationChange ) {
		RegistryBean registryBean = (RegistryBean) m_registries.get(registryName);
		if( registryBean != null ) {
		    // The bean is changed first; the configuration is written only when the bean accepts
		    // the new size.
		    if( registryBean.increaseCacheSize(increment) ) {
			try {
			    m_config = m_context.modifyConfiguration(new ConfigurationModifier () {
				public boolean modifyConfiguration(Configuration configuration) throws ConfigurationException {
				    boolean retVal = true;
				    NodeList registriesList = configuration.getDocument().getElementsByTagName("registry");
				    for(int i = 0, len = registriesList.getLength(); i < len; i++) {
					Element currentElement = (Element)registriesList.item(i);
					// Only the first registry element with a matching name is changed; its cache
					// size becomes the old value plus the increment, so size "100" with increment
					// 50 is written as "150".
					if( currentElement.getAttributes().getNamedItem("name").getNodeValue().equals(registryName) ) {
					    Element cacheElement = (Element) currentElement.getElementsByTagName("cache").item(0);
					    cacheElement.setAttribute("size",
								      Integer.toString(
									  Integer.parseInt(cacheElement.getAttributes().getNamedItem("size").getNodeValue()) + increment));
					    break;
					}
				    }
				    return retVal;
				}
			    }
				);
			    result = true;
			} catch(Throwable e) {
			    // Any Throwable from the configuration write undoes the bean change with the
			    // opposite call, and the method returns false.
			    registryBean.decreaseCacheSize(increment);
			    e.printStackTrace();
			}
		    }
		}
	    }
	}
	return result;
    }

    public boolean decreaseCacheSize(String registryName, int decrement) {
	boolean result = false;
	if(registryName != null) {
	    synchronized ( m_lockConfigurationChange ) {
		RegistryBean registryBean = (RegistryBean) m_registries.get(registryName);
		if( registryBean != null ) {
		    // Mirrors increaseCacheSize: size "100" with decrement 30 is written as "70", and a
		    // failed write restores the bean with increaseCacheSize.
		    if( registryBean.decreaseCacheSize(decrement) ) {
			try {
			    m_config = m_context.modifyConfiguration(new ConfigurationModifier() {
				public boolean modifyConfiguration(Configuration configuration) throws ConfigurationException {
				    boolean retVal = true;
				    NodeList registriesList = configuration.getDocument().getElementsByTagName("registry");
				    for(int i = 0, len = registriesList.getLength(); i < len; i++) {
					Element currentElement = (Element)registriesList.item(i);
					if( currentElement.getAttributes().getNamedItem("name").getNodeValue().equals(registryName) ) {
					    Element cacheElement = (Element) currentElement.getElementsByTagName("cache").item(0);
					    cacheElement.setAttribute("size",
						 Integer.toString(
						       Integer.parseInt(cacheElement.getAttributes().getNamedItem("size").getNodeValue())
							       - decrement));
					    break;
					}
				    }
				    return retVal;
				}
			    }
				);
			    result = true;
			} catch(Throwable e) {
			    registryBean.increaseCacheSize(decrement);
			    e.printStackTrace();
			}
		    }
		}
	    }
	}
	return result;
    }

    public String listItems(String registryName) {
	// Each name is followed by " \n ", so items "a" and "b" give "a \n b \n "; an exception while
	// listing is printed and the partial string returned.
	String result = "";
	if(registryName != null) {
	    RegistryBean registryBean = (RegistryBean) m_registries.get(registryName);
	    if ( registryBean != null ) {
		try {
		    Enumeration e = registryBean.listItems();
		    while( e.hasMoreElements() ){
			result = result.concat( ((String) e.nextElement()) + " \n ");
		    }
		} catch(Exception e) {
		    e.printStackTrace();
		}
	    }
	}
	return result;
    }

    public float getAvgItemHits(String registryName, String localURI) {
	// -1 marks a null or unknown registry; localURI is not checked here but passed on.
	float result = -1;
	if(registryName != null) {
	    RegistryBean registryBean = (RegistryBean) m_registries.get(registryName);
	    if ( registryBean != null )
		result = registryBean.getItemHitFrequency(localURI);
	}
	return result;
    }

    public String listRegistries() {
	String result = "";
	// Names come in Hashtable enumeration order, each followed by a plain "\n".
	Enumeration e = m_registries.keys();
	while( e.hasMoreElements() ){
	    String aux = (String) e.nextElement();	
	    result = result.concat(aux + "\n" );
	}
	return result;
    }

    public int getInternalRetrieval(String registryName) {
	// -1 marks a null or unknown registry name, as in getExternalRetrieval.
	int result = -1;
	if(registryName != null) {
	    RegistryBean registryBean = (RegistryBean) m_registries.get(registryName);
	    if ( registryBean != null )
		result = registryBean.getInternalRetrieval();
	}
	return result;
    }

    public int getExternalRetrieval(String registryName) {
	int result = -1;
	if(registryName != null) {
	    RegistryBean registryBean = (RegistryBean) m_registries.get(registryName);
	    if ( registryBean != null )
		result = registryBean.getExternalRetrieval();
	}
	return result;
    }

    public float getCacheHitRatio(String registryName) {
	float result = -1;
	if(registryName != null) {
	    RegistryBean registryBean = (RegistryBean) m_registries.get(registryName);
	    if ( registryBean != null ){
		result = registryBean.getCacheHitRatio();
	    }
	}
	return result;
    }

    public String listItemsInCache(String registryName) {
	String result = "";
	if(registryName != null) {
	    RegistryBean registryBean = (RegistryBean) m_registries.get(registryName);
	    if ( registryBean != null ) {
		Enumeration e = registryBean.listItemsInCache();
		while(e.hasMoreElements()) {
		    // Same " \n " separator as listItems, but without a catch, so any runtime exception
		    // from the registry reaches the caller.
		    result = result.concat( (String) e.nextElement()).concat(" \n ");
		}
	    }
	}
	return result;
    }

    public boolean persistItem(String registryName, String localURI) throws RegistryException{
	boolean result = false;
	if(registryName != null) {
	    RegistryBean registryBean = (RegistryBean) m_registries.get(registryName);
	    if ( registryBean != null ) {
		// Messages 140 and 141 bracket the persist; false comes back for a null or unknown
		// registry as well as from the registry itself.
		m_channel.log(LogConstants.LOG_LEVEL_INFO, CLASS, 140,
			      localURI, registryName);
		result = registryBean.persistItem(localURI);
		m_channel.log(LogConstants.LOG_LEVEL_INFO, CLASS, 141,
			      localURI, registryName);
	    }
	}
	return result;
    }

    public Integer getUsedCache(String registryName) {
	// -1 marks a null or unknown registry name.
	Integer usedCache = new Integer(-1);
	if(registryName != null) {
	    RegistryBean registryBean = (RegistryBean) m_registries.get(registryName);
	    if ( registryBean != null )
		usedCache = new Integer(registryBean.getUsedCache());
	}
	return usedCache;
    }

    public boolean setCacheRemovePolicy(String registryName, int policy) {
	boolean result = false;
	if(registryName != null) {
	    synchronized ( m_lockConfigurationChange ) {
		RegistryBean registryBean = (RegistryBean) m_registries.get(registryName);
		if( registryBean != null ) {
		    // The old policy is saved first so it can be put back if the configuration write
		    // throws.
		    int oldPolicy = registryBean.getCacheRemovePolicy();
		    if( registryBean.setCacheRemovePolicy(policy) ) {
			try {
			    final int finalPolicy = policy;
			    m_config = m_context.modifyConfiguration(new ConfigurationModifier() {
				public boolean modifyConfiguration(Configuration configuration) throws ConfigurationException {
				    boolean retVal = true;
				    NodeList registriesList = configuration.getDocument().getElementsByTagName("registry");
				    for(int i = 0, len = registriesList.getLength(); i < len; i++) {
					Element currentElement = (Element)registriesList.item(i);
					if( currentElement.getAttributes().getNamedItem("name").getNodeValue().equals(registryName) ) {
					    Element cacheElement = (Element) currentElement.getElementsByTagName("cache").item(0);
					    String policyName;
					    // Any policy value other than REMOVE_LEAST_FREQ_USED is written to the
					    // configuration as REMOVE_LEAST_RECENTLY_USED.
					    if( finalPolicy == RegistryCache.REMOVE_LEAST_FREQ_USED ) {
						policyName = "REMOVE_LEAST_FREQ_USED";
					    } else {
						policyName = "REMOVE_LEAST_RECENTLY_USED";
					    }
					    // The "remove-policy" attribute must already exist on the cache element;
					    // without it the resulting exception rolls the policy back.
					    cacheElement.getAttributes().getNamedItem("remove-policy").setNodeValue(policyName);
					    break;
					}
				    }
				    return retVal;
				}
			    }
				);
			    result = true;
			} catch(Throwable e) {
	    		    e.printStackTrace();
			    registryBean.setCacheRemovePolicy(oldPolicy);
			}
		    }
		}
	    }
	}
	return result;
    }

    public void flushCache(String registryName) {
    	if(registryName != null) {
	    // A null or unknown registry name leaves every cache untouched.
	    RegistryBean registryBean = (RegistryBean) m_registries.get(registryName);
	    if ( registryBean != null )
		registryBean.flushCache();
    	}
    }

    public void createStore(String registryName) throws RegistryException {
    	if(registryName != null) {
	    // Store creation is delegated to the named registry; a null or unknown name does nothing.
	    RegistryBean registryBean = (RegistryBean) m_registries.get(registryName);
	    if ( registryBean != null )
		registryBean.createStore();
    	}
    }

    public boolean addJDBCRegistry(final String registryName
    				   , final String className
    				   , final String driverClass
    				   , final String url
    				   , final String user
    				   , final String password
    				   , final String tableName
    				   , final String createDDL) {
	boolean result = false;
	// All eight arguments are required; any null returns false with no change.
	if(registryName != null
	   && className != null
	   && driverClass != null
	   && url != null
	   && user != null
	   && password != null
	   && tableName != null
	   && createDDL != null) {
	    synchronized ( m_lockConfigurationChange ) {
		// An existing name returns false and leaves the configuration unchanged.
		if( !m_registries.containsKey(registryName) ) {
		    try {
			m_config = m_context.modifyConfiguration(new ConfigurationModifier() {
			    public boolean modifyConfiguration(Configuration configuration) throws ConfigurationException {
				boolean retVal = false;
				Document doc = configuration.getDocument();
				Node serviceRoot = doc.getDocumentElement();
				Element registryElement = doc.createElement("registry");
				registryElement.setAttribute("name", registryName);
				serviceRoot.appendChild(registryElement);
				Element cacheElement = doc.createElement("cache");
				// New registries get a fixed cache of 100000 with least-frequently-used removal;
				// the store attributes are copied verbatim from the arguments.
				cacheElement.setAttribute("size", "100000");
				cacheElement.setAttribute("remove-policy", "REMOVE_LEAST_FREQ_USED");
				registryElement.appendChild(cacheElement);
				Element storeElement = doc.createElement("jdbc-store");
				storeElement.setAttribute("class", className);
				storeElement.setAttribute("driver", driverClass);
				storeElement.setAttribute("url", url);
				storeElement.setAttribute("user", user);
				storeElement.setAttribute("password", password);
				storeElement.setAttribute("table-name", tableName);
				storeElement.setAttribute("create-ddl", createDDL);
				registryElement.appendChild(storeElement);
				RegistryBean registryBean = null;
				try {
				    // The bean is built from the new element inside the modifier and added to the
				    // map there, so the modifier returns true only when construction succeeded.
				    registryBean = new RegistryBean(registryElement);
				} catch(RegistryException e) {
				    e.printStackTrace();
				}
				if( registryBean != null ){
				    m_registries.put(registryName, registryBean);
				    retVal = true;
				}
				return retVal;
			    }
			}
			    );
		    } catch(Throwable e) {
			// If the configuration write throws, any entry the modifier added is dropped again and
			// the error logged.
			m_registries.remove(registryName);
			m_channel.log(LogConstants.LOG_LEVEL_ERROR, e);
		    }
		    // Presence in the map decides the result; a startup failure is logged with code 10,
		    // yet the registry stays in the map and the call returns true.
		    if( m_registries.containsKey(registryName) ) {
			RegistryBean registryBean = (RegistryBean) m_registries.get(registryName);
			if( registryBean != null ) {
			    registryBean.setLogChannel(m_channel);
			    try {
				registryBean.startup();
            		    } catch(RegistryException re) {
	    			m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, 10, registryName);
      				m_channel.log(LogConstants.LOG_LEVEL_ERROR, re);
			    }
			}
			result = true;
		    }
		}
	    }
	}
	return result;
    }

    /**
     * Follows addJDBCRegistry, except that the registry element is appended to the root only after
     * its children, and the modifier puts the bean into the map and returns true without checking
     * that construction succeeded.
     */
    public boolean addFileRegistry(final String registryName
				   , final String className
				   , final String storeFile
				   , final String storePath) {
	boolean result = false;
	if(registryName != null
	   && className != null
	   && storeFile != null
	   && storePath != null) {
	    synchronized ( m_lockConfigurationChange ) {
		if( !m_registries.containsKey(registryName) ) {
		    try {
			m_config = m_context.modifyConfiguration(new ConfigurationModifier() {
			    public boolean modifyConfiguration(Configuration configuration) throws ConfigurationException {
				boolean retVal = true;
				Document doc = configuration.getDocument();
				Node serviceRoot = doc.getDocumentElement();
				Element registryElement = doc.createElement("registry");
				registryElement.setAttribute("name", registryName);
				Element cacheElement = doc.createElement("cache");
				cacheElement.setAttribute("size", "100000");
				cacheElement.setAttribute("remove-policy", "REMOVE_LEAST_FREQ_USED");
				registryElement.appendChild(cacheElement);
				Element storeElement = doc.createElement("file-store");
				storeElement.setAttribute("class", className);
				// The store file path and directory are copied verbatim into the file-store
				// element.
				storeElement.setAttribute("store-file-path", storeFile);
				storeElement.setAttribute("store-directory", storePath);
				registryElement.appendChild(storeElement);
				serviceRoot.appendChild(registryElement);
				RegistryBean registryBean = null;
				try {
				    registryBean = new RegistryBean(registryElement);
				} catch(RegistryException e) {
				    e.printStackTrace();
				}
				m_registries.put(registryName, registryBean);
				return retVal;
			    }
			}
			    );
		    } catch(Throwable e) {
			m_registries.remove(registryName);
			m_channel.log(LogConstants.LOG_LEVEL_ERROR, e);
		    }
		    if( m_registries.containsKey(registryName) ) {
			RegistryBean registryBean = (RegistryBean) m_registries.get(registryName);
			if( registryBean != null ) {
			    registryBean.setLogChannel(m_channel);
			    try {
			    	registryBean.startup();
            		    } catch(RegistryException re) {
	    			m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, 10, registryName);
      				m_channel.log(LogConstants.LOG_LEVEL_ERROR, re);
			    }
			}
			result = true;
		    }
		}
	    }
	}
	return result;
    }

    public boolean removeRegistry(final String registryName) {
	boolean result = false;
	if(registryName != null) {
	    synchronized ( m_lockConfigurationChange ) {
		// The registry leaves the map before the configuration write and is put back below if that
		// write throws.
		RegistryBean registryBean = (RegistryBean) m_registries.remove(registryName);
		// Captured before the default is cleared, both to clear it here and to decide inside the
		// modifier whether to drop the default-registry attribute.
		final String defaultRegistryName = getDefaultRegistryName();
		if( defaultRegistryName != null && defaultRegistryName.equals(registryName) ) {
		    // From here resolveEntity and resolve return null until setDefaultRegistry names
		    // another registry; the fallback used at initialization is not applied again.
		    m_defaultRegistry = null;
		}
		// An unknown name returns false with nothing written.
		if( registryBean != null ) {
		    try {
			m_config = m_context.modifyConfiguration(new ConfigurationModifier() {
			    public boolean modifyConfiguration(Configuration configuration) throws ConfigurationException {
				boolean retVal = true;
				Element serviceElement = configuration.getDocument().getDocumentElement();
				NodeList registriesList = serviceElement.getElementsByTagName("registry");
				for(int i = 0, len = registriesList.getLength(); i < len; i++) {
				    Element currentElement = (Element)registriesList.item(i);
				    if( currentElement.getAttributes().getNamedItem("name").getNodeValue().equals(registryName) ) {
					// Only the first registry element with that name is removed from the
					// configuration.
					currentElement.getParentNode().removeChild(currentElement);
					break;
				    }
				}
				if( defaultRegistryName != null && defaultRegistryName.equals(registryName) ) {
				    Attr serviceDefaultRegistryAttr = serviceElement.getAttributeNode("default-registry");
				    if( serviceDefaultRegistryAttr != null ) {
					Element ownerElement = serviceDefaultRegistryAttr.getOwnerElement();
					ownerElement.removeAttribute("default-registry");
				    }
				}
				return retVal;
			    }
			}
			    );
			result = true;
		    } catch(Throwable e) {
			// On failure both the map entry and the default registry are restored, so live state
			// matches the unchanged configuration.
			if( defaultRegistryName != null && defaultRegistryName.equals(registryName) ) {
			    m_defaultRegistry = registryBean;
			}
			m_registries.put(registryName, registryBean);
			e.printStackTrace();
		    }
		    // A removed registry gives up its store's resources.
		    if( result ) {
			try {
			    // Shutdown happens only after the configuration change succeeded; its errors are
			    // logged and the call still returns true.
			    registryBean.shutdown();
			} catch(Exception e) {
			    m_channel.log(LogConstants.LOG_LEVEL_ERROR, e);
			}
		    }
		}
	    }
	}
	return result;
    }

    public String getDefaultRegistryName() {
	String result = "";
	// A single read of the field means the null check and getName act on the same registry even if
	// another thread changes the default meanwhile.
	RegistryBean defaultRegistry = m_defaultRegistry;
	if( defaultRegistry != null )
	    result = defaultRegistry.getName();
	return result;
    }

    public boolean setDefaultRegistry(final String registryName){
	boolean result = false;
	if(registryName != null) {
	    synchronized ( m_lockConfigurationChange ) {
		RegistryBean registryBean = (RegistryBean) m_registries.get(registryName);
		if( registryBean != null ) {
		    // The previous default is kept so it can be restored if the configuration write
		    // throws.
		    RegistryBean defaultRegistry = m_defaultRegistry;
		    m_defaultRegistry = registryBean;
		    try {
			m_config = m_context.modifyConfiguration(new ConfigurationModifier() {
			    public boolean modifyConfiguration(Configuration configuration) throws ConfigurationException {
				boolean retVal = true;
				Element serviceElement = configuration.getDocument().getDocumentElement();
				Attr serviceDefaultRegistryAttr = serviceElement.getAttributeNode("default-registry");
				// An existing default-registry attribute is overwritten; otherwise one is added to
				// the root element.
				if( serviceDefaultRegistryAttr != null ) {
				    serviceDefaultRegistryAttr.setNodeValue(registryName);
				} else {
				    serviceElement.setAttribute("default-registry", registryName);
				}
				return retVal;
			    }
			}
			    );
			result = true;
		    } catch(Throwable e) {
			e.printStackTrace();
			m_defaultRegistry = defaultRegistry;
		    }
		}
	    }
	}
	return result;
    }

    /**
     * Return the EntityResolver instance associated with the given registryName,
     * so that the application may set it up as an XMLReader.setEntityResolver(EntityResolver)
     */
    public EntityResolver getEntityResolver(String registryName) {
    	// Hands back the registry bean itself as the resolver, or null for a null or unknown name.
    	EntityResolver er = null;
    	if(registryName!=null)
    	    er = (EntityResolver) m_registries.get(registryName);
	return er;	    
    }
    /**
     * Return the URIResolver instance associated with the given registryName,
     * so that the application may set it up as an TransformerFactory.setURIResolver(URIResolver)
     */
    public URIResolver getURIResolver(String registryName) {
    	// Hands back the registry bean itself as the URIResolver, or null for a null or unknown
    	// name.
    	URIResolver ur = null;
    	if(registryName!=null)
    	    ur = (URIResolver) m_registries.get(registryName);
	return ur;	    
    }
}
