package com.hp.mw.xml.services.URIRegistry;

import java.util.Enumeration;

import org.w3c.dom.Node;

/**
 * Backing store for registry items, keyed by string and holding raw bytes; every operation reports
 * failure through RegistryException.
 */
public interface RegistryStore {

    // Item methods
    public void addItem(String key, byte[] reference) throws RegistryException;
    /**
     * The item content is loaded from a local file system reference rather than passed in as
     * bytes.
     */
    public void addItemFromLocal(String key, String localRef) throws RegistryException;
    public void addItemFromURL(String key, String urlRef) throws RegistryException;
    /**
     * Removes the entry with the given key.
     */
    public void removeItem(String key) throws RegistryException;
    public void updateItem(String key, byte[] reference) throws RegistryException;
    public void updateItemFromLocal(String key, String localRef) throws RegistryException;
    public void updateItemFromURL(String key, String urlRef) throws RegistryException;
    public byte[] getItem(String key) throws RegistryException;
    public boolean isInStore(String key) throws RegistryException;
    public boolean isEmpty() throws RegistryException;

    // Key
    public Enumeration keys() throws RegistryException;

    // Store methods
    public void createStore() throws RegistryException;

    /**
     * Set the URIRegistry config
     * This passes to the store all the configuration information needed for this store type.
     *
     * @param config Node from Document containing the config information for this store.
     * @exception RegistryException See RegistryException for detail
     */
    public void setConfig(Node config) throws RegistryException;

    /**
     * Empties the store's items while keeping the store itself; removeStore disposes of the store.
     */
    public void clearStore() throws RegistryException;
    public void removeStore() throws RegistryException;
    /**
     * Lifecycle hooks bracketing use of the store; setConfig supplies the settings it needs.
     */
    public void startup() throws RegistryException;
    public void shutdown() throws RegistryException;

}
