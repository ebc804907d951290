/*
 * Turns a JSON object string into XML with org.json, and returns an empty string when parsing
 * fails.
 */
package it.zenvetec.smartm3.jsapi.server.util;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public class JSON2XMLConverter implements IConverter {

	@Override
	public String convert(String json) {
		try {
			return XML.toString(new JSONObject(json));
		} catch (JSONException e) {
			return "";
		}
	}
}
