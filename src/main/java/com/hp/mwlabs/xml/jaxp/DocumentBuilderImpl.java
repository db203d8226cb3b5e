/*
 * A DocumentBuilder that hands every operation to a wrapped builder supplied through setParser.
 * When statistics capture is on, which is the default, each parse overload first bumps the
 * JaxpBean parse counter for the logical name. It then times the wrapped parse with two Calendar
 * readings and stores the elapsed milliseconds under that same name. setParser must be called
 * before any other method. setJaxpBean must also be called before parsing unless capture is
 * switched off with setCaptureStatistics(false).
 */
package com.hp.mwlabs.xml.jaxp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * DocumentBuilder that delegates to a wrapped DocumentBuilder and records parse statistics.
 */
public class DocumentBuilderImpl extends DocumentBuilder {

    // ==========================================================
    // === Constructors. ========================================
    // ==========================================================

    /**
     * Creates a new DocumentBuilderImpl instance.
     */
    public DocumentBuilderImpl() {
    }


    /**
     * Creates a new DocumentBuilderImpl instance.
     */

    protected DocumentBuilderImpl(boolean namespaceAware, boolean validating) throws ParserConfigurationException {
        // Both flags are ignored here. isNamespaceAware and isValidating answer from whatever
        // builder setParser installs.
        this( );
    }

    public Document parse(InputStream is) throws SAXException, IOException {
        if (m_captureStatistics) {
            m_jaxpBean.incrementParserCounter(m_logicalName);
            this.startTimer();
        }

        // If the wrapped parse throws, stopTimer is skipped, so the counter has already gone up
        // but no time is stored for that call.
        Document document = jaxpDocBuilder.parse(is);

        if (m_captureStatistics) {
           this.stopTimer();
        }

        return document;
    }

    public Document parse(InputStream is, String systemId) throws SAXException, IOException {
        if (m_captureStatistics) {
            m_jaxpBean.incrementParserCounter(m_logicalName);
            this.startTimer();
        }

        Document document = jaxpDocBuilder.parse(is, systemId);

        if (m_captureStatistics) {
           this.stopTimer();
        }

        return document;
    }

    public Document parse(String uri) throws SAXException, IOException {
        if (m_captureStatistics) {
            m_jaxpBean.incrementParserCounter(m_logicalName);
            this.startTimer();
        }

        Document document = jaxpDocBuilder.parse(uri);

        if (m_captureStatistics) {
           this.stopTimer();
        }

        return document;
    }

    public Document parse(File file) throws SAXException, IOException {
        if (m_captureStatistics) {
            m_jaxpBean.incrementParserCounter(m_logicalName);
            this.startTimer();
        }

        Document document = jaxpDocBuilder.parse(file);

        if (m_captureStatistics) {
           this.stopTimer();
        }

        return document;
    }

    public Document parse(InputSource is) throws SAXException, IOException, IllegalArgumentException {
        // A null InputSource is rejected before the counter is touched, so the rejected call is
        // never counted.
        if (is == null) throw new IllegalArgumentException();
        if (m_captureStatistics) {
            m_jaxpBean.incrementParserCounter(m_logicalName);
            this.startTimer();
        }

        Document document = jaxpDocBuilder.parse(is);

        if (m_captureStatistics) {
           this.stopTimer();
        }

        return document;
    }


    public Document newDocument() {
        return jaxpDocBuilder.newDocument();
    }


    public DOMImplementation getDOMImplementation() {
        return jaxpDocBuilder.getDOMImplementation();
    }

    public boolean isNamespaceAware() {
        return jaxpDocBuilder.isNamespaceAware();
    }

    public boolean isValidating() {
        return jaxpDocBuilder.isValidating();
    }

    public void setEntityResolver(EntityResolver er) {
        jaxpDocBuilder.setEntityResolver(er);
    }


    public void setErrorHandler(ErrorHandler eh) {
        jaxpDocBuilder.setErrorHandler(eh);
    }

    /**
     * Replaces the wrapped builder that every parse and query uses from this point on. Earlier
     * documents are not affected.
     */
    public void setParser(DocumentBuilder docBuilderObj) {
        jaxpDocBuilder = docBuilderObj;
    }

    public void setJaxpBean(JaxpBean bean) {
        m_jaxpBean = bean;
    }
    
    public void setCaptureStatistics(boolean capture) {
        m_captureStatistics = capture;
    }

    public void setLogicalName(String logicalName) {
        m_logicalName = logicalName;
    }

    /**
     * The start time is kept on the instance rather than passed along, so each instance times one
     * parse at a time.
     */
    protected void startTimer() {
        startTime = Calendar.getInstance();
    }

    protected void stopTimer() {
        stopTime = Calendar.getInstance();
        // elapsed parse time in milliseconds
        long inMillis = stopTime.getTimeInMillis() - startTime.getTimeInMillis();
        m_jaxpBean.storeParsedTime( m_logicalName, inMillis);
    }
    
    // ==========================================================
    // === Private members. =====================================
    // ==========================================================


    /**
     * To hold the actual DocumentBuilder instance
     */
    private DocumentBuilder jaxpDocBuilder=null;
    private JaxpBean m_jaxpBean = null;
    /**
     * This is the key for both the parse counter and the stored times. It stays null if
     * setLogicalName is never called.
     */
    private String m_logicalName;
    
    protected Calendar startTime; // the time of when the document parsing started
    protected Calendar stopTime;
    
    /**
     * Capture is on by default, which is why parsing needs a JaxpBean set unless capture is turned
     * off.
     */
    boolean m_captureStatistics = true;

}
