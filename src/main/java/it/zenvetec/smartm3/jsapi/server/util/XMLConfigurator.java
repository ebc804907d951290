/*
 * Loads a process-wide set of configuration properties from an XML file and serves them by id.
 * Callers take the shared instance from getInstance, then call initConfigurator with a file path,
 * which parses the DOM and fills the id-to-values table. Only after that do they query values with
 * getValues, which reads that table.
 */
package it.zenvetec.smartm3.jsapi.server.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XMLConfigurator {

	private File file;
	/**
	 * Maps each property id to its value texts in document order; each parse builds a new table
	 * and replaces this one.
	 */
	Hashtable<String, List<String>> properties;

	// singleton implementation
	private static XMLConfigurator instance;

	private XMLConfigurator() {
	}

	public static XMLConfigurator getInstance() {
		if (instance == null) {
			instance = new XMLConfigurator();
		}
		return instance;
	}

	public void initConfigurator(String fileName) throws ParserConfigurationException, SAXException, IOException {
		file = new File(fileName);
		// A missing file is reported with its absolute path before any XML parsing is attempted.
		if (!file.exists()) {
			throw new FileNotFoundException(file.getAbsolutePath());
		}
		parse();
	}

	private void parse()
			throws ParserConfigurationException, SAXException, IOException {
		Document dom;
		dom = parseXML(file);
		properties = parseDocument(dom);
	}

	private Document parseXML(File file)
			throws ParserConfigurationException, SAXException, IOException {
		// get the factory
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// do not resolve external entities or DTDs
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// Using factory get an instance of document builder
		DocumentBuilder db = dbf.newDocumentBuilder();

		// parse using builder to get DOM representation of the XML file
		Document dom;
		dom = db.parse(file);

		return dom;
	}

	private Hashtable<String, List<String>> parseDocument(Document dom) {
		// get the root element
		Hashtable<String, List<String>> properties = new Hashtable<String, List<String>>();
		Element docEle = dom.getDocumentElement();

		// get a nodelist of elements
		NodeList propNodes = docEle.getElementsByTagName("property");
		// Every property element at any depth below the root is collected; when an id repeats, the
		// later element's values replace the earlier ones.
		for (int i = 0; i < propNodes.getLength(); i++) {
			Element el = (Element) propNodes.item(i);
			String id = el.getAttribute("id");
			LinkedList<String> ll = new LinkedList<String>();
			NodeList valNodes = el.getElementsByTagName("value");
			for (int j = 0; j < valNodes.getLength(); j++) {
				Element elTmp = (Element) valNodes.item(j);
				// Only the first child node's text is kept, so a value like <value>a<b/>c</value>
				// yields just "a".
				ll.add(elTmp.getFirstChild().getNodeValue());
			}
			properties.put(id, ll);
		}
		return properties;
	}

	public String[] getValues(String propId) {
		List<String> list = properties.get(propId);
		// An unknown id gives an empty array rather than null.
		if (list == null)
			return new String[0];
		return list.toArray(new String[list.size()]);
	}
}
