package com.hp.mwlabs.j2ee.naming;

import com.hp.mw.csf.Configuration;
import com.hp.mw.csf.Destroyable;
import com.hp.mw.csf.Initializable;
import com.hp.mw.csf.Service;
import com.hp.mw.csf.ServiceContext;
import com.hp.mw.csf.ServiceException;

import javax.naming.Context;
import javax.naming.Reference;

/**
 * Stand-in for the naming library's resource provider service. When started it builds its
 * descriptor from its configuration and makes itself known to ReferenceResolverService, which
 * then hands it the references that the descriptor supports; when destroyed it withdraws.
 */
public abstract class AbstractResourceProvider implements Service, Initializable, Destroyable {

    protected ServiceContext m_context;
    private ResourceProviderDescriptor m_descriptor;

    public void setServiceContext(ServiceContext context) {
        m_context = context;
    }

    public void initializeService() throws ServiceException {
        m_descriptor = getResourceProviderDescriptor(m_context.cloneConfiguration());
        initResource();
        ReferenceResolverService.addProvider(this);
    }

    public void destroyService() throws ServiceException {
        ReferenceResolverService.removeProvider(this);
        cleanupResource();
    }

    ResourceProviderDescriptor getDescriptor() {
        return m_descriptor;
    }

    public abstract Object getResource(Reference reference, Context context);

    public abstract ResourceProviderDescriptor getResourceProviderDescriptor(Configuration config);

    public abstract void initResource() throws ServiceException;

    public abstract void cleanupResource() throws ServiceException;
}
