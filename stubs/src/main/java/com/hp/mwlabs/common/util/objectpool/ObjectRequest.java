package com.hp.mwlabs.common.util.objectpool;

/**
 * Stand-in for the object pool library's request for an object with a given key.
 */
public class ObjectRequest {

    private final Object m_key;

    ObjectRequest(Object key) {
        m_key = key;
    }

    public Object getKey() {
        return m_key;
    }
}
