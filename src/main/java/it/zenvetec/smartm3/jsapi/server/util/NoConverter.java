/*
 * Identity converter that returns the message unchanged.
 */
package it.zenvetec.smartm3.jsapi.server.util;

public class NoConverter implements IConverter {

	@Override
	public String convert(String message) {
		return message;
	}
}
