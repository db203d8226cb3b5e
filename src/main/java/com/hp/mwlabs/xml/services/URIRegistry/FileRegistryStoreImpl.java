package com.hp.mwlabs.xml.services.URIRegistry;

import com.hp.mw.xml.services.URIRegistry.RegistryException;
import com.hp.mw.xml.services.URIRegistry.RegistryStore;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * FileRegistryStoreImpl is a registry store stored on a file system.
 * <p>
 * The items are stored in distinct files and the entries in the store point to the
 * corresponding files. Access to an item file is guarded by a lock file next to it.
 * 
 */

public class FileRegistryStoreImpl extends TimerTask implements RegistryStore
{
	/**
	 * Maps each key to the name of its item file inside m_registryDir. This file name is also the
	 * base name of the item's lock file.
	 */
	private Hashtable m_store = null; // the registry store (lookup table)
	private File m_registryFile = null; // the file with the registry store
	private long m_lastModified = -1; // the date the registry store was last changed
	private File m_registryDir = null; // the path to the store of the temporal content
	/**
	 * Guards m_store and the store file within this process. Other processes are coordinated
	 * through the ".lock" files.
	 */
	private Object m_lock = null; // for local locking purposes only
	private Timer m_timer = null; // a timer for checking whether store file has changed
	
	/**
	 * Constructs a new FileRegistryStoreImpl.
	 * <p>
	 * This store has to be loaded by the <tt>startup()</tt> method or otherwise
	 * the existence of the prerequisites will not be ensured!
	 * 
	 */
	public FileRegistryStoreImpl()
	{
		m_store = new Hashtable();
		m_lock = new Object();
	}
	
	/**
	 * Adds the provided content with the provided key.
	 * 
	 * @param key the key to store the item with.
	 * @param content a byte array with the content of the item.
	 * @throws RegistryException if the key is already in the store.
	 * 
	 */
	public void addItem(String key, byte[] content) throws RegistryException
	{
		// The content is written to a fresh file before the key is checked. On a duplicate key,
		// that file is deleted again.
		File newFile = new File(m_registryDir, "reg" + Integer.toString((new Random()).nextInt()));
		
		try
		{
			// createNewFile succeeds only if no file of that name exists, so an existing item file
			// is never overwritten. The loop retries with a random name until one is free.
			while (!newFile.createNewFile())
			{
				int index = (new Random()).nextInt();
				
				// A negative index is flipped to positive so that generated names have no minus
				// sign.
				if (index < 0)
				{
					index = -index;
				}
				
				newFile = new File(m_registryDir, "reg" + Integer.toString(index));
			}
			
			FileOutputStream fos = new FileOutputStream(newFile);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			bos.write(content, 0, content.length);
			bos.close();
		}
		catch (Exception e)
		{
			throw new RegistryException(e);
		}

		// The duplicate check and the insertion happen under the same lock. Two concurrent adds of
		// one key therefore cannot both succeed.
		synchronized (m_lock)
		{
			if (m_store.containsKey(key))
			{
				newFile.delete();
				throw new RegistryException(key + " already exists in the store.");
			}

			m_store.put(key, newFile.getName());
			// The store file is rewritten on every change so that other processes sharing it can
			// pick up the change.
			writeToStoreFile();
		}
	}
	
	/**
	 * Adds a local file to the store.
	 * <p>
	 * Items cannot be added if the key already exists in the store.
	 * 
	 * @param key the key to store the item with.
	 * @param path the path of the local file to add to the store (this path is
	 *             system dependent).
	 * @throws RegistryException thrown if the item already exists in the store or
	 *                           the local file was not found.
	 * 
	 */
	public void addItemFromLocal(String key, String path) throws RegistryException
	{
		File localFile = new File(path);		
		
		if (!localFile.exists() || !localFile.isFile())
		{
			throw new RegistryException(path + " does not exist or is not a file");
		}
		
		String filename = localFile.getName();
		// The local file's own name is tried first. If that name is taken, a random "reg" name is
		// used instead.
		File newFile = new File(m_registryDir, filename);
		
		try
		{
			while (!newFile.createNewFile())
			{
				int index = (new Random()).nextInt();
				
				if (index < 0)
				{
					index = -index;
				}
				
				newFile = new File(m_registryDir, "reg" + Integer.toString(index));
			}
			
			FileInputStream fis = new FileInputStream(localFile);
			BufferedInputStream bis = new BufferedInputStream(fis);
			FileOutputStream fos = new FileOutputStream(newFile);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			int bytesRead;
			byte[] buffer = new byte[1024];
			
			while ((bytesRead = bis.read(buffer)) != -1)
			{
				bos.write(buffer, 0, bytesRead);
			}
			
			bis.close();
			bos.close();
		}
		catch (Exception e)
		{
			throw new RegistryException(e);
		}
		
		synchronized(m_lock)
		{
			if (m_store.containsKey(key))
			{
				newFile.delete();
				throw new RegistryException(key + " already exists in the store.");
			}

			m_store.put(key, newFile.getName());
			writeToStoreFile();
		}
	}
	
