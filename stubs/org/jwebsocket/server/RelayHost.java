// Start of the jWebSocket stand-in: runs the relay in an engine, as the real host would load the plug-in.
package org.jwebsocket.server;

import it.zenvetec.smartm3.jsapi.server.jwebsocket.RelayToSmartM3Server;

import org.apache.log4j.BasicConfigurator;
import org.jwebsocket.api.ServerConfiguration;
import org.jwebsocket.api.WebSocketEngine;

/**
 * Starts RelayToSmartM3Server behind a WebSocket engine.
 */
public class RelayHost {

	/**
	 * @param args
	 *            the WebSocket port (default 8787)
	 * @throws Exception
	 *             when the relay can't be created
	 */
	public static void main(String[] args) throws Exception {
		BasicConfigurator.configure();
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
		RelayToSmartM3Server relay = new RelayToSmartM3Server(
				new ServerConfiguration() {
				});
		new WebSocketEngine(port, relay).start();
	}
}
