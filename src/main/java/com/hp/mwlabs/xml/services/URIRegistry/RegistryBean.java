package com.hp.mwlabs.xml.services.URIRegistry;

import com.hp.mw.common.util.logging.LogChannel;
import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mw.common.xml.DTDResolver;
import com.hp.mw.xml.services.URIRegistry.RegistryException;
import com.hp.mw.xml.services.URIRegistry.RegistryStore;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class implements a <code>Registry</code> entity, which resolves entities and URIs
 * through a cache backed by a <code>RegistryStore</code>.
 */
public class RegistryBean implements EntityResolver, URIResolver
{
	/**
	 * Class name passed as the log source in every log call of this bean.
	 */
	public static final String CLASS = RegistryBean.class.getName();

    /** The store associated to this object. */
	private RegistryStore m_store;
	/** The cache associated to this object. */
	private RegistryCache m_cache;
	/** The name of the bean. */
	private String m_name;
	
	/**
	 * Counts items served from the cache or the store; a lookup found in neither is not counted.
	 */
	private int m_numberOfInternalRetrieval;
	/**
	 * Counts items fetched from a URL by resolveURL.
	 */
	private int m_numberOfExternalRetrieval;
	private Date m_startDate;

	/**
	 * Held while the store changes and the matching cache entry is dropped, so two changes to the
	 * same key don't interleave; getItem does not take it.
	 */
	private Object m_registryLock;
	/**
	 * The two counters have their own locks so counting never waits on a store change.
	 */
	private Object m_numberOfInternalRetrievalLock;
	private Object m_numberOfExternalRetrievalLock;
	
	private LogChannel m_channel;
	/**
	 * The <code>DTDResolver</code> used to resolve public DTDs identifiers.
	 */
	private DTDResolver m_dtdResolver;

	/**
	 * Creates a <code>Registry</code> entity.
	 * <br>
	 * <b>NOTE</b> the <code>RegistryBean</code> must be setup before it can be used.
	 */
	public RegistryBean(Node elem)
	  throws RegistryException
	{
		// The element must carry a "name" attribute, a store child and a cache child; if any is
		// missing this constructor throws NullPointerException. If several store children exist,
		// the last one wins.
		m_name = elem.getAttributes().getNamedItem("name").getNodeValue();
		
		NodeList children = elem.getChildNodes();
		
		Node storeElem = null;
		Node cacheElem = null;
		for (int i=0; i<children.getLength(); i++)
		{
			String name = children.item(i).getNodeName();
			if (name.equals(RegistryConstants.JDBC_STORE_ELEMENT) || name.equals(RegistryConstants.FILE_STORE_ELEMENT) || name.equals(RegistryConstants.CUSTOM_STORE_ELEMENT))
				storeElem = children.item(i);
			else if (name.equals(RegistryConstants.CACHE_ELEMENT))
				cacheElem = children.item(i);
		}

		String className = storeElem.getAttributes().getNamedItem(RegistryConstants.CLASS_NAME).getNodeValue();
		try
		{
			// The class named by the "class" attribute needs a public no-argument constructor; any
			// reflection failure is rethrown as RegistryException.
			m_store = (RegistryStore) Class.forName(className).newInstance();
		}
		catch (Exception e)
		{
			throw new RegistryException(e);
		}
		m_store.setConfig(storeElem);
		
		NamedNodeMap map = cacheElem.getAttributes();

		// Integer.decode also takes hex and octal, so "0x1000" gives 4096; a value of 0 or less
		// becomes 100000 in RegistryCache.
		int size = (Integer.decode(map.getNamedItem(RegistryConstants.CACHE_SIZE).getNodeValue()));
		// A policy string matching neither name leaves least-frequently-used.
		int remove = RegistryCache.REMOVE_LEAST_FREQ_USED;
		String policy = map.getNamedItem(RegistryConstants.CACHE_POLICY).getNodeValue();
		if ("REMOVE_LEAST_FREQ_USED".equals(policy))
			remove = RegistryCache.REMOVE_LEAST_FREQ_USED;
		else if ("REMOVE_LEAST_RECENTLY_USED".equals(policy))
			remove = RegistryCache.REMOVE_LEAST_RECENTLY_USED;
		// The cache starts empty; startup fills it from the store.
		m_cache = new RegistryCache(null, size, remove);

		m_numberOfInternalRetrieval = 0;
		m_numberOfExternalRetrieval = 0;
		m_startDate = new Date();
				
		m_registryLock = new Object();
		m_numberOfInternalRetrievalLock = new Object();
		m_numberOfExternalRetrievalLock = new Object();
		
		m_dtdResolver = DTDResolver.getInstance();
	}

