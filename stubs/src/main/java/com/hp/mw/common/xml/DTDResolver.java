package com.hp.mw.common.xml;

import java.io.IOException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Stand-in for the library's resolver of well-known public DTDs. It holds no DTDs, so it answers
 * null and the parser resolves the entity itself.
 */
public class DTDResolver {

    private static final DTDResolver INSTANCE = new DTDResolver();

    public static DTDResolver getInstance() {
        return INSTANCE;
    }

    public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
        return null;
    }
}
