package com.hp.mw.csf;

/**
 * Stand-in for the service framework's lifecycle step run by the kernel after initializeService.
 */
public interface Startable {
    void startService() throws ServiceException;
}
