package com.hp.mwlabs.xml.jaxp;

import com.hp.mw.common.lang.LocalizedIllegalStateException;
import com.hp.mw.common.util.logging.LogChannel;
import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mw.csf.Configuration;
import com.hp.mw.csf.Destroyable;
import com.hp.mw.csf.Initializable;
import com.hp.mw.csf.Reconfigurable;
import com.hp.mw.csf.Service;
import com.hp.mw.csf.ServiceContext;
import com.hp.mw.csf.ServiceException;
import com.hp.mw.jmx.modelmbean.ExtendedModelMBean;
import com.hp.mw.xml.jaxp.JaxpManageInt;
import com.hp.mw.xml.jaxp.JaxpServiceInt;

import java.security.InvalidParameterException;
import java.util.Hashtable;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.SAXParser;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;

/**
 * JaxpServiceImpl is the class that fulfills the interface of a JaxpCache service.
 */
public class JaxpServiceImpl implements JaxpServiceInt, JaxpManageInt, JaxpServiceConstants, Service, Initializable, Reconfigurable, Destroyable
{

    /** 
     * This is a fully qualified classname used in displaying error messages so that the
     * caller can be determined.
     */
    public static final String CLASS = JaxpServiceImpl.class.getName();
    /**
     * The logical name of the service use by the modeler.
     */
    public static final String MBEAN_TYPE = "JaxpService";

    /**
     * ServiceContext instance used by the service for communication back to
     * the CSF framework.
     */
    private ServiceContext  m_context = null;
    /**
     * Local instance of the Configuration object passed from CSF framework.
     */
    private Configuration    m_config;
    /**
     * Local instance of the LogChannel passed from CSF framework.
     */
    private LogChannel      m_channel;
    /**
     * Main object that controls the Jaxp 'cache' information.
     */
    private JaxpBean        m_bean = null;

    /**
     * This setter method is used by the CSF framework to provide the 
     * service instance with a reference to the CSF framework.
     *
     * @param context this is the ServiceContext used for communication
     *                back to the CSF framework.
     */
    public void setServiceContext(ServiceContext context)
    {
        m_context = context;
    }

    /**
     * This method is called by the CSF framework once a service has been instantiated.
     * It gives the initialization code an opportunity to bring up and initialize the 
     * service.
     *
     * @exception ServiceException is thrown if any error occurs.
     */
    public void initializeService() throws ServiceException
    {
        Hashtable           table = new Hashtable();

        // The configuration is cloned so that later changes in the framework's copy do not affect
        // this service until reconfigureService clones it again.
        m_config  = m_context.cloneConfiguration();
        m_channel = m_context.getLogChannel();
        try
        {
            ExtendedModelMBean		mb;
            ObjectName              objectName; 
            mb         = new ExtendedModelMBean(this);
            // The table passed here is empty, so the name carries no extra key properties beyond
            // the embeddor name, full service name and MBEAN_TYPE.
            objectName = ExtendedModelMBean.createName(m_context.getKernel().getEmbeddorName(), m_context.getFullName(), MBEAN_TYPE, table);
            ((MBeanServer)m_context.getAgent()).registerMBean(mb, objectName);
            // create our Jaxp bean
            m_bean = new JaxpBean();
            // Config data must be set before createFactories, since the factories are built from
            // it.
            m_bean.setConfigData(m_config.getDocument());
            m_bean.createFactories(m_context);		
        }
        catch (Throwable t)
        {
            // Any failure, including registration, is reported to the framework, so a service
            // without a working bean is never taken as started.
            throw new ServiceException(CLASS, SERVICE_CONFIGURATION_FAILED, t);
        }
    }
    /**
     * Reloads the configuration from the service context and
     * recreates the factories with the new configuration data.
     */
    public void reconfigureService()
    {
        try
        {
            // clone the configuration
            m_config = m_context.cloneConfiguration();
            // set the new configuration data and reset the factories
            m_bean.setConfigData(m_config.getDocument());
            // Existing factories are unbound before new ones are created from the new
            // configuration; reversing the order would unbind the fresh factories.
            m_bean.unbindFactories();
            m_bean.createFactories(m_context);
        }
        catch (Throwable t)
        {
            // A failure here leaves whatever factories were bound at the point of failure and is
            // reported to the framework, which declares no checked exception for it.
            throw new LocalizedIllegalStateException(CLASS, SERVICE_CONFIGURATION_FAILED, t);
        }
    }
    /**
     * This method is used to allow the service to gracefully 
     * destroy itself because the service is no longer needed.
     *
     * @exception ServiceException if anything goes wrong destroying the service.
     */
    public void destroyService() throws ServiceException
    {
        try
        {
            // Unbinding errors are swallowed so that MBean unregistration below still runs.
            m_bean.unbindFactories();
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
        // This runs even if unbinding failed, but it is outside the try, so an exception here
        // propagates to the framework.
        m_context.getAgent().unregisterMBeans();
    }

    /**
     * Returns an instance of a DocumentBuilder cached
     * with the logical name of "logicalName".
     *
     * @param logicalName The name under which the cached Document is
     *                    is stored within JNDI.
     *
     * @return Instance of a DocumentBuilder or null if an error occurs.
     *
     * @exception java.security.InvalidParameterException if invalid paramters are
     *                                                    passed to this method
     */
    public DocumentBuilder getDocumentBuilderByName(String logicalName) throws InvalidParameterException
    {
        DocumentBuilder d = null;

        // A null name is rejected before touching the bean; all other failures are logged and turn
        // into a null return instead of an exception.
        if (logicalName == null)
            throw new java.security.InvalidParameterException();
        try
        {
            d = m_bean.getDocumentBuilderByName(logicalName);
            if (d == null)
                m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, NO_DOC_BUILD_LOGICAL_NAME, logicalName);
        }
        catch (Exception e)
        {
            m_channel.log(LogConstants.LOG_LEVEL_ERROR, e);
        }
        return d;
    }

