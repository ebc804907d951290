// Stand-in for jWebSocket's WebSocketConnector: one connected client, over a Java-WebSocket connection.
package org.jwebsocket.api;

import org.java_websocket.WebSocket;
import org.jwebsocket.kit.CloseReason;

/**
 * One connected WebSocket client.
 */
public class WebSocketConnector {
	private WebSocket connection;
	private String id;

	/**
	 * Creates the connector of a client's connection.
	 * 
	 * @param connection
	 * @param id
	 *            unique among the engine's clients
	 */
	public WebSocketConnector(WebSocket connection, String id) {
		this.connection = connection;
		this.id = id;
	}

	/**
	 * @return the client's id
	 */
	public String getId() {
		return id;
	}

	/**
	 * Sends the packet to the client as a text message.
	 * 
	 * @param aPacket
	 */
	public void sendPacket(WebSocketPacket aPacket) {
		connection.send(aPacket.getString());
	}

	/**
	 * Closes the client's connection.
	 * 
	 * @param aCloseReason
	 */
	public void stopConnector(CloseReason aCloseReason) {
		connection.close();
	}

	@Override
	public String toString() {
		return "client " + id + " " + connection.getRemoteSocketAddress();
	}
}
