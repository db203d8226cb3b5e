package com.hp.mw.common.lang;

/**
 * Stand-in for the library's localized state error: a message source and a message id, with an
 * optional cause.
 */
public class LocalizedIllegalStateException extends IllegalStateException {

    public LocalizedIllegalStateException(String source, int id) {
        super(source + " #" + id);
    }

    public LocalizedIllegalStateException(String source, int id, Throwable cause) {
        super(source + " #" + id, cause);
    }
}
