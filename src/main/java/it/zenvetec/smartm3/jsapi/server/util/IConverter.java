/*
 * A single string-to-string transformation that lets callers swap message formats behind one call.
 */
package it.zenvetec.smartm3.jsapi.server.util;

public interface IConverter {

	public String convert(String message);

}