	/**
	 * Adds an item retrieved from a URL to the store.
	 * <p>
	 * Items cannot be added if the key already exists in the store.
	 * 
	 * @param key the key to store the item with.
	 * @param location the URL of the item to be added.
	 * @throws RegistryException thrown if the item already exists in the store or
	 *                           the URL is malformed.
	 * 
	 */
	public void addItemFromURL(String key, String location) throws RegistryException
	{
		File newFile = null;
		
		try
		{
			URL locator = new URL(location);
			// The URL is opened before any file is created, so a malformed or unreachable URL
			// leaves no file behind.
			BufferedInputStream bis = new BufferedInputStream(locator.openStream());
			newFile = new File(m_registryDir, "reg" + Integer.toString((new Random()).nextInt()));
			
			while (!newFile.createNewFile())
			{
				int index = (new Random()).nextInt();
				
				if (index < 0)
				{
					index = -index;
				}
				
				newFile = new File(m_registryDir, "reg" + Integer.toString(index));
			}
			
			FileOutputStream fos = new FileOutputStream(newFile);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			int bytesRead;
			byte[] buffer = new byte[1024];
			
			while ((bytesRead = bis.read(buffer)) != -1)
			{
				bos.write(buffer, 0, bytesRead);
			}
			
			bis.close();
			bos.close();
		}
		catch (Exception e)
		{
			throw new RegistryException(e);
		}
		
		synchronized (m_lock)
		{
			if (m_store.containsKey(key))
			{
				newFile.delete();
				throw new RegistryException(key + " already exists in the store.");
			}

			m_store.put(key, newFile.getName());
			writeToStoreFile();
		}
	}
	
	/**
	 * Removes the item with the given key from the store.
	 * <p>
	 * The method waits until the lock of the item's file is available before
	 * the file is deleted.
	 * 
	 * @param key the key of the item to remove.
	 * @throws RegistryException thrown if a problem occurs during the removal.
	 * 
	 */
	public void removeItem(String key) throws RegistryException
	{
		if (key != null)
		{
			synchronized (m_lock)
			{
				// Removing an unknown key is a no-op and does not rewrite the store file.
				String entry = (String)m_store.remove(key);
				
				if (entry != null)
				{
					File fileToDelete = new File(m_registryDir, entry);
					File lock = new File(m_registryDir, entry + ".lock");
					
					// The entry is dropped even if its file is already gone. In that case only the
					// store file is rewritten.
					if (fileToDelete.exists())
					{
						// wait until lock available..

						while (!getLock(lock))
						{
						}
						
						fileToDelete.delete();
						
						while (!releaseLock(lock))
						{
						}
					}
					
					writeToStoreFile();
				}
			}
		}
	}
	
	/**
	 * Updates the item with the given key <code>key</code> with the new content
	 * <code>content</code>.
	 * <p>
	 * If the <code>key</code> does not exist in the store an exception is thrown.
	 * 
	 * @param key the key of the item to update.
	 * @param content the new content of the item.
	 * @throws RegistryException thrown if the item to update does not exist or
	 *                            the content of the item could not be written
	 *                            to the file system.
	 * 
	 */	
	public void updateItem(String key, byte[] content) throws RegistryException
	{
		synchronized (m_lock)
		{
			String entry = (String)m_store.get(key);
			File lock = new File(m_registryDir, entry + ".lock");
			
			// An unknown key throws only after the lock on m_lock is taken. The item file is
			// overwritten in place under its file lock.
			if (entry != null)
			{
				try
				{		
					// wait until lock available..
					
					while (!getLock(lock))
					{
					}

					File updateFile = new File(m_registryDir, entry);
					
					if (!updateFile.exists())
					{
						updateFile.createNewFile();
					}
					
					FileOutputStream fos = new FileOutputStream(updateFile);
					BufferedOutputStream bos = new BufferedOutputStream(fos);
					bos.write(content, 0, content.length);
					bos.close();
				}
				catch (Exception e)
				{
					throw new RegistryException(e);
				}
				finally
				{
					// Runs even if writing fails, so the item's lock file is always removed before
					// the method returns.
					while (!releaseLock(lock))
					{
					}
				}
			}
			else
			{
				throw new RegistryException(key + " is not in the store.");
			}
		}
	}
	
