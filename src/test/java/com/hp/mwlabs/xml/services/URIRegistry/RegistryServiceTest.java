package com.hp.mwlabs.xml.services.URIRegistry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.mw.csf.Kernel;
import com.hp.mw.csf.ServiceContext;
import com.hp.mw.xml.services.URIRegistry.RegistryException;

import java.io.StringReader;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Each test starts a fresh kernel on a fresh temporary directory and drives the registry service
 * through the platform MBeanServer, the way a manager would.
 */
class RegistryServiceTest {

    /**
     * Values of the remove-policy attribute of a registry's cache element.
     */
    static final String LRU = "REMOVE_LEAST_RECENTLY_USED";
    static final String LFU = "REMOVE_LEAST_FREQ_USED";
    static final String NOTE_ID = "-//TEST//DTD note//EN";
    static final String NOTE_DTD = "<!ELEMENT note (#PCDATA)>";

    @TempDir
    Path m_dir;
    private final MBeanServer m_server = ManagementFactory.getPlatformMBeanServer();
    private Kernel m_kernel;
    private RegistryService m_service;
    private ServiceContext m_context;
    private Path m_config;

    /**
     * Builds a file-backed registry element. For name "first" the store file is dir/first.xml and
     * the store directory is dir/first.
     */
    static String fileRegistry(String name, Path dir, int size, String policy) {
        return "<registry name='" + name + "'><cache size='" + size + "' remove-policy='" + policy + "'/>"
            + "<file-store class='" + FileRegistryStoreImpl.class.getName() + "' store-file-path='"
            + dir.resolve(name + ".xml") + "' store-directory='" + dir.resolve(name) + "'/></registry>";
    }

    /**
     * H2 in-memory database. DB_CLOSE_DELAY=-1 keeps it alive after its last connection closes, so
     * items survive a kernel restart within the JVM. Each test passes its own database name so
     * that tests do not share a table.
     */
    static String jdbcRegistry(String name, String database) {
        return "<registry name='" + name + "'><cache size='1000' remove-policy='" + LFU + "'/>"
            + "<jdbc-store class='" + JdbcRegistryStoreImpl.class.getName() + "' driver='org.h2.Driver' url='jdbc:h2:mem:"
            + database + ";DB_CLOSE_DELAY=-1' user='sa' password='' table-name='ITEMS'"
            + " create-ddl='CREATE TABLE ITEMS (PUBLIC_ID VARCHAR(200) PRIMARY KEY, CONTENT BLOB)'/></registry>";
    }

    @BeforeEach
    void start() throws Exception {
        // Registry "first" is the default, with a 100-unit LRU cache. Registry "second" has a
        // 1000-unit LFU cache. The cache tests rely on the 100.
        m_config = Files.writeString(m_dir.resolve("uriregistry.xml"), "<uri-registry default-registry='first'>"
            + fileRegistry("first", m_dir, 100, LRU) + fileRegistry("second", m_dir, 1000, LFU) + "</uri-registry>");
        startKernel(m_config);
    }

    private void startKernel(Path config) throws Exception {
        m_kernel = new Kernel("test");
        m_service = new RegistryService();
        // The service runs as "uriregistry" in kernel "test", and invoke addresses its MBean as
        // test:name=uriregistry.
        m_context = m_kernel.startService("uriregistry", m_service, config.toUri().toURL());
    }

    @AfterEach
    void stop() throws Exception {
        // The platform MBeanServer is shared by every test, so the services are stopped before the
        // next test starts one under the same MBean name.
        m_kernel.stopServices();
    }

