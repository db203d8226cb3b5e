package com.hp.mw.common.xml;

import org.w3c.dom.Node;

/**
 * Stand-in for the library's DOM helpers.
 */
public class DomUtils {

    /** The value of the named attribute of the node, or the default when it has none. */
    public static String getAttributeValue(Node node, String name, String defaultValue) {
        Node attribute = node.getAttributes() == null ? null : node.getAttributes().getNamedItem(name);
        return attribute == null ? defaultValue : attribute.getNodeValue();
    }
}
