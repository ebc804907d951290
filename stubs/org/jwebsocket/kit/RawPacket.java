// Stand-in for jWebSocket's RawPacket: a packet that holds the bytes it is given.
package org.jwebsocket.kit;

import org.jwebsocket.api.WebSocketPacket;

/**
 * A packet that holds the bytes it is given.
 */
public class RawPacket implements WebSocketPacket {
	private byte[] data;

	/**
	 * Creates a packet of the given bytes.
	 * 
	 * @param data
	 */
	public RawPacket(byte[] data) {
		this.data = data;
	}

	@Override
	public String getString() {
		return new String(data);
	}

	@Override
	public byte[] getByteArray() {
		return data;
	}
}
