package com.hp.mwlabs.xml.services.URIRegistry;

import com.hp.mw.xml.services.URIRegistry.RegistryException;
import com.hp.mw.xml.services.URIRegistry.RegistryStore;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The RegistryCache class stores XML entities into a cache structure.
 * <br><br>
 * If a store is passed to the constructor, the cache is initially filled with
 * items from the store, in the order the store returns them.
 * <br>
 */
public class RegistryCache
{
	/**
	 * One cached entry with its size, last access time and an access count that starts at 1 on
	 * insertion.
	 */
	private static class CacheItem
	{
				private byte[] m_content;
				private int m_size;
				private Date m_lastRetrievalTime;
				private long m_avgHits;
				
				public CacheItem(byte[] content)
				{
					// The array is kept as passed; only reads return copies. A null array throws
					// NullPointerException.
					m_content = content;
					m_size = content.length;
					m_lastRetrievalTime = new Date();
	
					m_avgHits = 1;
				}
			
				public byte[] getContent()
				{
					m_avgHits++;
					m_lastRetrievalTime = new Date();
					
					// Returns a copy so callers cannot change the cached bytes.
					return (byte[]) m_content.clone();
				}

				public int getSize()
				{
					return m_size;
				}

				public Date getLastRetrievalTime()
				{
					return m_lastRetrievalTime;
				}

				public float getAvgHits()
				{
					return (float)m_avgHits;
				}
			}

	
	/**
	 * The range checks in the constructor and in setRemovePolicy rely on these values being 1 and
	 * 2.
	 */
	public static final int REMOVE_LEAST_RECENTLY_USED = 1; 
	public static final int REMOVE_LEAST_FREQ_USED = 2;

    /**
     * The actual cached data.
     */
	private Hashtable m_cache;
    /**
     * The maximum cache space in bytes.
     */
	private int m_cacheSize;
    /**
     * The occupied cache space in bytes.
     */
	private int m_usedCache;

    /**
     * The number of times the cache has been tried an item.
     */
	private int m_numOfTryGet;
    /**
     * The number of times the cache has returned an item.
     */
	private int m_numOfHits;
    /**
     * This is the date when the monitoring has started.
     */
	private Date m_since;
    /**
     * The type of policy the cache will apply when it needs to
	 * replace some entries.
     */
	private int m_removePolicy;

    /**
     * Constructs the RegistryCache with a store which will be used to populate the cache.
	 * The cache size (in bytes) must be >0. If it is <= 0 it defaults to 100000 bytes.
	 * <br>
     * @param store The RegistryStore which stores the entities.
	 * @param cacheSize The maximum size of the cache (in bytes).
	 * @param removePolicy The policy used by the cache to manage the removal of items 
	 *		to create space for new entities.
     */
	public RegistryCache(RegistryStore store, int cacheSize, int removePolicy)
	{
                
		if (cacheSize > 0)
			m_cacheSize = cacheSize;
		else
			m_cacheSize = 100000;
		
		if (removePolicy < REMOVE_LEAST_RECENTLY_USED || removePolicy > REMOVE_LEAST_FREQ_USED)
			m_removePolicy = REMOVE_LEAST_FREQ_USED;
		else
			m_removePolicy = removePolicy;
		
		m_cache = new Hashtable();
		m_usedCache = 0;
		m_numOfTryGet = 0;
		m_numOfHits = 0;
		m_since = new Date();
		
		if (store != null)
		{		
			try
			{			
				Enumeration keys = store.keys();
				
				// Initialize the table with the content of the back-end store.
				if (keys != null)
				{
					// Filling stops at the first item that does not fit, even if later smaller
					// items would.
					while (m_usedCache < m_cacheSize && keys.hasMoreElements())
					{
						String key = (String) keys.nextElement();
						byte[] item = store.getItem(key);
						if (item!=null)
						{
							if ((m_cacheSize - m_usedCache) >= item.length)
							{
								m_cache.put(key, new CacheItem(item));
								m_usedCache = m_usedCache + item.length;
							}
							else
							{
								// Cache is full.
								return;
							}
						}
					}					
				}								
			}
			catch (Exception e)
			{
				// Initializing the cache with some content is kind of optional but cannot
				// block the startup if this code needs to fail.
			}
		}
	}

