/*
 * Tests the JAXP plug-ins end to end against a kernel started with the example's services, with
 * the project factories set as the JAXP system properties. Tests reach the factories in three
 * ways: through the standard newInstance entry, through JNDI references resolved by NamingManager,
 * and through factory objects given a service context and a logical name. Counts are read back
 * from the JAXP service's MBean, and the URI registry is driven through its own MBean. Setup fills
 * the registry with a DTD and a stylesheet, and teardown removes them. A handler on the logger
 * named after the JAXP service collects log records, so tests can check which errors were
 * reported.
 */
package com.hp.mwlabs.j2ee.resource.jaxp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.mw.common.lang.LocalizedIllegalStateException;
import com.hp.mw.csf.Configuration;
import com.hp.mw.csf.Kernel;
import com.hp.mw.jmx.modelmbean.ExtendedModelMBean;
import com.hp.mwlabs.j2ee.naming.ResourceProviderDescriptor;
import com.hp.mwlabs.xml.example.XmlServicesExample;
import com.hp.mwlabs.xml.jaxp.DefaultHandlerImpl;
import com.hp.mwlabs.xml.jaxp.DocumentBuilderFactoryImpl;
import com.hp.mwlabs.xml.jaxp.JaxpServiceImpl;
import com.hp.mwlabs.xml.jaxp.SAXParserFactoryImpl;
import com.hp.mwlabs.xml.jaxp.TransformerFactoryImpl;

import java.io.StringReader;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.naming.spi.NamingManager;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

class JaxpPlugInsTest {

    /**
     * Factory class names under which the JAXP service keys its per-class counts; the tests read
     * them back through getNumberProcessedByClass.
     */
    static final String XERCES_DB = "org.apache.xerces.jaxp.DocumentBuilderFactoryImpl";
    static final String XERCES_SP = "org.apache.xerces.jaxp.SAXParserFactoryImpl";
    static final String XALAN = "org.apache.xalan.processor.TransformerFactoryImpl";
    /**
     * Goes into every Reference built by reference() as the factory class name, so NamingManager
     * hands the reference to this class to resolve.
     */
    static final String RESOLVER = "com.hp.mwlabs.j2ee.naming.ReferenceResolverService";
    /**
     * Public identifier under which setup stores the note DTD in the registry; NOTE declares it
     * together with a system identifier on the reserved .invalid domain, which never resolves.
     */
    static final String NOTE_ID = "-//TEST//DTD note//EN";
    static final String NOTE = "<!DOCTYPE note PUBLIC '" + NOTE_ID + "' 'http://dtd.invalid/note.dtd'>";
    /**
     * URI under which setup stores a stylesheet holding the named template common, so an import by
     * this href can be served from the registry.
     */
    static final String COMMON = "file:///registry-test/common.xsl";
    /**
     * Text-output stylesheet that prints the value of a root element a in brackets: <a>x</a> gives
     * [x], and a document with no a element gives [].
     */
    static final String XSL = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
        + "<xsl:output method='text'/><xsl:template match='/'>[<xsl:value-of select='a'/>]</xsl:template></xsl:stylesheet>";

    private final MBeanServer m_server = ManagementFactory.getPlatformMBeanServer();
    /**
     * The logger is process-wide and named after the JAXP service, which is where parse and
     * transform errors are expected to be logged.
     */
    private final Logger m_logger = Logger.getLogger(XmlServicesExample.JAXP_SERVICE);
    private final List<LogRecord> m_records = new ArrayList<>();
    /**
     * Keeps every record, whatever its level; because the logger outlives the test instance, the
     * handler is detached in stop, or handlers from earlier tests would stay attached.
     */
    private final Handler m_handler = new Handler() {
        public void publish(LogRecord record) {
            m_records.add(record);
        }
        public void flush() {
        }
        public void close() {
        }
    };
    private Kernel m_kernel;

    @BeforeEach
    void start() throws Exception {
        // The handler is attached first so that records logged while the services start are
        // captured as well.
        m_logger.addHandler(m_handler);
        XmlServicesExample.useProjectFactories();
        m_kernel = new Kernel(XmlServicesExample.EMBEDDOR);
        XmlServicesExample.startServices(m_kernel);
        // The DTD gives note a default attribute kind='memo' and declares an entity greeting,
        // which the entity-resolution test relies on.
        registry("addItem", "default", NOTE_ID,
            "<!ELEMENT note (#PCDATA)><!ATTLIST note kind CDATA 'memo'><!ENTITY greeting 'hello'>");
        // Registry items are added only after startServices, so the uriregistry MBean they are
        // sent to is already in place.
        registry("addItem", "default", COMMON,
            "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
            + "<xsl:template name='common'>common</xsl:template></xsl:stylesheet>");
    }

