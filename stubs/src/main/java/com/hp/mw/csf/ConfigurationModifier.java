package com.hp.mw.csf;

/**
 * Stand-in for the service framework's configuration change: it edits a copy of the service's
 * configuration and answers whether that copy is to replace it.
 */
public interface ConfigurationModifier {
    boolean modifyConfiguration(Configuration configuration) throws ConfigurationException;
}
