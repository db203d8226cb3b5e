package com.hp.mwlabs.xml.jaxp;

import com.hp.mw.common.util.logging.LogChannel;
import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mw.csf.ServiceContext;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * JAXP Error handler implementation
 */
public class ErrorHandlerImpl implements ErrorHandler {

    // ==========================================================
    // === Constructors. ========================================
    // ==========================================================
    /**
     * The constructor
     */
    public ErrorHandlerImpl() {
    }


    // ==========================================================
    // === Public methods. ======================================
    // ==========================================================

    /**
     * Indicates a warning.
     * @param saxParseException SAXParseException
     * @exception SAXException The Exception
     */
    public void warning(SAXParseException saxParseException) throws SAXException {
        // With no channel set, diagnostics are discarded; none of these methods rethrow, so
        // parsing goes on even after a fatal error unless the parser stops itself.
        if (m_channel != null) {
            m_channel.log(LogConstants.LOG_LEVEL_WARNING, saxParseException);
        }
    }
    
    /**
     * Indicates an error.
     * @param saxParseException SAXParseException
     * @exception SAXException The Exception
     */
    public void error(SAXParseException saxParseException) throws SAXException {
        if (m_channel != null) {
            m_channel.log(LogConstants.LOG_LEVEL_ERROR, saxParseException);
        }
    }

    /**
     * Indicates a critically fatal error.
     * @param saxParseException SAXParseException
     * @exception SAXException The Exception
     */
    public void fatalError(SAXParseException saxParseException) throws SAXException {
        if (m_channel != null) {
            // Fatal errors are logged at critical level, above ERROR.
            m_channel.log(LogConstants.LOG_LEVEL_CRITICAL, saxParseException);
        }
    }

    /**
     * Set the LogChannel from the context
     * @param contextArg the context
     */
    public void setContextForLogChannel(Object contextArg) {
        // Throws ClassCastException for a non-ServiceContext argument and NullPointerException for
        // null; the channel may be null, which turns logging off.
        m_channel = ((ServiceContext)contextArg).getLogChannel();
    }

    /**
     * Set the LogChannel
     */
    public void setLogChannel(LogChannel loggingChannel) {
        // Overrides any channel taken from a context, and the reverse.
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
