package com.hp.mw.jmx.modelmbean;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.management.JMException;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.modelmbean.InvalidTargetObjectTypeException;
import javax.management.modelmbean.ModelMBeanAttributeInfo;
import javax.management.modelmbean.ModelMBeanConstructorInfo;
import javax.management.modelmbean.ModelMBeanInfoSupport;
import javax.management.modelmbean.ModelMBeanNotificationInfo;
import javax.management.modelmbean.ModelMBeanOperationInfo;
import javax.management.modelmbean.RequiredModelMBean;

/**
 * Stand-in for the JMX library's model MBean: a RequiredModelMBean that offers every public
 * method of the managed resource as an operation.
 */
public class ExtendedModelMBean extends RequiredModelMBean {

    public ExtendedModelMBean(Object managedResource) throws JMException {
        List<ModelMBeanOperationInfo> operations = new ArrayList<>();
        for (Method method : managedResource.getClass().getMethods()) {
            if (method.getDeclaringClass() != Object.class && !Modifier.isStatic(method.getModifiers())) {
                operations.add(new ModelMBeanOperationInfo(method.getName(), method));
            }
        }
        setModelMBeanInfo(new ModelMBeanInfoSupport(managedResource.getClass().getName(), "",
            new ModelMBeanAttributeInfo[0], new ModelMBeanConstructorInfo[0],
            operations.toArray(new ModelMBeanOperationInfo[0]), new ModelMBeanNotificationInfo[0]));
        try {
            setManagedResource(managedResource, "ObjectReference");
        } catch (InvalidTargetObjectTypeException e) {
            throw new JMException(e.getMessage());
        }
    }

    /** The name domain:name=...,type=... with the further keys given. */
    public static ObjectName createName(String domain, String name, String type, Hashtable moreKeys) throws MalformedObjectNameException {
        Hashtable<String, String> keys = new Hashtable<>(moreKeys);
        keys.put("name", name);
        keys.put("type", type);
        return new ObjectName(domain, keys);
    }
}