	/**
	 * Must be called before resolveEntity, which logs on every call.
	 */
	public void setLogChannel(LogChannel channel)
	{
		m_channel = channel;
	}

    public void startup() throws RegistryException
	{
		// The store must be started before the refresh reads its keys.
		m_store.startup();
		
		// Populate the cache
		m_cache.refresh(m_store);
	}

	public void shutdown() throws RegistryException
	{
		m_cache.flush();
		m_store.shutdown();
	}
	
	  /**
	   * Tries the public id in the registry (cache, then store), then fetches the system id, then
	   * falls back to the DTD resolver. Returns whatever that resolver returns when all three
	   * miss.
	   */
	  public InputSource resolveEntity(String publicId, String systemId) 
        throws SAXException, IOException 
    {
        byte[] buffer = null;

        try
		{
			if (publicId != null)
			{
				m_channel.log(LogConstants.LOG_LEVEL_DEBUG, CLASS, 1, publicId, m_name);
				buffer = getItem(publicId);
				if (buffer == null)
				{
					m_channel.log(LogConstants.LOG_LEVEL_DEBUG, CLASS, 4, publicId, m_name);
				}
				else
				{
					m_channel.log(LogConstants.LOG_LEVEL_DEBUG, CLASS, 6, publicId, m_name);
				}
			}
			else
			{
				m_channel.log(LogConstants.LOG_LEVEL_DEBUG, CLASS, 2);
			}				
			if (buffer == null)
			{
				if (systemId != null)
				{
					m_channel.log(LogConstants.LOG_LEVEL_DEBUG, CLASS, 3, systemId);
					
					try
					{
						// Fetched bytes are cached under the public id, so with no public id
						// nothing is cached.
						buffer = resolveURL(publicId, systemId);
					}
					catch (RegistryException e)
					{
						// An unreadable system identifier leaves the DTD resolver below to try.
					}
					if (buffer == null)
						m_channel.log(LogConstants.LOG_LEVEL_DEBUG, CLASS, 7, m_name, systemId);
					else
						m_channel.log(LogConstants.LOG_LEVEL_DEBUG, CLASS, 8, systemId, m_name);
				}
				else
				{
					m_channel.log(LogConstants.LOG_LEVEL_DEBUG, CLASS, 5);
				}				
			}
		}
		catch (Exception e)
		{
			throw new SAXException(e);
		}

		InputSource source = null;
		
		if (buffer != null)
		{
			source = new InputSource(new ByteArrayInputStream(buffer));
			
			// The ids are kept on the source so the parser can resolve references inside the
			// entity against them.
			if (publicId != null)
				source.setPublicId(publicId);
			if (systemId != null)
				source.setSystemId(systemId);
		}
		else
		{
			try
			{
				source = m_dtdResolver.resolveEntity(publicId, systemId);
			}
			catch (SAXException e)
			{
				throw new SAXException(e);
			}
			catch (IOException e)
			{
				// Only the message is carried into the new IOException.
				throw new IOException(e.getLocalizedMessage());
			}
		}
		
		return source;
    }

    
    /**
     * Returns null when nothing is found or when a relative href has no absolute base, which
     * leaves the transformer to its default resolution.
     */
    public Source resolve(String href, String base) throws TransformerException
    {
        byte[] buffer=null;
        
        StreamSource source = null;
        if (href != null)
		{
			// An href containing "://" is absolute and used as is, both as the cache key and as
			// the location.
			if (href.indexOf("://") != -1)
			{
				try
				{
					buffer = getItem(href);
				}
				catch (Exception e)
				{
					throw new TransformerException(e);
				}
				if (buffer != null)
					source = new StreamSource(new ByteArrayInputStream(buffer), href);
				else
				{
					try
					{
						buffer = resolveURL(href, href);
					}
					catch (Exception e)
					{
						throw new TransformerException(e);
					}
					
					if (buffer != null)
						source = new  StreamSource(new ByteArrayInputStream(buffer), href);
				}
			}
			else
			{
				if ((base != null) && (base.indexOf("://") != -1))
				{
					if (!base.endsWith("\\") && !base.endsWith("/"))
					{
						int indx1 = base.lastIndexOf("/");
						int indx2 = base.lastIndexOf("\\");
						base = base.substring(0, (indx1 > indx2 ? indx1 : indx2)+1);
						if (href.startsWith("\\") || href.startsWith("/"))
							href = href.substring(1);
					}
					else
					{
						if (href.startsWith("\\") || href.startsWith("/"))
							href = href.substring(1);
					}

					String id = base + href;
					
					try
					{
						buffer = getItem(id);
					}
					catch (Exception e)
					{
						throw new TransformerException(e);
					}						
					if (buffer != null)
						source = new StreamSource(new ByteArrayInputStream(buffer), id);
					else
					{
						try
						{
							buffer = resolveURL(id, id);
						}
						catch (Exception e)
						{
							throw new TransformerException(e);
						}
						
						if (buffer != null)
							source = new StreamSource(new ByteArrayInputStream(buffer), id);
					}					
				}							
			}
		}
		
		return source;
    }

