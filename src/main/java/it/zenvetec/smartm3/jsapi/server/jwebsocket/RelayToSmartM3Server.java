/*
 * Relays traffic between jWebSocket clients and a SmartM3 space. The constructor reads the SmartM3
 * host, port and root tag from an XML file under the JWEBSOCKET_HOME directory, then builds a
 * SmartM3Manager with this server as its callback. Connector start, stop and packet events are
 * first handled by the base server and then forwarded to the manager, keyed by connector. The
 * manager calls newMessageFromServer and serverDisconnected to push SmartM3 replies to a client or
 * to close it.
 */
package it.zenvetec.smartm3.jsapi.server.jwebsocket;

import it.zenvetec.smartm3.jsapi.server.bridge.IBridgeToSmart;
import it.zenvetec.smartm3.jsapi.server.bridge.IBridgeToWS;
import it.zenvetec.smartm3.jsapi.server.smartm3.SmartM3Manager;
import it.zenvetec.smartm3.jsapi.server.util.XMLConfigurator;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.jwebsocket.api.ServerConfiguration;
import org.jwebsocket.api.WebSocketConnector;
import org.jwebsocket.api.WebSocketEngine;
import org.jwebsocket.api.WebSocketPacket;
import org.jwebsocket.kit.CloseReason;
import org.jwebsocket.kit.RawPacket;
import org.jwebsocket.logging.Logging;
import org.jwebsocket.server.BaseServer;
import org.xml.sax.SAXException;

/**
 * Class that binds the jWebSocket server with an abstract sourceSpace, defined
 * by an instance of IBridgeToSmart
 */
public class RelayToSmartM3Server extends BaseServer implements IBridgeToWS {
	private static final String IP_Prop = "SmartM3_Host";
	private static final String Port_Prop = "SmartM3_Port";
	private static final String rootTagProp = "rootTag";
	private static final String envName = "JWEBSOCKET_HOME";
	private static final String pathToConfig = "/conf/Servers/";
	private static final String configFileName = "RelayToSmartM3Server.xml";

	private static Logger log = Logging.getLogger(RelayToSmartM3Server.class);

	private IBridgeToSmart smartm3;

	public RelayToSmartM3Server(ServerConfiguration aServerConfig)
			throws IOException, ParserConfigurationException, SAXException {
		super(aServerConfig);

		// For example, with JWEBSOCKET_HOME set to /opt/jws the file read is
		// /opt/jws/conf/Servers/RelayToSmartM3Server.xml.
		String confFileName = System.getenv(envName) + pathToConfig
				+ configFileName;
		XMLConfigurator xmlc = XMLConfigurator.getInstance();
		xmlc.initConfigurator(confFileName);

		// An empty value array for any of the three keys ends in the "ip or port not found" error,
		// even when the missing key is the root tag.
		try {
			String host = xmlc.getValues(IP_Prop)[0];
			int port = Integer.parseInt(xmlc.getValues(Port_Prop)[0]);
			String rootTag = xmlc.getValues(rootTagProp)[0];

			// The manager opens its selector at once, so an IOException here aborts server
			// construction.
			this.smartm3 = new SmartM3Manager(this, host, port, rootTag);
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new RuntimeException("Error: ip or port not found!");
		} catch (NumberFormatException e) {
			// getValues is called again so the error shows the text that failed to parse, such as
			// "80a".
			throw new RuntimeException("Error: port not valid ("
					+ xmlc.getValues(Port_Prop)[0] + ")");
		}
	}

	// --------------------------------------------------------
	// | FROM jWSocketServer TO SmartM3 API |
	// --------------------------------------------------------

	@Override
	public void connectorStarted(WebSocketConnector aConnector) {
		super.connectorStarted(aConnector);
		log.debug("New smart client: " + aConnector.toString());

		// The manager opens one SmartM3 socket per client; if that fails, it calls
		// serverDisconnected to close this connector.
		smartm3.newClient(aConnector);
	}

	@Override
	public void connectorStopped(WebSocketConnector aConnector,
			CloseReason aCloseReason) {
		super.connectorStopped(aConnector, aCloseReason);
		log.debug("Smart client disconnected: " + aConnector.toString());

		smartm3.clientDisconnected(aConnector);
	}

	@Override
	public void processPacket(WebSocketEngine aEngine,
			WebSocketConnector aConnector, WebSocketPacket aPacket) {
		super.processPacket(aEngine, aConnector, aPacket);
		log.debug("Packet Client->SSpace (" + aPacket.getString() + ")");

		// The raw bytes go on unchanged; getString is used only for the log line.
		smartm3.newMessageFromClient(aConnector, aPacket.getByteArray());
	}

	// --------------------------------------------------------
	// | FROM SmartM3 API TO jWSocketServer |
	// --------------------------------------------------------

	@Override
	public void newMessageFromServer(WebSocketConnector client, byte[] msg) {
		// The manager passes null when a selection key has no client mapped to it, as after that
		// client has already disconnected.
		if (client != null) {
			// send to this client
			WebSocketPacket p = new RawPacket(msg);
			client.sendPacket(p);
			log.debug("Packet SSPace->Client (" + p.getString() + ")");
		} else {
			// orphan packet
			log.debug("Packet Orphan!");
		}
	}

	@Override
	public void serverDisconnected(WebSocketConnector client) {
		client.stopConnector(CloseReason.SERVER);
	}

}
