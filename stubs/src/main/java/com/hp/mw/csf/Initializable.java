package com.hp.mw.csf;

/**
 * Stand-in for the service framework's lifecycle step run by the kernel after setServiceContext.
 */
public interface Initializable {
    void initializeService() throws ServiceException;
}
