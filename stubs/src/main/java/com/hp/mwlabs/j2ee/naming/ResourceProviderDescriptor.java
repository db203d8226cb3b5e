package com.hp.mwlabs.j2ee.naming;

import javax.naming.Reference;

/**
 * Stand-in for the naming library's descriptor, which tells the references a resource provider
 * answers.
 */
public interface ResourceProviderDescriptor {
    boolean isResourceSupported(Reference reference);
}
