// Stand-in for jWebSocket's WebSocketEngine: accepts WebSocket clients on a port with Java-WebSocket
// and passes their events to one server.
package org.jwebsocket.api;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.jwebsocket.kit.CloseReason;
import org.jwebsocket.kit.RawPacket;
import org.jwebsocket.server.BaseServer;

/**
 * Accepts WebSocket clients on a port and tells the server of each client's
 * open, messages and close.
 */
public class WebSocketEngine extends WebSocketServer {
	private BaseServer server;
	private AtomicInteger lastId = new AtomicInteger();

	/**
	 * Creates an engine that listens on the port once started.
	 * 
	 * @param port
	 * @param server
	 *            that receives the clients' events
	 */
	public WebSocketEngine(int port, BaseServer server) {
		super(new InetSocketAddress(port));
		this.server = server;
		setReuseAddr(true);
	}

	@Override
	public void onStart() {
		System.out.println("jWebSocket stand-in listening on ws://localhost:" + getPort());
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
		WebSocketConnector connector = new WebSocketConnector(conn,
				String.valueOf(lastId.incrementAndGet()));
		conn.setAttachment(connector);
		server.connectorStarted(connector);
	}

	@Override
	public void onMessage(WebSocket conn, String message) {
		server.processPacket(this, conn.<WebSocketConnector> getAttachment(),
				new RawPacket(message.getBytes()));
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
		server.connectorStopped(conn.<WebSocketConnector> getAttachment(),
				remote ? CloseReason.CLIENT : CloseReason.SERVER);
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
		ex.printStackTrace();
	}
}
