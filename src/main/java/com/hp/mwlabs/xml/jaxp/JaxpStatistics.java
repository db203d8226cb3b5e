package com.hp.mwlabs.xml.jaxp;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Thread-safe counters and bounded time histories per key, where a key is "className.logicalName";
 * queries match on either part split at the last dot.
 */
public class JaxpStatistics
{

    /**
     * Number processed for all transformation
     * types to date.
     */
    private Hashtable   m_numProcessed     = null;
    /**
     * Vector of times processed for all 
     * transformation types to date. 
     */
    private Hashtable   m_processTime      = null;
    /**
     * The maximum number of statistics
     * stored for each factory so that the 
     * statistics cache does not fill up
     * with too many items.
     */
    private static final int  MAX_STATISTICS = 1000;
    private int               m_maxStats     = MAX_STATISTICS;

    /**
     * Constructor for JaxpStatistics
     */
    public JaxpStatistics()
    {
        m_numProcessed = new Hashtable();
        m_processTime  = new Hashtable();
    }

    /**
     * Increments the number processed for one type
     * of transformation.
     *
     * @param logicalName The name of the key for the transformation to count
     */
    public synchronized void incrementParserCounter(String logicalName)
    {
        // Under synchronization, check-then-put is atomic; e.g. a key counted twice holds 2 after
        // the next call stores 3.
        if (m_numProcessed.containsKey(logicalName))
        {
            Integer num = (Integer) m_numProcessed.get(logicalName);
            m_numProcessed.put(logicalName, new Integer(num.intValue()+1));
        }
        else
        {
            m_numProcessed.put(logicalName, new Integer(1));
            // The first count also starts the key's time history, so a use that fails before its
            // time is stored leaves an empty history for the time queries.
            m_processTime.put(logicalName, new Vector());
        }
    }

    /**
     * Adds a processing time for any one type
     * of transformation.
     *
     * @param logicalName The name of the key for the transformation to add a milisecond time
     * @param time The milliseconds in which the last transformation completed
     */
    public synchronized void storeParsedTime(String logicalName, long time)
    {
        if (m_processTime.containsKey(logicalName))
        {
            Vector v = (Vector) m_processTime.get(logicalName);
            // The history is trimmed from the oldest end so it never exceeds m_maxStats; with the
            // default 1000 and 1000 stored, the oldest is dropped before adding. A loop rather
            // than a single remove lets a lowered limit shrink the history at once.
            while(v.size() >= m_maxStats)
                v.remove(0);
            v.add(new Long(time));
            m_processTime.put(logicalName, v);
        }
        else
        {
            // A new key starts with one sample; the limit only applies once a second sample
            // arrives.
            Vector v = new Vector();
            v.add(new Long(time));
            m_processTime.put(logicalName, v);
        }
    }

