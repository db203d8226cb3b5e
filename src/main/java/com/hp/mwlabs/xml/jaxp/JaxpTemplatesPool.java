package com.hp.mwlabs.xml.jaxp;

import com.hp.mwlabs.common.util.objectpool.DefaultObjectDescription;
import com.hp.mwlabs.common.util.objectpool.ObjectDescription;
import com.hp.mwlabs.common.util.objectpool.ObjectManager;
import com.hp.mwlabs.common.util.objectpool.ObjectPool;
import com.hp.mwlabs.common.util.objectpool.ObjectPoolEntry;
import com.hp.mwlabs.common.util.objectpool.ObjectPoolException;
import com.hp.mwlabs.common.util.objectpool.ObjectRequest;

import java.io.StringReader;

import javax.xml.transform.Templates;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

/**
 * Pool of compiled Templates keyed by stylesheet source and
 * TransformerFactory class.
 */
public class JaxpTemplatesPool implements ObjectManager
{

    /**
     * This is a fully qualified classname used in displaying error messages so that the
     * caller can be determined.
     */
    public static final String CLASS = JaxpTemplatesPool.class.getName();

    private ObjectPool m_templatesPool = new ObjectPool();

    /**
     * Construct a new JaxpTemplatesPool.
     */
    public JaxpTemplatesPool ()
    {
        super();
        // The pool calls back into this object to create, check and destroy entries.
        m_templatesPool.setObjectManager(this);
    }

    /**
     * Compiles the stylesheet source held in the request key into
     * a new Templates object.
     *
     * @param request ObjectRequest whose key is a TemplatesKey
     * @return ObjectDescription describing the new Templates
     * @throw ObjectPoolException  if an error occurs
     */
    public ObjectDescription createObject (ObjectRequest request) throws ObjectPoolException
    {
        TemplatesKey tk = (TemplatesKey) request.getKey();
        String sources = tk.m_srcKey;
        TransformerFactory transf = tk.m_transFact;
        Templates template = null;
        // The key holds the stylesheet text itself, so each distinct text compiles its own
        // Templates.
        StreamSource srcTemplates = new StreamSource(new StringReader(sources));
        try
        {
            template = transf.newTemplates(srcTemplates);
        }
        catch (TransformerConfigurationException tce)
        {
            System.err.println(tce.getMessage());
            // The compile error is printed and rethrown wrapped with message id 415.
            throw new ObjectPoolException(CLASS, 415,
                                          tce);
        }
        return new DefaultObjectDescription(template,
                                            template.getClass().getName(),
                                            tk,
                                            1,
                                            0);
    }

    /**
     * Pooled Templates are always considered valid.
     *
     * @param entry ObjectPoolEntry
     * @return boolean
     */
    public boolean checkObject (ObjectPoolEntry entry)
    {
        return true;
    }

    public void destroyObject (ObjectPoolEntry entry)
    {
    }

    /**
     * Acquires a Templates from the pool for the given factory
     * and stylesheet source.
     *
     * @param transf TransformerFactory
     * @param srcKey String
     * @return Object
     */
    public Object lookup (TransformerFactory transf, String srcKey)
    {
        Object template = null;
        try
        {
            TemplatesKey tk = new TemplatesKey();
            tk.m_srcKey = srcKey;
            tk.m_transFact = transf;
            // A fresh key is built for each lookup; equality rather than identity lets the pool
            // find a matching entry.
            template = m_templatesPool.acquire(this,
                                               null,
                                               tk,
                                               -1L);
        }
        catch (ObjectPoolException ope)
        {
            System.err.println(ope.getMessage());
        }
        // Null is returned when the pool throws, after the message is printed.
        return template;
    }

    /**
     * Returns a Templates to the pool.
     *
     * @param template Templates
     */
    public void release (Templates template)
    {
        try
        {
            // Pool errors on release are ignored.
            m_templatesPool.release(template);
        }
        catch (ObjectPoolException ope)
        {
        }
    }

    public void start ()
    {
        try
        {
            m_templatesPool.start();
        }
        catch (ObjectPoolException ope)
        {
            System.err.println(ope.getMessage());
        }
    }

    public void stop ()
    {
        try
        {
            m_templatesPool.stop();
        }
        catch (ObjectPoolException ope)
        {
            System.err.println(ope.getMessage());
        }
    }

    class TemplatesKey
    {
        /** Key to use. */
        public String m_srcKey = "";
        public TransformerFactory m_transFact = null;

        public boolean equals(Object key) 
        {
            boolean rc = false;

            if (key instanceof TemplatesKey)
            {
                TemplatesKey tk = (TemplatesKey) key;

                // Factories match by class name, not instance, so two factories of the same class
                // share compiled Templates. m_transFact must be non-null in both keys.
                rc = tk.m_srcKey.equals(m_srcKey) &&
                     tk.m_transFact.getClass().getName().equals(m_transFact.getClass().getName());
            }
            return rc;
        }
        public int hashCode()
        {
            StringBuffer sb = new StringBuffer();
            sb.append(m_srcKey);
            // The hash uses the same text and factory class name as equals, keeping equal keys in
            // the same bucket.
            sb.append(m_transFact.getClass().getName());
            return sb.toString().hashCode();
        }
        public String toString()
        {
            StringBuffer sb = new StringBuffer();
            sb.append(m_srcKey);
            sb.append(m_transFact.getClass().getName());
            return sb.toString();
        }
    }
}
