package com.hp.mw.csf;

/**
 * Stand-in for the service framework's lifecycle step run by the kernel when it stops a service.
 */
public interface Stoppable {
    void stopService() throws ServiceException;
}
