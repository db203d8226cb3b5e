/*
 * Runs the example's main on the sample files with standard output captured, then restores the
 * output and clears the three JAXP properties that main sets. The output must begin with the two
 * Item lines of the sample transform and report a positive processed count.
 */
package com.hp.mwlabs.xml.example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class XmlServicesExampleTest {

    @Test
    void transformsTheSampleThroughTheServicesAndCountsIt() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            XmlServicesExample.main(new String[] { "example/sample.xml", "example/sample.xsl" });
        } finally {
            System.setOut(out);
            System.clearProperty("javax.xml.parsers.DocumentBuilderFactory");
            System.clearProperty("javax.xml.parsers.SAXParserFactory");
            System.clearProperty("javax.xml.transform.TransformerFactory");
        }
        String text = printed.toString();
        assertTrue(text.startsWith("Item: DTD\nItem: Stylesheet\n"), text);
        // 31 is the length of the phrase searched for, so the substring starts right after it and
        // the trim removes the line end.
        String count = text.substring(text.indexOf("processed by the JAXP service: ") + 31).trim();
        assertTrue(Integer.parseInt(count) > 0, text);
    }
}