	/**
	 * Updates the item with the given key with the new contents read
	 * from the local content located at path.
	 * <p>
	 * To update the item all contents of the given local file are read and
	 * written to the store file of the item. If the key does not exist in the
	 * store an exception is thrown.
	 * 
	 * @param key the key of the item to update.
	 * @param path the local path from which to read the new contents.
	 * @throws RegistryException if the key does not exist in the store or
	 *                           there was a problem reading the local
	 *                           contents.
	 * 
	 */
	public void updateItemFromLocal(String key, String path) throws RegistryException
	{
		File local = new File(path);
		
		// The existence check is made before taking m_lock, so a missing source file never touches
		// the store.
		if (!local.exists())
		{
			throw new RegistryException(path + " does not exist");			
		}
		
		synchronized (m_lock)
		{
			String entry = (String)m_store.get(key);
			File lock = new File(m_registryDir, entry + ".lock");
			
			if (entry != null)
			{
				try
				{					
					// wait until lock available..
					
					while (!getLock(lock))
					{
					}
					
					File updateFile = new File(m_registryDir, entry);
					
					if (!updateFile.exists())
					{
						updateFile.createNewFile();
					}
					
					FileOutputStream fos = new FileOutputStream(updateFile);
					BufferedOutputStream bos = new BufferedOutputStream(fos);
					FileInputStream fis = new FileInputStream(local);
					BufferedInputStream bis = new BufferedInputStream(fis);
					int bytesRead;
					byte[] buffer = new byte[1024];

					while ((bytesRead = bis.read(buffer)) != -1)
					{
						bos.write(buffer, 0, bytesRead);
					}
					
					bis.close();
					bos.close();
				}
				catch (Exception e)
				{
					throw new RegistryException(e);
				}
				finally
				{
					while (!releaseLock(lock))
					{
					}
				}
			}
			else
			{
				throw new RegistryException(key + " is not in the store.");
			}
		}
	}

	/**
	 * Updates the item with the given key with the new contents read
	 * from the remote content located at location.
	 * <p>
	 * To update the item all contents of the given remote file are read and
	 * written to the store file of the item. If the key does not exist in the
	 * store an exception is thrown.
	 * 
	 * @param key the key of the item to update.
	 * @param location the location from which to read the new contents.
	 * @throws RegistryException if the key does not exist in the store or
	 *                           there was a problem reading the contents.
	 * 
	 */
	public void updateItemFromURL(String key, String location) throws RegistryException
	{
		// The remote stream is opened outside m_lock, so connecting to the URL does not block
		// other store operations.
		BufferedInputStream bis = null;
		
		try
		{
			URL locator = new URL(location);
			bis = new BufferedInputStream(locator.openStream());
		}
		catch (Exception e)
		{
			throw new RegistryException(e);
		}
		
		synchronized (m_lock)
		{
			String entry = (String)m_store.get(key);
			File lock = new File(m_registryDir, entry + ".lock");
			
			if (entry != null)
			{
				try
				{
					// wait until lock available..
					
					while (!getLock(lock))
					{
					}

					File updateFile = new File(m_registryDir, entry);
					
					if (!updateFile.exists())
					{
						updateFile.createNewFile();
					}
					
					FileOutputStream fos = new FileOutputStream(updateFile);
					BufferedOutputStream bos = new BufferedOutputStream(fos);
					int bytesRead;
					byte[] buffer = new byte[1024];
					
					while ((bytesRead = bis.read(buffer)) != -1)
					{
						bos.write(buffer, 0, bytesRead);
					}
					
					bis.close();
					bos.close();
				}
				catch (Exception e)
				{
					throw new RegistryException(e);
				}
				finally
				{
					while (!releaseLock(lock))
					{
					}
				}
			}
			else
			{
				throw new RegistryException(key + " is not in the store.");
			}
		}
	}
	
