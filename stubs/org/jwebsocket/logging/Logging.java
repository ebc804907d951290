// Stand-in for jWebSocket's Logging: hands out log4j loggers.
package org.jwebsocket.logging;

import org.apache.log4j.Logger;

/**
 * Hands out the log4j logger of a class.
 */
public class Logging {

	/**
	 * @param aClass
	 * @return the log4j logger of the class
	 */
	public static Logger getLogger(Class<?> aClass) {
		return Logger.getLogger(aClass);
	}
}
