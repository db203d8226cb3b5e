package com.hp.mwlabs.xml.services.URIRegistry;

import java.util.Date;

/**
 * CacheItem is the class used to store the cache elements.
 * <p>
 * It stores the content in a byte array and allows to retrieve it. The CacheItem
 * keeps track of how often it was used and when it was first used and last used.
 * 
 */

public class CacheItem
{
	private byte[] m_content;
	private int m_hits;
	private Date m_entryTime;
	private Date m_lastRetrievalTime;
	
	/**
	 * Constructs a new CacheItem. All statistics are initialized.
	 * 
	 * @param content the byte array representing the content.
	 * 
	 */
	public CacheItem(byte[] content)
	{
		// The array is stored as given, so later changes by the caller show through getContent.
		m_content = content;
		m_hits = 0;
		m_entryTime = new Date();
		// A new item counts as retrieved at its entry time, with zero hits.
		m_lastRetrievalTime = m_entryTime;
	}
		
	/**
	 * Returns the content.
	 * <p>
	 * Each call counts as a hit and updates the last retrieval time.
	 * 
	 */
	public synchronized byte[] getContent()
	{		
		// The hit count and the time stamp change together under the object's lock.
		m_hits++;
		m_lastRetrievalTime = new Date();
		return m_content;
	}
	
	/**
	 * Returns the size of the content.
	 * 
	 * @return the size of this item's content.
	 * 
	 */
	public int getSize()
	{
		return m_content.length;
	}
	
	/**
	 * Returns the number of hits.
	 * <p>
	 * The number of hits is the number of lookups on this item that could be
	 * satisfied be this cache.
	 * 
	 * @return the number of hits.
	 * 
	 */
	public int getHits()
	{
		return m_hits;
	}
	
	/**
	 * Returns the average number of hits per minute.
	 * <p>
	 * The average number of hits per minute is the number of lookups since the
	 * entry of this item devided by the minutes the item is in the cache.
	 * 
	 * @return the average number of hits.
	 * 
	 */
	public float getAvgHits()
	{
		float result = 0;
		
	 	long timeMS = m_entryTime.getTime();
		Date now = new Date();
		long nowMS = now.getTime();

		// The division is on longs, so only whole minutes count. For example, 90000 ms gives 1
		// minute.
		float time = (nowMS - timeMS) / 60000;
		
		// During the first minute the elapsed time is 0, and 0 is returned instead of dividing by
		// it.
		if (time > 0)
		{
			result = m_hits / time;
		}
		
		return result;
	}
	
	/**
	 * Returns the time when this item was put into the cache.
	 * 
	 * @return the entry time of the item.
	 * 
	 */
	public Date getEntryTime()
	{
		return m_entryTime;
	}
	
	/**
	 * Returns the last retrieval time of this item.
	 * 
	 * @return the last retrieval time of this item.
	 * 
	 */
	public Date getLastRetrievalTime()
	{
		return m_lastRetrievalTime;
	}
}
