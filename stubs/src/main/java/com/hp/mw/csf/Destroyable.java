package com.hp.mw.csf;

/**
 * Stand-in for the service framework's last lifecycle step, run by the kernel after stopService.
 */
public interface Destroyable {
    void destroyService() throws ServiceException;
}