    @AfterEach
    void stop() throws Exception {
        try {
            // Removal comes before stopServices because it goes through the registry's MBean,
            // which is no longer usable once the service stops.
            registry("removeItem", "default", NOTE_ID);
            registry("removeItem", "default", COMMON);
            m_kernel.stopServices();
        } finally {
            // Runs even when removal or shutdown fails, so later tests in the same JVM fall back
            // to the platform's factory lookup and no stray handler remains.
            System.clearProperty("javax.xml.parsers.DocumentBuilderFactory");
            System.clearProperty("javax.xml.parsers.SAXParserFactory");
            System.clearProperty("javax.xml.transform.TransformerFactory");
            m_logger.removeHandler(m_handler);
        }
    }

    /**
     * Every argument is declared as a String in the signature; for example, registry("removeItem",
     * "default", NOTE_ID) sends a signature of two Strings to the MBean named by the embeddor
     * domain and name=uriregistry.
     */
    private Object registry(String operation, String... args) throws Exception {
        String[] signature = new String[args.length];
        Arrays.fill(signature, String.class.getName());
        return m_server.invoke(new ObjectName(XmlServicesExample.EMBEDDOR, "name", "uriregistry"),
            operation, args, signature);
    }

    /**
     * The single String argument is either a factory class name or a logical name, depending on
     * the operation, and the result is unboxed as an Integer.
     */
    private int processed(String operation, String name) throws Exception {
        return (Integer) m_server.invoke(ExtendedModelMBean.createName(XmlServicesExample.EMBEDDOR,
            XmlServicesExample.JAXP_SERVICE, JaxpServiceImpl.MBEAN_TYPE, new Hashtable()), operation,
            new Object[] { name }, new String[] { String.class.getName() });
    }

    /**
     * The logical name goes into a RESOURCE_ATTRIBUTE address; with a null name no address is
     * added, which the descriptors treat as unsupported.
     */
    static Reference reference(String className, String logicalName) {
        Reference reference = new Reference(className, RESOLVER, null);
        if (logicalName != null) {
            reference.add(new StringRefAddr(JaxpResourceConstants.RESOURCE_ATTRIBUTE, logicalName));
        }
        return reference;
    }

    static Object lookup(String className, String logicalName) throws Exception {
        // Resolves the reference as JNDI would, with no name, context or environment; when no
        // provider takes the reference, the result is null.
        return NamingManager.getObjectInstance(reference(className, logicalName), null, null, null);
    }

    static String transform(Transformer transformer, String xml) throws Exception {
        StringWriter out = new StringWriter();
        transformer.transform(new StreamSource(new StringReader(xml)), new StreamResult(out));
        return out.toString();
    }

