package com.hp.mwlabs.xml.jaxp;

import com.hp.mw.csf.ServiceContext;
import com.hp.mw.xml.services.URIRegistry.URIRegistry;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;

/**
 * A JAXP <tt>URIResolver</tt> that delegates URI resolution to the services of a
 * <tt>ServiceContext</tt>.
 * <p>
 * If a registry name is set, the <tt>URIResolver</tt> of that named registry obtained
 * from the <tt>URIRegistry</tt> service is used. If no registry name is set or the
 * registry does not provide a <tt>URIResolver</tt>, the <tt>URIResolver</tt> service
 * of the context is used instead.
 * 
 */

public class URIResolverImpl implements URIResolver 
{
	private URIResolver m_registryService = null;
	private ServiceContext m_serviceContext = null;
	private String m_registryName = null;
	private URIResolver m_uriResolver = null;
	
	/**
	 * Only the resolver acquired as a service is handed back to the context. The registry service
	 * is released in resolve as soon as it has answered.
	 */
	protected void finalize() throws java.lang.Throwable 
	{
		if (m_registryService != null && m_serviceContext != null)
		{
			m_serviceContext.releaseService(m_registryService);
		}
		super.finalize();
	}
	
	/**
	 * The first call acquires a delegate from the service context and keeps it for later calls.
	 * Once a delegate is held, no further lookups are made.
	 */
	public Source resolve(String href, String base) throws javax.xml.transform.TransformerException 
	{ 
		Source s = null;
		
		// A lookup is attempted only while no delegate is held and a context has been set. Without
		// a context, resolve returns null.
		if (m_registryService == null && m_uriResolver == null && m_serviceContext != null)
		{
			try
			{
				if (m_registryName != null)
				{
					URIRegistry reg = (URIRegistry)m_serviceContext.acquireService(URIRegistry.class, -1, null);
					try
					{
						m_uriResolver = reg.getURIResolver(m_registryName);
					}
					finally
					{
						m_serviceContext.releaseService(reg);
					}
				}

				// Falls back to the context's URIResolver service when no registry name is set or
				// the named registry returned no resolver.
				if (m_registryName == null || m_uriResolver == null)
				{
					m_registryService = (URIResolver)m_serviceContext.acquireService(URIResolver.class, -1, null);
				}
			}
			catch (Exception e)
			{
			}
		}
		
		// The service-provided resolver takes priority. It is the only delegate released in
		// finalize.
		if (m_registryService != null)
		{
			s = m_registryService.resolve(href, base);
		}
		else if (m_uriResolver != null)
		{
			s = m_uriResolver.resolve(href, base);
		}
		
		// Returns null when no delegate could be obtained, including when acquiring a service
		// threw.
		return s;
	}
	
	/**
	 * Sets the <tt>ServiceContext</tt> which is used to acquire the registry's URIResolver
	 * in case it is used.
	 * 
	 */
	public void setContextForServiceReference(Object context)
	{
		m_serviceContext = (ServiceContext)context;
	}
	
	public Object getContextForServiceReference()
	{
		return m_serviceContext;
	}

	public void setRegistryName(String name)
	{
		m_registryName = name;
	}
}
