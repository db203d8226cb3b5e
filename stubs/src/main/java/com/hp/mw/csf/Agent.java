package com.hp.mw.csf;

import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

/**
 * Stand-in for the service framework's MBean agent of one service: the platform MBeanServer, which
 * remembers the MBeans registered through it so that unregisterMBeans can take them away again.
 */
public interface Agent extends MBeanServer {

    /** Unregisters every MBean that was registered through this agent. */
    void unregisterMBeans();

    static Agent create() {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        List<ObjectName> registered = new ArrayList<>();
        return (Agent) Proxy.newProxyInstance(Agent.class.getClassLoader(), new Class[] { Agent.class },
            (proxy, method, args) -> {
                if (method.getName().equals("unregisterMBeans")) {
                    synchronized (registered) {
                        for (ObjectName name : registered) {
                            try {
                                server.unregisterMBean(name);
                            } catch (InstanceNotFoundException | MBeanRegistrationException e) {
                                // already gone
                            }
                        }
                        registered.clear();
                    }
                    return null;
                }
                Object result;
                try {
                    result = method.invoke(server, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                if (result instanceof ObjectInstance && method.getName().equals("registerMBean")) {
                    synchronized (registered) {
                        registered.add(((ObjectInstance) result).getObjectName());
                    }
                }
                return result;
            });
    }
}
