package com.hp.mwlabs.xml.jaxp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;

import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class directs the factory calls from SAXParserFactoryImpl to the 
 * underlying parser implementation. 
 */
public class SAXParserImpl extends SAXParser {

	/**
	 * Must be set through setParser before any parse or delegate call, otherwise these throw
	 * NullPointerException.
	 */
	private SAXParser jaxpSaxParser = null;
	private JaxpBean m_jaxpBean = null;
	protected Calendar startTime;
	protected Calendar stopTime;
	private String m_logicalName;
	/**
	 * Statistics are on by default, so setJaxpBean must be called before parsing unless capture is
	 * turned off.
	 */
	boolean m_captureStatistics = true;
	/**
	 * Public constructor with no arguments.
	 */
	public SAXParserImpl() {
	}	

	/**	 
	 * Protected constructor with arguments. Calls into the public default constructor.
	 */
	protected SAXParserImpl(boolean validating, boolean namespaceAware) throws ParserConfigurationException {
		this();
	}	

	/**
 	 * @see javax.xml.parsers.SAXParser#parse(InputStream,
 	 * HandlerBase).
 	 */
	public void parse(InputStream is, HandlerBase hb) throws SAXException, IOException {
		// The counter is bumped and the timer started before the parse, so a failed parse still
		// counts as a use.
		if ( m_captureStatistics) {
			m_jaxpBean.incrementParserCounter(m_logicalName);
			startTimer();
		}
		// If the parse throws, stopTimer is skipped and no time is stored for this call.
		jaxpSaxParser.parse(is, hb);
		if ( m_captureStatistics)
			stopTimer();
	}
	
	/**
 	 * @see javax.xml.parsers.SAXParser#parse(InputStream, 
 	 * HandlerBase, String). 
 	 */
	public void parse(InputStream is, HandlerBase hb, String systemId) throws SAXException, IOException {
		if ( m_captureStatistics) {
			m_jaxpBean.incrementParserCounter(m_logicalName);
			startTimer();
		}
		jaxpSaxParser.parse(is, hb, systemId);
		if ( m_captureStatistics)
			stopTimer();
	}

	/**
 	 * @see javax.xml.parsers.SAXParser#parse(InputStream, DefaultHandler). 
 	 */
	public void parse(InputStream is, DefaultHandler dh) throws SAXException, IOException {
		if ( m_captureStatistics) {
			m_jaxpBean.incrementParserCounter(m_logicalName);
			startTimer();
		}
		jaxpSaxParser.parse(is, dh);
		if ( m_captureStatistics)
			stopTimer();
	}

	/**
 	 * @see javax.xml.parsers.SAXParser#parse(InputStream,
 	 * DefaultHandler, String).
 	 */
	public void parse(InputStream is, DefaultHandler dh, String systemId) throws SAXException, IOException {
		if ( m_captureStatistics) {
			m_jaxpBean.incrementParserCounter(m_logicalName);
			startTimer();
		}
		jaxpSaxParser.parse(is, dh, systemId);
		if ( m_captureStatistics)
			stopTimer();
	}

	/**
 	 * @see javax.xml.parsers.SAXParser#parse(String, HandlerBase). 
 	 */
	public void parse(String uri, HandlerBase hb) throws SAXException, IOException {
		if ( m_captureStatistics) {
			m_jaxpBean.incrementParserCounter(m_logicalName);
			startTimer();
		}
		jaxpSaxParser.parse(uri, hb);
		if ( m_captureStatistics)
			stopTimer();
	}

	/**
 	 * @see javax.xml.parsers.SAXParser#parse(String,
 	 * DefaultHandler).
 	 */	
	public void parse(String uri, DefaultHandler dh ) throws SAXException, IOException {
		if ( m_captureStatistics) {
			m_jaxpBean.incrementParserCounter(m_logicalName);
			startTimer();
		}
		jaxpSaxParser.parse(uri, dh);
		if ( m_captureStatistics)
			stopTimer();
	}

	/**
 	 * @see javax.xml.parsers.SAXParser#parse(File, HandlerBase). 
 	 */	
	public void parse(File f, HandlerBase hb) throws SAXException, IOException {
		if ( m_captureStatistics) {
			m_jaxpBean.incrementParserCounter(m_logicalName);
			startTimer();
		}
		jaxpSaxParser.parse(f, hb);
		if ( m_captureStatistics)
			stopTimer();
	}