    @Test
    void theStandardJaxpEntryReachesTheService() throws Exception {
        // Setup already parses through the JAXP service, since the registry reads its store file
        // through it, so only the growth of the builder count is checked.
        int builders = processed("getNumberProcessedByClass", XERCES_DB);
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader("<a/>")));
        assertEquals(builders + 1, processed("getNumberProcessedByClass", XERCES_DB));

        SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader("<a/>")), new DefaultHandler());
        // No SAX parsing happens during setup, so a single parse gives exactly 1.
        assertEquals(1, processed("getNumberProcessedByClass", XERCES_SP));

        TransformerFactory factory = TransformerFactory.newInstance();
        // newInstance returns the project's factory because useProjectFactories put its class name
        // in the system property.
        assertInstanceOf(TransformerFactoryImpl.class, factory);
        assertEquals("[x]", transform(factory.newTransformer(new StreamSource(new StringReader(XSL))), "<a>x</a>"));
        Templates templates = factory.newTemplates(new StreamSource(new StringReader(XSL)));
        assertEquals("[y]", transform(templates.newTransformer(), "<a>y</a>"));
        // The direct transformer and the one made from Templates are both counted under the Xalan
        // class, giving 2.
        assertEquals(2, processed("getNumberProcessedByClass", XALAN));
    }

    @Test
    void jndiReferencesGiveFactoriesOfTheNamedConfig() throws Exception {
        // db/validating is expected to give validating builders and sp/plain non-namespace-aware
        // parsers, the opposite of the default configs on these flags.
        assertTrue(((DocumentBuilderFactory) lookup(JaxpResourceConstants.DB_RESOURCE_NAME, "db/validating"))
            .newDocumentBuilder().isValidating());
        // DB/Default, SP/DEFAULT and Tr/Default are expected to resolve like the lower-case
        // default names used elsewhere in these tests.
        assertFalse(((DocumentBuilderFactory) lookup(JaxpResourceConstants.DB_RESOURCE_NAME, "DB/Default"))
            .newDocumentBuilder().isValidating());
        assertFalse(((SAXParserFactory) lookup(JaxpResourceConstants.SP_RESOURCE_NAME, "sp/plain"))
            .newSAXParser().isNamespaceAware());
        assertTrue(((SAXParserFactory) lookup(JaxpResourceConstants.SP_RESOURCE_NAME, "SP/DEFAULT"))
            .newSAXParser().isNamespaceAware());
        TransformerFactory named = (TransformerFactory) lookup(JaxpResourceConstants.TR_RESOURCE_NAME, "tr/registry");
        transform(named.newTransformer(new StreamSource(new StringReader(XSL))), "<a/>");
        assertEquals(1, processed("getNumberProcessedByLogicalName", "tr/registry"));
        TransformerFactory byDefault = (TransformerFactory) lookup(JaxpResourceConstants.TR_RESOURCE_NAME, "Tr/Default");
        transform(byDefault.newTransformer(new StreamSource(new StringReader(XSL))), "<a/>");
        // The count of 2 includes the transform done under tr/registry, so a use under a logical
        // name is also counted under its class.
        assertEquals(2, processed("getNumberProcessedByClass", XALAN));
        // A reference with no logical name yields null rather than a factory.
        assertNull(lookup(JaxpResourceConstants.DB_RESOURCE_NAME, null));
    }

    @Test
    void aFactoryGivenAContextAndANameGetsItsObjectsFromTheService() throws Exception {
        // A factory from newInstance has no service context; one from a JNDI lookup does, and
        // giving that context plus a logical name to fresh factories makes them follow that name's
        // config.
        Object context = ((DocumentBuilderFactoryImpl) DocumentBuilderFactory.newInstance()).getServiceContext();
        assertNull(context);
        context = ((DocumentBuilderFactoryImpl) lookup(JaxpResourceConstants.DB_RESOURCE_NAME, "db/default")).getServiceContext();
        DocumentBuilderFactoryImpl builders = new DocumentBuilderFactoryImpl();
        builders.setServiceContext(context);
        builders.setLogicalName("db/validating");
        assertTrue(builders.newDocumentBuilder().isValidating());
        SAXParserFactoryImpl parsers = new SAXParserFactoryImpl();
        parsers.setServiceContext(context);
        parsers.setLogicalName("sp/plain");
        assertFalse(parsers.newSAXParser().isNamespaceAware());
        TransformerFactoryImpl transformers = new TransformerFactoryImpl();
        transformers.setServiceContext(context);
        transformers.setLogicalName("tr/registry");
        transform(transformers.newTemplates(new StreamSource(new StringReader(XSL))).newTransformer(), "<a/>");
        // Transformers from Templates made by a factory that has a logical name are counted under
        // that name.
        assertEquals(1, processed("getNumberProcessedByLogicalName", "tr/registry"));
    }

    @Test
    void descriptorsSupportOnlyTheirClassWithAName() throws Exception {
        // A Configuration over an empty document is enough for the descriptors to be built, while
        // a Configuration over null makes each constructor throw.
        Configuration config = new Configuration(DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder().newDocument());
        ResourceProviderDescriptor[] descriptors = { new DocumentBuilderFactoryProviderDescriptor(config),
            new SAXParserFactoryProviderDescriptor(config), new TransformerFactoryProviderDescriptor(config) };
        String[] classes = { JaxpResourceConstants.DB_RESOURCE_NAME, JaxpResourceConstants.SP_RESOURCE_NAME,
            JaxpResourceConstants.TR_RESOURCE_NAME };
        // Each descriptor must accept its own class with a name and refuse the next class in the
        // cycle (builder refuses SAX, SAX refuses transformer, transformer refuses builder), a
        // null name and a blank name.
        for (int i = 0; i < 3; i++) {
            assertTrue(descriptors[i].isResourceSupported(reference(classes[i], "any")));
            assertFalse(descriptors[i].isResourceSupported(reference(classes[(i + 1) % 3], "any")));
            assertFalse(descriptors[i].isResourceSupported(reference(classes[i], null)));
            assertFalse(descriptors[i].isResourceSupported(reference(classes[i], "  ")));
        }
        // Each service's getResource gives null for a reference of another factory class.
        assertNull(new DocumentBuilderFactoryService().getResource(reference(classes[1], "any"), null));
        assertNull(new SAXParserFactoryService().getResource(reference(classes[2], "any"), null));
        assertNull(new TransformerFactoryService().getResource(reference(classes[0], "any"), null));
        Configuration empty = new Configuration(null);
        assertThrows(LocalizedIllegalStateException.class, () -> new DocumentBuilderFactoryProviderDescriptor(empty));
        assertThrows(LocalizedIllegalStateException.class, () -> new SAXParserFactoryProviderDescriptor(empty));
        assertThrows(LocalizedIllegalStateException.class, () -> new TransformerFactoryProviderDescriptor(empty));
    }

    @Test
    void parsersResolveEntitiesThroughTheRegistry() throws Exception {
        // The DTD is held only in the registry, so the default attribute kind='memo' shows it was
        // found there; the empty record list shows the parse logged nothing.
        Element note = ((DocumentBuilderFactory) lookup(JaxpResourceConstants.DB_RESOURCE_NAME, "db/validating"))
            .newDocumentBuilder().parse(new InputSource(new StringReader(NOTE + "<note>hi</note>"))).getDocumentElement();
        assertEquals("memo", note.getAttribute("kind"));
        assertTrue(m_records.isEmpty());

        StringBuilder text = new StringBuilder();
        // With the service context and the registry name default, the handler resolves the DTD
        // through that registry, and the greeting entity expands to hello in the collected text.
        DefaultHandlerImpl handler = new DefaultHandlerImpl() {
            public void characters(char[] ch, int start, int length) {
                text.append(ch, start, length);
            }
        };
        handler.setServiceContext(((SAXParserFactoryImpl) lookup(JaxpResourceConstants.SP_RESOURCE_NAME, "sp/default")).getServiceContext());
        handler.setRegistryName("default");
        SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(NOTE + "<note>&greeting;</note>")), handler);
        assertEquals("hello", text.toString());
    }

    @Test
    void transformersResolveStylesheetsThroughTheRegistry() throws Exception {
        // The output common can only come from the imported stylesheet, which shows the href was
        // resolved through the registry.
        String main = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
            + "<xsl:import href='" + COMMON + "'/><xsl:output method='text'/>"
            + "<xsl:template match='/'><xsl:call-template name='common'/></xsl:template></xsl:stylesheet>";
        TransformerFactory factory = (TransformerFactory) lookup(JaxpResourceConstants.TR_RESOURCE_NAME, "tr/registry");
        assertEquals("common", transform(factory.newTransformer(new StreamSource(new StringReader(main))), "<a/>"));
    }

    @Test
    void parseAndTransformErrorsGoToTheServiceLogChannel() throws Exception {
        ((DocumentBuilderFactory) lookup(JaxpResourceConstants.DB_RESOURCE_NAME, "db/validating"))
            .newDocumentBuilder().parse(new InputSource(new StringReader(NOTE + "<note><bad/></note>")));
        // The validation error for <bad/> is expected to be logged as a SEVERE record carrying a
        // SAXParseException, while parse itself does not throw.
        assertInstanceOf(SAXParseException.class, m_records.get(0).getThrown());
        assertEquals(Level.SEVERE, m_records.get(0).getLevel());

        String stopping = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
            + "<xsl:template match='/'><xsl:message terminate='yes'>stopped</xsl:message></xsl:template></xsl:stylesheet>";
        // Cleared so that the transform's records start at index 0.
        m_records.clear();
        Transformer transformer = TransformerFactory.newInstance().newTransformer(new StreamSource(new StringReader(stopping)));
        transform(transformer, "<a/>");
        // terminate='yes' is expected to produce two records, first one whose exception carries
        // the message stopped and then a SEVERE one with a TransformerException, while transform
        // does not throw.
        assertEquals("stopped", m_records.get(0).getThrown().getMessage());
        assertEquals(Level.SEVERE, m_records.get(1).getLevel());
        assertInstanceOf(TransformerException.class, m_records.get(1).getThrown());
    }
}
