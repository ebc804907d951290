/*
 * Checks that XMLConfigurator reads the shipped relay settings from a path relative to the working
 * directory, gives an empty array for an absent property and throws FileNotFoundException for a
 * missing file. It also checks that the converters map a one-field JSON object to a one-element
 * XML document and back, and that malformed input of either kind gives an empty string.
 */
package it.zenvetec.smartm3.jsapi.server.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.FileNotFoundException;

import org.junit.Test;

public class UtilTest {

	@Test
	public void readsTheShippedSettings() throws Exception {
		XMLConfigurator xmlc = XMLConfigurator.getInstance();
		xmlc.initConfigurator("conf/Servers/RelayToSmartM3Server.xml");
		assertArrayEquals(new String[] { "localhost" }, xmlc.getValues("SmartM3_Host"));
		assertArrayEquals(new String[] { "10010" }, xmlc.getValues("SmartM3_Port"));
		assertArrayEquals(new String[] { "SSAP_message" }, xmlc.getValues("rootTag"));
		assertEquals(0, xmlc.getValues("SmartM3_Path").length);
	}

	@Test(expected = FileNotFoundException.class)
	public void refusesAMissingSettingsFile() throws Exception {
		XMLConfigurator.getInstance().initConfigurator("conf/Servers/Missing.xml");
	}

	@Test
	public void convertsBetweenJSONAndXML() {
		assertEquals("<a>1</a>", new JSON2XMLConverter().convert("{\"a\":1}"));
		assertEquals("{\"a\":1}", new XML2JSONConverter().convert("<a>1</a>"));
		assertEquals("", JSONUtilities.convertJSON2XML("{a"));
		assertEquals("", JSONUtilities.convertXML2JSON("<a>"));
	}
}