	/**
	 * Returns an item from the store.
	 * <p>
	 * The method returns the contents of the item with the given key or
	 * null if there exists no such item.
	 * 
	 * @param key the key of the item to return.
	 * @return a byte array containing the contents of the item.
	 * 
	 */	
	public byte[] getItem(String key) throws RegistryException
	{
		byte[] result = null;

		if (key != null)
		{
			// Unlike the writers, this method reads m_store without m_lock. Coordination with
			// writers relies only on the item's lock file.
			String entry = (String)m_store.get(key);
			File lock = new File(m_registryDir, entry + ".lock");
			
			if (entry != null)
			{
				try
				{
					// wait until lock available..
					
					while (!getLock(lock))
					{
					}

					FileInputStream fis = new FileInputStream(new File(m_registryDir, entry));
					FilterInputStream is = new BufferedInputStream(fis);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					int c;
					byte[] buffer = new byte[1024];
					
					while ((c = is.read(buffer)) != -1)
					{
						baos.write(buffer, 0, c);
					}
					
					is.close();
					result = baos.toByteArray();
				}
				catch (Exception e)
				{
					throw new RegistryException(e);
				}
				finally
				{
					while (!releaseLock(lock))
					{
					}
				}
			}
			else
			{
				// An unknown key gives null rather than an exception.
				result = null;
			}
		}
		
		return result;
	}
	
	/**
	 * Determines whether an item with the given key exists in the store.
	 * 
	 * @param key the key to test.
	 * @return true if there exists an item with key.
	 * 
	 */
	public boolean isInStore(String key)
	{
		boolean result = false;

		if (key != null)
		{
			result = m_store.containsKey(key);
		}
		
		return result;
	}
	
	/**
	 * Determines whether the store is emtpy.
	 * <p>
	 * If there are no elements in the store it is considered to be emtpy.
	 * 
	 * @return true if the store does not contain any elements.
	 * 
	 */
	public boolean isEmpty()
	{
		return m_store.isEmpty();
	}
	
	/**
	 * Returns the keys in the store.
	 * <p>
	 * Since there is no way to determine whether a key added during the
	 * enumeration will be returned or not the enumeration is not fail safe in
	 * the standard Enumeration sense.
	 * 
	 * @return an enumeration of the store's keys.
	 * 
	 */
	public Enumeration keys()
	{
		// Hashtable enumerations are not fail-fast, so keys added or removed meanwhile may or may
		// not appear.
		return m_store.keys(); 
	}
	
	/**
	 * Creates the store.
	 * <p>
	 * Creates an empty store file and the store directory if they do not exist
	 * yet. The method is called by the startup() method.
	 * 
	 * @throws RegistryException thrown if the store could not be created.
	 * 
	 */
	public void createStore() throws RegistryException
	{
		synchronized (m_lock)
		{
			try
			{
				// An empty store file is written only if none exists. An existing store is never
				// overwritten here.
				if (!m_registryFile.exists())
				{
					m_registryFile.createNewFile();
					
					FileOutputStream fos = new FileOutputStream(m_registryFile);
					String store = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<file-store>\r\n</file-store>\r\n";
					byte[] content = store.getBytes("UTF-8");
					fos.write(content);
					fos.close();
				}

				if (!m_registryDir.exists())
				{
					m_registryDir.mkdirs();
				}
			}
			catch (Exception e)
			{
				throw new RegistryException(e);
			}
		}
	}
	
	/**
	 * Sets the config for the store.
	 * <p>
	 * The config element specifies what configuration parameters this store takes.
	 * The configuration <i>store-file-path</i> specifies the path to the store
	 * file the store loads at startup. The <i>store-directory</i> specifies the
	 * path where the store gets and holds its contents from and to.
	 * 
	 * @param config the configuration parameter node.
	 * @throws RegistryException thrown if one of the configuration parameters
	 *                           is missing in the node.
	 * 
	 */
	public void setConfig(Node config) throws RegistryException
	{
		synchronized (m_lock)
		{
			// Both attributes are required. Neither path is checked for existence until
			// createStore and startup run.
			NamedNodeMap attributes = config.getAttributes();
			Node fsp = attributes.getNamedItem("store-file-path");
			Node sd = attributes.getNamedItem("store-directory");
			
			if (fsp == null || sd == null)
			{
				throw new RegistryException("missing configuration parameters.");
			}
			
			String path = fsp.getNodeValue();
			String dir = sd.getNodeValue();

			m_registryFile = new File(path);			
			m_registryDir = new File(dir);
		}
	}
	
