// Stand-in for jWebSocket's BaseServer: the events a host's engine passes to a server.
package org.jwebsocket.server;

import org.jwebsocket.api.ServerConfiguration;
import org.jwebsocket.api.WebSocketConnector;
import org.jwebsocket.api.WebSocketEngine;
import org.jwebsocket.api.WebSocketPacket;
import org.jwebsocket.kit.CloseReason;

/**
 * A server of the host: the engine tells it of each client's open, messages
 * and close. These do nothing here; a server overrides them.
 */
public class BaseServer {

	/**
	 * Creates a server with the given configuration.
	 * 
	 * @param aServerConfig
	 */
	public BaseServer(ServerConfiguration aServerConfig) {
	}

	/**
	 * A client has connected.
	 * 
	 * @param aConnector
	 */
	public void connectorStarted(WebSocketConnector aConnector) {
	}

	/**
	 * A client's connection has ended.
	 * 
	 * @param aConnector
	 * @param aCloseReason
	 */
	public void connectorStopped(WebSocketConnector aConnector,
			CloseReason aCloseReason) {
	}

	/**
	 * A client has sent a message.
	 * 
	 * @param aEngine
	 * @param aConnector
	 * @param aPacket
	 */
	public void processPacket(WebSocketEngine aEngine,
			WebSocketConnector aConnector, WebSocketPacket aPacket) {
	}
}