    /**
     * Returns <code>true</code> if the entity is already in the cache.
     * 
     * @return <code>boolean</code> <code>true</code> if the item is 
     *                              in cache, <code>false</code> otherwise
     *                              or if identifier is null.
     */
	public boolean isInCache(String identifier)
	{
		boolean retValue = false;
		
		if (identifier == null)
			retValue = false;
		else
			retValue = m_cache.containsKey(identifier);
		
		return retValue;
	}

	
    /**
     * Add a new item to cache. If the item is already in cache do nothing.
	 * If the length of <code>data</code> is greater than the maximum cache
	 * size, then the new value is not included in the cache. Otherwise
	 * oldest or less-frequent used items are scrapped until there is 
	 * enough space available.
	 * <br>
     * @param identifier The key associated to the item to add.
	 * @param data The data to add in the cache.
	 * @param makeRoom <code>true</code> if older values must be flushed out from the cache 
	 *					to make place for the new value.
	 *
     * @return <code>boolean</code> <code>true</code> if the item was added in cache properly.
     * @throws NullPointerException if identifier or data is null.
     */
	public synchronized boolean addItem(String identifier, byte[] data, boolean makeRoom)
	{
		boolean retValue = false;

		// An existing key is never replaced, so a changed value needs removeItem first.
		if (m_cache.containsKey(identifier))
			retValue = false;
		else
		{
			if ((m_cacheSize - m_usedCache) >= data.length)
			{
				// Okay, the cache is big enough for this element.
				m_cache.put(identifier, new CacheItem(data));
				m_usedCache = m_usedCache + data.length;
				retValue = true;			
			}
			else if (makeRoom && m_cacheSize >= data.length)
			{
				// Remove values until the cache is large enough.
				while ((m_cacheSize - m_usedCache) < data.length)
				{
					removeItem();
				}				
				
				m_cache.put(identifier, new CacheItem(data));
				m_usedCache = m_usedCache + data.length;
				retValue = true;
			}						
		}
		
		return retValue;
	}

    /**
     * Get an item from cache. If the cache does not contain such element, return <code>null</code>.
	 * <br>
     * @param identifier The unique designator of the item to return.
	 *
     * @return <code>byte[]</code> containing the data associated with the unique identifier. 
	 *			<code>null</code> if the unique identifier is null or not in the cache.
     */
    public synchronized byte[] getItem(String identifier)
    {
    	byte[] retValue = null;

		// Every call counts as a try, null ids included, which lowers the hit ratio.
		m_numOfTryGet++;		// Increment number of retrievals.
		
    	if (identifier != null)
    	{
			Object result = m_cache.get(identifier);
			if (result != null)
			{
				m_numOfHits++;
				retValue = (((CacheItem)result).getContent());
			}
		}

		return retValue;
    }
    
    /**
     * Remove an item from Cache. A <code>null</code> identifier is ignored.
	 * <br>
     * @param identifier The key associated to the item to remove.
     */
    public synchronized void removeItem(String identifier)
    {
    	if (identifier != null)
    	{
			Object result = m_cache.remove(identifier);		
			if (result!= null)
			{
				CacheItem object = (CacheItem) result;					
				m_usedCache = m_usedCache - object.getSize();
			}
    	}
    }

