/*
 * Static helpers for the same org.json conversions in both directions, without needing a converter
 * instance; a parse failure gives an empty string.
 */
package it.zenvetec.smartm3.jsapi.server.util;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public class JSONUtilities {

	public static String convertXML2JSON(String xml) {
		try {
			// An indent factor of 0 gives JSON with no added indentation.
			return XML.toJSONObject(xml).toString(0);
		} catch (JSONException e) {
			return "";
		}
	}

	public static String convertJSON2XML(String jsonData) {
		try {
			return XML.toString(new JSONObject(jsonData));
		} catch (JSONException e) {
			return "";
		}

	}
}
