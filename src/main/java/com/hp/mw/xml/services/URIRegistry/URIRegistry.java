package com.hp.mw.xml.services.URIRegistry;

import javax.xml.transform.URIResolver;

import org.xml.sax.EntityResolver;

/**
 *  This service registers XML resources
 * It can then return an entity resolver that can be used with Xerces
 * DocumentBuilders.  This will allow users to "link" multiple files into
 * one at parse time without having to parse each of the files independently.
 */
public interface URIRegistry {

    /**
     * Get an EntityResolver for the given store.
     *
     * @param storeName storeName is the name of the RegistryStore object to resolve entities from.
     * @return EntityResolver for this store
     */
    public EntityResolver getEntityResolver(String storeName);

    /**
     * Get a URIResolver for the give store.
     * This contructs the URIResolver used by Xalan to resolve transform URIs.
     *
     * @param storeName Unique name of the store
     * @return URIResolver for this store
     */
    public URIResolver getURIResolver(String storeName);

    /**
     * Add an item into the Registry from local file
     *
     * @param storeName name of the store
     * @param key Unique key in the Registry
     * @param localRef a reference in the local file system
     * @exception RegistryException Exception from RegistryStore object
     */
   public void addItemFromLocal(String storeName, String key, String localRef) throws RegistryException;

    /**
     * Add an item into the Registry from URL
     *
     * @param storeName name of the store
     * @param key Unique key in the Registry
     * @param urlRef a reference in the URL
     * @exception RegistryException Exception from RegistryStore object
     */
    public void addItemFromURL(String storeName, String key, String urlRef) throws RegistryException;

    /**
     * Replaces an existing item's content, read from the given URL.
     */
    public void updateItemFromURL(String storeName, String key, String urlRef) throws RegistryException;

    /**
     * Replaces an existing item's content, read from a local file system reference.
     */
    public void updateItemFromLocal(String storeName, String key, String localRef) throws RegistryException;

    /**
     * Deletes the keyed item from the named store; store failures surface as RegistryException.
     */
    public void removeItem(String storeName, String key) throws RegistryException;

}
