package com.hp.mwlabs.xml.jaxp;

import java.util.Calendar;
import java.util.Properties;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;

/**
 * This class directs the factory calls from TransformerFactoryImpl to the 
 * underlying transformer implementation. 
 */
public class TransformerImpl extends Transformer {	
	/**
	 * Must be set through setTransformer before any call, because every method delegates to it.
	 */
	private Transformer jaxpTransformer = null;
	private JaxpBean m_jaxpBean = null;
    protected Calendar startTime;
    protected Calendar stopTime;
	private String m_logicalName;
	/**
	 * Statistics are on by default, so setJaxpBean must be called before transform unless capture
	 * is turned off.
	 */
	private boolean m_captureStatistics = true;	
		
	/**
	 * @see javax.xml.transform.Transformer#getOutputProperty(String)
	 */
	public String getOutputProperty( String name ) throws IllegalArgumentException {
		return jaxpTransformer.getOutputProperty(name);
	}
	
	/**
	 * @see javax.xml.transform.Transformer#setOutputProperty(String, String)
	 */
	public void setOutputProperty( String name, String value ) throws IllegalArgumentException {	
		jaxpTransformer.setOutputProperty(name, value);
		return;
	}
	
	/**
	 * @see javax.xml.transform.Transformer#setOutputProperties(Properties)
	 */
	public void setOutputProperties(Properties properties) {
		jaxpTransformer.setOutputProperties(properties);
		return;
	}

	/**
	 * @see javax.xml.transform.Transformer#getOutputProperties()
	 */
	public Properties getOutputProperties() {		
		return jaxpTransformer.getOutputProperties();
	}
	
	/**
	 * @see javax.xml.transform.Transformer#transform ( Source, Result )
	 */
	public void transform( Source source, Result result) throws TransformerException {
		// The call is counted through the parser counter, so transforms and parses share that
		// counter under the logical name.
		if ( m_captureStatistics) {
			m_jaxpBean.incrementParserCounter(m_logicalName);
			startTimer();			
		}
		// If the transform throws, stopTimer is skipped and no time is stored for this call.
		jaxpTransformer.transform(source, result);
		if ( m_captureStatistics) {	
			stopTimer();
		}
	}
	
	/**
	 * @see javax.xml.transform.Transformer#setParameter(String, Object)
	 */
	public void setParameter(String strName, Object oValue) {
		jaxpTransformer.setParameter(strName, oValue);
		return;
	}

	/**
	 * @see javax.xml.transform.Transformer#getParameter(String)
	 */
	public Object getParameter(String strName) {
		return (jaxpTransformer.getParameter(strName));
	}

	/**
	 * @see javax.xml.transform.Transformer#clearParameters()
	 */
	public void clearParameters() {
		jaxpTransformer.clearParameters();
		return;
	}

	/**
	 * @see javax.xml.transform.Transformer#setURIResolver(URIResolver)
	 */
	public void setURIResolver(URIResolver uresolver) {
		jaxpTransformer.setURIResolver(uresolver);
		return;
	}
	
	/**
	 * @see javax.xml.transform.Transformer#getURIResolver()
	 */
	public URIResolver getURIResolver() {
		return (jaxpTransformer.getURIResolver());
	}
	
	/**
	 * @see javax.xml.transform.Transformer#setErrorListener(ErrorListener)
	 */
	public void setErrorListener(ErrorListener elistener) throws IllegalArgumentException {
		jaxpTransformer.setErrorListener(elistener);
		return;
	}
	
	/**
	 * @see javax.xml.transform.Transformer#getErrorListener()
	 */
	public ErrorListener getErrorListener() {
		return (jaxpTransformer.getErrorListener());
	}	
		
	/**
	* This method sets the underlying Transformer. Note that this - the SOAS
	* Transformer is basically a wrapper of the underlying transformer.
	 */	
	public void setTransformer(Transformer transformer) {
		jaxpTransformer = transformer;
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
	* This method sets the Transformer specific name.
	* The transformer is referenced with this name by applications.
	*/
	public void setLogicalName(String strLogicalName) {
		m_logicalName = strLogicalName;
		return;
	}

	/**
	* This method sets whether capture the statistics or not.
	*/
	public void setCaptureStatistics(boolean isCaptureStatistics) {
		m_captureStatistics = isCaptureStatistics;
		return;
	}
	
	/**	 
	 * Start the timer	 
	 */	
	protected void startTimer() {
		// Held in a field, so concurrent transforms on one instance can overwrite each other's
		// start time.
		startTime = Calendar.getInstance();		
	}
	
	/**
	 * This method stops the timer.
	 */
	protected void stopTimer() {
		stopTime = Calendar.getInstance();
		// Elapsed wall-clock milliseconds, e.g. a start at 2000 ms and a stop at 2040 ms stores
		// 40.
		long inMillis = stopTime.getTimeInMillis() - startTime.getTimeInMillis();
		m_jaxpBean.storeParsedTime(m_logicalName, inMillis);
		return;
	}		
}
