package com.hp.mwlabs.common.util.objectpool;

/**
 * Stand-in for the object pool library's entry: one pooled object and whether it is given out.
 */
public class ObjectPoolEntry {

    private final ObjectDescription m_description;
    boolean m_inUse = true;

    ObjectPoolEntry(ObjectDescription description) {
        m_description = description;
    }

    public ObjectDescription getDescription() {
        return m_description;
    }
}
