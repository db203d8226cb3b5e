package com.hp.mwlabs.xml.jaxp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.hp.mw.csf.Kernel;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class JaxpServiceTest {

    private Kernel m_kernel;
    private JaxpServiceImpl m_service;

    @BeforeEach
    void start() throws Exception {
        m_kernel = new Kernel("test");
        m_service = new JaxpServiceImpl();
        m_kernel.startService("jaxp", m_service, getClass().getResource("/jaxp-test.xml"));
    }

    @AfterEach
    void stop() throws Exception {
        m_kernel.stopServices();
    }

    @Test
    void defaultDocumentBuilderParses() throws Exception {
        Document document = m_service.getDocumentBuilder().parse(new ByteArrayInputStream("<a><b/></a>".getBytes()));
        assertEquals("b", document.getDocumentElement().getFirstChild().getNodeName());
    }
}