	/**
	 * Clears the store.
	 * <p>
	 * All item files are deleted, all keys are removed and the store file is
	 * overwritten with an empty store.
	 */
	public void clearStore() throws RegistryException
	{
		synchronized (m_lock)
		{
			// Each item file is deleted under its own lock before the in-memory table is emptied.
			// The store file is then rewritten as an empty store.
			Enumeration elements = m_store.elements();
			File toDelete = null;
			
			while (elements.hasMoreElements())
			{
				toDelete = new File(m_registryDir, (String)elements.nextElement());
				File writeLock = new File(toDelete.getAbsolutePath() + ".lock");
				
				while (!getLock(writeLock))
				{
				}
				
				if (toDelete.exists())
				{
					toDelete.delete();
				}
				
				while (!releaseLock(writeLock))
				{
				}
			}
			
			m_store.clear();
			writeToStoreFile();
		}
	}
	
	/**
	 * Removes the store.
	 * <p>
	 * The method removes the store completely from the file systems. No store
	 * file and no items exist anymore in the store. The store has to be
	 * completely reinitialised to be used again since this method removes
	 * the existence of the store at all.
	 * 
	 * @throws RegistryException thrown if the store could not be removed
	 *                           entirely.
	 * 
	 */ 
	public void removeStore() throws RegistryException
	{
		synchronized (m_lock)
		{
			Enumeration elements = m_store.elements();
			File toDelete = null;
			
			while (elements.hasMoreElements())
			{
				toDelete = new File(m_registryDir, (String)elements.nextElement());
				File writeLock = new File(toDelete.getAbsolutePath() + ".lock");
				
				while (!getLock(writeLock))
				{
				}
				
				if (toDelete.exists())
				{	
					toDelete.delete();
				}
				
				while (!releaseLock(writeLock))
				{
				}
			}
			
			m_store.clear();
			// Unlike clearStore, this method deletes the store file instead of rewriting it, so
			// startup has to run again before the store can be used.
			File writeLock = new File(m_registryFile.getAbsolutePath() + ".lock");
			
			while (!getLock(writeLock))
			{
			}
			
			m_registryFile.delete();

			while (!releaseLock(writeLock))
			{
			}
		}
	}
	
	/**
	 * Loads the store.
	 * <p>
	 * To initialize the store the method checks whether the store and the store
	 * directory already exist. If they do not exist a new store is created. Then
	 * the store gets read from the register file. Also a timer is kept to check
	 * every five minutes (300000 milliseconds), starting one minute after startup,
	 * whether the register file changed since the last time it was written and to
	 * reload it. This allows several programs using the same register file to
	 * synchronize its contents.
	 * 
	 * @throws RegistryException if the init could not be done.
	 * 
	 */	
	public void startup() throws RegistryException
	{
		// createStore needs setConfig to have run first, because it dereferences both configured
		// files.
		createStore();
		
		if (m_registryFile.isFile() && m_registryDir.isDirectory())
		{
			readFromStoreFile();
			// Records the file time after reading, so run reloads only on later changes.
			m_lastModified = m_registryFile.lastModified();
			m_timer = new Timer(true); //creates daemon
			// The first check runs 60000 ms after startup and then every 300000 ms. A daemon timer
			// does not keep the JVM alive.
			m_timer.schedule(this, 60000, 300000);
		}
		else
		{
			throw new RegistryException("store file cannot be directory and store direcotry cannot be file!");
		}
	}
	
	/**
	 * Shuts down the store.
	 * <p>
	 * The method cancels the timer which checks for updates in the store file
	 * and clears the in memory store.
	 * 
	 * @throws RegistryException if the shutdown could not be done.
	 * 
	 */
	public void shutdown() throws RegistryException
	{
		// Throws if startup never scheduled the timer. A cancelled TimerTask cannot be scheduled
		// again.
		m_timer.cancel();
		m_timer = null;
		m_store.clear();
	}
	
