package com.hp.mwlabs.common.util.objectpool;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the object pool library's pool of keyed objects. acquire gives out a free object
 * whose key equals the one asked for, or has the manager create one; release makes a given-out
 * object free again. A stopped pool destroys its objects and gives out none until started.
 */
public class ObjectPool {

    private static final String CLASS = ObjectPool.class.getName();

    private final List<ObjectPoolEntry> m_entries = new ArrayList<>();
    private ObjectManager m_manager;
    private boolean m_started = false;

    public void setObjectManager(ObjectManager manager) {
        m_manager = manager;
    }

    public synchronized void start() throws ObjectPoolException {
        m_started = true;
    }

    public synchronized void stop() throws ObjectPoolException {
        m_started = false;
        for (ObjectPoolEntry entry : m_entries) {
            m_manager.destroyObject(entry);
        }
        m_entries.clear();
    }

    public synchronized Object acquire(ObjectManager manager, Object requester, Object key, long timeout) throws ObjectPoolException {
        if (!m_started) {
            throw new ObjectPoolException(CLASS, 1, null);
        }
        ObjectManager objectManager = manager != null ? manager : m_manager;
        for (ObjectPoolEntry entry : new ArrayList<>(m_entries)) {
            if (!entry.m_inUse && key.equals(entry.getDescription().getKey())) {
                if (objectManager.checkObject(entry)) {
                    entry.m_inUse = true;
                    return entry.getDescription().getObject();
                }
                m_entries.remove(entry);
                objectManager.destroyObject(entry);
            }
        }
        ObjectPoolEntry entry = new ObjectPoolEntry(objectManager.createObject(new ObjectRequest(key)));
        m_entries.add(entry);
        return entry.getDescription().getObject();
    }

    public synchronized void release(Object object) throws ObjectPoolException {
        for (ObjectPoolEntry entry : m_entries) {
            if (entry.getDescription().getObject() == object && entry.m_inUse) {
                entry.m_inUse = false;
                return;
            }
        }
        throw new ObjectPoolException(CLASS, 2, null);
    }
}
