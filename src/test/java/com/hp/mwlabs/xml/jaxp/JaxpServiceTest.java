/*
 * Tests JaxpServiceImpl on its own, started in a kernel named test with the jaxp-test.xml config.
 * Each test gets builders, parsers, transformers or templates by logical name, by factory class or
 * by default, then checks their behavior and the statistics read through the service's MBean. The
 * slow stream delays the first read, so a parse takes a known minimum time and time totals can be
 * bounded from below. A handler collects SEVERE records from the jaxp logger for the error tests.
 */
package com.hp.mwlabs.xml.jaxp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.mw.csf.Kernel;
import com.hp.mw.csf.ServiceException;
import com.hp.mw.jmx.modelmbean.ExtendedModelMBean;
import com.hp.mwlabs.xml.services.URIRegistry.FileRegistryStoreImpl;
import com.hp.mwlabs.xml.services.URIRegistry.RegistryService;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.InvalidParameterException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParser;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class JaxpServiceTest {

    static final String XERCES_DB = "org.apache.xerces.jaxp.DocumentBuilderFactoryImpl";
    static final String XERCES_SP = "org.apache.xerces.jaxp.SAXParserFactoryImpl";
    static final String XALAN = "org.apache.xalan.processor.TransformerFactoryImpl";
    /**
     * SAX feature that the sp/plain config is expected to turn on and the class default leaves
     * off.
     */
    static final String NAMESPACE_PREFIXES = "http://xml.org/sax/features/namespace-prefixes";
    /**
     * The comment node tells builders that drop comments from those that keep them: the first
     * child of a is either b or #comment.
     */
    static final String XML = "<a><!--c--><b/></a>";
    static final String XSL = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
        + "<xsl:output method='text'/><xsl:template match='/'>[<xsl:value-of select='a'/>]</xsl:template></xsl:stylesheet>";

    private final MBeanServer m_server = ManagementFactory.getPlatformMBeanServer();
    private final Logger m_logger = Logger.getLogger("jaxp");
    private final List<LogRecord> m_errors = new ArrayList<>();
    /**
     * Keeps only SEVERE records, so the error test can count exactly the errors that were logged.
     */
    private final Handler m_handler = new Handler() {
        public void publish(LogRecord record) {
            if (record.getLevel() == Level.SEVERE) {
                m_errors.add(record);
            }
        }
        public void flush() {
        }
        public void close() {
        }
    };
    private Kernel m_kernel;
    /**
     * Held so that tests can call the service's Java methods directly as well as through the
     * MBean.
     */
    private JaxpServiceImpl m_service;
    private ObjectName m_name;

    @BeforeEach
    void start() throws Exception {
        m_logger.addHandler(m_handler);
        m_kernel = new Kernel("test");
        m_service = new JaxpServiceImpl();
        m_kernel.startService("jaxp", m_service, getClass().getResource("/jaxp-test.xml"));
        m_name = ExtendedModelMBean.createName("test", "jaxp", JaxpServiceImpl.MBEAN_TYPE, new Hashtable());
    }

    @AfterEach
    void stop() throws Exception {
        m_kernel.stopServices();
        m_logger.removeHandler(m_handler);
    }

    /** Invokes a management operation through the service's MBean, as a manager would. */
    private Object invoke(String operation, Object... args) throws Exception {
        // Signature types come from the argument values: a Boolean becomes boolean, an Integer
        // becomes int and anything else becomes String, which fits setCaptureStatistics(false),
        // setMaximumNumberOfStatsInCache(1) and the getters that take a name.
        String[] signature = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            signature[i] = args[i] instanceof Boolean ? "boolean" : args[i] instanceof Integer ? "int" : String.class.getName();
        }
        return m_server.invoke(m_name, operation, args, signature);
    }

    /** A document that takes at least the given time to read. */
    static InputStream slow(String xml, long millis) {
        // The delay comes before any byte is returned, so a parse of this stream takes at least
        // millis; later reads are not delayed.
        return new ByteArrayInputStream(xml.getBytes()) {
            private boolean m_waited;

            public synchronized int read(byte[] buffer, int offset, int length) {
                if (!m_waited) {
                    m_waited = true;
                    try {
                        Thread.sleep(millis);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag; the read then goes on, possibly before the
                        // full delay has passed.
                        Thread.currentThread().interrupt();
                    }
                }
                return super.read(buffer, offset, length);
            }
        };
    }

    static String transform(Transformer transformer, String xml) throws Exception {
        StringWriter out = new StringWriter();
        transformer.transform(new StreamSource(new StringReader(xml)), new StreamResult(out));
        return out.toString();
    }

    static Source xsl() {
        return new StreamSource(new StringReader(XSL));
    }

    /**
     * The same stylesheet as a DOM source, parsed namespace-aware so the xsl elements keep their
     * namespace; two such sources are used to check that compiled stylesheets are shared.
     */
    static Source domXsl() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
        factory.setNamespaceAware(true);
        return new DOMSource(factory.newDocumentBuilder().parse(new InputSource(new StringReader(XSL))));
    }

    @Test
    void documentBuildersFollowTheirConfigAndAreCountedUnderIt() throws Exception {
        DocumentBuilder named = m_service.getDocumentBuilderByName("db/nocomments");
        // wrap-parser comes from the default config, the two flags from its own
        assertInstanceOf(DocumentBuilderImpl.class, named);
        assertFalse(named.isNamespaceAware());
        // The 30 ms delay must show up in the time total under db/nocomments, and because this
        // builder drops comments, b is the first child.
        assertEquals("b", named.parse(slow(XML, 30)).getDocumentElement().getFirstChild().getNodeName());
        DocumentBuilder byClass = m_service.getDocumentBuilderByClassName(XERCES_DB);
        assertTrue(byClass.isNamespaceAware());
        // The class-default builder keeps comments and is namespace aware.
        assertEquals("#comment", byClass.parse(slow(XML, 0)).getDocumentElement().getFirstChild().getNodeName());
        Document document = m_service.getDocumentBuilder().parse(new ByteArrayInputStream(XML.getBytes()));
        assertEquals("a", document.getDocumentElement().getNodeName());

        assertEquals(1, invoke("getNumberProcessedByLogicalName", "db/nocomments"));
        assertTrue((Long) invoke("getTotalProcessingTimeByLogicalName", "db/nocomments") >= 30);
        // All three parses count under the Xerces class, including the one made under a logical
        // name.
        assertEquals(3, invoke("getNumberProcessedByClass", XERCES_DB));
    }

    @Test
    void saxParsersTakeTheirFeaturesAndCountParses() throws Exception {
        SAXParser named = m_service.getSAXParserByName("sp/plain");
        assertFalse(named.isNamespaceAware());
        // sp/plain turns the namespace-prefixes feature on, while the class default leaves it off.
        assertTrue(named.getXMLReader().getFeature(NAMESPACE_PREFIXES));
        assertFalse(m_service.getSAXParserByClassName(XERCES_SP).getXMLReader().getFeature(NAMESPACE_PREFIXES));

        List<String> elements = new ArrayList<>();
        SAXParser parser = m_service.getSAXParser();
        assertTrue(parser.isNamespaceAware());
        parser.parse(new InputSource(new StringReader(XML)), new DefaultHandler() {
            public void startElement(String uri, String localName, String qName, Attributes attributes) {
                elements.add(localName);
            }
        });
        // The default parser is namespace aware, so localName is filled and the handler sees a and
        // then b.
        assertEquals(List.of("a", "b"), elements);
        assertEquals(1, invoke("getNumberProcessedByClass", XERCES_SP));
    }

    @Test
    void transformersTransformAndAreCounted() throws Exception {
        // <b/> has no a element, so the output is []; the three transforms count 3 under Xalan and
        // 1 under tr/registry.
        assertEquals("[]", transform(m_service.getTransformerByName("tr/registry", xsl()), "<b/>"));
        assertEquals("[x]", transform(m_service.getTransformerByClassName(XALAN, xsl()), "<a>x</a>"));
        assertEquals("[y]", transform(m_service.getTransformer(xsl()), "<a>y</a>"));
        assertEquals(3, invoke("getNumberProcessedByClass", XALAN));
        assertEquals(1, invoke("getNumberProcessedByLogicalName", "tr/registry"));
    }

    @Test
    void aTransformerReadsDocumentsFromTheRegistryItsConfigNames(@TempDir Path dir) throws Exception {
        // Builds a registry config with two registries, the first as default, each with its own
        // store file and store directory in the temp dir, and starts the registry service from
        // that file's URL.
        StringBuilder config = new StringBuilder("<uri-registry default-registry='first'>");
        for (String name : new String[] { "first", "second" }) {
            config.append("<registry name='" + name + "'><cache size='1000' remove-policy='REMOVE_LEAST_FREQ_USED'/>"
                + "<file-store class='" + FileRegistryStoreImpl.class.getName() + "' store-file-path='"
                + dir.resolve(name + ".xml") + "' store-directory='" + dir.resolve(name) + "'/></registry>");
        }
        RegistryService registry = new RegistryService();
        m_kernel.startService("uriregistry", registry,
            Files.writeString(dir.resolve("uriregistry.xml"), config + "</uri-registry>").toUri().toURL());
        // The prices document is added only to second, so price:42 can only come from the registry
        // that the tr/registry config names.
        registry.addItem("second", "http://data.invalid/prices.xml", "<price>42</price>");
        String xsl = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'><xsl:output method='text'/>"
            + "<xsl:template match='/'>price:<xsl:value-of select=\"document('http://data.invalid/prices.xml')/price\"/>"
            + "</xsl:template></xsl:stylesheet>";
        // tr/registry names the registry "second", which is not the default
        Transformer transformer = m_service.getTransformerByName("tr/registry", new StreamSource(new StringReader(xsl)));
        assertEquals("price:42", transform(transformer, "<a/>"));
    }

    @Test
    void templatesGiveCountedTransformersAndShareCompiledStylesheets() throws Exception {
        Templates named = m_service.getTemplatesByName("tr/registry", xsl());
        // Transformers from named templates and from templates made by class are both counted,
        // giving 2 under Xalan.
        assertEquals("[x]", transform(m_service.getTransformerFromTemplates(named), "<a>x</a>"));
        // TemplatesImpl finds the service through the context's registry
        Templates byClass = m_service.getTemplatesByClassName(XALAN, xsl());
        assertEquals("[y]", transform(byClass.newTransformer(), "<a>y</a>"));
        assertEquals(2, invoke("getNumberProcessedByClass", XALAN));

        // Two DOM sources of the same stylesheet must yield TemplatesImpl objects that wrap the
        // same compiled Templates, and the shared result must still transform.
        Templates first = m_service.getTemplates(domXsl());
        Templates second = m_service.getTemplates(domXsl());
        assertSame(((TemplatesImpl) first).getTemplates(), ((TemplatesImpl) second).getTemplates());
        assertEquals("[z]", transform(second.newTransformer(), "<a>z</a>"));
    }

    @Test
    void statisticsByNameByClassAndInAll() throws Exception {
        // a failed first use under a name is counted, with no time
        DocumentBuilder failing = m_service.getDocumentBuilderByName("db/registry");
        // The broken document fails in parse with a SAXException, which is still counted as a use
        // of db/registry.
        assertThrows(SAXException.class, () -> failing.parse(slow("<broken>", 0)));
        DocumentBuilder builder = m_service.getDocumentBuilderByName("db/nocomments");
        builder.parse(slow(XML, 60));
        builder.parse(slow(XML, 0));
        long total = (Long) invoke("getTotalProcessingTimeByLogicalName", "db/nocomments");
        assertTrue(total >= 60);
        assertEquals(2, invoke("getNumberProcessedByLogicalName", "db/nocomments"));
        // The average is integer division of the total by the count; for example, a total of 61 ms
        // over 2 parses gives 30.
        assertEquals(total / 2, invoke("getAverageProcessingTimeByLogicalName", "db/nocomments"));
        assertEquals(1, invoke("getNumberProcessedByLogicalName", "db/registry"));
        assertEquals(0L, invoke("getTotalProcessingTimeByLogicalName", "db/registry"));
        assertEquals(0L, invoke("getAverageProcessingTimeByLogicalName", "db/registry"));
        // By class and overall, the count is 3, but the total and average match db/nocomments
        // alone (total and total/2), because the failed parse added no time.
        assertEquals(3, invoke("getNumberProcessedByClass", XERCES_DB));
        assertEquals(total, invoke("getTotalProcessingTimeByClass", XERCES_DB));
        assertEquals(total / 2, invoke("getAverageProcessingTimeByClass", XERCES_DB));
        // No SAX parse ran, so the SAX class count is 0.
        assertEquals(0, invoke("getNumberProcessedByClass", XERCES_SP));
        assertEquals(3, invoke("getNumberProcessed"));
        assertEquals(total, invoke("getTotalProcessingTime"));
        assertEquals(total / 2, invoke("getAverageProcessingTime"));
    }

    @Test
    void captureTurnedOffStopsCountingForObjectsMadeAfterIt() throws Exception {
        // Made while capture is still on; the expected count of 1 means its later parse is still
        // counted, while the builder made after capture was turned off is not.
        DocumentBuilder before = m_service.getDocumentBuilder();
        invoke("setCaptureStatistics", false);
        assertEquals(false, invoke("getCaptureStatistics"));
        m_service.getDocumentBuilder().parse(slow(XML, 0));
        before.parse(slow(XML, 0));
        assertEquals(1, invoke("getNumberProcessed"));
    }

    @Test
    void onlyTheMaximumNumberOfTimesIsKeptPerKey() throws Exception {
        // With room for one time per key, the 200 ms parse is dropped when the second time is
        // recorded, so the total falls below 200 while the count still reaches 2.
        invoke("setMaximumNumberOfStatsInCache", 1);
        assertEquals(1, invoke("getMaximumNumberOfStatsInCache"));
        DocumentBuilder builder = m_service.getDocumentBuilder();
        builder.parse(slow(XML, 200));
        builder.parse(slow(XML, 0));
        assertEquals(2, invoke("getNumberProcessed"));
        assertTrue((Long) invoke("getTotalProcessingTime") < 200);
    }

    @Test
    void nullNamesAndSourcesAreRefused() {
        // Null names, sources and templates, and a cache size of zero, must be refused with
        // InvalidParameterException.
        assertThrows(InvalidParameterException.class, () -> m_service.getDocumentBuilderByName(null));
        assertThrows(InvalidParameterException.class, () -> m_service.getSAXParserByClassName(null));
        assertThrows(InvalidParameterException.class, () -> m_service.getTransformerByName("tr/registry", null));
        assertThrows(InvalidParameterException.class, () -> m_service.getTemplates(null));
        assertThrows(InvalidParameterException.class, () -> m_service.getTransformerFromTemplates(null));
        assertThrows(InvalidParameterException.class, () -> m_service.getNumberProcessedByLogicalName(null));
        assertThrows(InvalidParameterException.class, () -> m_service.setMaximumNumberOfStatsInCache(0));
    }

    @Test
    void unknownNamesAndUnloadableClassesAnswerNullAndLogTheError() throws Exception {
        // Unknown names, classes that cannot be loaded and names whose config cannot be used must
        // answer null; four SEVERE records are expected, the first ending with #401 and the name,
        // the third carrying a ClassNotFoundException.
        assertNull(m_service.getDocumentBuilderByName("db/unknown"));
        assertNull(m_service.getSAXParserByClassName("no.such.SAXParserFactory"));
        assertNull(m_service.getDocumentBuilderByName("db/missing"));
        // a parser without a default config, placed after others, is passed over
        assertNull(assertTimeoutPreemptively(Duration.ofSeconds(10),
            () -> m_service.getTemplatesByClassName("no.default.TransformerFactory", xsl())));
        assertEquals(4, m_errors.size());
        assertTrue(m_errors.get(0).getMessage().endsWith("#401 db/unknown"));
        assertInstanceOf(ClassNotFoundException.class, m_errors.get(2).getThrown());
    }

    @Test
    void aReconfiguredNameFollowsTheNewSettings(@TempDir Path dir) throws Exception {
        assertFalse(m_service.getDocumentBuilderByName("db/nocomments").isNamespaceAware());
        // Flips namespace-aware for db/nocomments in a copy of the test config and reconfigures
        // the running service with it, after which the same name gives namespace-aware builders.
        String config = new String(getClass().getResourceAsStream("/jaxp-test.xml").readAllBytes())
            .replace("ignoring-comments=\"true\" namespace-aware=\"false\"", "ignoring-comments=\"true\" namespace-aware=\"true\"");
        Path file = Files.writeString(dir.resolve("jaxp.xml"), config);
        m_kernel.reconfigureService("jaxp", file.toUri().toURL());
        assertTrue(m_service.getDocumentBuilderByName("db/nocomments").isNamespaceAware());
    }

    @Test
    void destroyServiceUnregistersTheMBean() throws Exception {
        assertTrue(m_server.isRegistered(m_name));
        // a second service under the same name cannot register its MBean and does not start
        assertThrows(ServiceException.class,
            () -> new Kernel("test").startService("jaxp", new JaxpServiceImpl(), getClass().getResource("/jaxp-test.xml")));
        // Stopping the services must unregister the MBean that the refused second service could
        // not replace.
        m_kernel.stopServices();
        assertFalse(m_server.isRegistered(m_name));
    }
}
