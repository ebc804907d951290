package it.zenvetec.smartm3.jsapi.server.bridge;

import org.jwebsocket.api.WebSocketConnector;

/**
 * This interface provides the methods needed by the SmartInterface to
 * communicate with the jWebSocketServer.
 * <p>
 * Each method specifies the client which the event refers to.
 */
public interface IBridgeToWS {

	/**
	 * Give the given client the msg emitted by the SmartSpace
	 * 
	 * @param client
	 * @param msg
	 */
	public void newMessageFromServer(WebSocketConnector client, byte[] msg);

	/**
	 * Inform that the smartspace disconnected the given client
	 * 
	 * @param client
	 */
	public void serverDisconnected(WebSocketConnector client);
}