    /**
     * Returns an instance of a created DocumentBuilder.
     *
     * @param documentBuilderClassName The class name of the 
     *                         DocumentBuilder that the user wants.
     *
     * @return Instance of an DocumentBuilder or null if an error occurs.
     *
     * @exception java.security.InvalidParameterException if invalid paramters are
     *                                                    passed to this method
     */
    public DocumentBuilder getDocumentBuilderByClassName(String documentBuilderClassName) throws InvalidParameterException 
    {
        DocumentBuilder d = null;

        // Same contract as the lookup by name: null input throws, any lookup failure returns null
        // after logging.
        if (documentBuilderClassName == null)
            throw new java.security.InvalidParameterException();
        try
        {
            d = m_bean.getDocumentBuilderByClassName(documentBuilderClassName);
            if (d == null)
                m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, NO_DOC_BUILD_CLASS_NAME, documentBuilderClassName);
        }
        catch (Exception e)
        {
            m_channel.log(LogConstants.LOG_LEVEL_ERROR, e);
        }
        return d;
    }

    /**
     * Returns a pooled DocumentBuilder that is stored inside a 
     * pool in the JaxpBean.
     *
     * @return Instance of an DocumentBuilder or null if an error occurs.
     *
     */
    public DocumentBuilder getDocumentBuilder()
    {
        DocumentBuilder d = null;

        try
        {
            // Every failure here, including a null m_bean after a failed initialization, is logged
            // and yields null rather than an exception.
            d = m_bean.getDocumentBuilder();
            if (d == null)
                m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, NO_DOC_BUILD_DEFAULT);
        }
        catch (Exception e)
        {
            m_channel.log(LogConstants.LOG_LEVEL_ERROR, e);
        }
        return d;
    }

    /**
     * Returns an instance of a SAXParser parser created with
     * the logical name of "logicalName".
     *
     * @param logicalName The name under which the cached SAXParser is
     *                        is stored within JNDI.
     *
     * @return Instance of a SAXParser parser or null if an error occurs.
     *
     * @exception java.security.InvalidParameterException if invalid paramters are
     *                                                    passed to this method
     */
    public SAXParser getSAXParserByName(String logicalName) throws InvalidParameterException
    {
        SAXParser parser = null;

        if (logicalName == null)
            throw new java.security.InvalidParameterException();
        try
        {
            parser = m_bean.getSAXParserByName(logicalName);
            if (parser == null)
                m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, NO_SAX_PARSER_LOGICAL_NAME, logicalName);
        }
        catch (Exception e)
        {
            m_channel.log(LogConstants.LOG_LEVEL_ERROR, e);
        }
        return parser;
    }

    /**
     * Returns an instance of a created SAXParser parser.
     *
     * @param saxParserClassName The class name of the 
     *                           SAXParser parser that the user wants.
     *
     * @return Instance of an SAXParser or null if an error occurs.
     *
     * @exception java.security.InvalidParameterException if invalid paramters are
     *                                                    passed to this method
     */
    public SAXParser getSAXParserByClassName(String saxParserClassName) throws InvalidParameterException
    {
        SAXParser parser = null;

        if (saxParserClassName == null)
            throw new java.security.InvalidParameterException();
        try
        {
            parser = m_bean.getSAXParserByClassName(saxParserClassName);
            if (parser == null)
                m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, NO_SAX_PARSER_CLASS_NAME, saxParserClassName);
        }
        catch (Exception e)
        {
            m_channel.log(LogConstants.LOG_LEVEL_ERROR, e);
        }
        return parser;
    }

    /**
     * Returns a pooled SAXParser. When released, the parser will be set
     * back into the pool.
     *
     * @return Instance of an SAXParser or null if an error occurs.
     *
     */
    public SAXParser getSAXParser()
    {
        SAXParser parser = null;

        try
        {
            parser = m_bean.getSAXParser();
            if (parser == null)
                m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, NO_SAX_PARSER_DEFAULT);
        }
        catch (Exception e)
        {
            m_channel.log(LogConstants.LOG_LEVEL_ERROR, e);
        }
        return parser;
    }

    /**
     * Returns an instance of a Transformer transformer created with
     * the logical name of "logicalName".
     *
     * @param logicalName The name under which the cached Transformer is
     *                    is stored within JNDI.
     * @param templateDocument The source to create the templates within.
     *
     * @return Instance of a Transformer transformer or null if an error occurs.
     *
     * @exception java.security.InvalidParameterException if invalid paramters are
     *                                                    passed to this method
     */
    public Transformer getTransformerByName(String logicalName, Source templateDocument) throws InvalidParameterException
    {
        Transformer t = null;

        // Both arguments are required; either one being null throws before any lookup.
        if (logicalName == null || templateDocument == null)
            throw new java.security.InvalidParameterException();
        try
        {
            t = m_bean.getTransformerByName(logicalName, templateDocument);
            if (t == null)
                m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, NO_TRANSFORMER_LOGICAL_NAME, logicalName);
        }
        catch (Exception e)
        {
            m_channel.log(LogConstants.LOG_LEVEL_ERROR, e);
        }
        return t;
    }

    /**
     * Returns an instance of a created Transformer.
     *
     * @param className The class name of the 
     *                  Transformer that the user wants.
     * @param templateDocument The source to create the templates within.
     *
     * @return Instance of an Transformer or null if an error occurs.
     *
     * @exception java.security.InvalidParameterException if invalid paramters are
     *                                                    passed to this method
     */
    public Transformer getTransformerByClassName(String className, Source templateDocument) throws InvalidParameterException
    {
        Transformer t = null;

        if (className == null || templateDocument == null)
            throw new java.security.InvalidParameterException();
        try
        {
            t = m_bean.getTransformerByClassName(className, templateDocument);
            if (t == null)
                m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, NO_TRANSFORMER_CLASS_NAME, className);
        }
        catch (Exception e)
        {
            m_channel.log(LogConstants.LOG_LEVEL_ERROR, e);
        }
        return t;
    }

    /**
     * Returns an instance of a created Transformer.
     *
     * @param templateDocument The source to create the templates within.
     *
     * @return Instance of an Transformer or null if an error occurs.
     *
     * @exception java.security.InvalidParameterException if invalid paramters are
     *                                                    passed to this method
     */
    public Transformer getTransformer(Source templateDocument) throws InvalidParameterException
    {
        Transformer t = null;

        // The template source is required even for the default transformer.
        if (templateDocument == null)
            throw new java.security.InvalidParameterException();
        try
        {
            t = m_bean.getTransformer(templateDocument);
            if (t == null)
                m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, NO_TRANSFORMER_DEFAULT);
        }
        catch (Exception e)
        {
            m_channel.log(LogConstants.LOG_LEVEL_ERROR, e);
        }
        return t;
    }

    /**
     * Returns an instance of a Templates template created with
     * the logical name of "logicalName".
     *
     * @param logicalName The name under which the cached Templates is
     *                    is stored within JNDI.
     * @param templateDocument The source to create the templates within.
     *
     * @return Instance of a Templates template or null if an error occurs.
     *
     * @exception java.security.InvalidParameterException if invalid paramters are
     *                                                    passed to this method
     */
    public Templates getTemplatesByName(String logicalName, Source templateDocument) throws InvalidParameterException
    {
        Templates t = null;

        if (logicalName == null || templateDocument == null)
            throw new java.security.InvalidParameterException();
        try
        {
            t = m_bean.getTemplatesByName(logicalName, templateDocument);
            if (t == null)
                m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, NO_TEMPLATES_LOGICAL_NAME, logicalName);
        }
        catch (Exception e)
        {
            m_channel.log(LogConstants.LOG_LEVEL_ERROR, e);
        }
        return t;
    }

    /**
     * Returns an instance of a created Templates.
     *
     * @param className The class name of the 
     *                  Templates that the user wants.
     * @param templateDocument The source to create the templates within.
     *
     * @return Instance of an Templates or null if an error occurs.
     *
     * @exception java.security.InvalidParameterException if invalid paramters are
     *                                                    passed to this method
     */
    public Templates getTemplatesByClassName(String className, Source templateDocument) throws InvalidParameterException
    {
        Templates t = null;

        if (className == null || templateDocument == null)
            throw new java.security.InvalidParameterException();
        try
        {
            t = m_bean.getTemplatesByClassName(className, templateDocument);
            if (t == null)
                m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, NO_TEMPLATES_CLASS_NAME, className);
        }
        catch (Exception e)
        {
            m_channel.log(LogConstants.LOG_LEVEL_ERROR, e);
        }
        return t;
    }

    /**
     * Returns an instance of a created Templates.
     *
     * @param templateDocument The source to create the templates within.
     *
     * @return Instance of an Templates or null if an error occurs.
     *
     * @exception java.security.InvalidParameterException if invalid paramters are
     *                                                    passed to this method
     */
    public Templates getTemplates(Source templateDocument) throws InvalidParameterException
    {
        Templates t = null;

        if (templateDocument == null)
            throw new java.security.InvalidParameterException();
        try
        {
            t = m_bean.getTemplates(templateDocument);
            if (t == null)
                m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, NO_TEMPLATES_DEFAULT);
        }
        catch (Exception e)
        {
            m_channel.log(LogConstants.LOG_LEVEL_ERROR, e);
        }
        return t;
    }

    /**
     * Returns an instance of a created Transformer.
     *
     * @param templates Instance of the Templates template.
     *
     * @return Instance of an Transformer or null if an error occurs.
     *
     * @exception java.security.InvalidParameterException if invalid paramters are
     *                                                    passed to this method
     */
    public Transformer getTransformerFromTemplates(Templates templates) throws InvalidParameterException
    {
        Transformer t = null;

        if (templates == null)
            throw new java.security.InvalidParameterException();
        try
        {
            t = m_bean.getTransformerFromTemplates(templates);
            if (t == null)
                m_channel.log(LogConstants.LOG_LEVEL_ERROR, CLASS, TRANSFORMER_FROM_TEMPLATES_FAILED);
        }
        catch (Exception e)
        {
            m_channel.log(LogConstants.LOG_LEVEL_ERROR, e);
        }
        return t;
    }

    /**
     * This method can be used to obtain the number of xml documents
     * that have been processed with the given logicalName. Both the 
     * class and jndi statistics use the same name space for values. 
     * This was done in order to keep things simple for the user.
     *
     * [ Note : Create the Factory instance before calling ].
     *
     * @param logicalName The logicalName of the Factory to search by.
     *
     * @return the number processed that use that logicalName or -1 if
     *         an error occurs.
     */
    public int getNumberProcessedByLogicalName(String logicalName)  throws InvalidParameterException
    {
        // -1 is returned only when the bean throws; a name with no recorded statistics gives 0
        // from JaxpStatistics.
        int cnt = -1;

        if (logicalName == null)
            throw new java.security.InvalidParameterException();
        try
        {
            cnt = m_bean.getNumberProcessedByLogicalName(logicalName);
        }
        catch (Exception e)
        {
            m_channel.log(LogConstants.LOG_LEVEL_ERROR, e);
        }
        return cnt;
    }

    /**
     * This method can be used to obtain the MILLISECOND average processing
     * time based on the of logicalName to give statistics for a group of 
     * object factories for a given Transformation type. 
     * Both the  class and jndi statistics use the same name space for values. 
     * This was done in order to keep things simple for the user.
     *
     * [ Note : Create the Factory instance before calling ].
     *
     * @param logicalName The logicalName of the Factory to search by.
     *
     * @return average millisecond processing time by the factory name or -1 if
     *         an error occurs.
     */
    public long getAverageProcessingTimeByLogicalName(String logicalName)  throws InvalidParameterException
    {
        // -1 signals an exception, whereas 0 can mean either no samples or an average below one
        // millisecond.
        long rc = -1;

        if (logicalName == null)
            throw new java.security.InvalidParameterException();
        try
        {
            rc = m_bean.getAverageProcessingTimeByLogicalName(logicalName);
        }
        catch (Exception e)
        {
            m_channel.log(LogConstants.LOG_LEVEL_ERROR, e);
        }
        return rc;
    }

    /**
     * This method can be used to obtain the MILLISECOND total processing
     * time based on the logicalName to give statistics for a group of 
     * object factories for a given Transformation type. 
     *
     * [ Note : Create the Factory instance before calling ].
     *
     * @param logicalName The logicalName of the Factory to search by.
     *
     * @return total milliseconds processing time by the factory name or -1 if
     *         an error occurs.
     */
    public long getTotalProcessingTimeByLogicalName(String logicalName)  throws InvalidParameterException
    {
        long rc = -1;

        if (logicalName == null)
            throw new java.security.InvalidParameterException();
        try
        {
            rc = m_bean.getTotalProcessingTimeByLogicalName(logicalName);
        }
        catch (Exception e)
        {
            m_channel.log(LogConstants.LOG_LEVEL_ERROR, e);
        }
        return rc;
    }

    /**
     * This method can be used to obtain the number of xml documents
     * that have been processed with the given className. Both the 
     * class and jndi statistics use the same name space for values. 
     * This was done in order to keep things simple for the user.
     *
     * [ Note : Create the Factory instance before calling ].
     *
     * @param className The className of the Factory to search by.
     *
     * @return the number processed that use that className or -1 if
     *         an error occurs.
     */
    public int getNumberProcessedByClass(String className)  throws InvalidParameterException
    {
        int cnt = -1;

        if (className == null)
            throw new java.security.InvalidParameterException();
        try
        {
            cnt = m_bean.getNumberProcessedByClass(className);
        }
        catch (Exception e)
        {
            m_channel.log(LogConstants.LOG_LEVEL_ERROR, e);
        }
        return cnt;
    }

    /**
     * This method can be used to obtain the MILLISECOND average processing
     * time based on the className to give statistics for a group of 
     * object factories for a given Transformation type. 
     * This method is for the 'internal' cached templates and transformers.
     *
     * [ Note : Create the Factory instance before calling ].
     *
     * @param className The className of the Factory to search by.
     *
     * @return average millisecond processing time by the factory name or -1 if
     *         an error occurs.
     */
    public long getAverageProcessingTimeByClass(String className)  throws InvalidParameterException
    {
        long rc = -1;

        if (className == null)
        {
            throw new java.security.InvalidParameterException();
        }
        try
        {
            rc = m_bean.getAverageProcessingTimeByClass(className);
        }
        catch (Exception e)
        {
            m_channel.log(LogConstants.LOG_LEVEL_ERROR, e);
        }
        return rc;
    }

    /**
     * This method can be used to obtain the MILLISECOND total processing
     * time based on the className to give statistics for a group of 
     * object factories for a given Transformation type. 
     * This method is for the 'internal' cached templates and transformers.
     *
     * [ Note : Create the Factory instance before calling ].
     *
     * @param className The className of the Factory to search by.
     *
     * @return total milliseconds processing time by the factory name or -1 if
     *         an error occurs.
     */
    public long getTotalProcessingTimeByClass(String className)  throws InvalidParameterException
    {
        long rc = -1;

        if (className == null)
        {
            throw new java.security.InvalidParameterException();
        }
        try
        {
            rc = m_bean.getTotalProcessingTimeByClass(className);
        }
        catch (Exception e)
        {
            m_channel.log(LogConstants.LOG_LEVEL_ERROR, e);
        }
        return rc;
    }

    /**
     * This method can be used to obtain the total number processed 
     * across all Templates and Transformers.
     *
     * @return total number processed or -1 if an error occurs.
     */
    public int getNumberProcessed()
    {
        int rc = -1;

        try
        {
            rc = m_bean.getNumberProcessed();
        }
        catch (Exception e)
        {
            m_channel.log(LogConstants.LOG_LEVEL_ERROR, e);
        }
        return rc;
    }

    /**
     * This method can be used to obtain the MILLISECOND average processing
     * time  across all Templates and Transformers.
     *
     * @return milliseconds average processing time or -1 if an error occurs.
     */
    public long getAverageProcessingTime()
    {
        long rc = -1;

        try
        {
            rc = m_bean.getAverageProcessingTime();
        }
        catch (Exception e)
        {
            m_channel.log(LogConstants.LOG_LEVEL_ERROR, e);
        }
        return rc;
    }

    /**
     * This method can be used to obtain the MILLISECOND total processing
     * time  across all Templates and Transformers.
     *
     * @return milliseconds total processing time or -1 if an error occurs.
     */
    public long getTotalProcessingTime()
    {
        long rc = -1;

        try
        {
            rc = m_bean.getTotalProcessingTime();
        }
        catch (Exception e)
        {
            m_channel.log(LogConstants.LOG_LEVEL_ERROR, e);
        }
        return rc;
    }

    /**
     * This method will set the flag to tell the jaxp 'cache'
     * to start keeping track of processing times on a per
     * tranformation basis.
     *
     * @param rc True to begin tracking statistics, False to stop
     */
    public void setCaptureStatistics(boolean rc)
    {
        // m_bean is not checked here, so this throws NullPointerException if initialization failed
        // before the bean was created.
        m_bean.setCaptureStatistics(rc);
    }

    /**
     * This method will return the current setting of the boolean flag
     * to tell if the jaxp 'cache' is keeping track of processing times.
     *
     * @return true if collecting stats on a per transformation type, 
     *         false otherwise
     */
    public boolean getCaptureStatistics()
    {
        return m_bean.getCaptureStatistics();
    }

    /**
     * This method allows the user to set the maximum number of
     * statistics stored with a logicalName or classname. The
     * default value if not overridden is 1000. This method will be 
     * used to prevent the cache from overflowing with too many 
     * statistics.
     *
     * @param maxStats The maximum number of stats that will be stored
     */
    public void setMaximumNumberOfStatsInCache(int maxStats) throws InvalidParameterException
    {
        // Zero and negative limits are rejected here; JaxpStatistics.setMaxNumStats would
        // otherwise ignore them silently.
        if (maxStats <= 0)
        {
            throw new java.security.InvalidParameterException();
        }
        m_bean.setMaxNumStats(maxStats);
    }

    /**
     * This method allows the user to query for the maximum number of
     * statistics stored with a logicalName or classname. The
     * default value if not overridden is 1000. This method will be 
     * used to prevent the cache from overflowing with too many 
     * statistics.
     *
     * @return maximum number of stats that will be stored
     */
    public int getMaximumNumberOfStatsInCache()
    {
        return m_bean.getMaxNumStats();
    }

}