	/**
	 * Reads the whole resource into memory, caches it under systemId (if not null) and counts one
	 * external retrieval.
	 */
	public byte[] resolveURL(String systemId, String entityLoc) throws RegistryException
	{
		byte[] buffer = null;
		try 
		{
			URL url = null;
			if (entityLoc.indexOf("://") == -1)
			{
				if (entityLoc.startsWith("file:"))
					url = new URL("file:///" + entityLoc.substring(5));
				else
					url = new URL("file:///" + entityLoc);
			}
			else
				url = new URL(entityLoc);
			
			BufferedInputStream in = new BufferedInputStream(url.openStream());
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try
			{
				int ch = in.read();
				while (ch != -1)
				{
					baos.write((byte) ch);
					ch = in.read();
				}
			}
			finally
			{
				// Closed even when a read fails.
				in.close();
			}
			buffer = baos.toByteArray();
		}
		catch (Exception e)
		{
			throw new RegistryException(e);
		}

		if (buffer != null)
		{
			if (systemId != null)
				m_cache.addItem(systemId, buffer, true);

			synchronized(m_numberOfExternalRetrievalLock)
			{
				m_numberOfExternalRetrieval++;
			}
		}
		return buffer;
	}
	
	/**
	 * A store hit is copied into the cache, so the next lookup for that id is served from the
	 * cache.
	 */
	public byte[] getItem(String entityId) throws RegistryException
	{
		byte[] buffer = null;

		// Get the info from the cache first.
		buffer = m_cache.getItem(entityId);
		if (buffer != null)
		{
			synchronized(m_numberOfInternalRetrievalLock)
			{
				m_numberOfInternalRetrieval++;
			}
		}
		else
		{
			buffer = m_store.getItem(entityId);
			if (buffer != null)
			{
				m_cache.addItem(entityId, buffer, true);
				synchronized(m_numberOfInternalRetrievalLock)
				{
					m_numberOfInternalRetrieval++;
				}
			}
		}

		return buffer;
	}
	
	/**
	 * Writes only to the store; the cache picks the item up on a later getItem.
	 */
	public void addItem(String entityId, byte[] buffer) throws RegistryException
	{
		m_store.addItem(entityId, buffer);
	}
	
	public void addItemFromLocal(String entityId, String path) throws RegistryException
	{
		m_store.addItemFromLocal(entityId, path);
	}
	
