// Stand-in for jWebSocket's WebSocketPacket: the payload of one WebSocket message.
package org.jwebsocket.api;

/**
 * The payload of one WebSocket message.
 */
public interface WebSocketPacket {

	/**
	 * @return the payload as a string
	 */
	String getString();

	/**
	 * @return the payload as bytes
	 */
	byte[] getByteArray();
}
