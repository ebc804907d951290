package it.zenvetec.smartm3.jsapi.server.ssconnector;

import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;

/**
 * Interface to connect to Smart M3 as a test KP.
 * <p>
 * It does not handle payloads encoding, since it simply receive and forward
 * information to Smart M3.
 */
public interface ISmartM3Connector {
	/**
	 * Connect the KPI to smart spaces and return the connected socket channel
	 *
	 * @return the connected socket channel
	 * @throws UnknownHostException
	 * @throws IOException
	 */
	SocketChannel connect() throws UnknownHostException, IOException;
	
	/**
	 * Send a message to Smart M3
	 *
	 * @param msg: sparql message
	 * @throws IOException
	 */
	void sendMsg(byte[] msg) throws IOException;
	
	/**
	 * Disconnect the KPI from SmartSpace
	 *
	 * @throws IOException
	 */
	void disconnect() throws IOException;
	
	/**
	 * Return true if the KPI is connected to SmartSpace
	 */
	boolean isConnected();

}
