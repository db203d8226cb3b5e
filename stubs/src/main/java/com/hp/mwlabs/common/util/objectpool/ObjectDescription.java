package com.hp.mwlabs.common.util.objectpool;

/**
 * Stand-in for the object pool library's description of a created object: the object and the key
 * it is pooled under.
 */
public interface ObjectDescription {
    Object getObject();

    Object getKey();
}
