package com.hp.mw.csf;

/**
 * Stand-in for the service framework's notice that the kernel gave a service a new configuration.
 */
public interface Reconfigurable {
    void reconfigureService();
}