    /**
     * This method can be used to obtain the number of xml documents
     * that have been processed with the given logicalName. Both the
     * class and jndi statistics use the same name space for values.
     * This was done in order to keep things simple for the user.
     *
     * @param logicalName The logicalName of the Factory to search by.
     *
     * @return the number processed that use that logicalName.
     */
    public int getNumberProcessedByLogicalName(String logicalName)
    {
        int cnt = 0;
        String k = null;
        Enumeration e = null;

        // Keys come from the counter table; every counted key has a time history, empty when no
        // time was stored for it.
        e = m_numProcessed.keys();
        while (e.hasMoreElements())
        {
            k = (String) e.nextElement();
            // Only the part after the last dot is compared, so "a.b.x" and "c.x" both count toward
            // logical name "x".
            if (getLogicalName(k).equals(logicalName))
            {
                Integer num = (Integer) m_numProcessed.get(k);
                cnt += num.intValue();
            }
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
     * @param logicalName The logicalName of the Factory to search by.
     *
     * @return average millisecond processing time by the factory name
     */
    public long getAverageProcessingTimeByLogicalName(String logicalName)
    {
        long rc = 0;
        String k = null;
        Vector v = null;
        Enumeration e = null;
        long total = 0;
        int count = 0;

        e = m_numProcessed.keys();
        while (e.hasMoreElements())
        {
            k = (String) e.nextElement();
            if (getLogicalName(k).equals(logicalName))
            {
                // The vector is cloned so that concurrent storeParsedTime calls cannot change it
                // while it is summed, since these readers are not synchronized.
                v = (Vector) ((Vector)m_processTime.get(k)).clone();
                for (int i=0; i<v.size(); i++)
                {
                    total += ((Long)v.get(i)).longValue();
                    count++;
                }
            }
        }
        // The average is integer division over every sample of every matching key; e.g. samples
        // 10, 15 and 20 give 45 / 3 = 15, and 3, 4 give 3.
        if (count > 0)
            rc = total / count;
        else
            rc = 0;
        return rc;
    }

    /**
     * This method can be used to obtain the MILLISECOND total processing
     * time based on the logicalName to give statistics for a group of
     * object factories for a given Transformation type.
     *
     * @param logicalName The logicalName of the Factory to search by.
     *
     * @return total milliseconds processing time by the factory name
     */
    public long getTotalProcessingTimeByLogicalName(String logicalName)
    {
        String k = null;
        Vector v = null;
        Enumeration e = null;
        long total = 0;

        e = m_numProcessed.keys();
        while (e.hasMoreElements())
        {
            k = (String) e.nextElement();
            if (getLogicalName(k).equals(logicalName))
            {
                v = (Vector) ((Vector)m_processTime.get(k)).clone();
                for (int i=0; i<v.size(); i++)
                {
                    total += ((Long)v.get(i)).longValue();
                }
            }
        }
        return total;
    }

    /**
     * This method can be used to obtain the number of xml documents
     * that have been processed with the given className. Both the
     * class and jndi statistics use the same name space for values.
     * This was done in order to keep things simple for the user.
     *
     * @param className The className of the Factory to search by.
     *
     * @return the number processed that use that className.
     */
    public int getNumberProcessedByClass(String className)
    {
        int cnt = 0;
        String k = null;
        Enumeration e = null;

        e = m_numProcessed.keys();
        while (e.hasMoreElements())
        {
            k = (String) e.nextElement();
            // Only the part before the last dot is compared, so "a.b.x" matches class "a.b" but
            // not "a".
            if (getClassName(k).equals(className))
            {
                Integer num = (Integer) m_numProcessed.get(k);
                cnt += num.intValue();
            }
        }
        return cnt;
    }

    /**
     * This method can be used to obtain the MILLISECOND average processing
     * time based on the className to give statistics for a group of
     * object factories for a given Transformation type.
     *
     * @param className The className of the Factory to search by.
     *
     * @return average millisecond processing time by the factory name
     */
    public long getAverageProcessingTimeByClass(String className)
    {
        long rc = 0;
        String k = null;
        Vector v = null;
        Enumeration e = null;
        long total = 0;
        int count = 0;

        e = m_numProcessed.keys();
        while (e.hasMoreElements())
        {
            k = (String) e.nextElement();
            if (getClassName(k).equals(className))
            {
                v = (Vector) ((Vector)m_processTime.get(k)).clone();
                for (int i=0; i<v.size(); i++)
                {
                    total += ((Long)v.get(i)).longValue();
                    count++;
                }
            }
        }
        if (count > 0)
            rc = total / count;
        else
            rc = 0;
        return rc;
    }

    /**
     * This method can be used to obtain the MILLISECOND total processing
     * time based on the className to give statistics for a group of
     * object factories for a given Transformation type.
     *
     * @param className The className of the Factory to search by.
     *
     * @return total milliseconds processing time by the factory name
     */
    public long getTotalProcessingTimeByClass(String className)
    {
        String k = null;
        Vector v = null;
        Enumeration e = null;
        long total = 0;

        e = m_numProcessed.keys();
        while (e.hasMoreElements())
        {
            k = (String) e.nextElement();
            if (getClassName(k).equals(className))
            {
                v = (Vector) ((Vector)m_processTime.get(k)).clone();
                for (int i=0; i<v.size(); i++)
                {
                    total += ((Long)v.get(i)).longValue();
                }
            }
        }
        return total;
    }

    /**
     * This method can be used to obtain the total number processed
     * across all Templates and Transformers.
     *
     * @return total number processed
     */
    public int getNumberProcessed()
    {
        int cnt = 0;
        String k = null;
        Enumeration e = null;

        e = m_numProcessed.keys();
        while (e.hasMoreElements())
        {
            k = (String) e.nextElement();
            Integer num = (Integer) m_numProcessed.get(k);
            cnt += num.intValue();
        }
        return cnt;
    }

    /**
     * This method can be used to obtain the MILLISECOND average processing
     * time  across all Templates and Transformers.
     *
     * @return milliseconds average processing time
     */
    public long getAverageProcessingTime()
    {
        long rc = 0;
        String k = null;
        Vector v = null;
        Enumeration e = null;
        long total = 0;
        int count = 0;

        e = m_numProcessed.keys();
        while (e.hasMoreElements())
        {
            k = (String) e.nextElement();
            v = (Vector) ((Vector)m_processTime.get(k)).clone();
            for (int i=0; i<v.size(); i++)
            {
                total += ((Long)v.get(i)).longValue();
                count++;
            }
        }
        // Division is guarded so an empty table returns 0 instead of throwing ArithmeticException.
        if (count > 0)
            rc = total / count;
        else
            rc = 0;
        return rc;
    }

    /**
     * This method can be used to obtain the MILLISECOND total processing
     * time  across all Templates and Transformers.
     *
     * @return milliseconds total processing time
     */
    public long getTotalProcessingTime()
    {
        String k = null;
        Vector v = null;
        Enumeration e = null;
        long total = 0;

        e = m_numProcessed.keys();
        while (e.hasMoreElements())
        {
            k = (String) e.nextElement();
            v = (Vector) ((Vector)m_processTime.get(k)).clone();
            for (int i=0; i<v.size(); i++)
            {
                total += ((Long)v.get(i)).longValue();
            }
        }
        return total;
    }


    /**
     * This method is used by the other methods to strip
     * the logical name from the full classname.
     *
     * @param fullname The fully qualified classname
     * @return The logical name of the signature of the object
     *         being passed in. (everything after the last "."
     *         symbol.
     */
    private String getLogicalName(String fullname)
    {
        int lastDot = 0;
        String logicalName = "";
        
        lastDot = fullname.lastIndexOf(".");
        // A name without a dot yields an empty logical name, so it only matches a query for "".
        if (lastDot > -1)
            logicalName = fullname.substring(lastDot+1);

        return logicalName;
    }
    /**
     * This method is used by the other methods to strip
     * the class name from the full classname.
     *
     * @param fullname The fully qualified classname
     * @return The class name but not the logical name of
     *         the signature of the object being passed in.
     */
    private String getClassName(String fullname)
    {
        int lastDot = 0;
        String className = "";
        
        lastDot = fullname.lastIndexOf(".");
        // A name without a dot yields an empty class name.
        if (lastDot > -1)
            className = fullname.substring(0, lastDot);

        return className;
    }
    /**
     * Sets the maximum number of statistics to be stored
     * per transformation.
     *
     * @param maxStats The max number of statistics to store
     */
    public void setMaxNumStats(int maxStats)
    {
        // Non-positive values are ignored so the limit always stays at least 1.
        if (maxStats > 0)
        {
            m_maxStats = maxStats;
        }
    }
    /**
     * Returns the number of statistics stored per transformation until
     * an overflow occurs.
     *
     * @return The max number of statistics allowed to be stored
     */
    public int getMaxNumStats()
    {
        return m_maxStats;
    }
}
