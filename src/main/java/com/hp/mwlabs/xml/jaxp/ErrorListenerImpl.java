package com.hp.mwlabs.xml.jaxp;

import com.hp.mw.common.util.logging.LogChannel;
import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mw.csf.ServiceContext;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

/**
 * JAXP Error Listener implementation
 */
public class ErrorListenerImpl implements ErrorListener {

    // ==========================================================
    // === Constructors. ========================================
    // ==========================================================
    /**
     * The constructor
     */
    public ErrorListenerImpl() {
    }

    // ==========================================================
    // === Public methods. ======================================
    // ==========================================================

    /**
     * Indicates a warning.
     * @param transException TransformerException
     * @exception TransformerException The Exception
     */
    public void warning(TransformerException transException) throws TransformerException {
        // With no channel set, transformer diagnostics are discarded; nothing is rethrown, so the
        // transformer decides whether to continue.
        if (m_channel != null) {
            m_channel.log(LogConstants.LOG_LEVEL_WARNING, transException);
        }
    }
    
    /**
     * Indicates an error.
     * @param transError TransformerException
     * @exception TransformerException The Exception
     */
    public void error(TransformerException transError) throws TransformerException {
        if (m_channel != null) {
            m_channel.log(LogConstants.LOG_LEVEL_ERROR, transError);
        }
    }

    /**
     * Indicates a critically fatal error.
     * @param transFatalError TransformerException
     * @exception TransformerException The Exception
     */
    public void fatalError(TransformerException transFatalError) throws TransformerException {
        if (m_channel != null) {
            // Fatal transformer errors are logged at critical level, above ERROR.
            m_channel.log(LogConstants.LOG_LEVEL_CRITICAL, transFatalError);
        }
    }

    /**
     * Set the LogChannel from the context
     * @param contextArg the context
     */
    public void setContextForLogChannel(Object contextArg) {
        // Throws ClassCastException for a non-ServiceContext argument and NullPointerException for
        // null; a null channel from the context turns logging off.
        m_channel = ((ServiceContext)contextArg).getLogChannel();
    }

    /**
     * Set the LogChannel
     */
    public void setLogChannel(LogChannel loggingChannel) {
        // The last call between this and setContextForLogChannel wins.
        m_channel = loggingChannel;
    }

    /**
     * Answer the LogChannel
     */
    public LogChannel getLogChannel() {
        return m_channel;
    }

    // ==========================================================
    // === Private members. =====================================
    // ==========================================================
     /**
     * LogChannel
     */
    private LogChannel m_channel = null;

}