	// reads registry entries from registry file
	private void readFromStoreFile() throws RegistryException
	{
		if (m_registryFile != null)
		{
			File readLock = new File(m_registryFile.getAbsolutePath() + ".lock");
			
			try
			{
				// wait until lock available..
				
				while (!getLock(readLock))
				{
				}

				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				dbf.setValidating(false);
				// Rejecting DOCTYPE declarations means the store file cannot pull in external
				// entities or DTDs.
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

				DocumentBuilder db = dbf.newDocumentBuilder();
				Document doc = db.parse(m_registryFile);
				NodeList documents = doc.getElementsByTagName("static-document");
				// The table is cleared only after parsing succeeds, so a parse error leaves the
				// old entries in place.
				m_store.clear();
				int size = documents.getLength();
				Element entry;
				
				for (int i = 0; i < size; i++)
				{
					entry = (Element)documents.item(i);
					// A missing attribute reads as an empty string, as defined by the DOM
					// getAttribute method.
					m_store.put(entry.getAttribute("key"), entry.getAttribute("file-name"));
				}
			}
			catch (Exception e)
			{
				throw new RegistryException(e);
			}
			finally
			{
				while (!releaseLock(readLock))
				{
				}
			}
		}
	}
	
	// writes registry entries to registry file
	private void writeToStoreFile() throws RegistryException
	{
		// The store file shares one lock file with readFromStoreFile and removeStore, named after
		// the store file plus ".lock".
		File writeLock = new File(m_registryFile.getAbsolutePath() + ".lock");
		
		// wait until lock available..
		
		try
		{
			while (!getLock(writeLock))
			{
			}
			
			// do the writing...
			
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(m_registryFile));
			String preamble = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<file-store>\r\n";
			bos.write(preamble.getBytes("UTF-8"));
			byte[] start = "\t<static-document key=\"".getBytes("UTF-8");
			byte[] middle = "\" file-name=\"".getBytes("UTF-8");
			byte[] end = "\"/>\r\n".getBytes("UTF-8");
			Enumeration keys = m_store.keys();
			String key, entry;
			
			while (keys.hasMoreElements())
			{
				key = (String)keys.nextElement();
				entry = (String)m_store.get(key);
				bos.write(start);
				bos.write(escapeAttribute(key).getBytes("UTF-8"));
				bos.write(middle);
				bos.write(escapeAttribute(entry).getBytes("UTF-8"));
				bos.write(end);
			}
			
			String postamble = "</file-store>\r\n";
			bos.write(postamble.getBytes("UTF-8"));
			bos.flush();
			bos.close();
			// Setting m_lastModified to the time of the write stops run from reloading the file
			// this process just wrote.
			m_lastModified = System.currentTimeMillis();
			m_registryFile.setLastModified(m_lastModified);
		}
		catch (Exception e)
		{
			throw new RegistryException(e);
		}
		finally
		{
			while (!releaseLock(writeLock))
			{
			}
		}
	}
	
	// escapes a value for use inside a double-quoted XML attribute
	private static String escapeAttribute(String value)
	{
		// The "&" is replaced first. Otherwise the "&" in "&lt;" and "&quot;" would be escaped
		// again.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}
	
	/**
	 * Locks the file given by lock.
	 * <p>
	 * To lock a file the method tries to create a lock file. This operation is
	 * atomic and fails immediatly if the file already exists. If the file
	 * exists the thread pauses for a 1 second and then deletes the lock file
	 * and returns false. A lock is acquired if the file did not exist.
	 * 
	 * @param lock the file to lock.
	 * @return true if the lock was acquired.
	 * 
	 */
	private boolean getLock(File lock)
	{
		boolean result = false;
		
		try
		{
			// createNewFile is an atomic check-and-create, so only one creator can succeed.
			if (lock.createNewFile())
			{
				result = true;
			}
			else
			{
				try
				{
					// Each failed attempt waits one second, so callers' retry loops do not spin at
					// full speed.
					Thread.currentThread().sleep(1000);
				}
				catch (InterruptedException ie)
				{
				}
				
				lock.delete();
			}
		}
		catch (IOException f)
		{
		}
		
		return result;
	}
	
	// releases the lock by deleting the lock file; true if no lock file remains
	private boolean releaseLock(File lock)
	{
		boolean result = false;
		
		// A missing lock file counts as released, so releasing twice is harmless.
		if (!lock.exists())
		{
			result = true;
		}
		else
		{
			if (lock.delete())
			{
				result = true;
			}
		}
		
		return result;
	}
	
	// reloads the store if the store file was changed since it was last read or written
	public void run()
	{	
		synchronized (m_lock)
		{
			try
			{
				// The reload uses the same m_lock as all writers, so it cannot interleave with an
				// update in this process.
				if (m_registryFile.lastModified() > m_lastModified)
				{
					readFromStoreFile();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
