package com.hp.mw.csf;

/**
 * Stand-in for the service framework's service type: the kernel hands every service it starts its
 * ServiceContext.
 */
public interface Service {
    void setServiceContext(ServiceContext context);
}
