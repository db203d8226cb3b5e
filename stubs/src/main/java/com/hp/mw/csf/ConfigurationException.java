package com.hp.mw.csf;

/**
 * Stand-in for the service framework's error in reading or changing a configuration.
 */
public class ConfigurationException extends ServiceException {

    public ConfigurationException(String source, int id, Throwable cause) {
        super(source, id, cause);
    }
}