	public void addItemFromURL(String entityId, String url) throws RegistryException
	{
		m_store.addItemFromURL(entityId, url);
	}
	
	/**
	 * A null id is ignored.
	 */
	public void removeItem(String entityId) throws RegistryException
	{
		if (entityId != null)
		{
			synchronized(m_registryLock)
			{
				m_store.removeItem(entityId);
				
				m_cache.removeItem(entityId);
			}
		}
	}
	
	/**
	 * The cached copy is dropped so the next getItem reloads the new value from the store.
	 */
	public void updateItem(String entityId, byte[] buffer) throws RegistryException
	{
		synchronized(m_registryLock)
		{
			m_store.updateItem(entityId,buffer);
			
			m_cache.removeItem(entityId);
		}
	}
	
	public void updateItemFromLocal(String entityId, String path) throws RegistryException
	{
		synchronized(m_registryLock)
		{
			m_store.updateItemFromLocal(entityId, path);
			
			m_cache.removeItem(entityId);
		}
	}
	
	public void updateItemFromURL(String entityId, String url) throws RegistryException
	{
		synchronized(m_registryLock)
		{
			m_store.updateItemFromURL(entityId, url);
			
			m_cache.removeItem(entityId);
		}
	}
	
	public Enumeration listItems() throws RegistryException
	{
		return m_store.keys();
	}
	
	public int getCacheSize()
	{
		return m_cache.getCacheSize();
	}
	
	public boolean increaseCacheSize(int size)
	{
		return m_cache.increaseCacheSize(size);
	}
	
	public boolean decreaseCacheSize(int size)
	{
		return m_cache.decreaseCacheSize(size);
	}
	
	public float getCacheHitRatio()
	{
		return m_cache.getCacheHitRatio();
	}
	
	public float getItemHitFrequency(String entityId)
	{
		return m_cache.getItemHitFrequency(entityId);
	}
	
	/**
	 * Copies a cached item into the store; returns false for a null id or an item not in the
	 * cache. The lookup counts as a cache try and a hit.
	 */
	public boolean persistItem(String entityId) throws RegistryException
	{
		boolean retValue = false;
		
		if (entityId != null)
		{
			// Get the info from the cache.
			byte[] buffer = m_cache.getItem(entityId);
			if (buffer != null)
			{
				m_store.addItem(entityId, buffer);
				retValue = true;
			}
		}
		
		return retValue;
	}

	public Enumeration listItemsInCache()
	{
		return m_cache.listItems();
	}		

	public int getUsedCache()
	{
		return m_cache.getUsedCache();	
	}
	
	public String getName()
	{
		return m_name;
	}
	
	/**
	 * Read without the counter lock.
	 */
	public int getInternalRetrieval()
	{
		return m_numberOfInternalRetrieval;
	}
	
	public int getExternalRetrieval()
	{	
		return m_numberOfExternalRetrieval;
	}
	
	public void removeStore() throws RegistryException
	{
		synchronized(m_registryLock)
		{
			// Delete the store.
			m_store.removeStore();
			
			// Flush elements from the cache.
			m_cache.flush();
		}
	}
	
	public void clearStore() throws RegistryException
	{
		synchronized(m_registryLock)
		{
			// Clear the store.
			m_store.clearStore();
			
			// Flush elements from the cache.
			m_cache.flush();
		}
	}
	
	public boolean setCacheRemovePolicy(int remove)
	{
		return m_cache.setRemovePolicy(remove);
	}

	public void flushCache()
	{
		m_cache.flush();
	}
	
	public void createStore() throws RegistryException
	{
		m_store.createStore();
	}

	/**
	 * A null key returns false without asking the store.
	 */
	public boolean isInStore(String key) throws RegistryException
	{
		boolean result = false;
		if (key != null)
			result = m_store.isInStore(key);
			
		return result;
	}

	public boolean isStoreEmpty() throws RegistryException
	{
		return m_store.isEmpty();
	}

	public int getCacheHitNumber()
	{
		return m_cache.getCacheHitNumber();
	}

	public int getCacheRemovePolicy()
	{
		return m_cache.getRemovePolicy();
	}
}