	/**
 	 * @see javax.xml.parsers.SAXParser#parse(File, DefaultHandler). 
 	 */	
	public void parse(File f, DefaultHandler dh) throws SAXException, IOException {
		if ( m_captureStatistics) {
			m_jaxpBean.incrementParserCounter(m_logicalName);
			startTimer();
		}
		jaxpSaxParser.parse(f, dh);
		if ( m_captureStatistics)
			stopTimer();
	}

	/**
 	 * @see javax.xml.parsers.SAXParser#parse(InputSource,
 	 * HandlerBase).
 	 */
	public void parse(InputSource is, HandlerBase hb) throws SAXException, IOException {
		if ( m_captureStatistics) {
			m_jaxpBean.incrementParserCounter(m_logicalName);
			startTimer();
		}		
		jaxpSaxParser.parse(is, hb);
		if ( m_captureStatistics)
			stopTimer();
	}
		
	/**
 	 * @see javax.xml.parsers.SAXParser#parse(InputSource,
 	 * DefaultHandler).
 	 */	
	public void parse(InputSource is, DefaultHandler dh) throws SAXException, IOException{
		if ( m_captureStatistics) {
			m_jaxpBean.incrementParserCounter(m_logicalName);
			startTimer();
		}
		jaxpSaxParser.parse(is, dh);
		if ( m_captureStatistics)
			stopTimer();
	}

	/**
	 * This method needs to be implemented by SOAS, since SOAS SAXParser class extends the JAXP
	 * SAXParser class This method is not used by SOAS and therefore returns the result obtained
	 * from the underlying implementation of SAXParser.
 	 * @see javax.xml.parsers.SAXParser#getParser().
 	 */		
	public Parser getParser() throws SAXException {
		return jaxpSaxParser.getParser();
	}

	/**
	 * This method needs to be implemented by SOAS, since SOAS SAXParser class extends the JAXP
	 * SAXParser class. This method is not used by SOAS and therefore returns the result obtained
	 * from the underlying implementation of SAXParser.
 	 * @see javax.xml.parsers.SAXParser#getXMLReader(). 
 	 */
	public XMLReader getXMLReader() throws SAXException {
		return jaxpSaxParser.getXMLReader();
	}

	/**
 	 * @see javax.xml.parsers.SAXParser#isNamespaceAware().
 	 */
	public boolean isNamespaceAware() {
		return jaxpSaxParser.isNamespaceAware();
	}

	/**
 	 * @see javax.xml.parsers.SAXParser#isValidating(). 
 	 */	
	public boolean isValidating() {
		return jaxpSaxParser.isValidating();
	}

	/**
 	 * @see javax.xml.parsers.SAXParser#setProperty(String, Object).
 	 */	
	public void setProperty(String strName, Object oValue) throws SAXNotRecognizedException, SAXNotSupportedException {
		jaxpSaxParser.setProperty(strName, oValue);
		return;
	}	

	/**
 	 * @see javax.xml.parsers.SAXParser#getProperty(String). 
 	 */	
	public Object getProperty(String strName) throws SAXNotRecognizedException, SAXNotSupportedException {
		return (jaxpSaxParser.getProperty(strName));
	}	
	

	/**
	* This method sets the underlying parser. Note that this - the SOAS Parser is basically
	* a wrapper of the underlying parser.
	 */	
	public void setParser(SAXParser spParser) {
		jaxpSaxParser = spParser;
		return;
	}
	
	/**
	* This method sets the jaxp bean instance
	*/
	public void setJaxpBean(JaxpBean jb) {
		m_jaxpBean = jb;
		return;
	}
	
	/**
	* This method sets whether to capture the statistics or not.
	*/
	public void setCaptureStatistics(boolean isCaptureStatistics) {
		m_captureStatistics = isCaptureStatistics;
		return;
	}
	
	/**
	* This method sets the specific Parser name.
	* The parser is referenced with this name by applications.
	*/
	public void setLogicalName(String strLogicalName) {
		m_logicalName = strLogicalName;
		return;
	}
	
	/**	 
	 * Start the timer	 
	 */	
	protected void startTimer() {
		// Held in a field, so parses on one instance from several threads can overwrite each
		// other's start time.
		startTime = Calendar.getInstance();		
	}
	
	/**
	 * This method stops the timer.
	 */
	protected void stopTimer() {
		stopTime = Calendar.getInstance();
		// Elapsed wall-clock milliseconds, e.g. a start at 1000 ms and a stop at 1250 ms stores
		// 250.
		long inMillis = stopTime.getTimeInMillis() - startTime.getTimeInMillis();
		m_jaxpBean.storeParsedTime(m_logicalName, inMillis);
		return;
	}	
}
