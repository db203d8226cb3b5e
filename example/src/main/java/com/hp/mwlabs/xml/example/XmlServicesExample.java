package com.hp.mwlabs.xml.example;

import com.hp.mw.csf.Kernel;
import com.hp.mw.csf.ServiceException;
import com.hp.mw.jmx.modelmbean.ExtendedModelMBean;
import com.hp.mwlabs.j2ee.resource.jaxp.DocumentBuilderFactoryService;
import com.hp.mwlabs.j2ee.resource.jaxp.SAXParserFactoryService;
import com.hp.mwlabs.j2ee.resource.jaxp.TransformerFactoryService;
import com.hp.mwlabs.xml.jaxp.DocumentBuilderFactoryImpl;
import com.hp.mwlabs.xml.jaxp.JaxpServiceImpl;
import com.hp.mwlabs.xml.jaxp.SAXParserFactoryImpl;
import com.hp.mwlabs.xml.jaxp.TransformerFactoryImpl;
import com.hp.mwlabs.xml.services.URIRegistry.RegistryService;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.Hashtable;

import javax.management.ObjectName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;

/**
 * Does the host's part: starts the services in a kernel with the shipped configuration, then uses
 * them through the standard JAXP API. It parses the XML file given first, transforms it with the
 * XSL file given second to standard output, prints how many documents the JAXP service processed
 * and stops the services.
 */
public class XmlServicesExample {

    public static final String EMBEDDOR = "example";
    public static final String JAXP_SERVICE = "jaxp";

    public static void main(String[] args) throws Exception {
        // The JAXP system properties must be set before the first newInstance call, since factory
        // lookup reads them when it is called.
        useProjectFactories();
        Kernel kernel = new Kernel(EMBEDDOR);
        startServices(kernel);
        try {
            // Both arguments are required. If one is missing, the exception is raised after the
            // services have started, and the finally block still stops them.
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(args[0]));
            TransformerFactory.newInstance().newTransformer(new StreamSource(new File(args[1])))
                .transform(new DOMSource(document), new StreamResult(System.out));
            // This must match the name the kernel gives the JAXP service's MBean: the same
            // embeddor, service name and MBean type.
            ObjectName name = ExtendedModelMBean.createName(EMBEDDOR, JAXP_SERVICE, JaxpServiceImpl.MBEAN_TYPE, new Hashtable());
            // This is a no-argument operation, so the parameters and signature are both null.
            Object processed = ManagementFactory.getPlatformMBeanServer().invoke(name, "getNumberProcessed", null, null);
            System.out.println("Documents processed by the JAXP service: " + processed);
        } finally {
            // Runs even when parsing, transforming or the MBean call fails, so the services are
            // always stopped.
            kernel.stopServices();
        }
    }

    /** Points the JAXP system properties at the project's three factories. */
    public static void useProjectFactories() {
        System.setProperty("javax.xml.parsers.DocumentBuilderFactory", DocumentBuilderFactoryImpl.class.getName());
        System.setProperty("javax.xml.parsers.SAXParserFactory", SAXParserFactoryImpl.class.getName());
        System.setProperty("javax.xml.transform.TransformerFactory", TransformerFactoryImpl.class.getName());
    }

    /**
     * Starts the JAXP service first, since the registry's file store reads its store file through
     * it, then the three resource providers and the URI registry service.
     */
    public static void startServices(Kernel kernel) throws ServiceException {
        kernel.startService(JAXP_SERVICE, new JaxpServiceImpl(), XmlServicesExample.class.getResource("/jaxpconfig.xml"));
        kernel.startService("documentbuilderfactory", new DocumentBuilderFactoryService(),
            XmlServicesExample.class.getResource("/documentbuilderfactory-provider.xml"));
        kernel.startService("saxparserfactory", new SAXParserFactoryService(),
            XmlServicesExample.class.getResource("/saxparserfactory-provider.xml"));
        kernel.startService("transformerfactory", new TransformerFactoryService(),
            XmlServicesExample.class.getResource("/transformerfactory-provider.xml"));
        kernel.startService("uriregistry", new RegistryService(), XmlServicesExample.class.getResource("/uriregistry.xml"));
    }
}
