package com.hp.mwlabs.j2ee.naming;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * Stand-in for the naming library's reference resolver: the object factory that
 * javax.naming.spi.NamingManager creates for a Reference naming it. It hands the reference to the
 * first started resource provider whose descriptor supports it and answers that provider's
 * resource, or null when none does.
 */
public class ReferenceResolverService implements ObjectFactory {

    private static final List<AbstractResourceProvider> PROVIDERS = new ArrayList<>();

    static void addProvider(AbstractResourceProvider provider) {
        synchronized (PROVIDERS) {
            PROVIDERS.add(provider);
        }
    }

    static void removeProvider(AbstractResourceProvider provider) {
        synchronized (PROVIDERS) {
            PROVIDERS.remove(provider);
        }
    }

    public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment) {
        if (obj instanceof Reference) {
            Reference reference = (Reference) obj;
            synchronized (PROVIDERS) {
                for (AbstractResourceProvider provider : PROVIDERS) {
                    if (provider.getDescriptor().isResourceSupported(reference)) {
                        return provider.getResource(reference, nameCtx);
                    }
                }
            }
        }
        return null;
    }
}
