// Stand-in for jWebSocket's CloseReason: which side ended a WebSocket connection.
package org.jwebsocket.kit;

/**
 * Which side ended a WebSocket connection.
 */
public enum CloseReason {
	/** the client closed the connection */
	CLIENT,
	/** the server closed the connection */
	SERVER
}
