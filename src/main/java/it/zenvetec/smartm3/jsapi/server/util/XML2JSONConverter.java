/*
 * Turns XML into unindented JSON text with org.json, and returns an empty string when parsing
 * fails.
 */
package it.zenvetec.smartm3.jsapi.server.util;

import org.json.JSONException;
import org.json.XML;

public class XML2JSONConverter implements IConverter {

	@Override
	public String convert(String xml) {
		try {
			return XML.toJSONObject(xml).toString(0);
		} catch (JSONException e) {
			return "";
		}
	}
}
