package com.hp.mw.xml.jaxp;

import java.security.InvalidParameterException;

/**
* Interface for the Jaxp Managed Object
* This defines the attributes which will be exposed with respect to the Jaxp management.
* Management will be done through the Managed Object registered with Straight-Jaxp.
* The Jaxp management interface for Jaxp management will expose the following via a command line tool.
*  1. For each logical name configured:
*    a. the total number of bound objects (JAXP objects such as Transformer, or XSL doc, schema doc) the given logical name has.
*    b. the total number and times all created objects have bound to the given logical name (aggregated).
*  2. For each class (Transformer)
*    a. the number of that given class created by Straight-Jaxp
*    b. average time for creation
*    c. total time for creation.
*  3. Straight Jaxp software (i.e. Transformer factory object)
*    d. the number of Transformers created by Straight Jaxp
*    e. average time for creation
*    f. total time for creation
*  4. Straight Jaxp in general
*    g. ability to turn off/on the ability to take time statistics
*/
public interface JaxpManageInt {

   /**
    * Get teh total number of objects bound to the given logical name.
    *
    * @param logicalName the name to get number associated total.
    * @return the number of objects that are bound to the logicalname.
    * @exception InvalidParameterException logicalName was not registered already.
    */
    int getNumberProcessedByLogicalName (String logicalName) throws InvalidParameterException;
   /**
    * Provide the average time to bind to an object under the given logical name.
    *
    * @param logicalName the name to get number associated total.
    * @return average time all created objects have bound using the given logical name.
    * @exception InvalidParameterException logicalName was not registered already.
    */
    long getAverageProcessingTimeByLogicalName (String logicalName) throws InvalidParameterException;
   /**
    * Provides the total amount to time it took to create objects bound using the given name.
    *
    * @param logicalName the name to get number associated total.
    * @return total time all objects have bound using the given logical name.
    * @exception InvalidParameterException logicalName was not registered already.
    */
    long getTotalProcessingTimeByLogicalName (String logicalName) throws InvalidParameterException;
   /**
    * Provides the total number of the given Jaxp class created.
    *
    * @param className the name to get number associated total.
    * @return total number of objects create for the given class.
    * @exception InvalidParameterException className was not registered already.
    */
    int getNumberProcessedByClass (String className) throws InvalidParameterException;
   /**
    * Provides the average amount of time it took to create the given class.
    *
    * @param className the name to get number associated total.
    * @return the average time all created objects of the given class.
    * @exception InvalidParameterException className was not registered already.
    */
    long getAverageProcessingTimeByClass (String className) throws InvalidParameterException;
   /**
    * Provides the total amount of time to create all objects of the given class.
    *
    * @param className the name to get number associated total.
    * @return the total time to create all objects of the given class.
    * @exception InvalidParameterException className was not registered already.
    */
    long getTotalProcessingTimeByClass (String className) throws InvalidParameterException;
   /**
    * Gets the total number of objects the Jaxp engine has created.
    *
    * @return the total number of objects the Jaxp engine has created.
    */
    int getNumberProcessed ();
   /**
    * Provides the average time to create all objects of the engine.
    *
    * @return the average creation time of all objects the engine has created.
    */
    long getAverageProcessingTime ();
   /**
    * Provides the total time to create all objects of the engine.
    *
    * @return the total time to all objects the engine has created.
    */
    long getTotalProcessingTime ();
   /**
    * Turns on/off the the statistics collenction for the Jaxp engine.
    *
    * @param capture if true then statistics will be collected.
    */
    void setCaptureStatistics (boolean capture);
   /**
    * Tells whether statistics collection is on for the Jaxp engine.
    *
    * @return boolean indicating if statistics will be/is collected.
    */
    boolean getCaptureStatistics ();

}
