package com.hp.mwlabs.common.util.objectpool;

/**
 * Stand-in for the object pool library's error: a message source, a message id and a cause.
 */
public class ObjectPoolException extends Exception {

    public ObjectPoolException(String source, int id, Throwable cause) {
        super(source + " #" + id, cause);
    }
}