	/**
     * Returns the identifier of the found item according with the specified policy.
	 * If not item is found return <code>null</code>.
     */
    private String find(int policy)
    {
    	// Linear scan over all entries. Ties keep the first key in Hashtable order. Access times
    	// have millisecond resolution, so entries read in the same millisecond tie.
    	String retValue = null;
    	
		Enumeration keys = m_cache.keys();
		
		if (policy == REMOVE_LEAST_RECENTLY_USED)
		{
			// Look for the least recently updated.
			Date current = null;
			CacheItem result = null;
			
			// Use an arbitrary number as max for the date
			long minDate = Long.MAX_VALUE;
			long otherDate = 0;
			
			while (keys.hasMoreElements())
			{
				String key = (String) keys.nextElement();
				Object item = m_cache.get(key);
				if (item != null)
				{
					result = (CacheItem) item;
					current = result.getLastRetrievalTime();
					otherDate = current.getTime();
				
					if (otherDate < minDate)
					{
						// An older entity is found.
						minDate = otherDate;
						retValue = key;						
					}
				}
			}			
		}
		else if (policy == REMOVE_LEAST_FREQ_USED)
		{
			float currentAvg = 0;
			CacheItem result = null;
			
			// Use an arbitrary number as max for the frequency.
			float avgMax = Float.MAX_VALUE;
			
			while (keys.hasMoreElements())
			{
				String key = (String) keys.nextElement();
				Object item = m_cache.get(key);
				if (item != null)
				{
					result = (CacheItem) item;
					currentAvg = result.getAvgHits();
					
					if (currentAvg < avgMax)
					{
						// A less frequently used entity is found.
						avgMax = currentAvg;
						retValue = key;		
					}
				}
			}			
		}
    	
    	return retValue;
    }

    /**
     * Remove an item from cache according with the current remove policy.
	 * <br>
     */
	private void removeItem()
	{
		String target = null;

		if (m_removePolicy == REMOVE_LEAST_RECENTLY_USED)
		{
			// Look for the least recently updated.
			target = find(REMOVE_LEAST_RECENTLY_USED);
		}
		else if (m_removePolicy == REMOVE_LEAST_FREQ_USED)
		{
			// Look for the least frequently used.
			target = find(REMOVE_LEAST_FREQ_USED);
		}
		
		// Target is null only when the cache is empty.
		if (target != null)
		{
			Object result = m_cache.remove(target);		
			if (result != null)
			{
				CacheItem object = (CacheItem) result;	
				m_usedCache = m_usedCache - object.getSize();
			}
		}		
    }

	/**
     * Return the number of items in the cache.
	 * <br>
     */
	public int getNumberOfItems()
	{
		return m_cache.size();
	}
	
	/**
     * Return the number of get of an existing item in the cache.
	 * <br>
     */
	public int getCacheHitNumber()
	{
		return m_numOfHits;
	}

	/**
     * Return the ratio between gets of existing items and total tries.
     * return 1 if no retrievals have been attempted yet.
	 * <br>
     */
	public float getCacheHitRatio()
	{
		// For example, 3 hits in 4 tries gives 0.75.
		float retValue = 1;
		if (m_numOfTryGet > 0)
		{
			float successes = (float) m_numOfHits;
			float total = (float) m_numOfTryGet;
			retValue = successes / total;
		}
		return retValue;
	}

	/**
     * Return the average frequency of access for the specified item.
     * If the identifier is not in the cache or is <code>null</code> the returned value is <code>-1</code>.
     *  
     * @param identifier The unique identifier associated to the item to get information from.
	 *
     * @return <code>float</code> The access frequency of the item.
     */
	public float getItemHitFrequency(String identifier)
	{
		// An entry in the cache always returns at least 1.
		float retValue = -1;
		if (identifier != null)
		{
			Object result = m_cache.get(identifier);
			if (result != null)
			{
				retValue = ((CacheItem)result).getAvgHits();
			}
		}
		
		return retValue;
	}
	
	/**
     * Return the amount of bytes used in this cache.
	 * <br>
     */
	public int getUsedCache()
	{
		return m_usedCache;
	}
	
	/**
     * Return the size of the cache in bytes.
	 * <br>
     */
	public int getCacheSize()
	{
		return m_cacheSize;
	}