    /** Invokes a management operation through the service's MBean, as a manager would. */
    private Object invoke(String operation, Object... args) throws Exception {
        // Integer arguments are declared as primitive int and all others as String. An operation
        // with any other parameter type cannot be called through this helper.
        String[] signature = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            signature[i] = args[i] instanceof Integer ? "int" : String.class.getName();
        }
        return m_server.invoke(new ObjectName("test", "name", "uriregistry"), operation, args, signature);
    }

    private Set<String> list(String operation, Object... registry) throws Exception {
        // The operation answers names separated by whitespace. Splitting an empty answer gives one
        // empty string, which is removed below, so no names gives an empty set.
        Set<String> names = new TreeSet<>(Arrays.asList(((String) invoke(operation, registry)).trim().split("\\s+")));
        names.remove("");
        return names;
    }

    private Element registryElement(String name) throws Exception {
        // Reads a copy of the current configuration, so it shows what the service has written
        // back. Gives null when no registry has that name.
        var registries = m_context.cloneConfiguration().getDocument().getElementsByTagName("registry");
        for (int i = 0; i < registries.getLength(); i++) {
            if (((Element) registries.item(i)).getAttribute("name").equals(name)) {
                return (Element) registries.item(i);
            }
        }
        return null;
    }

    private String cacheSetting(String registry, String attribute) throws Exception {
        return ((Element) registryElement(registry).getElementsByTagName("cache").item(0)).getAttribute(attribute);
    }

    private String file(String name, String content) throws Exception {
        return Files.writeString(m_dir.resolve(name), content).toString();
    }

    private static String read(InputSource source) throws Exception {
        // Decodes with the platform charset; every item in these tests is ASCII.
        return new String(source.getByteStream().readAllBytes());
    }

    @Test
    void itemsAreAddedReadUpdatedListedAndRemoved() throws Exception {
        invoke("addItem", "first", "a", "<a/>");
        invoke("addItemFromLocal", "first", "b", file("b.xml", "<b/>"));
        invoke("addItemFromURL", "first", "c", m_dir.resolve("b.xml").toUri().toString());
        assertEquals(Set.of("a", "b", "c"), list("listItems", "first"));
        assertEquals("<b/>", invoke("getTextItem", "first", "c"));

        invoke("updateItem", "first", "a", "<a2/>");
        invoke("updateItemFromLocal", "first", "b", file("b2.xml", "<b2/>"));
        invoke("updateItemFromURL", "first", "c", m_dir.resolve("b2.xml").toUri().toString());
        assertEquals("<a2/>", invoke("getTextItem", "first", "a"));
        assertEquals("<b2/>", invoke("getTextItem", "first", "b"));
        assertEquals("<b2/>", invoke("getTextItem", "first", "c"));

        invoke("removeItem", "first", "b");
        assertEquals(Set.of("a", "c"), list("listItems", "first"));
        // A removed key reads back as an empty string rather than failing.
        assertEquals("", invoke("getTextItem", "first", "b"));
        assertEquals(Set.of(), list("listItems", "second"));
    }

    @Test
    void aSecondAddAndAnUpdateOfAMissingKeyFail() throws Exception {
        invoke("addItem", "first", "a", "<a/>");
        // The MBeanServer wraps the RegistryException thrown by the operation in an
        // MBeanException.
        MBeanException add = assertThrows(MBeanException.class, () -> invoke("addItem", "first", "a", "<other/>"));
        assertInstanceOf(RegistryException.class, add.getTargetException());
        MBeanException update = assertThrows(MBeanException.class, () -> invoke("updateItem", "first", "missing", "<b/>"));
        assertInstanceOf(RegistryException.class, update.getTargetException());
        // The refused add leaves the first value in place.
        assertEquals("<a/>", invoke("getTextItem", "first", "a"));
    }

    @Test
    void itemsSurviveARestartOnTheSameStore() throws Exception {
        // Registry "second" keeps its store in the same temporary directory, so a new kernel on
        // the same configuration finds the item.
        invoke("addItem", "second", "kept", "<kept/>");
        m_kernel.stopServices();
        startKernel(m_config);
        assertEquals("<kept/>", invoke("getTextItem", "second", "kept"));
    }

    @Test
    void storesAreClearedRemovedAndCreated() throws Exception {
        invoke("addItem", "first", "a", "<a/>");
        RegistryBean first = (RegistryBean) m_service.getEntityResolver("first");
        // clearStore empties the store but keeps its file. removeStore deletes the file, and
        // createStore makes it again.
        first.clearStore();
        assertTrue(first.isStoreEmpty());
        assertTrue(Files.exists(m_dir.resolve("first.xml")));
        invoke("addItem", "first", "a", "<a/>");
        first.removeStore();
        assertFalse(Files.exists(m_dir.resolve("first.xml")));
        invoke("createStore", "first");
        assertTrue(Files.exists(m_dir.resolve("first.xml")));
    }

    @Test
    void persistItemStoresAnItemHeldOnlyInTheCache() throws Exception {
        String url = m_dir.resolve("ext.xsl").toUri().toString();
        file("ext.xsl", "<x/>");
        // Resolving a URL that is not held puts it into the cache only, not into the store.
        m_service.resolve(url, null);
        assertFalse(list("listItems", "first").contains(url));
        assertEquals(true, invoke("persistItem", "first", url));
        assertTrue(list("listItems", "first").contains(url));
        // A key that is not in the cache cannot be persisted.
        assertEquals(false, invoke("persistItem", "first", "not-cached"));
    }

    @Test
    void entitiesResolveByPublicIdThroughTheDefaultOrANamedRegistry() throws Exception {
        invoke("addItem", "first", NOTE_ID, NOTE_DTD);
        invoke("addItem", "second", "-//TEST//DTD other//EN", "<!ELEMENT other EMPTY>");
        // No registry is named, so the default registry "first" answers. The public id is found
        // there even though the system id points nowhere.
        InputSource source = m_service.resolveEntity(NOTE_ID, "http://dtd.invalid/note.dtd");
        assertEquals(NOTE_DTD, read(source));
        assertEquals(NOTE_ID, source.getPublicId());
        // The default registry does not look into "second".
        assertNull(m_service.resolveEntity("-//TEST//DTD other//EN", null));
        // held nowhere and unreadable at its system id: left to the DTD resolver, which has none
        assertNull(m_service.resolveEntity("-//TEST//DTD missing//EN", m_dir.resolve("missing.dtd").toUri().toString()));
        assertEquals("<!ELEMENT other EMPTY>", read(m_service.getEntityResolver("second").resolveEntity("-//TEST//DTD other//EN", null)));
        assertNull(m_service.getEntityResolver("none"));
    }

    @Test
    void urisResolveByAbsoluteKeyAndByRelativeHref() throws Exception {
        invoke("addItem", "first", "file:///styles/common.xsl", "<common/>");
        invoke("addItem", "second", "file:///styles/other.xsl", "<other/>");
        StreamSource absolute = (StreamSource) m_service.resolve("file:///styles/common.xsl", null);
        assertEquals("<common/>", new String(absolute.getInputStream().readAllBytes()));
        StreamSource relative = (StreamSource) m_service.resolve("common.xsl", "file:///styles/main.xsl");
        assertEquals("file:///styles/common.xsl", relative.getSystemId());
        assertEquals("<common/>", new String(relative.getInputStream().readAllBytes()));
        StreamSource named = (StreamSource) m_service.getURIResolver("second").resolve("/other.xsl", "file:///styles/");
        assertEquals("<other/>", new String(named.getInputStream().readAllBytes()));
    }

    @Test
    void anItemNotHeldIsReadFromItsUrlCachedAndCounted() throws Exception {
        String url = m_dir.resolve("ext.xsl").toUri().toString();
        file("ext.xsl", "<ext/>");
        // The first read goes to the file and counts one external retrieval.
        assertEquals("<ext/>", new String(((StreamSource) m_service.resolve(url, null)).getInputStream().readAllBytes()));
        assertEquals(1, invoke("getExternalRetrieval", "first"));
        assertEquals(Set.of(url), list("listItemsInCache", "first"));
        // With the file gone, the second read can only come from the cache.
        Files.delete(m_dir.resolve("ext.xsl"));
        assertEquals("<ext/>", new String(((StreamSource) m_service.resolve(url, null)).getInputStream().readAllBytes()));
        assertEquals(1, invoke("getExternalRetrieval", "first"));
        assertEquals(1, invoke("getInternalRetrieval", "first"));
        // One internal retrieval out of two gives 0.5. The item has been read twice, giving 2.0.
        assertEquals(0.5f, invoke("getCacheHitRatio", "first"));
        assertEquals(2.0f, invoke("getAvgItemHits", "first", url));
    }

    @Test
    void theCacheNeverHoldsMoreThanItsSizeAndMakesRoomByItsPolicy() throws Exception {
        // Each item takes 40 units, so the 100-unit cache holds two (80). A third would make 120
        // and forces one out.
        String forty = "x".repeat(40);
        for (String key : new String[] { "a", "b", "c", "d" }) {
            invoke("addItem", "first", key, forty);
        }
        invoke("getTextItem", "first", "a");
        // The pauses keep access times distinct, so the order of use is unambiguous.
        Thread.sleep(5);
        invoke("getTextItem", "first", "b");
        Thread.sleep(5);
        invoke("getTextItem", "first", "a");
        Thread.sleep(5);
        invoke("getTextItem", "first", "c");
        // least recently used: b goes
        assertEquals(Set.of("a", "c"), list("listItemsInCache", "first"));
        assertEquals(80, invoke("getUsedCache", "first"));

        // Policy 2 selects least-frequently-used, and the change is written into the
        // configuration.
        assertEquals(true, invoke("setCacheRemovePolicy", "first", 2));
        assertEquals(LFU, cacheSetting("first", "remove-policy"));
        Thread.sleep(5);
        invoke("getTextItem", "first", "c");
        invoke("getTextItem", "first", "c");
        invoke("getTextItem", "first", "d");
        // least frequently used: a (read twice) goes before c (read three times)
        assertEquals(Set.of("c", "d"), list("listItemsInCache", "first"));
        assertEquals(80, invoke("getUsedCache", "first"));

        invoke("flushCache", "first");
        assertEquals(0, invoke("getUsedCache", "first"));
        assertEquals(Set.of(), list("listItemsInCache", "first"));
    }

    @Test
    void cacheSizeChangesAreWrittenIntoTheConfigurationAndKeptTo() throws Exception {
        for (String key : new String[] { "a", "b", "c" }) {
            // Three 40-unit items make 120, more than the 100-unit cache holds until it is raised.
            invoke("addItem", "first", key, "x".repeat(40));
        }
        assertEquals(100, invoke("getCacheSize", "first"));
        assertEquals(true, invoke("increaseCacheSize", "first", 50));
        assertEquals(150, invoke("getCacheSize", "first"));
        assertEquals("150", cacheSetting("first", "size"));
        // The items are read in the order a, b, c with pauses, so a ends up the least recently
        // used.
        for (String key : new String[] { "a", "b", "c" }) {
            invoke("getTextItem", "first", key);
            Thread.sleep(5);
        }
        assertEquals(120, invoke("getUsedCache", "first"));
        // Lowering 150 by 60 gives 90, room for only two items (80), so a is removed.
        assertEquals(true, invoke("decreaseCacheSize", "first", 60));
        assertEquals(90, invoke("getCacheSize", "first"));
        assertEquals("90", cacheSetting("first", "size"));
        assertEquals(Set.of("b", "c"), list("listItemsInCache", "first"));
        // 90 less 91 would be -1, so the decrease is refused.
        assertEquals(false, invoke("decreaseCacheSize", "first", 91));
        // Policy 3 is refused.
        assertEquals(false, invoke("setCacheRemovePolicy", "first", 3));
        // An unknown registry answers -1 for its cache size.
        assertEquals(-1, invoke("getCacheSize", "none"));
    }

    @Test
    void registriesAreAddedMadeDefaultAndRemoved() throws Exception {
        assertEquals(true, invoke("addFileRegistry", "third", FileRegistryStoreImpl.class.getName(),
            m_dir.resolve("third.xml").toString(), m_dir.resolve("third").toString()));
        // A registry name already in use is refused.
        assertEquals(false, invoke("addFileRegistry", "first", FileRegistryStoreImpl.class.getName(),
            m_dir.resolve("x.xml").toString(), m_dir.resolve("x").toString()));
        assertEquals(true, m_server.invoke(new ObjectName("test", "name", "uriregistry"), "addJDBCRegistry",
            new Object[] { "jdbc", JdbcRegistryStoreImpl.class.getName(), "org.h2.Driver", "jdbc:h2:mem:added;DB_CLOSE_DELAY=-1",
                "sa", "", "ITEMS", "CREATE TABLE ITEMS (PUBLIC_ID VARCHAR(200) PRIMARY KEY, CONTENT BLOB)" },
            new String[] { "java.lang.String", "java.lang.String", "java.lang.String", "java.lang.String",
                "java.lang.String", "java.lang.String", "java.lang.String", "java.lang.String" }));
        assertEquals(Set.of("first", "second", "third", "jdbc"), list("listRegistries"));
        invoke("addItem", "jdbc", "j", "<j/>");
        assertEquals("<j/>", invoke("getTextItem", "jdbc", "j"));
        // Added registries are written into the configuration.
        assertTrue(registryElement("third") != null && registryElement("jdbc") != null);

        assertEquals("first", invoke("getDefaultRegistryName"));
        assertEquals(true, invoke("setDefaultRegistry", "third"));
        assertEquals("third", invoke("getDefaultRegistryName"));
        assertEquals("third", m_context.cloneConfiguration().getDocument().getDocumentElement().getAttribute("default-registry"));
        // An unknown registry cannot be made the default.
        assertEquals(false, invoke("setDefaultRegistry", "none"));

        assertEquals(true, invoke("removeRegistry", "third"));
        // Removing the default registry leaves no default: its name reads as "" and the attribute
        // is dropped.
        assertEquals("", invoke("getDefaultRegistryName"));
        assertNull(registryElement("third"));
        assertFalse(m_context.cloneConfiguration().getDocument().getDocumentElement().hasAttribute("default-registry"));
        assertEquals(Set.of("first", "second", "jdbc"), list("listRegistries"));
    }

    @Test
    void theJdbcStoreKeepsItsItemsAndCreatesItsTableOnce() throws Exception {
        // Stops the file registries started before each test, so only the JDBC registry runs.
        m_kernel.stopServices();
        Path config = Files.writeString(m_dir.resolve("jdbc.xml"),
            "<uri-registry default-registry='db'>" + jdbcRegistry("db", "store") + "</uri-registry>");
        startKernel(config);
        RegistryBean db = (RegistryBean) m_service.getEntityResolver("db");
        assertTrue(db.isStoreEmpty());
        invoke("addItem", "db", "a", "<a/>");
        invoke("addItem", "db", "b", "<b/>");
        invoke("updateItem", "db", "a", "<a2/>");
        invoke("removeItem", "db", "b");
        assertEquals(Set.of("a"), list("listItems", "db"));
        assertFalse(db.isStoreEmpty());

        m_kernel.stopServices();
        // A restart on the same in-memory database meets an ITEMS table that already exists, and
        // it must not fail on the create DDL.
        startKernel(config);
        assertEquals("<a2/>", invoke("getTextItem", "db", "a"));
        db = (RegistryBean) m_service.getEntityResolver("db");
        invoke("addItem", "db", "c", "<c/>");
        db.clearStore();
        assertTrue(db.isStoreEmpty());
        assertEquals(Set.of(), list("listItems", "db"));
        // the clearing was committed, so it outlives the connection
        m_kernel.stopServices();
        startKernel(config);
        assertEquals(Set.of(), list("listItems", "db"));
    }

    @Test
    void theJdbcStoreAnswersEachOfTwoThreadsForItsOwnKey() throws Exception {
        // The store is driven directly, without the kernel, using the jdbc-store element of a
        // parsed registry configuration.
        JdbcRegistryStoreImpl store = new JdbcRegistryStoreImpl();
        store.setConfig(DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder()
            .parse(new InputSource(new StringReader(jdbcRegistry("db", "threads")))).getElementsByTagName("jdbc-store").item(0));
        store.startup();
        store.addItem("a", "a".getBytes());
        store.addItem("b", "b".getBytes());
        ExecutorService threads = Executors.newFixedThreadPool(2);
        try {
            List<Future<Boolean>> answers = new ArrayList<>();
            for (String key : new String[] { "a", "b" }) {
                // Each thread reads only its own key, 5000 times, and answers false at the first
                // missing or wrong value, so answers crossed between threads fail the test.
                answers.add(threads.submit(() -> {
                    for (int i = 0; i < 5000; i++) {
                        if (!store.isInStore(key) || !key.equals(new String(store.getItem(key)))) {
                            return false;
                        }
                    }
                    return true;
                }));
            }
            for (Future<Boolean> answer : answers) {
                // Waits at most 60 seconds for each thread.
                assertTrue(answer.get(60, TimeUnit.SECONDS));
            }
        } finally {
            // Stops the threads and closes the store even when an assertion fails.
            threads.shutdownNow();
            store.shutdown();
        }
    }
}
