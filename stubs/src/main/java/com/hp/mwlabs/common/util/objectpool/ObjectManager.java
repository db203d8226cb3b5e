package com.hp.mwlabs.common.util.objectpool;

/**
 * Stand-in for the object pool library's manager, which the pool calls to create, check and
 * destroy its objects.
 */
public interface ObjectManager {
    ObjectDescription createObject(ObjectRequest request) throws ObjectPoolException;

    boolean checkObject(ObjectPoolEntry entry);

    void destroyObject(ObjectPoolEntry entry);
}
