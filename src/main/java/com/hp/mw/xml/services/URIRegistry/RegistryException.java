package com.hp.mw.xml.services.URIRegistry;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Exception for registry store operations that can either carry its own message or wrap a root
 * cause; when a cause is wrapped, message, trace and string form all come from the cause.
 */
public class RegistryException extends Exception {

    /**
     * @serial
     */
    private Throwable m_rootCause = null;

    /**
     * Create a RegistryException with the given message.
     *
     * @param message Error message.
     */
    public RegistryException(String message) {
        super(message);
    }

    /**
     * Wrap an existing exception in a RegistryException.
     *
     * @param e Any exception
     */
    public RegistryException(Throwable e) {
        // Only the cause is kept here, so the superclass message stays null and getMessage falls
        // back to the cause's message.
        this.m_rootCause = e;
    }

    public String getLocalizedMessage() {
        return getMessage();
    }

    /**
     * Return the detail message for this RegistryException.
     *
     * <p>If there is an embedded exception, return the embedded
     * exception's detail message.</p>
     *
     * @return The error or warning message.
     */
    public String getMessage() {
        // A wrapped cause always takes priority over any message given to the superclass.
        if (m_rootCause != null)
            return m_rootCause.getMessage();
        else
            return super.getMessage();
    }

    /**
     * Prints the cause's trace in place of this exception's own, so the frames of the wrapping
     * point are not shown.
     */
    public void printStackTrace() {
        if ( m_rootCause!=null )
            m_rootCause.printStackTrace();
        else
            super.printStackTrace();
    }

    public void printStackTrace(PrintStream s) {
        if ( m_rootCause!=null )
            m_rootCause.printStackTrace(s);
        else
            super.printStackTrace(s);
    }

    public void printStackTrace(PrintWriter s) {
        if ( m_rootCause!=null )
            m_rootCause.printStackTrace(s);
        else
            super.printStackTrace(s);
    }

    /**
     * With a cause, the text names the cause's class, not RegistryException.
     */
    public String toString() {
        if (m_rootCause != null)
            return m_rootCause.toString();
        else
            return super.toString();
    }

}
