package it.zenvetec.smartm3.jsapi.server.bridge;

import org.jwebsocket.api.WebSocketConnector;

/**
 * This interface provides the methods needed by the WebSocket server to
 * communicate with the SmartSpace.
 * <p>
 * Since a jWebSocket server can handle multiple websocket clients at the same
 * time, the interface to commincate with a particular module which operates on
 * smart spaces must handle multiple clients. For the same reason, each method
 * that is called on an object that implements this interface must specify the
 * client which triggered the event.
 */
public interface IBridgeToSmart {

	/**
	 * Handle a new client connected to the server
	 * 
	 * @param client
	 */
	public void newClient(WebSocketConnector client);

	/**
	 * Inform that the given client is no more connected to the server
	 * 
	 * @param client
	 */
	public void clientDisconnected(WebSocketConnector client);

	/**
	 * Retrieves message from the client
	 * 
	 * @param client
	 * @param msg
	 */
	public void newMessageFromClient(WebSocketConnector client, byte[] msg);
}
