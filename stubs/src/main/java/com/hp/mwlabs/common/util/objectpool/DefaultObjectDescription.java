package com.hp.mwlabs.common.util.objectpool;

/**
 * Stand-in for the object pool library's plain object description. The class name and the two
 * numbers are accepted for the callers' sake; the stand-in pool does not use them.
 */
public class DefaultObjectDescription implements ObjectDescription {

    private final Object m_object;
    private final Object m_key;

    public DefaultObjectDescription(Object object, String className, Object key, int first, int second) {
        m_object = object;
        m_key = key;
    }

    public Object getObject() {
        return m_object;
    }

    public Object getKey() {
        return m_key;
    }
}