    /**
     * Increase the size of this cache.
     * 
     * @param size The number of bytes to add at the current <code>cacheSize</code>
     *             The {@code size} parameter must be > 0.
     * @return <code>boolean</code> <code>true</code> if the operation is successfully completed,
     *                              <code>false</code> otherwise.
     */
	public synchronized boolean increaseCacheSize(int size)
	{
		boolean retValue = false;
		
		if (size > 0)
		{
			// Guards against int overflow: a size of 2,000,000,000 plus 200,000,000 would exceed
			// 2,147,483,647, so it returns false.
			if ((Integer.MAX_VALUE - size) >= m_cacheSize)
			{
				m_cacheSize = m_cacheSize + size;
				retValue = true;				
			}
		}
		
		return retValue;
	}

    /**
     * Decrease the size of this cache.
     * 
     * @param size The number of bytes to subtract at the current <code>cacheSize</code>.
     *
     * @return <code>boolean</code> <code>true</code> if the operation is successfully completed,
     * 								<code>false</code> otherwise.
     */
	public synchronized boolean decreaseCacheSize(int size)
	{
		boolean retValue = false;
		
		if (size > 0)
		{
			// Shrinking to exactly 0 is allowed and empties the cache.
			if (m_cacheSize >= size)
			{
				m_cacheSize = m_cacheSize - size;
				// Items go by the remove policy until the cache fits its new size.
				while (m_usedCache > m_cacheSize)
				{
					removeItem();
				}
				retValue = true;				
			}
		}
		
		return retValue;
	}

	/**
     * Set the policy the cache will use to remove items when new ones need
	 * to be added.
	 * <br>
     * @param policy The new remove policy.
     * @return <code>boolean</code> <code>true</code> if the operation is successfully completed,
     * 								<code>false</code> otherwise.
     */
	public synchronized boolean setRemovePolicy(int policy)
	{
		boolean retValue = false;
		
		if (policy >= REMOVE_LEAST_RECENTLY_USED && policy <= REMOVE_LEAST_FREQ_USED)
		{
			m_removePolicy = policy;
			retValue = true;				
		}
		
		return retValue;
	}

	/**
	 * Returns an <code>Enumeration</code> listing all the entity unique identifiers
	 * in the cache.
	 * <br>
     * @return <code>Enumeration</code> of <code>String</code> containing
     *                              all the unique identifiers in the cache.
     */
	public Enumeration listItems()
	{
		return m_cache.keys();
	}
	
	/**
     * Flush the cache. All the cache entities will be deleted.
	 * <br>
     */
	public synchronized void flush()
	{
		// Clear the Hashtable. Elements, previously contained in it, will be
		// garbage-collected.
		m_cache.clear();
		m_usedCache = 0;		
	}

	/**
     * Refresh the cache. 
	 * <br>
     * @param store The store to use to recover data. It cannot be <code>null</code>.
	 *
	 * @throws RegistryException If an error occurs.
     */
	public synchronized void refresh(RegistryStore store) throws RegistryException
	{
		// If the store returns no keys, the current contents stay. Otherwise the cache is emptied
		// and refilled until the first item that does not fit. An item that fails to load is
		// skipped.
		Enumeration keys = store.keys();
				
		// Initialize the table with the content of the back-end store.
		if (keys != null)
		{
			m_cache.clear();
			m_usedCache = 0;		
			
			while (m_usedCache < m_cacheSize && keys.hasMoreElements())
			{
				String key = (String) keys.nextElement();
				
				try
				{
					byte[] item = store.getItem(key);
					if (item!=null)
					{
						if ((m_cacheSize - m_usedCache) >= item.length)
						{
							m_cache.put(key, new CacheItem(item));
							m_usedCache = m_usedCache + item.length;
						}
						else
						{
							// Cache is full.
							return;
						}
					}
				}
				catch (Exception e)
				{
					// Ignore... refresh will continue to retry to add the other elements.
				}
			}					
		}								
	}
	
	public int getRemovePolicy()
	{
		return m_removePolicy;
	}
}
