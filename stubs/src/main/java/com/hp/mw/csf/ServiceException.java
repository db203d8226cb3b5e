package com.hp.mw.csf;

/**
 * Stand-in for the service framework's checked service error: a message source, a message id and
 * an optional argument and cause.
 */
public class ServiceException extends Exception {

    public ServiceException(String source, int id) {
        this(source, id, null, null);
    }

    public ServiceException(String source, int id, Throwable cause) {
        this(source, id, cause, null);
    }

    public ServiceException(String source, int id, Throwable cause, String arg) {
        super(source + " #" + id + (arg == null ? "" : ": " + arg), cause);
    }
}
