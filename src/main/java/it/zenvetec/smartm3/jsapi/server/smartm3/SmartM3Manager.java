package it.zenvetec.smartm3.jsapi.server.smartm3;

import it.zenvetec.smartm3.jsapi.server.bridge.IBridgeToSmart;
import it.zenvetec.smartm3.jsapi.server.bridge.IBridgeToWS;
import it.zenvetec.smartm3.jsapi.server.ssconnector.IChannelEventHandler;
import it.zenvetec.smartm3.jsapi.server.ssconnector.ISmartM3Connector;
import it.zenvetec.smartm3.jsapi.server.ssconnector.SmartM3Connector;
import it.zenvetec.smartm3.jsapi.server.ssconnector.SocketChannelSelector;
import it.zenvetec.smartm3.jsapi.server.util.NoConverter;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.jwebsocket.api.WebSocketConnector;
import org.jwebsocket.logging.Logging;

/**
 * Manages the connection to client connected on this server. It creates a
 * SmartM3Connector for each WebSocketConnector and links them together through
 * the implemented bridge.
 */
public class SmartM3Manager implements IBridgeToSmart, IChannelEventHandler {
	private static final int defaulBufferSize = 4096;
	private static Logger log = Logging.getLogger(SmartM3Manager.class);

	private IBridgeToWS wsServer;

	/**
	 * These three maps describe one pairing. newClient fills all three together and
	 * clientDisconnected clears all three together. They are Hashtables because they are read from
	 * the selector thread as well as the websocket threads.
	 */
	private Hashtable<String, ISmartM3Connector> jsToSmart;
	private Hashtable<SelectionKey, WebSocketConnector> keyClient;
	private Hashtable<String, SelectionKey> clientKey;

	private int smartM3port;
	private String smartM3Host;
	private SocketChannelSelector selector;

	/**
	 * Creates a new instance of SmartM3Manager.
	 * 
	 * @param ws
	 *            : corrispective bridge to the WebSocket server
	 * @param smartM3Host
	 *            : Host SmartM3 KPI connects to
	 * @param smartM3port
	 *            : Port SmartM3 KPI connects to
	 * @param rootTag
	 *            : Root tag of SmartM3 messages
	 * @throws IOException
	 */
	public SmartM3Manager(IBridgeToWS ws, String smartM3Host, int smartM3port,
			String rootTag) throws IOException {
		this(ws, smartM3Host, smartM3port, defaulBufferSize, rootTag);
	}

	/**
	 * Creates a new instance of SmartM3Manager.
	 * 
	 * @param ws
	 *            : corrispective bridge to the WebSocket server
	 * @param smartM3Host
	 *            : Host SmartM3 KPI connects to
	 * @param smartM3port
	 *            : Port SmartM3 KPI connects to
	 * @param bufferSize
	 *            : size of the buffer
	 * @param rootTag
	 *            : Root tag of SmartM3 messages
	 * @throws IOException
	 */
	public SmartM3Manager(IBridgeToWS ws, String smartM3Host, int smartM3port,
			int bufferSize, String rootTag) throws IOException {
		this.wsServer = ws;
		this.smartM3port = smartM3port;
		this.smartM3Host = smartM3Host;

		this.selector = new SocketChannelSelector(bufferSize, rootTag,
				new NoConverter());
		// The handler is added before start() because the handler list is a plain LinkedList that
		// the selector thread iterates.
		this.selector.addHandler(this);
		this.selector.start();

		this.jsToSmart = new Hashtable<String, ISmartM3Connector>();
		this.keyClient = new Hashtable<SelectionKey, WebSocketConnector>();
		this.clientKey = new Hashtable<String, SelectionKey>();
	}

	@Override
	public void newClient(WebSocketConnector client) {
		ISmartM3Connector connector = new SmartM3Connector(smartM3Host,
				smartM3port, new NoConverter());

		try {
			// On any failure before the puts, the maps are untouched. purgeClient then closes the
			// websocket client, and clientDisconnected finds no key and returns early.
			SocketChannel channel = connector.connect();

			// Data read for this key before the puts below reaches receive() with a null client
			// and is dropped as an orphan.
			SelectionKey key = selector.addChannel(channel);

			String keyID = client.getId();
			this.jsToSmart.put(keyID, connector);
			this.keyClient.put(key, client);
			this.clientKey.put(keyID, key);
		} catch (Exception e) {
			log.error("Exception creating smart m3 connector: "
					+ e.getMessage());
			this.purgeClient(client);
		}
	}

	@Override
	public void clientDisconnected(WebSocketConnector client) {
		// disconnect if still connected
		String keyID = client.getId();
		ISmartM3Connector connector = jsToSmart.remove(keyID);
		SelectionKey key = clientKey.remove(keyID);

		// The connector and the key are stored and removed together, so a null key means the
		// connector is null too.
		if (key == null) {
			log.debug("Client " + client.toString()
					+ " disconnected without previous connection to SmartM3");
			return;
		}

		// The mapping is removed before the key is cancelled and the channel closed. A later
		// channelEnded for this key then finds no client and does not purge it again.
		keyClient.remove(key);
		key.cancel();

		try {
			connector.disconnect();
		} catch (IOException e) {
			log.error("Error disconnecting client", e);
		}
	}

	@Override
	public void newMessageFromClient(WebSocketConnector client, byte[] msg) {
		// send message
		ISmartM3Connector connector = jsToSmart.get(client.getId());

		try {
			connector.sendMsg(msg);
		} catch (IOException e) {
			// A send failure closes the websocket side and releases the SmartM3 connection.
			this.purgeClient(client);
		}
	}

	@Override
	public void receive(SelectionKey key, byte[] msg) {
		WebSocketConnector client = keyClient.get(key);
		this.wsServer.newMessageFromServer(client, msg);
	}

	@Override
	public void channelEnded(SelectionKey key) {
		WebSocketConnector client = keyClient.get(key);
		if (client != null) {
			// null once the client has disconnected first
			purgeClient(client);
		}
	}

	/**
	 * Closes the websocket client and releases its SmartM3 connection.
	 */
	private void purgeClient(WebSocketConnector client) {
		// The websocket side is closed first, then the maps are cleared. From channelEnded this
		// runs on the selector thread.
		this.wsServer.serverDisconnected(client);
		this.clientDisconnected(client);
	}
}
